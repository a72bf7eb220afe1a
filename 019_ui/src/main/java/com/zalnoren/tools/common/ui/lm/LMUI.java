package com.zalnoren.tools.common.ui.lm;

import com.zalnoren.tools.common.lm.LExc;
import com.zalnoren.tools.common.lm.LM;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.internal.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The user interface of the licence check {@link LM#verify(IProgressMonitor)}.
 */
public final class LMUI {

  private LMUI() {
  }

  /**
   * Verifies the licence; when the check fails, the failure is shown to the user (in the UI thread, when the workbench
   * runs) and the exception is thrown on.
   * 
   * @param monitor
   *          the progress monitor
   * @throws CoreException
   *           the failure of {@link LM#verify(IProgressMonitor)}
   */
  public static void verify(IProgressMonitor monitor) throws CoreException {
    try {
      LM.verify(monitor);
    } catch (CoreException e) {
      show(e.getStatus());
      throw e;
    }
  }

  private static void show(IStatus status) {
    if (!PlatformUI.isWorkbenchRunning()) {
      return;
    }
    final String message = getMessage(status);
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display.isDisposed()) {
      return;
    }
    display.syncExec(new Runnable() {
      public void run() {
        MessageDialog.openWarning(UIUtils.getActiveWorkbenchShell(), Messages.LMUI_Title, message);
      }
    });
  }

  /**
   * @return the message of the status, with the product data of the licence when the status carries them
   */
  static String getMessage(IStatus status) {
    String message = status.getMessage();
    if (status.getException() instanceof LExc) {
      LExc details = (LExc) status.getException();
      message += NLS.bind(Messages.LMUI_Details, new Object[] { details.getProductName(), details.getProductVersion(),
          details.getSerialNumber(), details.getMachineKey() });
    }
    return message;
  }
}
