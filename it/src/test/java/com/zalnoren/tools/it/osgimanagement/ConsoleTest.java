package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.osgimanagement.model.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.console.IOConsole;
import org.junit.Test;

/**
 * Job 5: the device console. A typed command is executed on the device; the view follows the bundles it installs
 * and uninstalls. (The output reaches the console's document through a UI job, so it is seen in the IDE only.)
 */
public class ConsoleTest {

  @Test
  public void typedCommandIsExecuted() throws Exception {
    try (StandIn device = new StandIn("job5")) { //$NON-NLS-1$
      IOConsole console = ConsoleManager.connectConsole(device.fw.getConnector(), "job5", null); //$NON-NLS-1$
      assertTrue(ConsoleManager.isOSGiManagementConsole(console));
      assertSame(device.fw.getConnector(), ConsoleManager.getConnectorObject(console));
      console.getInputStream().appendData("install " + InstallTest.jar("it.console").toURI() + '\n'); //$NON-NLS-1$ //$NON-NLS-2$
      StandIn.waitFor(() -> StandIn.child(device.fw, "it.console (1.0.0)") != null); //$NON-NLS-1$
      // the view follows the start and uninstall of the bundle without asking the device for the gone bundle
      long id = ((Bundle) StandIn.child(device.fw, "it.console (1.0.0)")).getRemoteBundle().getBundleId(); //$NON-NLS-1$
      List<String> logged = new CopyOnWriteArrayList<String>();
      ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
      Platform.addLogListener(listener);
      console.getInputStream().appendData("start " + id + "\nuninstall " + id + '\n'); //$NON-NLS-1$ //$NON-NLS-2$
      StandIn.waitFor(() -> StandIn.child(device.fw, "it.console (1.0.0)") == null); //$NON-NLS-1$
      Platform.removeLogListener(listener);
      assertFalse(logged.toString(), logged.toString().contains("No bundle")); //$NON-NLS-1$
      ConsoleManager.disconnectConsole(device.fw.getConnector());
    }
  }
}
