package com.zalnoren.tools.common.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A line showing the message of a status with the icon of its severity.
 */
public class StatusLine extends CLabel {

  public StatusLine(Composite parent, int style) {
    super(parent, style);
  }

  /**
   * Shows the status; an OK status shows nothing.
   * 
   * @param status
   *          the status or <code>null</code>
   */
  public void updateStatus(IStatus status) {
    if (status == null || status.isOK()) {
      setImage(null);
      setText(""); //$NON-NLS-1$
    } else {
      setImage(getImage(status.getSeverity()));
      setText(status.getMessage());
    }
  }

  /**
   * @return the shared image of the severity, or <code>null</code> for OK and CANCEL
   */
  static Image getImage(int severity) {
    String key;
    switch (severity) {
    case IStatus.ERROR:
      key = ISharedImages.IMG_OBJS_ERROR_TSK;
      break;
    case IStatus.WARNING:
      key = ISharedImages.IMG_OBJS_WARN_TSK;
      break;
    case IStatus.INFO:
      key = ISharedImages.IMG_OBJS_INFO_TSK;
      break;
    default:
      return null;
    }
    return PlatformUI.getWorkbench().getSharedImages().getImage(key);
  }
}
