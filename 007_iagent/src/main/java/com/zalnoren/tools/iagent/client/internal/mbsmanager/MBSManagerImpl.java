/*
 * Converts runtime descriptions between the caller's Map form and the RuntimeEntry objects used by
 * the MBSA manager, and forwards add, list, start and stop requests to that manager. No manager is
 * cached: each operation fetches it from the connector's active connection through getMbsManager.
 * createRuntime flattens arguments, environment and properties into strings, and retrieveRuntime
 * parses them back into a Hashtable that it hands to MBSRuntimeImpl. startRuntime and stopRuntime
 * swap in the caller's long-operation timeout and restore the previous value in a finally block.
 * Nonzero manager results become IAgentException with code -3000, apart from the codes each method
 * lets through.
 */
package com.zalnoren.tools.iagent.client.internal.mbsmanager;

import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.mbsa.runtimecontroller.RuntimeEntry;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mbsa3.MBSA3Connection;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSManager;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSRuntime;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * {@link MBSManager} A "gateway" to the MBSA services
 */
public final class MBSManagerImpl implements MBSManager {

  /**
   * Runtime.multiple property
   */
  public static final String RUNTIME_MULTIPLE = "runtime.multiple";

  /**
   * Source of the connection manager; looked up anew by every call to getMbsManager.
   */
  private final DeviceConnectorSpi connector;

  /**
   * @param connector may not be <code>null</code>
   * @throws NullPointerException if the argument is <code>null</code>
   */
  public MBSManagerImpl(final DeviceConnectorSpi connector) {
    if (connector == null) {
      throw new NullPointerException("Non null connector expected");
    }

    this.connector = connector;
  }

  /**
   * A key missing from the description reads as null, and a value of the wrong type fails its cast
   * with ClassCastException before anything is sent to the manager.
   */
  public MBSRuntime createRuntime(final Map runtimeDescription) throws IAgentException {

    final RuntimeEntry entry = new RuntimeEntry();

    String targetType = (String) runtimeDescription.get("runtime.target.type");
    String mode = (String) runtimeDescription.get("runtime.mode");
    String[] args = (String[]) runtimeDescription.get("runtime.args");
    Map environment = (Map) runtimeDescription.get("runtime.env");
    Map modeProps = (Map) runtimeDescription.get("runtime.props");
    String executable =
        (String) runtimeDescription.get("runtime.executable");
    String workingDir =
        (String) runtimeDescription.get("runtime.working.dir");
    Boolean multiple = (Boolean) runtimeDescription.get(RUNTIME_MULTIPLE);

    entry.setTargetType(targetType);
    entry.setMode(mode);
    // Arguments are joined with single spaces, so {"-a", "b c"} becomes "-a b c". separateArgs
    // splits on whitespace when reading it back, so that argument would return as three tokens.
    entry.setArguments(combineArgs(args));
    // The environment is joined with '|' and the properties with ','; retrieveRuntime parses them
    // with the same delimiters. For example, {A=1, B=2} becomes "A=1|B=2".
    entry.setEnvironment(flattenMap(environment, '|'));
    entry.setProperties(flattenMap(modeProps, ','));
    entry.setExecutable(executable);
    entry.setWorkingDir(workingDir);
    // An absent multiple flag defaults to true.
    entry.setMultiple(multiple != null ? multiple.booleanValue() : true);

    MbsManager manager = getMbsManager();
    final int res = manager.addRuntime(entry);
    if (res != 0) {
      DebugUtils.debug(this, "Failed to add runtime, err: " + res);
      throw new IAgentException("Failed to add runtime, err: " + res, -3000);
    }
    // The returned runtime keeps the caller's description map itself, and MBSRuntimeImpl throws
    // NullPointerException if the target type or mode was absent.
    return new MBSRuntimeImpl(targetType, mode, runtimeDescription);
  }

  /**
   * isRunningRuntime fills targetID and writeString[0] as output parameters, and the string is
   * used as the mode. An error code or an empty target type yields null instead of an exception.
   */
  public MBSRuntime getRunningRuntime() throws IAgentException {
    final TargetID targetID = new TargetID();
    final String[] writeString = new String[1];

    MbsManager manager = getMbsManager();
    final int err = manager.isRunningRuntime(targetID, writeString);
    if (err != 0 || (targetID.getTargetType().length() == 0)) {
      return null;
    }
    return retrieveRuntime(targetID.getTargetType(), writeString[0]);
  }

