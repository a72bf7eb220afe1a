// Stand-in for com.zalnoren.mbsa.mbsmanager.MbsManager of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.mbsmanager;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.runtimecontroller.RuntimeEntry;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the mBSA mBS Manager ("com.zalnoren.mbsa.mbsmanager"): keeps the runtime table
 * (target type, then mode) and which runtime runs, and answers the ping (command 0) through the
 * COMMS it is given. Results are 0 or a negative error code.
 */
public class MbsManager {

  /** Result: no runtime is registered for the type and mode. */
  public static final int ERR_NO_SUCH_RUNTIME = -8003;
  /** Result of startRuntime: this runtime already runs. */
  public static final int ERR_ALREADY_RUNNING = -8001;
  /** Result of stopRuntime: no runtime runs. */
  public static final int ERR_NOT_RUNNING = -8004;
  /** Result: an argument is missing. */
  public static final int ERR_INVALID_ARGUMENT = -8000;

  private final Map<String, Map<String, RuntimeEntry>> runtimes = new LinkedHashMap<String, Map<String, RuntimeEntry>>();
  private final Map<String, Long> timeouts = new HashMap<String, Long>();
  private RuntimeEntry running;

  public synchronized int setComms(Comms comms, TargetInfo self) {
    if (comms == null || self == null) {
      return ERR_INVALID_ARGUMENT;
    }
    comms.register("com.zalnoren.mbsa.mbsmanager", command -> command == 0 ? 0 : ERR_INVALID_ARGUMENT); //$NON-NLS-1$
    return 0;
  }

  public synchronized int addRuntime(RuntimeEntry entry) {
    if (entry == null || entry.getTargetType().length() == 0) {
      return ERR_INVALID_ARGUMENT;
    }
    RuntimeEntry copy = new RuntimeEntry();
    copy.copyFrom(entry);
    runtimes.computeIfAbsent(entry.getTargetType(), t -> new LinkedHashMap<String, RuntimeEntry>())
        .put(entry.getMode(), copy);
    return 0;
  }

  public synchronized int listRuntimes(Vector targetTypes) {
    targetTypes.addAll(runtimes.keySet());
    return 0;
  }

  /**
   * Fills the named modes of a target type; the default mode "" is left out.
   */
  public synchronized int getRuntimeModes(String targetType, Vector modes) {
    Map<String, RuntimeEntry> byMode = runtimes.get(targetType);
    if (byMode == null) {
      return ERR_NO_SUCH_RUNTIME;
    }
    for (String mode : byMode.keySet()) {
      if (mode.length() != 0) {
        modes.add(mode);
      }
    }
    return 0;
  }

  /**
   * The default mode "" gives the entry added without a mode, else the first one of the type.
   */
  public synchronized int getRuntimeInfo(String targetType, String mode, RuntimeEntry out) {
    RuntimeEntry entry = find(targetType, mode);
    if (entry == null) {
      return ERR_NO_SUCH_RUNTIME;
    }
    out.copyFrom(entry);
    return 0;
  }

  public synchronized int isRunningRuntime(TargetID outTarget, String[] outMode) {
    if (running != null) {
      outTarget.set(running.getTargetType(), 0);
      outMode[0] = running.getMode();
    } else {
      outTarget.set("", 0); //$NON-NLS-1$
    }
    return 0;
  }

  public synchronized int startRuntime(String targetType, String mode, TargetID outHandle) {
    RuntimeEntry entry = find(targetType, mode);
    if (entry == null) {
      return ERR_NO_SUCH_RUNTIME;
    }
    if (entry == running) {
      return ERR_ALREADY_RUNNING;
    }
    running = entry;
    outHandle.set(targetType, 0);
    return 0;
  }

  public synchronized int stopRuntime() {
    if (running == null) {
      return ERR_NOT_RUNNING;
    }
    running = null;
    return 0;
  }

  public synchronized long getTimeout(String key) {
    Long value = timeouts.get(key);
    return value != null ? value.longValue() : 0;
  }

  public synchronized int setTimeout(String key, long value) {
    timeouts.put(key, Long.valueOf(value));
    return 0;
  }

  public synchronized void dispose() {
    runtimes.clear();
    running = null;
  }

  private RuntimeEntry find(String targetType, String mode) {
    Map<String, RuntimeEntry> byMode = runtimes.get(targetType);
    if (byMode == null || byMode.isEmpty()) {
      return null;
    }
    RuntimeEntry entry = byMode.get(mode != null ? mode : ""); //$NON-NLS-1$
    if (entry == null && (mode == null || mode.length() == 0)) {
      entry = byMode.values().iterator().next();
    }
    return entry;
  }

}
