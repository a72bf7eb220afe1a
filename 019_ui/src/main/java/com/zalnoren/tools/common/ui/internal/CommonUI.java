package com.zalnoren.tools.common.ui.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Constants and status helpers of the plug-in <code>com.zalnoren.tools.common.ui</code>.
 */
public final class CommonUI {

  /** Unique plug-in identifier. */
  public static final String PLUGIN_ID = "com.zalnoren.tools.common.ui"; //$NON-NLS-1$

  private CommonUI() {
  }

  public static IStatus newStatus(int severity, String message, Throwable t) {
    return new Status(severity, PLUGIN_ID, message, t);
  }

  public static CoreException newException(String message, Throwable t) {
    return new CoreException(newStatus(IStatus.ERROR, message, t));
  }

  /**
   * Logs the status with the log of this plug-in.
   */
  public static void log(IStatus status) {
    Platform.getLog(CommonUI.class).log(status);
  }
}
