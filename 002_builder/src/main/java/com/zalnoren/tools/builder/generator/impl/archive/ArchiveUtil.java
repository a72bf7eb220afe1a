/*
 * Helpers to detect and open tar-based archives by file name, plus a case-insensitive lookup in a
 * string list. isTarFile first rules out zip files. It then opens the file through openTarStream
 * and accepts it only if FastTarStream can read a first entry header.
 */
package com.zalnoren.tools.builder.generator.impl.archive;

import com.ice.tar.FastTarStream;
import com.ice.tar.TarInputStream;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public final class ArchiveUtil {

    /**
     * Numeric codes for archive kinds.
     */
    public static final int ZIP_ARCHIVE = 0;
    public static final int TGZ_ARCHIVE = 1;
    public static final int TAR_ARCHIVE = 2;
    public static final int BZ2_ARCHIVE = 3;

    /**
     * Tried in this order; ".gz" matches any gzip name, tar or not.
     */
    public static final String[] TGZ_EXT = { ".tgz", ".tar.gz", ".gz" };
    public static final String TAR_EXT = ".tar";
    public static final String ZIP_EXT = ".zip";
    
    public static final char NEW_LINE = '\n';
    
    private ArchiveUtil() {
        super();
    }

    /**
     * True only if the file is no zip and a first tar header reads without any exception. The
     * streams are always closed.
     */
    public static boolean isTarFile(File f) {
        // the first bytes of a zip (deflated entries with a data descriptor) can parse as a tar header
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(f))) {
            // A readable zip entry settles the question; an IOException only means the file is not
            // a zip, and the tar check follows.
            if (zip.getNextEntry() != null) {
                return false;
            }
        } catch (IOException e) {
            // no zip
        }
        InputStream in = null;
        
        try {
            in = openTarStream(f);
            // Any exception, runtime ones included, counts as "not a tar".
            new FastTarStream(in).getNextEntry();
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils.close(in);
        }
        
        return true;
    }

    /**
     * Chosen by name only. For .tgz, .tar.gz and .gz, a GZIPInputStream reads the gzip header at
     * once, so a non-gzip file throws here and the file stream is closed before rethrowing. A
     * plain .tar name gets a TarInputStream. Other names return the raw file stream. Example:
     * "a.tar.gz" matches ".tar.gz" and is returned as gzip only, with no TarInputStream.
     */
    public static InputStream openTarStream(File f) throws IOException {
        InputStream in = null;
        
        in = new FileInputStream(f);

        for (String ext : TGZ_EXT) {
            if (f.getName().endsWith(ext)) {
                try {
                    in = new GZIPInputStream(in);
                } catch (IOException e) {
                    FileUtils.close(in);
                    throw e;
                }
                break;
            }
        }

        if (!(in instanceof GZIPInputStream) && f.getName().endsWith(TAR_EXT)) {
            in = new TarInputStream(in);
        }
        
        return in;
    }

    /**
     * A null list gives false, and a null str never matches because equalsIgnoreCase(null) is
     * false.
     */
    public static boolean containsIgnoreCase(List<String> list, String str) {
        if (list == null) {
            return false;
        }
        for (String s : list) {
            if (s.equalsIgnoreCase(str)) {
                return true;
            }
        }
        
        return false;
    }
}
