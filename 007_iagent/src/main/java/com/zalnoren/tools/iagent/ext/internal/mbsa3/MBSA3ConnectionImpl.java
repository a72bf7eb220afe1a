/*
 * Opens and maintains an mBSA v3 connection to a device over a socket transport. The constructor
 * validates the transport, takes the Comms service from a class-wide core built once in the static
 * block, then walks a port range, wiring the mBS Manager and Target Manager to each host:port
 * address and pinging until one answers. On success it starts a daemon ConnectionMonitor thread
 * that periodically probes the mBSA target and calls closeConnection when the probe returns a
 * particular status code. While open, getProperty asks the framework target for the PMP port over
 * the same Comms channel.
 */
package com.zalnoren.tools.iagent.ext.internal.mbsa3;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.tools.iagent.IAProgressMonitor;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.mbsa3.MBSA3Connection;
import com.zalnoren.tools.iagent.spi.ConnectionManager;
import com.zalnoren.tools.iagent.transport.Transport;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;

public final class MBSA3ConnectionImpl implements MBSA3Connection {

  private static final String MBSA_TARGET_ID = "com.zalnoren.mbsa";
  private static final String TARGET_ID = "com.zalnoren.mbs.framework";
  private static final String IAGENT_MODULE_ID = "com.zalnoren.tools.iagent.ext";

  private static final int CMD_GET_PMP_PORT = 1000;
  private static final int ACTION_GENERAL_MBS_PING = 0;

  private static final int TIMEOUT_MBSA_TARGET = 10000;
  private static final int TIMEOUT_MBS_MANAGER = 5000;

  /**
   * Shared by every connection; if the static block fails, core stays null and the cause is kept
   * in initializationFailure so each constructor can attach it to its exception.
   */
  private static CoreImpl    core;
  private static Throwable   initializationFailure;

  /**
   * Read from system properties at construction, in milliseconds: the pause between retries in
   * findMBSATarget and waitForMbsManager (default 1000).
   */
  private final long retryInterval = Long.getLong("mbsa3.retry.interval", 1000).longValue();
  /**
   * How long the monitor thread sleeps between probes (default 10000 ms).
   */
  private final long propPingInterval = Long.getLong("mbsa3.ping.interval", 10000).longValue();

  /**
   * Assigned during construction; each port attempt overwrites mbsManager and targetManager, so
   * after the loop they belong to the last address tried.
   */
  private Comms        comms;
  private MbsManager   mbsManager;
  private TargetManager targetManager;

  /**
   * The host:port that connected; the monitor thread's name is built from it.
   */
  private String address;

  private final ConnectionManager connManager;

  /**
   * Volatile so the monitor thread sees a close made by another thread; it only ever goes from
   * false to true, under the lock in closeConnection.
   */
  private volatile boolean isClosed = false;

  static {
    try {
      core = new CoreImpl();
    } catch(final Throwable err) {
      final String msg = "Failed to initialize mBSA: " + err.getMessage();
      DebugUtils.error(MBSA3ConnectionImpl.class, msg, err);
      initializationFailure = err;
    } // end of try-catch
  } // end of static


