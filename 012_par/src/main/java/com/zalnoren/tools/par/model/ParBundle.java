package com.zalnoren.tools.par.model;

/**
 * Represents requires bundle.<br>
 * <br>
 * <strong>The available schemes are:</strong><br>
 * {@linkplain ParBundle#SCHEME_WORKSPACE} (platform),<br>
 * {@linkplain ParBundle#SCHEME_TARGET_PLATFORM} (platform),<br>
 * {@linkplain ParBundle#SCHEME_PAR} (global),<br>
 * {@linkplain ParBundle#SCHEME_MAVEN} (global),<br>
 * {@linkplain ParBundle#SCHEME_FILE} (global).<br>
 * The platform bundles do not have version.<br>
 * All elements of PAR environment are stored by scheme and url (so called
 * name).<br>
 * URL: <br>
 * For workspace bundles -> id; <br>
 * For target platform bundles -> id; <br>
 * For global bundles -> name, version: (id, version).
 */
public final class ParBundle implements Comparable<ParBundle> {

    /**
     * Bundle which belongs to the target platform.
     */
    public static final String SCHEME_TARGET_PLATFORM = "target";

    /**
     * Bundle which belongs to the current workspace.
     */
    public static final String SCHEME_WORKSPACE = "workspace";

    /**
     * Bundles which lie on the file system.
     */
    public static final String SCHEME_FILE = "file";

    /**
     * The maven bundles.
     */
    public static final String SCHEME_MAVEN = "maven";

    /**
     * The PAR files.
     */
    public static final String SCHEME_PAR = "par";

    /**
     * Key prefix of the target and workspace bundles.
     */
    public static final String PREFIX = "pdetarget:";
    private static final char SCHEME_CHAR = ':';

    final String scheme;
    final String url;
    int order = Integer.MAX_VALUE;

    ParBundle(final String aName) {
        final int index = aName.indexOf(SCHEME_CHAR);
        if (index == -1) {
            scheme = SCHEME_FILE;
            url = aName;
        } else {
            scheme = aName.substring(0, index);
            url = aName.substring(index + 1);
        }
    }

    public ParBundle(final String aScheme, final String aUrl) {
        this.scheme = aScheme;
        this.url = aUrl;
    }

    public String toString() {
        return getName();
    }

    public int compareTo(final ParBundle aBundle) {
        return order - aBundle.order;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Returns the url or if it is global the name.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the {@link #getScheme()} + ':' + {@link #getUrl()}.
     */
    public String getName() {
        return scheme + ':' + url;
    }

}
