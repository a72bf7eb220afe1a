package com.zalnoren.tools.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * A multi-status that may be created without a message of its own: it then shows the message of
 * its most severe child, so that a status line can display it.
 */
public class CMultiStatus extends MultiStatus {

  /**
   * @param pluginId
   *          the unique identifier of the plug-in
   * @param code
   *          the plug-in-specific status code
   * @param message
   *          the message, or <code>null</code> to use the most severe child's message
   */
  public CMultiStatus(String pluginId, int code, String message) {
    super(pluginId, code, message, null);
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    if (message != null && message.length() > 0) {
      return message;
    }
    IStatus worst = null;
    for (IStatus child : getChildren()) {
      if (worst == null || child.getSeverity() > worst.getSeverity()) {
        worst = child;
      }
    }
    return worst != null ? worst.getMessage() : message;
  }
}
