package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSManager;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSRuntime;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.devicetype.RemoteLaunchCustomizer;
import com.zalnoren.tools.rlauncher.preferences.RLauncherPreferencesPage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.SocketUtil;

/**
 * Handles virtual machine restart.
 *
 */
public final class RestartVMOperation extends Thread {

  /**
   * Represents a state where the operation has started a preparation action.
   */
  public final static int PREPARING = 1;
  /**
   * Represents a state where the operation has started restart of the vm.
   */
  public final static int STOPPING = PREPARING + 1;
  /**
   * Represents a state where the virtual machine is being started.
   */
  public final static int STARTING = STOPPING + 1;
  /**
   * Represents a state where the operation is ready.
   */
  public final static int READY = STARTING + 1;

  /**
   * Thread state.
   */
  private volatile int state;

  /**
   * Timeout for the restart of the VM; half of it is used for stopping and
   * half for starting the runtime.
   */
  private final long vmRestartTimeout = RLauncherPreferencesPage.getVMRestartTimeout();

  /**
   * Flag indicating whether the operation has been canceled or not.
   */
  private volatile boolean canceled;

  /**
   * MBS manager that stops and starts the remote runtime.
   */
  private final MBSManager mbsManager;

  /**
   * Launch process to be restarted.
   */
  private final LaunchProcess process;

  /**
   * MBS runtime that will be started.
   * The runtime is created on the base of original MBS runtime that is used
   * for connection with the target device.
   */
  private MBSRuntime targetMbsRuntime;

  /**
   * Indicates whether the restart is to be skipped.
   */
  private boolean ignoreRestart;

  /**
   * Indicates whether the vm must be always restarted.
   */
  private boolean forceRestart;

  /**
   * Arguments for the virtual machine.
   */
  private final String[] args;

  /**
   * Launch mode.
   */
  private final String launchMode;

  /**
   * Runtime mode
   */
  private final String runtimeMode;

  /**
   * Stores an agent exception occurred during the restart.
   */
  private volatile IAgentException iae;

  /**
   * Stores an exception occurred during the restart.
   */
  private volatile CoreException ce;

  /**
   * Stores an exception occurred during the restart.
   */
  private volatile RuntimeException re;

  /**
   * Prepares a new operation where the virtual machine is restarted
   * by the manager with the given arguments.
   *
   * @param process    the process that is restarted
   * @param mbsManager the MBS manager that controls the remote target
   * @param args       arguments for the virtual machine startup
   * @param launchMode the launch mode parameter for the target device
   * @param runtimeMode the runtime mode for the target device
   */
  public RestartVMOperation(LaunchProcess process, MBSManager mbsManager,
                            String[] args, String launchMode,
                            String runtimeMode)
      throws IAgentException, CoreException {
    // The thread name comes from the localized message.
    super(NLSMessages.RestartVMOperation_Restart_RemoteVm);
    this.mbsManager = mbsManager;
    this.args = args;
    this.launchMode = launchMode;
    this.runtimeMode = runtimeMode;
    this.process = process;
  }

  /**
   * Returns the runtime object that will be used for restarting remote VM.
   *
   * @return MBS runtime instance that will be used for restarting remote VM
   *
   * @throws IAgentException if operation that is used to check the supported
   *                         mode for the runtime has failed
   * @throws CoreException   if an error has occurred in obtaining
   *                         required runtime properties
   */
  private MBSRuntime getTargetMBSRuntime() throws IAgentException, CoreException {
    // Customizer delegates are resolved, but the default runtime is always used
    List<RemoteLaunchCustomizer> customizers =
        LauncherCustomizers.getCurrentCustomizers();
    for (RemoteLaunchCustomizer customizer : customizers) {
      if (customizer instanceof LauncherCustomizers.LaunchCustomizerWrapper) {
        try {
          customizer = ((LauncherCustomizers.LaunchCustomizerWrapper) customizer).getDelegate();
        } catch (CoreException e) {
          // A delegate that cannot be resolved is only logged, and the restart continues.
          RLauncherPlugin.log(e.getStatus());
        }
      }
    }
    return getDefaultTargetMBSRuntime();
  }