  /**
   * Get all runtimes
   *
   * @return The runtimes
   * @throws IAgentException
   */
  public MBSRuntime[] getRuntimes() throws IAgentException {
    // For each target type the known modes are listed and "" is added as the default mode, and
    // then every pair costs one getRuntimeInfo call. For example, two types with one mode each
    // give four runtimes. Any failing call aborts the whole listing with an IAgentException.
    final MbsManager manager = getMbsManager();
    final Vector targetTypesVector = new Vector();
    int res = manager.listRuntimes(targetTypesVector);
    if (res != 0) {
      DebugUtils.debug(this, "Failed to get runtimes, err: " + res);
      throw new IAgentException("Failed to get runtimes, err: " + res, -3000);
    }

    final List result = new ArrayList();
    for (final Enumeration en = targetTypesVector.elements(); en.hasMoreElements();) {
      final String targetType = (String) en.nextElement();

      final Vector modes = new Vector();
      res = manager.getRuntimeModes(targetType, modes);
      if (res != 0) {
        DebugUtils.debug(this, "Failed to get runtime modes, err: " + res);
        throw new IAgentException("Failed to get runtime modes, err: " + res, -3000);
      }

      // and the default mode
      modes.add("");

      for (final Enumeration modesEnum = modes.elements(); modesEnum.hasMoreElements();) {
        final String mode = (String) modesEnum.nextElement();
        result.add(retrieveRuntime(targetType, mode));
      }
    }
    return (MBSRuntime[]) result.toArray(new MBSRuntime[result.size()]);
  }

  /**
   * Saves the current long-operation timeout before replacing it, and the finally block restores
   * it whether or not the start succeeds. If that restore fails, its exception replaces any
   * exception from the start.
   */
  public void startRuntime(final MBSRuntime runtime, final long timeout) throws IAgentException {
    final MbsManager mbsManager = getMbsManager();
    final long oldTimeout = mbsManager.getTimeout("mbsa.mbsmanager.timeout.long.time.operation");

    setLongTimeOpTimeout(mbsManager, timeout);
    try {
      final TargetID writeHandler = new TargetID();
      final int err = mbsManager.startRuntime(runtime.getTargetType(),
          runtime.getMode(), writeHandler);

      // -8002 and -8001 are tolerated as well as success
      if ((err != 0) && (err != -8002) &&
          (err != -8001)) {
        DebugUtils.debug(this, "Failed to start runtime, err: " + err);
        throw new IAgentException("Failed to start runtime, err: " + err, -3000);
      }
    } finally {
      setLongTimeOpTimeout(mbsManager, oldTimeout);
    }
  }

  /**
   * Stops whatever runtime the manager has running, with no runtime named. A result of -8004 is
   * handled like success, and the timeout is swapped and restored the same way as in startRuntime.
   */
  public void stopRuntime(final long timeout) throws IAgentException {
    final MbsManager mbsManager = getMbsManager();
    final long oldTimeout = mbsManager.getTimeout("mbsa.mbsmanager.timeout.long.time.operation");

    setLongTimeOpTimeout(mbsManager, timeout);
    try {
      final int err = mbsManager.stopRuntime();
      if ((err != 0) && (err != -8004)) {
        DebugUtils.debug(this, "Failed to stop runtime, err: " + err);
        throw new IAgentException("Failed to stop runtime, err: " + err, -3000);
      }
    } finally {
      setLongTimeOpTimeout(mbsManager, oldTimeout);
    }
  }

  /**
   * Casts the active connection obtained with argument 2 to MBSA3Connection. A null or
   * disconnected connection raises code -5007, even partway through getRuntimes.
   */
  private MbsManager getMbsManager() throws IAgentException {
    final MBSA3Connection connection =
        (MBSA3Connection) connector.getConnectionManager().getActiveConnection(2);

    if ((connection == null) || (!connection.isConnected())) {
      DebugUtils.debug(this, "[getMbsManager] The connection has been closed!");
      throw new IAgentException("The connection has been closed!", -5007);
    }

    return connection.getMbsManager();
  }

  /**
   * Any nonzero result from setTimeout raises code -3000, so a failed restore in a finally block
   * also throws.
   */
  private void setLongTimeOpTimeout(final MbsManager mbsManager, final long timeout) throws IAgentException {
    final int res = mbsManager.setTimeout("mbsa.mbsmanager.timeout.long.time.operation", timeout);
    if (res != 0) {
      DebugUtils.debug(this, "Failed to change mBSA timeout, err: " + res);
      throw new IAgentException("Failed to change mBSA timeout, err: " + res, -3000);
    }
  }

