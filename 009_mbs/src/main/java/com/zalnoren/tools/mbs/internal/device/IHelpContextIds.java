/*
 * Holds help context id strings, each built from the shared prefix plus a suffix.
 */
package com.zalnoren.tools.mbs.internal.device;

public interface IHelpContextIds {

    String PREFIX = "com.zalnoren.tools.mbsemulator."; //$NON-NLS-1$

    // Tabs
    String TARGET_IMAGE_TAB = PREFIX + "target_image_tab"; //$NON-NLS-1$
}