  /**
   * Returns the default runtime for the remote VM restart.
   *
   * @return MBS runtime,
   *         which will be used for the default remote VM restart
   *
   * @throws IAgentException if operation that is used to check the supported
   *                         mode for the runtime has failed
   * @throws CoreException   if an error has occurred in obtaining
   *                         required runtime properties
   */
  private MBSRuntime getDefaultTargetMBSRuntime() throws IAgentException, CoreException {
    // A runtime whose mode matches runtimeMode (ignoring case) is preferred.
    MBSRuntime runtime = findRuntimeByMode(runtimeMode);
    if (runtime == null) {
      // createTargetMBSRuntime never returns normally. It throws, and its message depends on
      // whether a runtime with an empty mode exists.
      runtime = createTargetMBSRuntime();
    }
    if (runtime == null) {
      throw RLauncherPlugin.newException(IStatus.ERROR,
                                         NLSMessages.RestartVMOperation_Failed_To_Find_Property,
                                         null);
    }
    return runtime;
  }

  private MBSRuntime createTargetMBSRuntime()
      throws IAgentException, CoreException {
    MBSRuntime standardRuntime = findRuntimeByMode("");
    if (standardRuntime == null) {
      throw RLauncherPlugin.newException(IStatus.ERROR,
                                         NLSMessages.RestartVMOperation_One_Prop_Err,
                                         null);
    } else {
      throw RLauncherPlugin.newException(IStatus.ERROR,
                                         NLSMessages.RestartVMOperation_Failed_ToCreate_Runtime,
                                         null);
    }
  }

  private MBSRuntime findRuntimeByMode(String mode) throws IAgentException {
    MBSRuntime[] runtimes = mbsManager.getRuntimes();
    for (MBSRuntime runtime : runtimes) {
      String runtimeMode = runtime.getMode();
      // mode and each runtime's mode must be non-null. The first match in getRuntimes() order
      // wins.
      if (mode.toLowerCase().equals(runtimeMode.toLowerCase())) {
        return runtime;
      }
    }
    return null;
  }

  /**
   * Finishes the restart operation.
   *
   * @param timeout the timeout waiting for the operation to be finished
   *
   * @throws IAgentException if an error occurs while the virtual machine has
   *                         been restarted
   * @throws CoreException   if the restart operation of the virtual machine
   *                         has failed or timed out
   */
  public void finish(long timeout) throws IAgentException, CoreException {
    // A timeout of 0 waits without limit. A negative timeout skips waiting and only reports stored
    // errors. The RuntimeException is rethrown only here, not by waitForState.
    waitForState(READY, timeout);
    if (iae != null) {
      throw iae;
    }
    if (ce != null) {
      throw ce;
    }
    if (re != null) {
      throw re;
    }
  }


