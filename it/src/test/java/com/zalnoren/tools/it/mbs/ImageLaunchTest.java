/*
 * Replays the launch sequence against the mBS device type. A default builder over
 * stubs/osgi-runtime is set first. The configuration names a plug-in project and an image template
 * inside that runtime, and LaunchCustomizer prepares the device and supplies the connector. The
 * test restarts the VM with the customizer's arguments and calls the delegate's non-public
 * waitToConnect and postLaunch through reflection. It registers the framework and console and
 * installs the bundles. It then checks running bundles, the Frameworks view, the console and the
 * pid file, and after terminate waits for the framework's removal.
 */
package com.zalnoren.tools.it.mbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.it.rlauncher.Fixtures;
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
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.Test;

/**
 * Job 3, behind the licence check, in the steps of RRLaunchConfigurationDelegate.launch: the launch
 * customizer builds the image of the configuration from the stand-in OSGi runtime installation
 * (stubs/osgi-runtime) into the state location and starts its mBSA; the restart asks that mBSA to
 * start the image's runtime, whose framework (the image's bundles) gets the selected plug-in and
 * joins the Frameworks view with its console; terminating the launch runs mbsa_stop and removes
 * the framework.
 */
public class ImageLaunchTest {

  @Test
  public void imageRunsAsFrameworkUntilTerminate() throws Exception {
    NullProgressMonitor monitor = new NullProgressMonitor();
    // Same derivation as elsewhere: two parents above the install location is the directory
    // holding stubs.
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File rt = new File(root, "stubs/osgi-runtime"); //$NON-NLS-1$
    // Set as the default before any launch step, so the customizer's build sees this builder.
    BuilderCore.setDefaultBuilder(BuilderCore.createBuilder(rt.getPath(), null));
    // This Fixtures is com.zalnoren.tools.it.rlauncher.Fixtures, not the maven package's class.
    IProject project = Fixtures.plugin("zl.mbs.job3", ""); //$NON-NLS-1$ //$NON-NLS-2$
    ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi").newInstance(null, "image"); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute("mtoolkit.rlauncher.device.type", "com.zalnoren.tools.mbs"); //$NON-NLS-1$ //$NON-NLS-2$
    // A file URI of an image description inside the runtime under stubs.
    wc.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", //$NON-NLS-1$
        new File(rt, "machine/metadata/ti-defs/core-linux.img").toURI().toString()); //$NON-NLS-1$
    // A one-element list holding the pdetarget provider's key for the project.
    wc.setAttribute("mtoolkit.rlauncher.selectedBundles", //$NON-NLS-1$
        Arrays.asList(BundlesProvider.getInstance().getBundlesListProviders().get("pdetarget").getKey(project))); //$NON-NLS-1$
    // The launch and the customizer both get the saved configuration that doSave returns, not the
    // working copy.
    ILaunchConfiguration config = wc.doSave();
    RemoteLaunch launch = new RemoteLaunch(config, "run", null); //$NON-NLS-1$
    DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
    LaunchCustomizer customizer = new LaunchCustomizer();

    customizer.preLaunch(config, "run", launch, monitor, null); //$NON-NLS-1$
    DeviceConnector connector = customizer.getDeviceConnector(config, "run", launch, monitor); //$NON-NLS-1$
    // Without a connector the rest of the sequence cannot run, so the test fails here with a
    // message.
    assertNotNull("no connection to the image", connector); //$NON-NLS-1$
    RRLaunchConfigurationDelegate delegate = new RRLaunchConfigurationDelegate();
    RLauncherImpl launcher = new RLauncherImpl(connector);
    launcher.initialize(launch, config, delegate, monitor);
    // The customizer is passed to the launch process so that it takes part in what follows, such
    // as the termination checked below.
    LaunchProcess process = launcher.startLaunchProcess(launch, Collections.singletonList(customizer));
    launcher.restartVM(customizer.getVMArguments(config, "run", new String[0]), "run", "", monitor); //$NON-NLS-1$ //$NON-NLS-2$
    // Waits for the device to connect after the restart, before the framework is registered on
    // that connector.
    step(delegate, "waitToConnect", connector); //$NON-NLS-1$
    Framework fw = Util.addFramework(connector, process.getLabel(), monitor);
    process.setFw(fw);
    launcher.attachConsole(monitor);
    launcher.installBundles(fw, launch, monitor);
    // Runs after the bundles are installed, as the last step of the replayed sequence.
    step(delegate, "postLaunch", launch, connector, monitor); //$NON-NLS-1$

    // Only the first bundle of each name is checked.
    RemoteBundle[] scr = connector.getDeploymentManager().getBundles("org.apache.felix.scr", null); //$NON-NLS-1$
    assertEquals(RemoteBundle.ACTIVE, scr[0].getState());
    assertEquals(RemoteBundle.ACTIVE, connector.getDeploymentManager().getBundles("zl.mbs.job3", null)[0].getState()); //$NON-NLS-1$
    assertTrue(Arrays.asList(FrameworksRoot.getDefault().getFrameworks()).contains(fw));
    assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
        .anyMatch(c -> ConsoleManager.isOSGiManagementConsole(c) && ConsoleManager.getConnectorObject(c) == connector));
    // The image segment in this path is the same string as the configuration name.
    File pid = MBSPlugin.getImagesBase().append("image/mbsa/bin/mbsa.pid").toFile(); //$NON-NLS-1$
    assertTrue(pid.isFile());

    launch.terminate();
    // Checked right after terminate, so stopping the agent and closing the connection happen
    // within terminate itself.
    assertTrue(!pid.exists() && !connector.isActive());
    // Polls up to 50 times at 100 ms, about five seconds in all, and stops early once the
    // framework has no parent.
    for (int i = 0; i < 50 && fw.getParent() != null; i++) {
      Thread.sleep(100);
    }
    assertNull(fw.getParent());
    DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
  }

  /** A step of the delegate's launch that it keeps to itself. */
  private static void step(RRLaunchConfigurationDelegate delegate, String name, Object... args) throws Exception {
    // Only methods declared on this class are searched, not inherited ones. Every method with a
    // matching name and argument count is invoked, and none found means nothing runs.
    for (Method method : RRLaunchConfigurationDelegate.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        // Needed because the delegate keeps these steps non-public.
        method.setAccessible(true);
        method.invoke(delegate, args);
      }
    }
  }
}