  public MBSA3ConnectionImpl(final Transport transport, final Dictionary connProperties,
                             final ConnectionManager connManager, final IAProgressMonitor monitor)
    throws IAgentException {
    this.connManager = connManager;
    if(!"socket".equals(transport.getType().getTypeId())) {
      throw new IAgentException("MBSA v3 connection supports only socket transports", -2);
    } else if(transport.getId() == null || transport.getId().trim().length() == 0) {
      throw new IAgentException("MBSA v3 connection requires that IP has been specified", -5006);
    } // end of if()
    if(core == null) {
      throw new IAgentException("mBSA failed to initialize properly", -5008,
                                initializationFailure);
    } // end of if()

    try {
      this.comms = (Comms) core.getInstance("com.zalnoren.mbsa.comms");
      if(comms == null) {
        throw new IAgentException("Cannot obtain COMMS instance", -5006);
      } // end of if()

      // Both values must be Integer; another type raises ClassCastException, which the generic
      // catch below wraps with code -5006.
      final Integer port = (Integer) connProperties.get("mbsa3-port");
      final Integer portRangeEndValue = (Integer) connProperties.get("mbsa3-port-end");

      // With no properties the range is 5670..5671, so two ports are tried; with mbsa3-port 6000
      // and mbsa3-port-end 6002, ports 6000, 6001 and 6002 are tried, the end being inclusive.
      int firstPort = (port == null) ? 5670 : port.intValue();
      int lastPort = (portRangeEndValue == null) ? firstPort + 1 : portRangeEndValue.intValue();
      Exception error = null;
      // try each port of the range until one of them connects
      for(int i = firstPort; i < lastPort + 1; i++) {
        // Cancellation is checked before each port attempt, not during one.
        if(monitor != null && monitor.isCanceled()) {
          throw new IAgentException("Operation canceled", -3);
        } // end of if ()
        try {
          final String portAddress = transport.getId() + ':' + i;
          initMbsManager(portAddress);
          initTargetManager(portAddress);
          waitForMbsManager(TIMEOUT_MBS_MANAGER);
          // Clearing the error marks success so failures from earlier ports are not reported.
          error = null;
          this.address = portAddress;
          break;
        } catch(final IAgentException e) {
          // Only the most recent failure is kept; the loop moves on to the next port.
          error = e;
        } // end of try-catch
      } // end of for ()

      if(error != null) {
        DebugUtils.info(this, "Failed to connect: ".concat(String.valueOf(error)));
        throw new IAgentException("Failed to connect: " + error.getMessage(), -5006, error);
      } // end of if()
      // Created only after address is set, because the thread's name reads it.
      final Thread pingThread = new ConnectionMonitor(this);
      pingThread.setDaemon(true);
      pingThread.setPriority(Thread.MIN_PRIORITY);
      pingThread.start();
    } catch(final IAgentException e) {
      // Rethrown unchanged so codes such as -3 for cancellation are kept rather than wrapped into
      // -5006.
      throw e;
    } catch(final Exception e) {
      DebugUtils.info(this, "Failed to connect: ".concat(String.valueOf(e)));
      throw new IAgentException("Failed to connect: " + e.getMessage(), -5006, e);
    } // end of try-catch
  } // MBSA3ConnectionImpl()

  public void closeConnection() throws IAgentException {
    // Test-and-set under the lock lets only the first caller dispose resources; later or
    // concurrent calls, including the monitor thread's, return at once, and disposal itself runs
    // outside the lock.
    synchronized(this) {
      if(isClosed) {
        return;
      } // end of if ()
      isClosed = true;
    } // end of synchronized
    if(mbsManager != null) {
      mbsManager.dispose();
    } // end of if()
    if(targetManager != null) {
      targetManager.dispose();
    } // end of if()
    if(comms != null) {
      comms.dispose();
      comms = null;
    } // end of if()

    if(connManager != null) {
      try {
        // Any Throwable from the manager is logged, not propagated, so closing always completes.
        connManager.connectionClosed(this, true);
      } catch(final Throwable e) {
        DebugUtils.error(this, "Internal failure in connection manager", e);
      } // end of try-catch
    } // end of if()
  } // closeConnection()

  public int getType() {
    return 2;
  } // getType()

  public boolean isConnected() {
    // True from construction until closeConnection, whether a client or the monitor thread closed
    // it.
    return !isClosed;
  } // isConnected()

  // mBSA3Connection implementation

  public MbsManager getMbsManager() throws IAgentException {
    return mbsManager;
  } // getMbsManager()

  /**
   * Only "pmp-port" is answered; any other name, a -1 port or an exception yields null, so this
   * never throws.
   */
  public Object getProperty(final String propertyName) {
    try {
      if(!"pmp-port".equals(propertyName)) {
        return null;
      } // end of if ()
      final int port = getPmpPort();
      if(port == -1) {
        return null;
      } // end of if ()
      return new Integer(port);
    } catch(final Exception e) {
      DebugUtils.debug(this, "Failed to get property: ".concat(propertyName), e);
      return null;
    } // end of try-catch
  } // getProperty()

