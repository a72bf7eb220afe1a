// Stand-in for com.zalnoren.mbsa.mbsmanager.MbsManager of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.mbsmanager;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.runtimecontroller.RuntimeEntry;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the mBSA mBS Manager ("com.zalnoren.mbsa.mbsmanager"): keeps the runtime table
 * (target type, then mode) and which runtime runs. Once {@link #setComms} gives it a target, each
 * call but the timeouts asks the mBSA of that target (DeviceMbsa, which keeps such a table and
 * starts its runtimes) instead: request "com.zalnoren.mbsa.mbsmanager &lt;call&gt; &lt;arguments&gt;",
 * reply "&lt;result&gt; &lt;out values&gt;" (see {@link #answer}). Results are 0 or a negative
 * error code.
 */
public class MbsManager {

  /** The module id of requests to the mBS Manager. */
  public static final String MODULE_ID = "com.zalnoren.mbsa.mbsmanager"; //$NON-NLS-1$
  /** The timeout key of starting and stopping a runtime. */
  public static final String LONG_OPERATION_TIMEOUT = "mbsa.mbsmanager.timeout.long.time.operation"; //$NON-NLS-1$

  /** Result: no runtime is registered for the type and mode. */
  public static final int ERR_NO_SUCH_RUNTIME = -8003;
  /** Result of startRuntime: this runtime already runs. */
  public static final int ERR_ALREADY_RUNNING = -8001;
  /** Result of stopRuntime: no runtime runs. */
  public static final int ERR_NOT_RUNNING = -8004;
  /** Result: an argument is missing. */
  public static final int ERR_INVALID_ARGUMENT = -8000;

  private static final long REQUEST_TIMEOUT = 10000;

  private final Map<String, Map<String, RuntimeEntry>> runtimes = new LinkedHashMap<String, Map<String, RuntimeEntry>>();
  private final Map<String, Long> timeouts = new HashMap<String, Long>();
  private RuntimeEntry running;
  private Comms comms;
  private TargetInfo target;

  public synchronized int setComms(Comms comms, TargetInfo self) {
    if (comms == null || self == null) {
      return ERR_INVALID_ARGUMENT;
    }
    this.comms = comms;
    this.target = self;
    return 0;
  }

  public synchronized int addRuntime(RuntimeEntry entry) {
    if (target != null) {
      return result(ask(REQUEST_TIMEOUT, "add", entry.getTargetType(), entry.getMode(), entry.getArguments(), //$NON-NLS-1$
          entry.getEnvironment(), entry.getProperties(), entry.getExecutable(), entry.getWorkingDir(),
          String.valueOf(entry.getMultiple())), null);
    }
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
    if (target != null) {
      return result(ask(REQUEST_TIMEOUT, "list"), targetTypes); //$NON-NLS-1$
    }
    targetTypes.addAll(runtimes.keySet());
    return 0;
  }

  /**
   * Fills the named modes of a target type; the default mode "" is left out.
   */
  public synchronized int getRuntimeModes(String targetType, Vector modes) {
    if (target != null) {
      return result(ask(REQUEST_TIMEOUT, "modes", targetType), modes); //$NON-NLS-1$
    }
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
    if (target != null) {
      Vector<String> fields = new Vector<String>();
      int res = result(ask(REQUEST_TIMEOUT, "info", targetType, mode), fields); //$NON-NLS-1$
      if (res == 0) {
        out.setTargetType(fields.get(0));
        out.setMode(fields.get(1));
        out.setArguments(fields.get(2));
        out.setEnvironment(fields.get(3));
        out.setProperties(fields.get(4));
        out.setExecutable(fields.get(5));
        out.setWorkingDir(fields.get(6));
        out.setMultiple(Boolean.parseBoolean(fields.get(7)));
      }
      return res;
    }
    RuntimeEntry entry = find(targetType, mode);
    if (entry == null) {
      return ERR_NO_SUCH_RUNTIME;
    }
    out.copyFrom(entry);
    return 0;
  }

  public synchronized int isRunningRuntime(TargetID outTarget, String[] outMode) {
    if (target != null) {
      Vector<String> fields = new Vector<String>();
      int res = result(ask(REQUEST_TIMEOUT, "running"), fields); //$NON-NLS-1$
      if (res == 0) {
        outTarget.set(fields.get(0), 0);
        outMode[0] = fields.get(1);
      }
      return res;
    }
    if (running != null) {
      outTarget.set(running.getTargetType(), 0);
      outMode[0] = running.getMode();
    } else {
      outTarget.set("", 0); //$NON-NLS-1$
    }
    return 0;
  }

  public synchronized int startRuntime(String targetType, String mode, TargetID outHandle) {
    if (target != null) {
      long timeout = getTimeout(LONG_OPERATION_TIMEOUT);
      int res = result(ask(timeout + REQUEST_TIMEOUT, "start", targetType, mode, String.valueOf(timeout)), null); //$NON-NLS-1$
      if (res == 0) {
        outHandle.set(targetType, 0);
      }
      return res;
    }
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
    if (target != null) {
      long timeout = getTimeout(LONG_OPERATION_TIMEOUT);
      return result(ask(timeout + REQUEST_TIMEOUT, "stop", String.valueOf(timeout)), null); //$NON-NLS-1$
    }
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
    target = null;
  }

  /**
   * Answers a request to this table, as the mBSA of a device does: <code>call</code> is "0" (the
   * ping), "add", "list", "modes", "info" or "running", <code>args</code> the call's arguments
   * (the mBSA answers "start" and "stop" itself, as it starts and stops the runtime).
   *
   * @return the reply: the result, then the out values
   */
  public synchronized String[] answer(String call, String[] args) {
    Vector<String> out = new Vector<String>();
    int res;
    if ("0".equals(call)) { //$NON-NLS-1$
      res = 0;
    } else if ("add".equals(call) && args.length == 8) { //$NON-NLS-1$
      RuntimeEntry entry = new RuntimeEntry();
      entry.setTargetType(args[0]);
      entry.setMode(args[1]);
      entry.setArguments(args[2]);
      entry.setEnvironment(args[3]);
      entry.setProperties(args[4]);
      entry.setExecutable(args[5]);
      entry.setWorkingDir(args[6]);
      entry.setMultiple(Boolean.parseBoolean(args[7]));
      res = addRuntime(entry);
    } else if ("list".equals(call)) { //$NON-NLS-1$
      res = listRuntimes(out);
    } else if ("modes".equals(call) && args.length == 1) { //$NON-NLS-1$
      res = getRuntimeModes(args[0], out);
    } else if ("info".equals(call) && args.length == 2) { //$NON-NLS-1$
      RuntimeEntry entry = new RuntimeEntry();
      res = getRuntimeInfo(args[0], args[1], entry);
      out.addAll(Arrays.asList(entry.getTargetType(), entry.getMode(), entry.getArguments(), entry.getEnvironment(),
          entry.getProperties(), entry.getExecutable(), entry.getWorkingDir(), String.valueOf(entry.getMultiple())));
    } else if ("running".equals(call)) { //$NON-NLS-1$
      TargetID id = new TargetID();
      String[] mode = {""}; //$NON-NLS-1$
      res = isRunningRuntime(id, mode);
      out.addAll(Arrays.asList(id.getTargetType(), mode[0]));
    } else {
      res = ERR_INVALID_ARGUMENT;
    }
    out.add(0, String.valueOf(res));
    return out.toArray(new String[out.size()]);
  }

  private String[] ask(long timeout, String... request) {
    String[] fields = new String[request.length + 1];
    fields[0] = MODULE_ID;
    System.arraycopy(request, 0, fields, 1, request.length);
    return comms.request(target, timeout, fields);
  }

  /**
   * @return the result of a reply (adding its out values to <code>out</code>), or
   *         TargetManager.ERR_TARGET_NOT_FOUND when there was none
   */
  private static int result(String[] reply, Vector out) {
    if (reply == null || reply.length == 0) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    int res = Integer.parseInt(reply[0]);
    if (res == 0 && out != null) {
      out.addAll(Arrays.asList(reply).subList(1, reply.length));
    }
    return res;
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
