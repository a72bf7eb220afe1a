package com.zalnoren.tools.common;

import java.util.Locale;

/**
 * Tells which operating system the tools run on.
 */
public final class PlatformUtils {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$

  private PlatformUtils() {
  }

  /**
   * @return <code>true</code> on Microsoft Windows
   */
  public static boolean isWindows() {
    return OS_NAME.startsWith("windows"); //$NON-NLS-1$
  }

  /**
   * @return <code>true</code> on Linux
   */
  public static boolean isLinux() {
    return OS_NAME.startsWith("linux"); //$NON-NLS-1$
  }

  /**
   * @return <code>true</code> on Mac OS X / macOS
   */
  public static boolean isMacOSX() {
    return OS_NAME.startsWith("mac"); //$NON-NLS-1$
  }
}
