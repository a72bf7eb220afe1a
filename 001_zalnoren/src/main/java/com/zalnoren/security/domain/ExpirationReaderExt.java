/*
 * Adds node locking to ExpirationReader. Its readData override also recognises an optional
 * "EXT_VER:" tag right after the serial length. When the tag is present with a major version of 1
 * or more, it reads a key string near the end of the stream. Otherwise the key is the free marker
 * that MachineKey.compare accepts. checkNodeLocked compares that key with the key from the native
 * library LE, which getMachineKey splits into dash-separated 4-character groups. Only when that
 * comparison is not negative does checkNodeLocked apply the inherited date check.
 */
package com.zalnoren.security.domain;

import com.zalnoren.LE;

import java.io.IOException;
import java.io.InputStream;

public final class ExpirationReaderExt extends ExpirationReader {
    private static final String TAG_EXTVER = "EXT_VER:";
    /**
     * Set only inside readData, which runs from the superclass constructor; this field has no
     * initializer, which would otherwise run later and overwrite it.
     */
    private String crpKey;

    public ExpirationReaderExt(InputStream is) throws IOException {
        super(is);
    }

    private int checkKey() {
        return new MachineKey(crpKey).compare(getMachineKey());
    }

    /**
     * The MachineKey error codes are negative ints and are returned unchanged; a match (0) or the
     * free result (0x7FFFFFFF) both go on to the date check.
     */
    public int checkNodeLocked(boolean verifyLastAccessTime) throws IOException {
        int res = checkKey();
        if (res < 0) {
            return res;
        }
        return checkDate(verifyLastAccessTime);
    }

    public String getKey() {
        return crpKey;
    }

    /**
     * For a 24-character native key this yields six groups and 29 characters, the same layout as
     * the free marker. A length that is not a multiple of 4 makes substring throw.
     */
    public static String getMachineKey() {
        String key = LE.nGetKey();
        String newKey = "";
        for (int i = 0; i < key.length(); i += MachineKey.KEY_PART_SIZE) {
            if (i != 0) {
                newKey += '-';
            }
            newKey += key.substring(i, i + MachineKey.KEY_PART_SIZE);
        }
        return newKey;
    }

    @Override
    public CertificateInfo getCertificateInfo() {
    	 return new CertificateInfoExt(
    			 daysOfUse, exMonth, exDay, exYear, users, 
    			 productName, productVersion, serialNum, null, crpKey);
    }
    

    @Override
    void readData(InputStream is) throws IOException {
        int pos = 25;

        is.skip(100);

        //Get Serial Number Length
        int serNumLen = readInt(is, pos);
        int serNumFull = serNumLen + 2 + (4 - (serNumLen + 2) % 4);
        if (serNumLen > 94) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }

        // The tag occupies two words, decoded from word 26 onward.
        int len = TAG_EXTVER.length();
        byte[] bytes = new byte[len];
        is.read(bytes);
        String tag =  new String(code(bytes, ++pos), 0, len);
        int verMajor = -1;        
        // Both branches consume 16 bytes in total after the serial length and leave pos at 29. The
        // following skip(20) with one read then reaches word 35, matching the base layout.
        if (tag.equals(TAG_EXTVER)) { 
            pos += 2;
            verMajor = readInt(is, pos);
            pos ++;
            readInt(is, pos);
        } else {
            is.skip(8);
            pos += 3;
        }

        is.skip(20);
        pos += 6;
        this.daysOfUse = readInt(is, pos);

        is.skip(40);
        pos += 11;

        len = readInt(is, pos);
        int full = len + (4 - len % 4);
        if (len > 100) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }

        bytes = new byte[full];
        is.read(bytes);
        productName = new String(code(bytes, ++pos), 0, len);

        is.skip(100 - full);
        pos += 25;

        exMonth = readInt(is, pos);
        is.skip(140);
        pos += 36;

        exDay = readInt(is, pos);
        is.skip(28);
        pos += 8;

        int users1 = readInt(is, pos);
        pos++;
        int users2 = readInt(is, pos);
        users = 
                (((users1 >>> 16) & 0xff) << 24) 
                + (((users1 >>> 8) & 0xff) << 16) 
                + (((users1 >>> 0) & 0xff) << 8) 
                + (((users2 >>> 24) & 0xff) << 0);
        
        is.skip(12);
        bytes = new byte[serNumFull];
        is.read(bytes);
        pos += 4; 
        serialNum = new String(code(bytes, pos), 2, serNumLen);        

        is.skip(96 - serNumFull);
        pos += 24;

        exYear = readInt(is, pos);
        is.skip(36);
        pos += 10;

        len = readInt(is, pos);
        full = len +(4 - len % 4);
        if (len > 100) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }

        bytes = new byte[full];
        is.read(bytes);
        productVersion = new String(code(bytes, ++pos), 0, len);

        is.skip(100 - full);
        pos += 25;
        readLong(is, pos);
        // Covers both a missing tag (verMajor stays -1) and a version-0 tag; the free marker makes
        // MachineKey.compare return its free result. Both branches consume 140 bytes.
        if (verMajor < 1) {
            is.skip(140);
            crpKey = "ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ";
        } else {
            is.skip(36);
            pos += 11;
            len = readInt(is, pos);
            // Unlike the base reader, a negative length is also rejected here.
            if (len > 100 || len < 0) {
                throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
            }
            full = len + (4 - len % 4);
            bytes = new byte[full];
            is.read(bytes);
            crpKey = new String(code(bytes, ++pos), 0, len);
            is.skip(100 - full);
        }
        readLong(is, pos + 37);
        is.close();
    }
}
