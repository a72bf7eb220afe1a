package com.zalnoren.tools.it.mbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.mbs.internal.device.LaunchCustomizer;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.console.ConsoleManager;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.rlauncher.delegate.LaunchProcess;
import com.zalnoren.tools.rlauncher.delegate.RLauncherImpl;
import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.Test;

/**
 * Job 3, behind the licence check, as RRLaunchConfigurationDelegate.launch runs it: the launch
 * customizer builds the image of the configuration from the stand-in OSGi runtime installation
 * (stubs/osgi-runtime) into the state location and starts its mBSA; the connection it gives
 * reaches the framework the image started (its bundles), which joins the Frameworks view with its
 * console; terminating the launch runs mbsa_stop and removes the framework.
 */
public class ImageLaunchTest {

  @Test
  public void imageRunsAsFrameworkUntilTerminate() throws Exception {
    NullProgressMonitor monitor = new NullProgressMonitor();
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File rt = new File(root, "stubs/osgi-runtime"); //$NON-NLS-1$
    BuilderCore.setDefaultBuilder(BuilderCore.createBuilder(rt.getPath(), null));
    ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi").newInstance(null, "image"); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute("mtoolkit.rlauncher.device.type", "com.zalnoren.tools.mbs"); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", //$NON-NLS-1$
        new File(rt, "machine/metadata/ti-defs/core-linux.img").toURI().toString()); //$NON-NLS-1$
    ILaunchConfiguration config = wc.doSave();
    RemoteLaunch launch = new RemoteLaunch(config, "run", null); //$NON-NLS-1$
    DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
    LaunchCustomizer customizer = new LaunchCustomizer();

    customizer.preLaunch(config, "run", launch, monitor, null); //$NON-NLS-1$
    DeviceConnector connector = customizer.getDeviceConnector(config, "run", launch, monitor); //$NON-NLS-1$
    assertNotNull("no connection to the image", connector); //$NON-NLS-1$
    RLauncherImpl launcher = new RLauncherImpl(connector);
    launcher.initialize(launch, config, new RRLaunchConfigurationDelegate(), monitor);
    LaunchProcess process = launcher.startLaunchProcess(launch, Collections.singletonList(customizer));
    Framework fw = Util.addFramework(connector, process.getLabel(), monitor);
    process.setFw(fw);
    launcher.attachConsole(monitor);

    RemoteBundle[] scr = connector.getDeploymentManager().getBundles("org.apache.felix.scr", null); //$NON-NLS-1$
    assertEquals(RemoteBundle.ACTIVE, scr[0].getState());
    assertTrue(Arrays.asList(FrameworksRoot.getDefault().getFrameworks()).contains(fw));
    assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
        .anyMatch(c -> ConsoleManager.isOSGiManagementConsole(c) && ConsoleManager.getConnectorObject(c) == connector));
    File pid = MBSPlugin.getImagesBase().append("image/mbsa/bin/mbsa.pid").toFile(); //$NON-NLS-1$
    assertTrue(pid.isFile());

    launch.terminate();
    assertTrue(!pid.exists() && !connector.isActive());
    for (int i = 0; i < 50 && fw.getParent() != null; i++) {
      Thread.sleep(100);
    }
    assertNull(fw.getParent());
    DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
  }
}
