package com.zalnoren.tools.common;

import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * File and stream helpers: closing, copying, deleting, listing and extracting.
 */
public final class FileUtils {

  private static final int BUFFER_SIZE = 8192;

  private FileUtils() {
  }

  /**
   * Closes every non-<code>null</code> element, ignoring the errors of closing.
   * 
   * @param closeables
   *          streams, zip files, readers... to close
   */
  public static void close(Closeable... closeables) {
    if (closeables == null) {
      return;
    }
    for (Closeable closeable : closeables) {
      if (closeable != null) {
        try {
          closeable.close();
        } catch (IOException e) {
          // nothing to do for a stream that cannot be closed
        }
      }
    }
  }

  /**
   * Copies the remaining data of the input to the output. Neither stream is closed.
   * 
   * @param in
   *          the source stream
   * @param out
   *          the target stream
   * @throws IOException
   *           on read or write errors
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Copies a file, or a folder with all of its content, to the target. Missing parent folders of
   * the target are created; an existing target file is overwritten.
   * 
   * @param src
   *          the source file or folder
   * @param dst
   *          the target file or folder
   * @throws IOException
   *           on read or write errors
   */
  public static void copy(File src, File dst) throws IOException {
    if (src.isDirectory()) {
      if (!dst.isDirectory() && !dst.mkdirs()) {
        throw new IOException("Cannot create folder " + dst); //$NON-NLS-1$
      }
      for (File child : listFiles(src)) {
        copy(child, new File(dst, child.getName()));
      }
      return;
    }
    File parent = dst.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create folder " + parent); //$NON-NLS-1$
    }
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dst);
      try {
        copy(in, out);
      } finally {
        close(out);
      }
    } finally {
      close(in);
    }
    dst.setLastModified(src.lastModified());
  }

  /**
   * Deletes a file, or a folder with all of its content. Symbolic links are removed, not followed.
   * 
   * @param file
   *          the file or folder to delete
   * @return <code>true</code> when the file no longer exists
   */
  public static boolean delete(File file) {
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      for (File child : listFiles(file)) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  /**
   * Lists the children of a folder.
   * 
   * @param dir
   *          the folder
   * @return the children; an empty array, never <code>null</code>, when the file is no folder or
   *         cannot be read
   */
  public static File[] listFiles(File dir) {
    File[] files = dir.listFiles();
    return files != null ? files : new File[0];
  }

  /**
   * Lists the children of a folder that the filter accepts.
   * 
   * @param dir
   *          the folder
   * @param filter
   *          the name filter
   * @return the accepted children; never <code>null</code>
   */
  public static File[] listFiles(File dir, FilenameFilter filter) {
    File[] files = dir.listFiles(filter);
    return files != null ? files : new File[0];
  }

  /**
   * Extracts a zip archive into a folder, creating the folders it needs.
   * 
   * @param zip
   *          the archive
   * @param destDir
   *          the target folder
   * @param monitor
   *          a progress monitor, or <code>null</code>
   * @throws CoreException
   *           when the archive cannot be read or a file cannot be written
   */
  public static void extractZip(File zip, File destDir, IProgressMonitor monitor) throws CoreException {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(zip);
      SubMonitor progress = SubMonitor.convert(monitor, zipFile.size());
      for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
        if (progress.isCanceled()) {
          throw new OperationCanceledException();
        }
        ZipEntry entry = entries.nextElement();
        File target = new File(destDir, entry.getName());
        String destPath = destDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
          throw new IOException("Entry outside the target folder: " + entry.getName()); //$NON-NLS-1$
        }
        if (entry.isDirectory()) {
          target.mkdirs();
        } else {
          target.getParentFile().mkdirs();
          InputStream in = zipFile.getInputStream(entry);
          OutputStream out = null;
          try {
            out = new FileOutputStream(target);
            copy(in, out);
          } finally {
            close(in, out);
          }
          if (entry.getTime() != -1) {
            target.setLastModified(entry.getTime());
          }
        }
        progress.worked(1);
      }
    } catch (IOException e) {
      throw CommonPlugin.newException(IStatus.ERROR,
          NLS.bind(NLSMessages.FileUtils_extractFailed, zip, destDir), e);
    } finally {
      close(zipFile);
    }
  }
}
