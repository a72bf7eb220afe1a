/*
 * Parses a binary certificate stream in the constructor and keeps the decoded values in
 * package-visible fields that subclasses and getCertificateInfo read. readData walks a fixed
 * layout: it skips fixed-size gaps, then reads 4-byte big-endian integers and padded string
 * blocks. Each 4-byte word is unscrambled by XORing it with pos * 3 and 0x7FFFFFFF and then
 * reversing its nibble order. pos is the word index of that word from the start of the stream. The
 * stream is closed once parsing ends.
 */
package com.zalnoren.security.domain;

import java.io.IOException;
import java.io.InputStream;

public class CertificateReader {
	
    static final String ERR_ILLEGAL_VERSION = "Illegal or old version certificate";
    static final String ERR_EOF = "Unexpected EOF";

    int daysOfUse = -1;
    int exDay = -1;
    int exMonth = -1;
    int exYear = -1;
    int users = -1;
    String productName = null;
    String productVersion = null;
    String serialNum = null;

    /**
     * readData is overridable and runs here, before any subclass field initializers; a subclass
     * field that readData assigns must therefore have no initializer, or the initializer would
     * overwrite it.
     */
    public CertificateReader(InputStream is) throws IOException, IllegalArgumentException {
    	readData(is);
    }

    public String getSerialNumber() {
    	return serialNum;
    }
    
    public String getProductName() {
    	return productName;
    }
    
    public String getProductVersion() {
    	return productVersion;
    }
    
    public int getMaxUsers() {
    	return users;
    }
    
    public CertificateInfo getCertificateInfo() {
    	return new CertificateInfo(
    			daysOfUse, exMonth, exDay, exYear, users, 
    			productName, productVersion, serialNum, null);
    }

    /**
     * Scratch buffer reused by every readInt call on this instance.
     */
    private final byte[] bytes = new byte[4];

    /**
     * Because + binds tighter than ^, the four bytes are first assembled big-endian and only then
     * XORed with pos * 3 and 0x7FFFFFFF before the nibble reversal. A read returning fewer than 4
     * bytes raises IOException.
     */
    int readInt(InputStream is, int pos) throws IOException {
        int read = is.read(bytes, 0, 4);
        if (read != 4) {
            throw new IOException(ERR_EOF);
        }
        return code(((bytes[0] & 0xff) << 24) 
                + ((bytes[1] & 0xff) << 16) 
                + ((bytes[2] & 0xff) << 8) 
                + ((bytes[3] & 0xff) << 0) 
                ^ (pos * 3) 
                ^ 0x7FFFFFFF);
    }

    /**
     * Unscrambles the array in place, one 4-byte word at a time, incrementing pos per word, and
     * returns the same array. The length must be a multiple of 4, or indexing runs past the end.
     */
    byte[] code(byte []bytes, int pos) {
        for (int i = 0; i < bytes.length; i += 4) {
            int tmp = code(((bytes[i] & 0xff) << 24) 
                    + ((bytes[i + 1] & 0xff) << 16) 
                    + ((bytes[i + 2] & 0xff) << 8) 
                    + ((bytes[i + 3] & 0xff) << 0)
                    ^ (pos * 3) 
                    ^ 0x7FFFFFFF);
            
            bytes[i] = (byte)((tmp >>> 24) & 0xff);
            bytes[i + 1] = (byte)((tmp >>> 16) & 0xff);
            bytes[i + 2] = (byte)((tmp >>> 8) & 0xff);
            bytes[i + 3] = (byte)((tmp >>> 0) & 0xff);
            pos++;
        }
        return bytes;
    }

    /**
     * The second word uses pos + 1 and is masked to unsigned, so its sign does not subtract from
     * the high word.
     */
    long readLong(InputStream is, int pos) throws IOException {
        return (((long) (readInt(is, pos)) << 32) + (readInt(is, pos + 1) & 0xFFFFFFFFL));
    }

    /**
     * pos always equals the word offset of the next value: the first 100 skipped bytes are 25
     * words, and each skip of n bytes plus one 4-byte read adds n / 4 + 1. For example, skip(36)
     * followed by one readInt advances pos by 10. A string block takes 100 bytes, or 25 words,
     * counting its padding and the skip after it.
     */
    void readData(InputStream is) throws IOException {
        int pos = 25;

        is.skip(100);

        //Get Serial Number Length
        int serNumLen = readInt(is, pos);
        // Rounds serNumLen + 2 up to the next multiple of 4, adding a full 4 when it is already
        // aligned: length 15 gives 20, and length 14 gives 16 + 4 = 20.
        int serNumFull = serNumLen + 2 + (4 - (serNumLen + 2) %4);
        // A limit of 94 keeps serNumFull at no more than 100.
        if (serNumLen > 94) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }

        is.skip(36);
        pos += 10;
        this.daysOfUse = readInt(is, pos);

        is.skip(40);
        pos += 11;

        int len = readInt(is, pos);
        // Pads to the next multiple of 4, always adding at least one byte: len 10 gives 12, and
        // len 12 gives 16.
        int full = len + (4 - len % 4);
        if (len > 100) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }
        
        byte[] bytes = new byte[full];
        is.read(bytes);
        // The string block begins one word after its length word, hence ++pos; only the first len
        // decoded bytes become the string, using the platform default charset.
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
        // The count spans two words at a byte offset of one: the low three bytes of users1 form
        // the high bytes and the top byte of users2 forms the lowest byte. For example, users1
        // 0x00000000 and users2 0x05000000 give 5 users.
        users = 
            (((users1 >>> 16) & 0xff) << 24)
            + (((users1 >>> 8) & 0xff) << 16)
            + (((users1 >>> 0) & 0xff) << 8)
            + (((users2 >>> 24) & 0xff) << 0);
        
        is.skip(12);
        bytes = new byte[serNumFull];
        is.read(bytes);
        pos += 4;
        // The serial text starts two bytes into its decoded block, which the + 2 in serNumFull
        // accounts for.
        serialNum = new String(code(bytes, pos), 2, serNumLen);
        is.skip(96 - serNumFull);
        pos += 24;

        exYear = readInt(is, pos);
        is.skip(36);
        pos += 10;

        len = readInt(is, pos);
        full = len + (4 - len % 4);
        if (len > 100) {
            throw new IllegalArgumentException(ERR_ILLEGAL_VERSION);
        }

        bytes = new byte[full];
        is.read(bytes);
        productVersion = new String(code(bytes, ++pos), 0, len);

        is.skip(100 - full);
        pos += 25;
        readLong(is, pos);
        
        is.skip(140);
        readLong(is, pos + 37);
        // Closes the caller's stream, so the caller cannot read further from it.
        is.close();
    }

    /**
     * Moves nibble i, counted from the most significant end, to position 7 - i; the whole step
     * reverses nibble order, so 0x12345678 becomes 0x87654321.
     */
    private int code(int x) {
        int[] parts = new int[8];
        for (int i = 0; i < 8; i++) {
            parts[i] = x >>> (32 - (i + 1) * 4);
            parts[i] <<= 28;
            parts[i] >>>= i * 4;
        }

        int j = 3;
        x = parts[0] >>> 28;
        for (int i = 1; i < 4; i++) {
            parts[i] >>>= 32-j * 4;
            x |= parts[i];
            j += 2;
        }

        j = 3;
        for (int i = 4; i < 8; i++) {
            parts[i] <<= (i - j) * 4;
            x |= parts[i];
            j--;
        }
        return x;
    }
}
