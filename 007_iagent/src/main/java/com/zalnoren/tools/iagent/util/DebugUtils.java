package com.zalnoren.tools.iagent.util;

/**
 * Logging of the iAgent client: debug and info messages are printed when the system property
 * "iagent.debug" is true, errors always (to System.err).
 */
public final class DebugUtils {

  private static final boolean DEBUG = Boolean.getBoolean("iagent.debug"); //$NON-NLS-1$

  private DebugUtils() {
  }

  public static void debug(Object source, String message) {
    debug(source, message, null);
  }

  public static void debug(Object source, String message, Throwable t) {
    if (DEBUG) {
      log("DEBUG", source, message, t); //$NON-NLS-1$
    }
  }

  public static void info(Object source, String message) {
    info(source, message, null);
  }

  public static void info(Object source, String message, Throwable t) {
    if (DEBUG) {
      log("INFO", source, message, t); //$NON-NLS-1$
    }
  }

  public static void error(Object source, String message, Throwable t) {
    log("ERROR", source, message, t); //$NON-NLS-1$
  }

  private static void log(String level, Object source, String message, Throwable t) {
    String name = source == null ? "" : source.getClass().getName(); //$NON-NLS-1$
    System.err.println("[iagent " + level + "] " + name + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    if (t != null) {
      t.printStackTrace();
    }
  }

}