  /**
   * Takes a fresh manager from core on each call so every port attempt rebinds it; a nonzero
   * status becomes an IAgentException that the constructor loop counts as a failed port.
   */
  private void initMbsManager(final String address) throws Exception {
    this.mbsManager = (MbsManager) core.getInstance("com.zalnoren.mbsa.mbsmanager");
    if(mbsManager == null) {
      throw new IAgentException("Cannot obtain mBS Manager instance", -5006);
    } // end of if()
    final int res = mbsManager.setComms(comms, createTargetInfo(address));
    if (res != 0) {
      throw new IAgentException("Cannot set COMMS for Mbs Manager, err: ".concat(String.valueOf(res)),
                                -5006);
    } // end of if ()
  } // end of initMbsManager()

  /**
   * Same pattern as initMbsManager, pointing the Target Manager at the tcp address of this
   * host:port.
   */
  private void initTargetManager(final String address) throws Exception {
    this.targetManager = (TargetManager) core.getInstance("com.zalnoren.mbsa.targetmanager.comms");
    if (targetManager == null) {
      throw new IAgentException("Cannot obtain Target Manager instance", -5006);
    } // end of if()
    final int res = targetManager.setRemoteCoreAddress(new Address("com.zalnoren.mbsa.transport.tcp",
                                                                   address));
    if (res != 0) {
      throw new IAgentException("Cannot set remote core address, err: ".concat(String.valueOf(res)),
                                -5006);
    } // end of if ()
  } // end of initTargetManager()

  /**
   * First locates the mBSA target with its own retry, then pings the mBS Manager until the reply
   * no longer carries one particular code. Each send gets the remaining time: with timeout 5000
   * and 1200 ms elapsed, sendMessage gets 3800. Once elapsed time reaches the timeout it returns
   * normally, and the constructor then accepts the port.
   */
  private void waitForMbsManager(final long timeout) throws IAgentException {
    final TargetInfo mbsaTarget = findMBSATarget(TIMEOUT_MBSA_TARGET);
    int res = 0;
    final long start = System.currentTimeMillis();
    boolean failed = false;
    do {
      if (failed) {
        try {
          Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
          // NOOP
        } // end of try-catch
      } // end of if ()
      final CommsMessage msg = new CommsMessage("com.zalnoren.mbsa.mbsmanager",
                                                ACTION_GENERAL_MBS_PING, null, null);
      final CommsMessage result = new CommsMessage();
      res = comms.sendMessage(mbsaTarget, msg, timeout - (System.currentTimeMillis() - start), result);
      if (System.currentTimeMillis() - start >= timeout) {
        return;
      } // end of if()
      DebugUtils.debug(this, "mBS Manager ping response: ".concat(String.valueOf(res))
                             .concat(" {").concat(String.valueOf(result)).concat("}"));
      // Retries if either the send status or the reply's integer equals that code; any other
      // value, including other errors, ends the loop.
      failed = (res == 0xfffffe08) || (result.getMessageInt() == 0xfffffe08);
    } while (failed);
  } // end of waitForMbsManager()

  private int getPmpPort() {
    try {
      final CommsMessage msg = new CommsMessage(IAGENT_MODULE_ID, CMD_GET_PMP_PORT, null, null);
      final CommsMessage result = new CommsMessage();
      final int res = comms.sendMessage(findFrameworkTarget(), msg, TIMEOUT_MBS_MANAGER, result);
      int ret = 0;
      // Needs a zero send status and a positive reply; a zero or negative reply, like a failed
      // send, gives -1.
      return (res == 0 && (ret = result.getMessageInt()) > 0) ? ret : -1;
    } catch(final IAgentException e) {
      // A failed framework-target lookup also maps to -1.
      return -1;
    } // end of try-catch
  } // end of getPmpPort()

