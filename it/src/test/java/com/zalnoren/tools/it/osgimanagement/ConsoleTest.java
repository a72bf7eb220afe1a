package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.osgimanagement.console.ConsoleManager;

import org.eclipse.ui.console.IOConsole;
import org.junit.Test;

/**
 * Job 5: the device console. A typed command is executed on the device. (The output reaches the console's document
 * through a UI job, so it is seen in the IDE only.)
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
      ConsoleManager.disconnectConsole(device.fw.getConnector());
    }
  }
}
