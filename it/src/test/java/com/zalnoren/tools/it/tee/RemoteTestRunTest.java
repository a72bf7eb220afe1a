package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;
import com.zalnoren.tools.rlauncher.delegate.ConnectionPool;
import com.zalnoren.tools.rlauncher.delegate.RLauncherImpl;
import com.zalnoren.tools.tee.delegate.JUnitLaunchConfigurationDelegate;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.junit.model.TestRunSession;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.Test;

/**
 * Job 4, behind the licence check: the delegate's launch of a TEE configuration on the stand-in device sends the TEE
 * project's test bundle and a TEE project, and executes it; the results come back to the JUnit view's session, which
 * ends the launch.
 */
@SuppressWarnings("restriction")
public class RemoteTestRunTest implements RRTabConstants {

  /** Runs the delegate's steps that follow the licence check (kept here, so the test class loads no plug-in class). */
  private static final class Delegate extends JUnitLaunchConfigurationDelegate {
    /**
     * Returns the launch after the steps run in this order: getLaunch, registration with the
     * launch manager, connection, initialize, startLaunchProcess, then postLaunch on the same
     * connector.
     */
    ILaunch run(ILaunchConfigurationWorkingCopy wc, int port) throws Exception {
      NullProgressMonitor monitor = new NullProgressMonitor();
      ILaunch launch = getLaunch(wc, ILaunchManager.RUN_MODE);
      DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
      Dictionary<String, Object> props = new Hashtable<String, Object>();
      // The port goes into the connection properties under the same key the configuration uses, so
      // the pool connects to the agent at that port.
      props.put(ATTR_PMP_PORT, port);
      DeviceConnector connector = ConnectionPool.getInstace().getConnection(SOCKET_TRANSPORT, "127.0.0.1", props, //$NON-NLS-1$
          monitor);
      RLauncherImpl launcher = new RLauncherImpl(connector);
      launcher.initialize(launch, wc, this, monitor);
      launcher.startLaunchProcess(launch, Collections.emptyList());
      postLaunch(launch, connector, monitor);
      return launch;
    }
  }

  @Test
  public void testsRunOnDeviceAndResultsComeBack() throws Exception {
    Fixtures.display();
    // The listener sets the session and the test thread polls it; AtomicReference makes the value
    // written in the callback visible to the polling thread.
    AtomicReference<ITestRunSession> finished = new AtomicReference<ITestRunSession>();
    TestRunListener listener = new TestRunListener() {
      public void sessionFinished(ITestRunSession session) {
        finished.set(session);
      }
    };
    // A one-slot array holds the launch so the finally block can reach it; the slot stays null
    // when run throws before returning, and cleanup then skips the launch.
    ILaunch[] launch = new ILaunch[1];
    // The address property is set to the loopback address before the delegate runs, so it is in
    // place for the launch.
    System.setProperty("com.zalnoren.tools.tee.junit.address", InetAddress.getLoopbackAddress().getHostAddress()); //$NON-NLS-1$
    // Registered before the launch so a session that finishes quickly is not missed; removed again
    // in finally.
    JUnitCore.addTestRunListener(listener);
    // Closing the agent at the end of the try block stops it even when an assertion fails.
    try (Fixtures agent = Fixtures.startAgent()) {
      Fixtures.teeProject("zl.tee.job4", Fixtures.TEE_HEADERS); //$NON-NLS-1$
      ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
          .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi.JUnit").newInstance(null, "job4"); //$NON-NLS-1$ //$NON-NLS-2$
      wc.setAttribute(ATTR_TRANSPORT_TYPE, SOCKET_TRANSPORT);
      wc.setAttribute(ATTR_TRANSPORT_ID, "127.0.0.1"); //$NON-NLS-1$
      wc.setAttribute(ATTR_PMP_PORT, agent.port);
      wc.setAttribute("com.zalnoren.tools.tee.selectedTestBundles", List.of("pdetarget:pdeproject:zl.tee.job4")); //$NON-NLS-1$ //$NON-NLS-2$
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "zl.tee.job4"); //$NON-NLS-1$
      launch[0] = new Delegate().run(wc, agent.port);

      // Waits until sessionFinished has stored a session; finished.get() stays null until then.
      Fixtures.waitFor("results", () -> finished.get() != null); //$NON-NLS-1$
      TestRunSession session = (TestRunSession) finished.get();
      // Expects two started tests with exactly one failure.
      assertEquals(2, session.getStartedCount());
      assertEquals(1, session.getFailureCount());
      // The session ending is not enough: the launch itself must also reach the terminated state.
      Fixtures.waitFor("launch ended", launch[0]::isTerminated); //$NON-NLS-1$
    } finally {
      JUnitCore.removeTestRunListener(listener);
      if (launch[0] != null) {
        launch[0].terminate();
        DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch[0]);
      }
    }
  }
}
