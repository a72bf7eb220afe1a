package com.zalnoren.tools.common.ui.preferences;

/**
 * Marks the preference pages that belong under the MToolkit page ({@link MToolkitPreferencePage#ID}).
 */
public interface IMToolkitPreferencePage {
}
