/*
 * Customizes a remote launch by building a local emulator target image and connecting to the agent
 * in it over a socket. preLaunch picks a free port and creates the image process.
 * getDeviceConnector later connects to localhost on that same port, and terminate stops the
 * process, so preLaunch must run before either of them. getAgentsLaunch refuses to start when a
 * live image process already serves the same transport. The class also merges VM arguments and
 * defaults the debug connection host to localhost.
 */
package com.zalnoren.tools.mbs.internal.device;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.mbs.server.MBSAImageProcess;
import com.zalnoren.tools.rlauncher.delegate.ConnectionPool;
import com.zalnoren.tools.rlauncher.devicetype.CustomizerMonitor;
import com.zalnoren.tools.rlauncher.devicetype.RemoteLaunchCustomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;

public final class LaunchCustomizer implements RemoteLaunchCustomizer {

  /**
   * Set by preLaunch and cleared by terminate; terminate needs it already set.
   */
  private MBSAImageProcess imageProcess;
  
  /**
   * The connection port for connecting to mbsa
   */
  private int connectionPort;
  
  /**
   * Never returns a launch; its only effect is to throw when a matching image process is still
   * running.
   */
  public ILaunch getAgentsLaunch(ILaunchConfiguration configuration,
      String mode) throws CoreException {
    if (isMBSAAlreadyRunning(configuration)) {
      throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR, "MBSA process for this destination is already running", null));
    }
    return null;
  }

  /**
   * The JRE's own VM arguments come first, then the given ones; e.g. JRE args ["-Xmx64m"] and
   * arguments ["-Dx=1"] give ["-Xmx64m", "-Dx=1"]. If the JRE cannot be resolved, only the given
   * arguments are returned.
   */
  @Override
  public String[] getVMArguments(final ILaunchConfiguration config,
      final String mode, final String[] arguments) throws CoreException {
    IVMInstall vmInstall = null;
    List<String> args = new ArrayList<String>();
    
    try {
      vmInstall = JavaRuntime.computeVMInstall(config);
    } catch (CoreException e) {        
    }
    if (vmInstall != null) {
      String[] vmArgs = vmInstall.getVMArguments();
      if (vmArgs != null) {
        args.addAll(Arrays.asList(vmArgs));
      }
    }
    if (arguments != null) {
      args.addAll(Arrays.asList(arguments));
    }
    
    return args.toArray(new String[args.size()]);
  }
  
  public void preLaunch(ILaunchConfiguration configuration, String mode,
      ILaunch launch, IProgressMonitor monitor,
      CustomizerMonitor customizerMonitor) throws CoreException {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    try {
      // Each configuration gets its own image directory, named after it, under the images base.
      String imageBase = MBSPlugin.getImagesBase().append(configuration.getName()).toString();
      // create the target image      
      connectionPort = SocketUtil.findFreePort();
      // findFreePort returns -1 when no port can be found, which stops the launch before any image
      // is built.
      if (connectionPort == -1){
        throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR, 118, "No socket available", null));        
      }      
      imageProcess = new MBSAImageProcess(launch, configuration, imageBase, connectionPort, customizerMonitor);
      monitor.setTaskName("Creating target image...");
      // An ERROR result aborts the launch; any other non-OK result is only logged and the launch
      // goes on.
      IStatus result = imageProcess.createTargetImage(monitor) ;
      if (result.getSeverity() == IStatus.ERROR) {
        throw new CoreException(result);
      }
      if (!result.isOK()) {        
        MBSPlugin.log(result);
      }
    } finally {
      // Runs on success and on failure, so the monitor is always closed.
      monitor.done();
    }
  }

  /**
   * Connects over a socket to localhost on the port chosen in preLaunch. Any exception gives a
   * null connector, so callers must treat null as a failed connection.
   */
  public DeviceConnector getDeviceConnector(
      ILaunchConfiguration configuration, String mode, ILaunch launch,
      IProgressMonitor monitor) throws CoreException {
    SubMonitor subMonitor  = SubMonitor.convert(monitor);
    DeviceConnector dConnector = null;
    try {
      subMonitor.beginTask("Establishing connection", 3);
      ConnectionPool connectionPoolInstance = ConnectionPool.getInstace();
      subMonitor.worked(1);
      Dictionary properties = new Hashtable();      
      properties.put("mbsa3-port", connectionPort);
      properties.put("framework-connection-immediate", Boolean.TRUE);
      dConnector = connectionPoolInstance.getConnection("socket", "localhost", properties, subMonitor.newChild(1));
      subMonitor.worked(1);
    } catch (Exception e){
      // connection failures yield a null connector
    }
    return dConnector;
  }

  public void postLaunch(ILaunchConfiguration configuration, String mode,
      ILaunch launch) throws CoreException {
  }

  /**
   * Keeps any existing connect map and only adds hostname=localhost when missing. The map is
   * stored back only when the configuration is a working copy; otherwise the change is lost.
   * Always returns false.
   */
  public boolean setupAgentConnectionMap(ILaunch debugLaunch,
      ILaunchConfiguration configuration, String mode, Map props)
      throws CoreException {
    Map<String, String> argMap = configuration.getAttribute(
        IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null);
    if (argMap == null) {
      argMap = new HashMap<String, String>();
    }            
    if (argMap.get("hostname") == null) {
      argMap.put("hostname", "localhost");
    }
    if (configuration instanceof ILaunchConfigurationWorkingCopy) {
      ((ILaunchConfigurationWorkingCopy) configuration).setAttribute(
          IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, argMap);
    }
    return false;
  }

  public boolean attachAgent(ILaunch debugLaunch,
      ILaunchConfiguration configuration, String mode, Map props,
      IProgressMonitor monitor) throws CoreException {
    return false;
  }

  /**
   * Stops the image process created in preLaunch and drops the reference.
   */
  public void terminate(ILaunchConfiguration configuration,
      String mode, ILaunch launch) throws CoreException {
    
    imageProcess.terminate();
    imageProcess = null;
  }
  
  /**
   * Checks if mbsa for the transport is already running.
   */
  private static boolean isMBSAAlreadyRunning(ILaunchConfiguration configuration)
      throws CoreException {
    String currentId = configuration.getAttribute(
        "mtoolkit.rlauncher.transport.id", "");
    String currentType = configuration.getAttribute(
        "mtoolkit.rlauncher.transport.type", "");
    ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager()
        .getLaunches();
    for (int i = 0; i < launches.length; i++) {
      if (!launches[i].isTerminated() && launches[i].getLaunchConfiguration() != null) {
        ILaunchConfiguration config = launches[i].getLaunchConfiguration();
        String existingTransportId = config.getAttribute(
            "mtoolkit.rlauncher.transport.id", "");
        String existingTransportType = config.getAttribute(
            "mtoolkit.rlauncher.transport.type", "");
        if (currentId.equals(existingTransportId)
            && currentType.equals(existingTransportType)) {
          IProcess[] processes = launches[i].getProcesses();
          for (int j = 0; j < processes.length; j++) {
            IProcess iProcess = processes[j];
            if (!iProcess.isTerminated()
                && iProcess instanceof MBSAImageProcess) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }
}
