/*
 * Compares a certificate key with the current machine's key, both written as 4-character groups
 * joined by dashes. A null or a length mismatch fails, and two marker keys short-circuit the
 * result. Otherwise the dashes are removed and each key is decoded by a position- and
 * carry-dependent substitution over the encoding alphabet. The decoded text is split into two
 * 6-character adapter fields and two 4-character IDE fields. The keys match when any non-empty
 * field in one group of either key equals a field of the same group in the other.
 */
package com.zalnoren.security.domain;

public final class MachineKey {
    /**
     * Each error code has its top bit set, so it is a negative int, while the match result (0) and
     * free result (0x7FFFFFFF) are non-negative; callers rely on the sign.
     */
    public static final int ERR_KEY_NOT_FOUND = 0x80000001;
    public static final int ERR_KEY_NOT_YET_LOCKED = 0x80000002;
    public static final int ERR_KEY_NOT_MATCH = 0x80000003;

    public static final int ERR_KEY_FIRST = ERR_KEY_NOT_FOUND;
    public static final int ERR_KEY_LAST = ERR_KEY_NOT_MATCH;

    static final String KEY_FREE = "ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ";
    static final String KEY_NOT_YET_LOCKED = "YYYY-YYYY-YYYY-YYYY-YYYY-YYYY";

    private static final int RES_KEY_MATCH = 0;
    private static final int RES_KEY_FREE = 0x7FFFFFFF;

    static final int KEY_PART_SIZE = 4;

    private static final int KEY_ADAPTER_SIZE = 6;
    private static final int KEY_ADAPTER_NUM = 2;

    private static final int KEY_IDE_FIRST = 16;
    private static final int KEY_IDE_SIZE = 4;
    private static final int KEY_IDE_NUM = 2;

    private static final String EMPTY_ADAPTER_PART = "XXXXXX";
    private static final String EMPTY_IDE_PART = "XXXX";

    /**
     * 36 characters long; decode excludes the final '-' and space from its modulus, leaving 34
     * substitution characters.
     */
    private static String encoding = "PL5TOM4ZKSF7ND2QYE9HX81V0J6BIAGC3R- ";

    private final String key;

    MachineKey(String key) {
        this.key = key;
    }

    int compare(String keyRef) {
        if ((key == null) 
                || (keyRef == null) 
                || (key.length() != keyRef.length())) {
        	
            // Null or unequal lengths report ERR_KEY_NOT_FOUND, because ERR_KEY_FIRST is set to
            // that code.
            return ERR_KEY_FIRST;
        }

        // Tested before plain equality, so a free certificate key is accepted for any machine key
        // of the same length.
        if (key.equals(KEY_FREE)) {
            return RES_KEY_FREE;
        }

        if (key.equals(KEY_NOT_YET_LOCKED)) {
            return ERR_KEY_NOT_YET_LOCKED;
        }

        if (key.equals(keyRef)) {
            return RES_KEY_MATCH;
        }

        String fCrpKey = "";
        String fMachineKey = "";
        // Steps 5 characters and keeps 4, dropping each dash: a 29-character key yields 24
        // characters. A length not fitting this layout makes substring throw.
        for (int i = 0; i < key.length(); i += KEY_PART_SIZE + 1) {
            fCrpKey += key.substring(i, i + KEY_PART_SIZE);
            fMachineKey += keyRef.substring(i, i + KEY_PART_SIZE);
        }

        String dCrpKey = decode(fCrpKey);
        String dMachineKey = decode(fMachineKey);

        String[] cMAC = new String[KEY_ADAPTER_NUM];
        String[] mMAC = new String[KEY_ADAPTER_NUM];
        for (int i = 0; i < KEY_ADAPTER_NUM; i++) {
            // Decoded characters 0–11 hold the two adapter fields and 16–23 the two IDE fields;
            // characters 12–15 are not compared.
            cMAC[i] = dCrpKey.substring(i * KEY_ADAPTER_SIZE, (i + 1) * KEY_ADAPTER_SIZE);
            mMAC[i] = dMachineKey.substring(i * KEY_ADAPTER_SIZE, (i + 1) * KEY_ADAPTER_SIZE);
        }

        String[] cIDE = new String[KEY_IDE_NUM];
        String[] mIDE = new String[KEY_IDE_NUM];
        for (int i = 0; i < KEY_IDE_NUM; i++) {
            cIDE[i] = dCrpKey.substring(KEY_IDE_FIRST + i * KEY_IDE_SIZE, KEY_IDE_FIRST + (i + 1) * KEY_IDE_SIZE);
            mIDE[i] = dMachineKey.substring(KEY_IDE_FIRST + i * KEY_IDE_SIZE, KEY_IDE_FIRST + (i + 1) * KEY_IDE_SIZE);
        }

        boolean areAdaptersMatched = matchAdapters(cMAC, mMAC);
        boolean areIDEsMatched = matchIDEs(cIDE, mIDE);
        // A match in either field group is enough.
        return  (areAdaptersMatched || areIDEsMatched) ? RES_KEY_MATCH : ERR_KEY_NOT_MATCH;
    }

    /**
     * For each character found in the alphabet, the new index is (index - i - carry) mod 34, moved
     * up into 0..33 because Java's % can return a negative value. For example, index 3 at i = 2
     * with carry 10 gives -9, which becomes 25. Characters outside the alphabet pass through
     * unchanged. carry XORs in every encoded character, so each output depends on all earlier
     * inputs.
     */
    private static String decode(String key) {
        String dKey = "";
        int carry = 0;

        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            int index = encoding.indexOf(ch);
            if (index != -1) {
                int offset = (index - i - carry) % (encoding.length() - 2);  // exclude '-' and 'space'
                if (offset < 0) {
                    offset += (encoding.length() - 2);
                }
                ch = encoding.charAt(offset);
            }
            dKey += ch;
            carry ^= key.charAt(i);
        }
        return dKey;
    }

    /**
     * "XXXXXX" counts as empty on either side, so two empty fields never produce a match; any
     * certificate field may match any machine field.
     */
    private static boolean matchAdapters(String[] cMAC, String[] mMAC) {
        for (int i = 0; i < KEY_ADAPTER_NUM; i++) {
            if (!cMAC[i].equals(EMPTY_ADAPTER_PART)) {
                for (int j = 0; j < KEY_ADAPTER_NUM; j++) {
                    if (!mMAC[j].equals(EMPTY_ADAPTER_PART) 
                            && cMAC[i].equals(mMAC[j])) {
                    	
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as matchAdapters, with "XXXX" as the empty IDE field.
     */
    private static boolean matchIDEs(String[] cIDE, String[] mIDE) {
        for (int i = 0; i < KEY_IDE_NUM; i++) {
            if (!cIDE[i].equals(EMPTY_IDE_PART)) {
                for (int j = 0; j < KEY_IDE_NUM; j++) {
                    if (!mIDE[j].equals(EMPTY_IDE_PART) 
                            && cIDE[i].equals(mIDE[j])) {
                    	
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
