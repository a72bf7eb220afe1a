package com.zalnoren.tools.common.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * UI helpers.
 */
public final class UIUtils {

  private UIUtils() {
  }

  /**
   * Returns the shell of the active workbench window, or else the active shell of the display. Callable from any
   * thread.
   * 
   * @return the shell or <code>null</code> if the workbench is not running or has no shell
   */
  public static Shell getActiveWorkbenchShell() {
    if (!PlatformUI.isWorkbenchRunning()) {
      return null;
    }
    final Display display = PlatformUI.getWorkbench().getDisplay();
    final Shell[] shell = new Shell[1];
    Runnable find = new Runnable() {
      public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
          IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
          window = windows.length > 0 ? windows[0] : null;
        }
        shell[0] = window != null ? window.getShell() : display.getActiveShell();
      }
    };
    if (display.getThread() == Thread.currentThread()) {
      find.run();
    } else if (!display.isDisposed()) {
      display.syncExec(find);
    }
    return shell[0];
  }

  /**
   * Widens the button's grid data to the default button width, or more if its text needs it.
   * 
   * @param button
   *          the button; its layout data, if any, must be a GridData
   */
  public static void setButtonWidthHint(Button button) {
    Object data = button.getLayoutData();
    GridData gridData = data instanceof GridData ? (GridData) data : new GridData();
    int widthHint = new PixelConverter(button).convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
    gridData.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    button.setLayoutData(gridData);
  }
}