  /**
   * Reads one runtime's stored entry and rebuilds the Map form used by createRuntime.
   */
  private MBSRuntime retrieveRuntime(final String targetType, final String mode)
      throws IAgentException {

    final RuntimeEntry outEntry = new RuntimeEntry();

    final MbsManager manager = getMbsManager();
    final int res = manager.getRuntimeInfo(targetType, mode, outEntry);
    if (res != 0) {
      DebugUtils.info(this, "Failed to get runtime info, err: " + res);
      throw new IAgentException("Failed to get runtime info, err: " + res, -3000);
    }

    final Map properties = new Hashtable();

    properties.put("runtime.args", separateArgs(outEntry.getArguments()));
    properties.put("runtime.env", parseProperties(outEntry.getEnvironment(), '|'));
    properties.put("runtime.props", parseProperties(outEntry.getProperties(), ','));
    final String executable = outEntry.getExecutable();
    // Executable and working directory are stored only when non-null, because Hashtable rejects
    // null values.
    if (executable != null) {
      properties.put("runtime.executable", executable);
    }
    final String workingDir = outEntry.getWorkingDir();
    if (workingDir != null) {
      properties.put("runtime.working.dir", workingDir);
    }
    properties.put(RUNTIME_MULTIPLE, outEntry.getMultiple());

    return new MBSRuntimeImpl(targetType, mode, properties);
  }

  /**
   * Puts together the key/value pairs in a single String to be passed to the RuntimeEntry as a
   * Properties.
   *
   * @param modeProps a Map
   * @return The key value pairs as a string
   */
  private static String flattenMap(final Map modeProps, final char delimiter) {
    // A null or empty map gives "". Pair order follows the map's entrySet iteration, and trim
    // removes only whitespace at the ends of the joined string.
    if ((modeProps == null) || (modeProps.size() == 0)) {
      return "";
    }

    final StringBuffer mapBuffer = new StringBuffer();
    for (final Iterator it = modeProps.entrySet().iterator(); it.hasNext();) {
      final Map.Entry entry = (Map.Entry) it.next();
      mapBuffer.append(entry.getKey()).append('=').append(entry.getValue());
      if (it.hasNext()) {
        mapBuffer.append(delimiter);
      }
    }
    return mapBuffer.toString().trim();
  }

  /**
   * Puts together the arguments in a single String to be passed to the RuntimeEntry
   *
   * @param args the args to combine
   * @return the result for convenience
   */
  private static String combineArgs(final String[] args) {
    // A null or empty array gives "".
    if ((args == null) || (args.length == 0)) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < args.length; i++) {
      sb.append(args[i]);
      if (i < (args.length - 1)) {
        sb.append(" ");
      }
    }
    return sb.toString();
  }

  /**
   * Separate the arguments from a single string to a String[]
   *
   * @param args the string version of the arguments
   * @return the array version of the arguments
   */
  private static String[] separateArgs(final String args) {
    // A null string gives an empty array. The default StringTokenizer delimiters are space, tab,
    // newline, carriage return and form feed, and runs of them produce no empty tokens.
    if (args == null) {
      return new String[0];
    }
    final StringTokenizer tokenizer = new StringTokenizer(args);

    final List argsList = new ArrayList();
    while (tokenizer.hasMoreTokens()) {
      argsList.add(tokenizer.nextToken());
    }
    return (String[]) argsList.toArray(new String[argsList.size()]);
  }

  /**
   * Splits on the single delimiter and skips tokens without '='. Each token is split at its first
   * '=', so "A=b=c" gives key "A" with value "b=c". Keys and values are trimmed, and a later
   * duplicate key overwrites an earlier one.
   */
  private static Map parseProperties(final String args, final char delim) {
    final StringTokenizer tokenizer = new StringTokenizer(args, delim + "");

    final List argsList = new ArrayList();
    while (tokenizer.hasMoreTokens()) {
      argsList.add(tokenizer.nextToken());
    }

    final Map result = new Hashtable();
    for (final Iterator it = argsList.iterator(); it.hasNext();) {
      final String arg = (String) it.next();
      final int pos = arg.indexOf('=');
      if (pos < 0) {
        continue;
      }
      final String key = arg.substring(0, pos).trim();
      final String value = arg.substring(pos + 1).trim();
      result.put(key, value);
    }
    return result;
  }
}
