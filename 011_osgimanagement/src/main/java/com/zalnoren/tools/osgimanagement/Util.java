package com.zalnoren.tools.osgimanagement;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;

/**
 * Helpers of the OSGi management plug-in.
 */
public final class Util {

  private static final String TITLE = "OSGi Management"; //$NON-NLS-1$

  private Util() {
  }

  public static IStatus newStatus(int severity, String message, Throwable t) {
    return new Status(severity, FrameworkPlugin.PLUGIN_ID, message, t);
  }

  public static CoreException newException(int severity, String message, Throwable t) {
    return new CoreException(newStatus(severity, message, t));
  }

  /**
   * Shows a message and the status under it. It may be called in any thread; without a workbench the message is
   * logged.
   */
  public static void showMessageDialog(final IStatus status, final String message) {
    if (!PlatformUI.isWorkbenchRunning()) {
      int severity = status.matches(IStatus.ERROR | IStatus.WARNING) ? status.getSeverity() : IStatus.INFO;
      FrameworkPlugin.log(newStatus(severity, message + ' ' + status.getMessage(), status.getException()));
      return;
    }
    final Display display = PlatformUI.getWorkbench().getDisplay();
    display.asyncExec(new Runnable() {
      public void run() {
        if (status.matches(IStatus.ERROR | IStatus.WARNING | IStatus.INFO)) {
          ErrorDialog.openError(display.getActiveShell(), TITLE, message, status);
        } else {
          MessageDialog.openInformation(display.getActiveShell(), TITLE, message);
        }
      }
    });
  }

  /**
   * Shows a connection that is already made, e.g. by a launch, as a framework in the frameworks tree. A framework
   * that already shows this connection is returned as it is.
   * 
   * @param connector the connection
   * @param name the name of the framework; the device address if <code>null</code>
   * @param monitor the progress monitor
   * @return the framework
   */
  public static Framework addFramework(DeviceConnector connector, String name, IProgressMonitor monitor) {
    FrameworksRoot root = FrameworksRoot.getDefault();
    for (Framework fw : root.getFrameworks()) {
      if (fw.getConnector() == connector) {
        return fw;
      }
    }
    String address = (String) connector.getProperties().get("transport-id"); //$NON-NLS-1$
    IMemento config = XMLMemento.createWriteRoot("framework"); //$NON-NLS-1$
    config.putString(Framework.FRAMEWORK_ID, address);
    Framework fw = new Framework(name != null ? name : address, config, true);
    root.addElement(fw);
    fw.connect(connector, monitor);
    return fw;
  }
}