  public void run() {
    RLauncherPlugin.debug(NLSMessages.RestartVMOperation_RestartVM_Args +
                          Arrays.toString(args));
    try {
      changeState(PREPARING);
      if (process != null) {
        // Connection events stay disabled for the whole run. The finally block re-enables them on
        // every path, including cancel and failure.
        process.enableConnectionEvents(false);
      }
      changeState(STOPPING);
      // Cancel is checked only at these two points: before stopping and before starting. A
      // canceled run still ends in READY.
      if (canceled) {
        RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Restart_Canceled);
        return;
      }
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Stopping_VM);
      // Half the restart timeout is used for stopping and half for starting. Example: 60000 ms
      // gives 30000 ms for each.
      mbsManager.stopRuntime(getVMRestartTimeout() / 2);
      MBSRuntime r = getTargetMBSRuntime();
      checkRuntimeProperties(r);
      targetMbsRuntime = addCustomArguments(r, args);
      // The check repeats because addCustomArguments may create a new runtime with different
      // properties.
      checkRuntimeProperties(targetMbsRuntime);
      if (process != null) {
        // Other remote launch processes of the same launch are terminated before the new runtime
        // starts.
        terminateConnected();
      }
      changeState(STARTING);
      if (canceled) {
        RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Restart_Canceled);
        return;
      }
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Starting_VM);
      mbsManager.startRuntime(targetMbsRuntime, getVMRestartTimeout() / 2);
    } catch (IAgentException e) {
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_RestartVM_Failed + e);
      e.printStackTrace(System.out);
      // Failures are kept in volatile fields, so the waiting thread can rethrow them after READY.
      iae = e;
    } catch (RuntimeException e) {
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Restart_Failed + e);
      e.printStackTrace(System.out);
      re = e;
    } catch (CoreException e) {
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Restart_Failed + e);
      e.printStackTrace(System.out);
      ce = e;
    } finally {
      RLauncherPlugin.debug(NLSMessages.RestartVMOperation_Restart_Finished);
      // READY is always set, so threads in waitForState wake on success, cancel and failure alike.
      changeState(READY);
      if (process != null) {
        process.enableConnectionEvents(true);
      }
    }
  }

  /**
   * Checks whether the runtime supports the launch mode.
   *
   * @param runtime the restart runtime
   * @throws IAgentException if operation that is used to check the supported
   *                         startup mode for the runtime has failed
   */
  private void checkRuntimeProperties(MBSRuntime runtime) throws IAgentException {
    Map props = (Map)runtime.getProperties().get("runtime.props");
    // Without runtime.props, no mode restrictions are checked.
    if (props == null) {
      return;
    }

    if ("debug".equals(launchMode) || "profile".equals(launchMode)) {
      Object value = props.get("server");

      // Debug and profile modes reject a runtime whose server property is "n".
      if (value != null && value.toString().equals("n")) {
        throw new IAgentException(NLSMessages.RestartVMOperation_Cannot_Restart_Client,
                                  -1);
      }
    }

    if ("profile".equals(launchMode)) {
      Object value = props.get("net");
      // Profile mode rejects any runtime that has a net property at all.
      if (value != null) {
        throw new IAgentException(NLSMessages.RestartVMOperation_Cannot_Restart_Client,
                                  -1);
      }
    }
  }

  /**
   * Returns the runtime properties of the target runtime, or of the
   * currently running runtime if no target runtime has been created.
   *
   * @return Properties map for the remote target runtime
   * @throws CoreException when failure occurs during obtaining the properties
   */
  public Map getRuntimeProperties() throws CoreException {
    try {
      // targetMbsRuntime is set only after run() has created it. Before that, the running runtime
      // is asked.
      if (targetMbsRuntime != null) {
        return (Map)targetMbsRuntime.getProperties().get("runtime.props");
      }
      MBSRuntime currentRuntime = mbsManager.getRunningRuntime();
      if (currentRuntime == null) {
        throw new IAgentException(NLSMessages.RestartVMOperation_Runtime_Not_Running,
                                  -1);
      } else {
        return (Map)currentRuntime.getProperties().get("runtime.props");
      }
    } catch (IAgentException e) {
      throw RLauncherPlugin.newException(IStatus.ERROR,
                                         NLSMessages.RestartVMOperation_Failed_To_GetProps,
                                         e);
    }
  }

  /**
   * Terminates all remote launch processes that are not equal to
   * the current process which is being restarted.
   */
  private void terminateConnected() {
    IProcess[] processes = process.getLaunch().getProcesses();

    if (processes != null) {
      for (int i = 0; i < processes.length; i++) {
        try {
          // The restarted process itself and processes that are not LaunchProcess instances are
          // left alone.
          if (!process.equals(processes[i]) &&
              processes[i] instanceof LaunchProcess) {
            processes[i].terminate();
          }
        } catch (DebugException e1) {
          // A failed termination is logged, and the remaining processes are still handled.
          RLauncherPlugin.error(NLSMessages.RestartVMOperation_Terminate_Process_Err,
                                e1);
        }
      }
    }
  }

  private static String flattenArguments(String[] args) {
    // Null or empty arguments give "". Otherwise the arguments are joined by single spaces, e.g.
    // {"-Xmx64m", "-Dx=1"} gives "-Xmx64m -Dx=1".
    if (args == null || args.length == 0) {
      return "";
    }
    StringBuffer buf = new StringBuffer();
    for (String arg : args) {
      buf.append(arg).append(' ');
    }
    return buf.deleteCharAt(buf.length() - 1).toString();
  }

  /**
   * Waits until the operation has reached the given <code>state</code>.
   *
   * @param state   the state of the operation to wait for
   * @param timeout the operation end timeout
   *
   * @throws IAgentException if an error thrown by the MBS Manager has
   *                         occurred
   * @throws CoreException   if an error has occurred in this instance during
   *                         the operation execution
   */
  public void waitForState(int state, long timeout)
      throws IAgentException, CoreException {
    // A negative timeout skips waiting entirely.
    if (timeout >= 0) {
      synchronized (this) {
        // This relies on the state constants rising in order: PREPARING 1, STOPPING 2, STARTING 3,
        // READY 4. The initial state 0 is below all of them.
        if (state > this.state) {
          long startTime = System.currentTimeMillis();
          do {
            try {
              // The one-second wait lets the timeout be checked even when no notification arrives.
              wait(1000l);
              // A timeout of 0 means no limit. Otherwise the elapsed time is measured from the
              // start of waiting.
              if ((timeout > 0) && ((System.currentTimeMillis() - startTime) >
                                    timeout)) {
                throw RLauncherPlugin.newException(IStatus.ERROR,
                                                   NLSMessages.RestartVMOperation_Operation_Timeout,
                                                   null);
              }
            } catch (InterruptedException e) {
              // An interrupt ends the wait silently, without checking stored errors.
              return;
            }
          } while (state > this.state);
        }
      }
    }
    if (iae != null) {
      throw iae;
    }
    if (ce != null) {
      throw ce;
    }
  }

  /**
   * Changes the current operation state.
   *
   * @param state the new operation state
   */
  private void changeState(int state) {
    synchronized (this) {
      this.state = state;
      // notifyAll runs under the same lock as waitForState, so waiters see the new state.
      notifyAll();
    }
  }

  /**
   * Returns whether the restart is needed.
   *
   * @return <code>true</code> if the restart is needed and
   *         <code>false</code> otherwise
   *
   * @throws IAgentException if the operation that is used to check the
   *                         run mode of the current MBS manager has failed
   */
  public boolean needRestart() throws IAgentException {
    // doNotRestart() overrides every other rule, including forceRestart().
    if (ignoreRestart) {
      return false;
    }
    MBSRuntime currentRuntime = mbsManager.getRunningRuntime();
    if (currentRuntime == null) {
      return true;
    }
    String targetType = currentRuntime.getTargetType();
    // This target type is never restarted, even when forceRestart() was called.
    if ("com.zalnoren.mbs.framework.compatbile".equals(
        targetType)) {
      return false;
    }
    if (forceRestart) {
      return true;
    }

    // Mode comparison here is case-sensitive, unlike findRuntimeByMode.
    if (!currentRuntime.getMode().equals(runtimeMode)) {
      return true;
    }

    if (targetType.equals("com.zalnoren.mbs.framework")) {
      String currArgs = "";
      Map env = (Map)currentRuntime.getProperties().get("runtime.env");
      if (env != null && env.containsKey("VM_ARGS")) {
        currArgs = (String)env.get("VM_ARGS");
      }
      String flattenArgs = flattenArguments(args);
      // flattenArguments never returns null, so a null VM_ARGS value always counts as changed.
      // Example: VM_ARGS "-Xmx64m" with args {"-Xmx64m"} needs no restart.
      if (currArgs != null && !currArgs.equals(flattenArgs) ||
          currArgs == null && flattenArgs != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines if the jvm is active, i.e. whether the MBS manager reports
   * a running runtime.
   *
   * @return whether the vm is active
   *
   * @throws IAgentException if retrieve of running runtime information
   *                         has failed
   */
  public boolean isVMActive() throws IAgentException {
    if (mbsManager.getRunningRuntime() != null) {
      return true;
    }
    return false;
  }

  /**
   * Adds the custom vm arguments parameters to the vm arguments passed to the
   * restart vm performer, by updating the properties of the passed
   * <code>MBSRuntime</code>.
   *
   * @param targetRuntime the MBS runtime for which the properties are
   *                      updated
   * @param args          the custom virtual machine arguments
   * @return the udpated <code>MBSRuntime</code> instance
   *
   * @throws IAgentException if an error thrown by the MBS Manager has occurred
   */
  private MBSRuntime addCustomArguments(MBSRuntime targetRuntime, String[] args)
      throws IAgentException {
    // Only this target type gets a new runtime. For others, args are not applied and the runtime
    // is returned unchanged.
    if (targetRuntime.getTargetType().equals("com.zalnoren.mbs.framework")) {
      Map newEnvironment = new HashMap();
      newEnvironment.put("VM_ARGS", flattenArguments(args));
      // The new VM_ARGS replaces any existing value, and other environment entries are kept.
      newEnvironment = mergeMap(newEnvironment, (Map)targetRuntime.getProperties()
          .get("runtime.env"));
      // Only the top-level map is copied. Nested maps such as runtime.props are shared with the
      // map getProperties() returned.
      Map props = new HashMap(targetRuntime.getProperties());
      props.put("runtime.target.type",
                targetRuntime.getTargetType());
      props.put("runtime.mode",
                targetRuntime.getMode());
      props.put("runtime.env", newEnvironment);
      try {
        String attribute = process == null ? null :
            (String)process.getConfiguration().getAttributes().get("mtoolkit.rlauncher.device.type");
        // A free debug port is assigned only for this device type in debug mode. If the
        // configuration attributes cannot be read, no port is set.
        if ("com.zalnoren.tools.mbs".equals(attribute) &&
            "debug".equals(launchMode)) {
          setFreeDebugPort(props);
        }
      } catch (CoreException e) {
      }
      return mbsManager.createRuntime(props);
    }
    return targetRuntime;
  }

  private static void setFreeDebugPort(Map props) throws IAgentException {
    int freePort = SocketUtil.findFreePort();
    // findFreePort returns -1 when no port is available, reported here with code -3000.
    if (freePort == -1) {
      throw new IAgentException(NLSMessages.RestartVMOperation_NoSocket_Err,
                                -3000);
    }
    Map env = (Map)props.get("runtime.env");
    // The port goes into both VM_DEBUG_PORT and the address property, wherever those maps exist.
    if (env != null) {
      env.put("VM_DEBUG_PORT", String.valueOf(freePort));
    }
    Map modeProps = (Map)props.get("runtime.props");
    if (modeProps != null) {
      modeProps.put("address", String.valueOf(freePort));
    }
  }


  /**
   * <p>
   * Merges two maps; entries of <code>overrides</code> replace entries of
   * <code>base</code> with the same key.
   * </p>
   *
   * @param overrides Custom VM_ARGS and/or params
   * @param base      Virtual machine specific environment
   * @return Hash map with the merged entries
   */
  private static Map mergeMap(Map overrides, Map base) {
    Map result = new HashMap();
    if (base != null) {
      result.putAll(base);
    }
    if (overrides != null) {
      for (Iterator it = overrides.entrySet().iterator(); it.hasNext(); ) {
        final Map.Entry entry = (Map.Entry)it.next();
        // Entries from overrides replace base entries with the same key.
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  public void doNotRestart() {
    ignoreRestart = true;
  }

  public void forceRestart() {
    forceRestart = true;
  }

  /**
   * The value is read from preferences once, when the operation is constructed.
   */
  public long getVMRestartTimeout() {
    return vmRestartTimeout;
  }
}
