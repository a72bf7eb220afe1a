/*
 * Checks the remote launcher's "par" bundles-list provider first. Its key for a PAR project is
 * "par:" plus the content id, the project appears among the bundles of its first group, and a
 * project with an empty content id is keyed by its name. A launch configuration is then pointed at
 * the agent on loopback and the launch steps run by hand: a pooled connection, RLauncherImpl
 * initialize, the launch process, a framework for it, and install of the selected bundles. The
 * device's installed application is checked, then the process is terminated and the launch
 * removed.
 */
package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.par.model.ParModel;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.RRConnectionTab;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;
import com.zalnoren.tools.rlauncher.delegate.ConnectionPool;
import com.zalnoren.tools.rlauncher.delegate.LaunchProcess;
import com.zalnoren.tools.rlauncher.delegate.RLauncherImpl;
import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.Test;

/**
 * Job 6: a PAR project is a bundle of the remote launcher's tree (provider prefix par); behind the licence check the
 * launcher installs it on the device as an application.
 */
public class LaunchTest implements RRTabConstants {

  @Test
  public void parProjectIsLaunchedOnDevice() throws Exception {
    NullProgressMonitor monitor = new NullProgressMonitor();
    try (Fixtures agent = Fixtures.startAgent()) {
      IProject project = Fixtures.parProject("par.job6"); //$NON-NLS-1$
      IBundlesListProvider provider = BundlesProvider.getInstance().getBundlesListProviders().get("par"); //$NON-NLS-1$
      String key = provider.getKey(project);
      assertEquals("par:par.job6", key); //$NON-NLS-1$
      // The bundle looked up by key must be the one listed in the provider's first group, so key
      // and listing agree.
      assertTrue(provider.getBundles(provider.getGroups().get(0)).contains(BundlesProvider.getInstance().getBundle(key)));
      // a project whose id the user cleared is keyed by its name
      IProject cleared = Fixtures.parProject("par.job6b"); //$NON-NLS-1$
      // The content id is cleared and saved to disk before getKey reads it, so the key falls back
      // to the project name, giving par:par.job6b.
      ParModel model = new ParModel(cleared.getFile("META-INF/provisioning.xml")); //$NON-NLS-1$
      model.setContentId(""); //$NON-NLS-1$
      model.save(monitor);
      assertEquals("par:par.job6b", provider.getKey(cleared)); //$NON-NLS-1$

      String host = InetAddress.getLoopbackAddress().getHostAddress();
      ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
          .getLaunchConfigurationType(CONFIGURATION_TYPE_ID).newInstance(null, "par.job6"); //$NON-NLS-1$
      // Defaults are set first so the attributes set below override them.
      new RRConnectionTab().setDefaults(wc);
      wc.setAttribute(ATTR_TRANSPORT_ID, host);
      wc.setAttribute(ATTR_PMP_PORT, agent.port);
      // Only the par.job6 key is selected, so only that project is in the launch's bundle list.
      wc.setAttribute(ATTR_SELECTED_BUNDLES, Collections.singletonList(key));
      RemoteLaunch launch = new RemoteLaunch(wc, ILaunchManager.RUN_MODE, null);
      DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
      // The pool gets the same port as the configuration, so the connection and the configuration
      // reach the same agent.
      Dictionary<String, Object> props = new Hashtable<String, Object>();
      props.put(ATTR_PMP_PORT, agent.port);
      DeviceConnector connector = ConnectionPool.getInstace().getConnection(SOCKET_TRANSPORT, host, props, monitor);
      RLauncherImpl launcher = new RLauncherImpl(connector);
      launcher.initialize(launch, wc, new RRLaunchConfigurationDelegate(), monitor);
      LaunchProcess process = launcher.startLaunchProcess(launch, Collections.emptyList());
      // The framework is named after the process label and handed to the process before
      // installBundles, which receives it.
      Framework fw = Util.addFramework(connector, process.getLabel(), monitor);
      process.setFw(fw);
      launcher.installBundles(fw, launch, monitor);

      MPRMAppManagementAgent mprm = (MPRMAppManagementAgent) connector
          .getManager(MPRMAppManagementAgent.class.getName());
      // Index 0 is the only application on the fresh agent.
      assertEquals("par.job6", mprm.getInstalledApplications()[0].getServiceID()); //$NON-NLS-1$
      // terminate and removeLaunch run only when the assertion passes; the agent closes either
      // way.
      process.terminate();
      DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
    }
  }
}
