/*
 * Loads a native library named by the system property security.le.libName (default "le") and
 * exposes its native nGetKey; a failed load only surfaces when nGetKey is later called.
 */
package com.zalnoren;

public final class LE {    
    private static String leLibName = null;

    static {
        leLibName = System.getProperty("security.le.libName", "le");
        try {
            System.loadLibrary(leLibName);
        } catch (Throwable e) {
            // load failures are ignored
        }
    }

    public static native String nGetKey();

    private LE() {}
}
