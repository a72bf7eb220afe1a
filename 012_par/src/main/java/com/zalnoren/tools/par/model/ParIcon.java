/*
 * Holds an icon URL and its MIME type, plus the supported MIME types and their file extensions.
 */
package com.zalnoren.tools.par.model;

/**
 * Represents information about PAR icon or preview icon.
 */
public final class ParIcon {

    public static final String IMAGE_GIF = "image/gif";
    public static final String IMAGE_JPG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";

    public static final String[] IMAGE_TYPES = new String[] { IMAGE_GIF, IMAGE_JPG, IMAGE_PNG };

    /**
     * Matches IMAGE_TYPES by index. For example, index 1 is "image/jpeg", which accepts "jpg" or
     * "jpeg".
     */
    public final static String[][] IMAGE_EXT = new String[][] { new String[] { "gif" }, new String[] { "jpg", "jpeg" },
            new String[] { "png" } };

    final String url;
    final String mimeType;

    public ParIcon(final String aUrl, final String aMimeType) {
        this(aUrl, aMimeType, true);
    }

    ParIcon(final String aUrl, final String aMimeType, final boolean encode) {
        url = aUrl;
        mimeType = aMimeType;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

}
