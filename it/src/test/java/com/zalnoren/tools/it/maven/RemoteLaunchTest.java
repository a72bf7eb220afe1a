/*
 * Creates two Maven projects, app depending on lib through a system-scoped path. It checks that
 * the maven bundle provider lists both and reports lib as app's only requirement. It then performs
 * the launch steps by hand, in the order each needs the previous one's result: working copy,
 * registered RemoteLaunch, pooled connection, RLauncherImpl initialize, launch process, framework
 * and bundle installation. Both bundles must end ACTIVE; the process is terminated and the launch
 * removed before the agent closes.
 */
package com.zalnoren.tools.it.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;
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
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.Test;

/**
 * Job 2: a Maven project is in the remote launcher's bundle tree with the project it requires; behind the licence
 * check, the launcher builds both and installs them on the stand-in device.
 */
public class RemoteLaunchTest implements RRTabConstants {

  @Test
  public void mavenProjectAndRequiredProjectRunOnDevice() throws Exception {
    Fixtures.workbench();
    // Lib is created first, so the systemPath ${basedir}/../zl.mvn.lib/pom.xml in app's dependency
    // names an existing sibling project.
    Fixtures.project("zl.mvn.lib", ""); //$NON-NLS-1$ //$NON-NLS-2$
    Fixtures.project("zl.mvn.app", Fixtures.dependency("zl.mvn.lib")); //$NON-NLS-1$ //$NON-NLS-2$
    // Provider keys take the form maven: followed by the project name, as in the two lookups
    // below.
    IBundlesListProvider provider = BundlesProvider.getInstance().getBundlesListProviders().get("maven"); //$NON-NLS-1$
    IBundle app = provider.getBundle("maven:zl.mvn.app"); //$NON-NLS-1$
    IBundle lib = provider.getBundle("maven:zl.mvn.lib"); //$NON-NLS-1$
    // Both bundles must appear in the first group the provider reports.
    assertTrue(provider.getBundles(provider.getGroups().get(0)).containsAll(Arrays.asList(app, lib)));
    // Exactly lib and nothing else: app's single system-scoped dependency is the only requirement
    // found.
    assertEquals(Arrays.asList(lib), provider.getRequiredBundles(new Object[] { app }, false));

    NullProgressMonitor monitor = new NullProgressMonitor();
    try (Fixtures agent = Fixtures.startAgent()) {
      ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
          .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi").newInstance(null, "job2"); //$NON-NLS-1$ //$NON-NLS-2$
      // Defaults first, so the transport and port set next override them rather than being reset.
      new RRConnectionTab().setDefaults(wc);
      wc.setAttribute(ATTR_TRANSPORT_ID, "127.0.0.1"); //$NON-NLS-1$
      wc.setAttribute(ATTR_PMP_PORT, agent.port);
      // Bundles are selected by their provider keys, the same strings the tree uses.
      wc.setAttribute(ATTR_SELECTED_BUNDLES, List.of(app.getKey(), lib.getKey()));
      RemoteLaunch launch = new RemoteLaunch(wc, ILaunchManager.RUN_MODE, null);
      DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
      // The pooled connection gets the port again in its own properties, and the host matches the
      // transport id above.
      Dictionary<String, Object> props = new Hashtable<String, Object>();
      props.put(ATTR_PMP_PORT, agent.port);
      DeviceConnector connector = ConnectionPool.getInstace().getConnection(SOCKET_TRANSPORT, "127.0.0.1", props, //$NON-NLS-1$
          monitor);
      RLauncherImpl launcher = new RLauncherImpl(connector);
      launcher.initialize(launch, wc, new RRLaunchConfigurationDelegate(), monitor);
      // No customizers take part in this launch.
      LaunchProcess process = launcher.startLaunchProcess(launch, Collections.emptyList());
      // The framework is labelled after the process and handed back to it, tying the process to
      // that framework.
      Framework fw = Util.addFramework(connector, process.getLabel(), monitor);
      process.setFw(fw);
      launcher.installBundles(fw, launch, monitor);

      for (String name : new String[] { "zl.mvn.app", "zl.mvn.lib" }) { //$NON-NLS-1$ //$NON-NLS-2$
        // Only the first bundle returned for each name is checked, and the name serves as the
        // failure message.
        assertEquals(name, RemoteBundle.ACTIVE, connector.getDeploymentManager().getBundles(name, null)[0].getState());
      }
      process.terminate();
      DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
    }
  }
}