  /**
   * Uses the first target the iterator yields for the framework ID; a nonzero status from either
   * the search or next() becomes code -5008.
   */
  private TargetInfo findFrameworkTarget() throws IAgentException {
    final TargetInfo frameworkTarget = new TargetInfo();
    final TargetIterator[] iterator = new TargetIterator[1];
    int res = targetManager.findTarget(TARGET_ID, iterator);
    if(res != 0) {
      throw new IAgentException("Cannot find framework target, err: ".concat(String.valueOf(res)),
                                -5008);
    } // end of if()
    res = iterator[0].next(frameworkTarget);
    if(res != 0) {
      throw new IAgentException("Cannot find framework target, err: ".concat(String.valueOf(res)),
                                -5008);
    } // end of if()
    return frameworkTarget;
  } // end of findFrameworkTarget()

  /**
   * Retries only while the result is one particular code and time remains; any other nonzero code
   * fails at once. Because it sleeps retryInterval before checking again, it can run past the
   * timeout by about one interval plus the last call.
   */
  private TargetInfo findMBSATarget(final long timeout) throws IAgentException {
    int res = 0;
    final TargetInfo mbsaTarget = new TargetInfo();
    final long start = System.currentTimeMillis();
    boolean failed = false;
    do {
      if (failed) {
        try {
          Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
          // NOOP
        } // end of try-catch
      } // end of if ()
      res = targetManager.findTarget(new TargetID(MBSA_TARGET_ID, 1),
                                     mbsaTarget);
      failed = res == 0xffffec12 && timeout - (System.currentTimeMillis() - start) > 0;
    } while (failed);
    if (res != 0) {
      throw new IAgentException("Cannot find mBSA target, err: ".concat(String.valueOf(res)),
                                -5008);
    } // end of if ()
    return mbsaTarget;
  } // end of findMBSATarget()

  /**
   * Builds the TargetInfo handed to setComms: a fixed target ID at version 1 with the tcp address
   * of the given host:port.
   */
  private static TargetInfo createTargetInfo(final String address) {
    final TargetInfo targetInfo = new TargetInfo();
    targetInfo.setTargetID(new TargetID("mbsa.eclipse.target", 1));
    targetInfo.setAddress(new Address("com.zalnoren.mbsa.transport.tcp", address));
    return targetInfo;
  } // end of createTargetInfo()

  /**
   * Started by the constructor as a minimum-priority daemon thread, so it never keeps the VM
   * alive.
   */
  private final static class ConnectionMonitor extends Thread {

    final MBSA3ConnectionImpl impl;

    public ConnectionMonitor(final MBSA3ConnectionImpl impl) {
      super("mBSA v3 connection monitor (" + impl.address + ")");
      this.impl = impl;
    } // end of ConnectionMonitor()

    /**
     * Each round sleeps, stops if already closed, then probes the mBSA target; the loop continues
     * until the probe returns one particular code or the connection closes. An interrupt during
     * sleep ends the thread without closing.
     */
    public void run() {
      final TargetInfo mbsaTarget = new TargetInfo();
      int res = 0;
      do {
        try {
          Thread.sleep(impl.propPingInterval);
        } catch (InterruptedException e) {
          return;
        } // end of try-catch
        if (impl.isClosed) {
          return;
        } else {
          res = impl.targetManager.findTarget(new TargetID(MBSA_TARGET_ID,
                                                           1), mbsaTarget);
        } // end of else
      } while (res != 0xffffec12 && !impl.isClosed);
      try {
        // Reached also when another thread closed the connection after the probe; the isClosed
        // flag then makes this call return at once.
        impl.closeConnection();
      } catch(final IAgentException ie) {
        DebugUtils.debug(this, "Failed to close mBSA v3 connection", ie);
      } // end of try-catch
    } // end of run()

  } // end of ConnectionMonitor class

} // MBSA3ConnectionImpl
