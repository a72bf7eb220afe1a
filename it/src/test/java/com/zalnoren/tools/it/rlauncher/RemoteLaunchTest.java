package com.zalnoren.tools.it.rlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.RRConnectionTab;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;
import com.zalnoren.tools.rlauncher.delegate.ConnectionPool;
import com.zalnoren.tools.rlauncher.delegate.LaunchProcess;
import com.zalnoren.tools.rlauncher.delegate.RLauncherImpl;
import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.Test;

/**
 * Job 3, behind the licence check: the launcher of a configuration with a selected workspace plug-in, on the stand-in
 * device, exports, installs and starts the plug-in, shows the framework and its console; terminate uninstalls it.
 */
public class RemoteLaunchTest implements RRTabConstants {

  @Test
  public void selectedPluginRunsOnDeviceUntilTerminate() throws Exception {
    Fixtures.workbench();
    NullProgressMonitor monitor = new NullProgressMonitor();
    // try-with-resources closes the agent subprocess even when an assertion fails.
    try (Fixtures agent = Fixtures.startAgent()) {
      IProject project = Fixtures.plugin("zl.rl.job3", ""); //$NON-NLS-1$ //$NON-NLS-2$
      ILaunchConfigurationWorkingCopy wc = Fixtures.configuration("job3"); //$NON-NLS-1$
      new RRConnectionTab().setDefaults(wc);
      wc.setAttribute(ATTR_TRANSPORT_ID, "127.0.0.1"); //$NON-NLS-1$
      // The agent's free port replaces the default PMP port, in the configuration and in the
      // connection properties below.
      wc.setAttribute(ATTR_PMP_PORT, agent.port);
      wc.setAttribute(ATTR_SELECTED_BUNDLES,
          Arrays.asList(BundlesProvider.getInstance().getBundlesListProviders().get("pdetarget").getKey(project))); //$NON-NLS-1$
      RemoteLaunch launch = new RemoteLaunch(wc, ILaunchManager.RUN_MODE, null);
      // The launch is registered with the launch manager before the launcher uses it, and it is
      // removed at the end.
      DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
      Dictionary<String, Object> props = new Hashtable<String, Object>();
      props.put(ATTR_PMP_PORT, agent.port);
      DeviceConnector connector = ConnectionPool.getInstace().getConnection(SOCKET_TRANSPORT, "127.0.0.1", props, //$NON-NLS-1$
          monitor);
      // A second connection, opened directly rather than from the pool, is used only to query the
      // device and is closed at the end.
      DeviceConnector device = DeviceConnector.connect(SOCKET_TRANSPORT, "127.0.0.1", props, null); //$NON-NLS-1$

      RLauncherImpl launcher = new RLauncherImpl(connector);
      launcher.initialize(launch, wc, new RRLaunchConfigurationDelegate(), monitor);
      LaunchProcess process = launcher.startLaunchProcess(launch, Collections.emptyList());
      launcher.restartVM(new String[0], ILaunchManager.RUN_MODE, "", monitor); //$NON-NLS-1$
      // The framework is registered on the pooled connector under the process label and handed to
      // the process before the console is attached and the bundles are installed.
      Framework fw = Util.addFramework(connector, process.getLabel(), monitor);
      process.setFw(fw);
      launcher.attachConsole(monitor);
      launcher.installBundles(fw, launch, monitor);

      // The device is queried by symbolic name over the second connection; index 0 needs at least
      // one match.
      RemoteBundle[] bundles = device.getDeploymentManager().getBundles("zl.rl.job3", null); //$NON-NLS-1$
      assertEquals(RemoteBundle.ACTIVE, bundles[0].getState());
      assertTrue(Arrays.asList(FrameworksRoot.getDefault().getFrameworks()).contains(fw));
      // A console counts only if it is an OSGi management console whose connector is this same
      // connector object, compared by identity.
      assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
          .anyMatch(c -> ConsoleManager.isOSGiManagementConsole(c) && ConsoleManager.getConnectorObject(c) == connector));

      process.terminate();
      RemoteBundle[] left = device.getDeploymentManager().getBundles("zl.rl.job3", null); //$NON-NLS-1$
      // After terminate the query may give null or an empty array, and both mean the bundle is
      // gone.
      assertTrue(left == null || left.length == 0);
      // The framework may lose its parent after terminate returns, so the parent is polled up to
      // 50 times at 100 ms, about five seconds, before the assertion.
      for (int i = 0; i < 50 && fw.getParent() != null; i++) {
        Thread.sleep(100);
      }
      assertNull(fw.getParent());
      DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
      device.closeConnection();
    }
  }
}
