/*
 * Opens and keeps a connection to a remote mBSA v3 core over TCP. The constructor checks the
 * transport, takes the Comms instance from the core, then tries each port in a range. For each
 * host:port it wires an MbsManager and a TargetManager to that address and pings the mBS Manager,
 * keeping the first port that answers. A daemon ConnectionMonitor then polls the target manager
 * and closes the connection once the mBSA target lookup returns -5102. comms, mbsManager and
 * targetManager are shared by all methods, and closeConnection disposes them once.
 */
package com.zalnoren.tools.iagent.client.internal.mbsa3;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetIterator;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;
import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.internal.Activator;
import com.zalnoren.tools.iagent.client.mbsa3.MBSA3Connection;
import com.zalnoren.tools.iagent.client.spi.ConnectionManager;
import com.zalnoren.tools.iagent.transport.Transport;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;

public final class MBSA3ConnectionImpl implements MBSA3Connection {

  private static final String MBSA_TARGET_ID = "com.zalnoren.mbsa"; //$NON-NLS-1$
  private static final String TARGET_ID = "com.zalnoren.mbs.framework";//$NON-NLS-1$
  private static final String IAGENT_MODULE_ID = "com.zalnoren.tools.iagent.ext";//$NON-NLS-1$
  private static final int CMD_GET_PMP_PORT = 1000;
  private static final int ACTION_GENERAL_MBS_PING = 0;
  private static final int TIMEOUT_MBSA_TARGET = 10000;
  private static final int TIMEOUT_MBS_MANAGER = 5000;
  
  /**
   * Both values are read per instance through Long.getLong and used as milliseconds, defaulting to
   * 1000 and 10000. retryInterval paces the retries in findMBSATarget and waitForMbsManager;
   * propPingInterval paces the monitor's polling.
   */
  private final long retryInterval = Long.getLong("mbsa3.retry.interval", 1000); //$NON-NLS-1$
  private final long propPingInterval = Long.getLong("mbsa3.ping.interval", 10000); //$NON-NLS-1$
  private Comms comms;
  private MbsManager mbsManager;
  private TargetManager targetManager;
  private String address;
  private final ConnectionManager connManager;
  /**
   * volatile because the ConnectionMonitor thread reads this flag while closeConnection may set it
   * on another thread; it only ever goes from false to true.
   */
  private volatile boolean isClosed = false;

  public MBSA3ConnectionImpl(final Transport transport, final Dictionary connProperties, ConnectionManager connManager,
      IAProgressMonitor monitor) throws IAgentException {
    this.connManager = connManager;
    // Only the socket transport is accepted, and its id becomes the host part of every address
    // tried below.
    if (!"socket".equals(transport.getType().getTypeId())) {
      throw new IAgentException("MBSA v3 connection supports only socket transports", -2);
    }
    if (transport.getId() == null || transport.getId().trim().length() == 0) {
      throw new IAgentException("MBSA v3 connection requires that IP has been specified", -5006);
    }
    
    Core core = (Core) Activator.getCore();
    if (core == null) {
      throw new IAgentException("mBSA failed to initialize properly", -5008);
    }
    
    try {
      this.comms = (Comms) core.getInstance("com.zalnoren.mbsa.comms");
      if (this.comms == null) {
        throw new IAgentException("Cannot obtain COMMS instance", -5006);
      }
      
      // The values are cast to Integer, so a value of another type raises ClassCastException,
      // which the outer catch wraps like any other failure.
      Integer portValue = (Integer) connProperties.get("mbsa3-port");
      Integer portRangeEndValue = (Integer) connProperties.get("mbsa3-port-end");
      // With no properties the range is 5670 to 5671. The loop runs while port is at most
      // portRangeEnd, so both ends are tried: mbsa3-port 6000 with mbsa3-port-end 6002 tries 6000,
      // 6001 and 6002. An end below the start means the loop body never runs.
      int port = (portValue == null) ? 5670 : portValue.intValue();
      int portRangeEnd = (portRangeEndValue == null) ? port + 1 : portRangeEndValue.intValue();
      Exception connectException = null;
      while (port < portRangeEnd + 1) {
        // Cancellation is checked only before each port attempt, not during the waits inside one.
        if (monitor != null && monitor.isCanceled()) {
          throw new IAgentException("Operation canceled", -3);
        }
        try {
          String addr = new StringBuffer(String.valueOf(transport.getId())).append(':').append(port).toString();
          this.initMbsManager(core, addr);
          this.initTargetManager(core, addr);
          this.waitForMbsManager(TIMEOUT_MBS_MANAGER);
          // Clearing the earlier port's failure marks success, so the check after the loop throws
          // only when the last tried port failed.
          connectException = null;
          this.address = addr;
          break;
        } catch (IAgentException e) {
          connectException = e;
          // The managers from a failed attempt are disposed and nulled so that the next port
          // starts with fresh instances; comms is kept and reused for every port.
          disposeManagers();
        }
        port++;
      }
      if (connectException != null) {
        DebugUtils.info(this, "Failed to connect: " + connectException); //$NON-NLS-1$
        throw new IAgentException("Failed to connect: " + connectException.getMessage(), -5006, connectException); //$NON-NLS-1$
      }
      // The monitor starts only after a working address is stored, because its thread name
      // includes the address and it polls targetManager.
      Thread connectionMonitor = new ConnectionMonitor(this);
      connectionMonitor.setDaemon(true);
      connectionMonitor.setPriority(Thread.MIN_PRIORITY);
      connectionMonitor.start();
    } catch (Exception e) {
      disposeManagers();
      if (this.comms != null) {
        this.comms.dispose();
        this.comms = null;
      }
      // A cancellation keeps its own exception and code -3; any other failure is rewrapped with
      // code -5006.
      if (e instanceof IAgentException && monitor != null && monitor.isCanceled()) {
        throw (IAgentException) e;
      }
      DebugUtils.info(this, "Failed to connect: " + e); //$NON-NLS-1$
      throw new IAgentException(
          "Failed to connect: " + e.getMessage(), -5006, e); //$NON-NLS-1$
    }
  }

  /**
   * Disposes and clears the managers of a connect that failed.
   */
  private void disposeManagers() {
    if (this.mbsManager != null) {
      this.mbsManager.dispose();
      this.mbsManager = null;
    }
    if (this.targetManager != null) {
      this.targetManager.dispose();
      this.targetManager = null;
    }
  }

  /**
   * The flag is tested and set under the lock, so among concurrent callers such as user code and
   * the monitor only the first disposes resources and notifies the connection manager. Later calls
   * return at once. Disposal runs outside the lock, and a failure in the manager callback is
   * logged, not thrown.
   */
  public void closeConnection() throws IAgentException {
    synchronized (this) {
      if (this.isClosed) {
        return;
      }
      this.isClosed = true;
    }
    if (this.mbsManager != null) {
      this.mbsManager.dispose();
    }
    if (this.targetManager != null) {
      this.targetManager.dispose();
    }
    if (this.comms != null) {
      this.comms.dispose();
      this.comms = null;
    }
    if (this.connManager != null) {
      try {
        this.connManager.connectionClosed(this, true);
      } catch (Throwable e) {
        DebugUtils.error(this, "Internal failure in connection manager", e); //$NON-NLS-1$
      }
    }
  }

  public int getType() {
    return 2;
  }

  public boolean isConnected() {
    return !this.isClosed;
  }

  public MbsManager getMbsManager() throws IAgentException {
    return this.mbsManager;
  }

  /**
   * Only pmp-port is supported. The port is queried from the remote side on every call, and any
   * failure yields null rather than an exception.
   */
  public Object getProperty(final String propertyName) {
    try {
      if (!"pmp-port".equals(propertyName)) {
        return null;
      }
      final int port = this.getPmpPort();
      if (port == -1) {
        return null;
      }
      return new Integer(port);
    } catch (Exception e) {
      DebugUtils.debug(this, "Failed to get property: " + propertyName, e); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Registers comms with the manager together with the target info that createTargetInfo builds
   * for the address being tried; a nonzero result aborts this port.
   */
  private void initMbsManager(final Core core, final String address) throws Exception {
    this.mbsManager = (MbsManager) core.getInstance("com.zalnoren.mbsa.mbsmanager");
    if (this.mbsManager == null) {
      throw new IAgentException("Cannot obtain mBS Manager instance", -5006);
    }
    int res = this.mbsManager.setComms(this.comms, createTargetInfo(address));
    if (res != 0) {
      throw new IAgentException("Cannot set COMMS for Mbs Manager, err: " + res, -5006); //$NON-NLS-1$
    }
  }

  /**
   * Points the target manager at the remote core's host:port over TCP; every later findTarget call
   * depends on this.
   */
  private void initTargetManager(final Core core, final String address) throws Exception {
    this.targetManager = (TargetManager) core.getInstance("com.zalnoren.mbsa.targetmanager.comms");
    if (this.targetManager == null) {
      throw new IAgentException("Cannot obtain Target Manager instance", -5006);
    }
    int res = this.targetManager.setRemoteCoreAddress(new Address("com.zalnoren.mbsa.transport.tcp", address));
    if (res != 0) {
      throw new IAgentException("Cannot set remote core address, err: " + res, -5006); //$NON-NLS-1$
    }
  }

  /**
   * Waits for the mBSA target to appear and then pings the mBS Manager, retrying while the ping times out.
   *
   * @param timeout Ping response timeout. As this ping response comes from mBS Manager, wait for the mBSA to be created is not
   *          taken into account.
   * @throws IAgentException In case the mBSA target cannot be found
   */
  private void waitForMbsManager(final long timeout) throws IAgentException  {
    // Finding the target uses its own TIMEOUT_MBSA_TARGET budget. The ping budget starts only
    // afterwards, because start is read after this call.
    TargetInfo mbsaTarget = findMBSATarget(TIMEOUT_MBSA_TARGET);
    int res;
    long start = System.currentTimeMillis();
    boolean failed = false;
    do {
      if (failed) {
        try {
          Thread.sleep(this.retryInterval);
        } catch (InterruptedException e) {
          // we will retry anyways
        }
      }
      final CommsMessage msg = new CommsMessage("com.zalnoren.mbsa.mbsmanager", ACTION_GENERAL_MBS_PING, null, null);
      final CommsMessage result = new CommsMessage();
      // Each send gets only what remains of the budget: with timeout 5000 and 3200 ms already
      // spent, it waits at most 1800 ms.
      res = this.comms.sendMessage(mbsaTarget, msg, timeout - (System.currentTimeMillis() - start), result);
      // Once the budget is used up, the loop ends here before res is examined, and the method
      // returns without throwing.
      if (System.currentTimeMillis() - start >= timeout) {
        break;
      }
      DebugUtils.debug(this, "mBS Manager ping response: " + res + " {" + result + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Only -504, either as the send result or inside the reply, triggers another ping after
      // retryInterval; any other outcome ends the loop.
      failed = res == -504 || result.getMessageInt() == -504;
    } while (failed);
  }
  
  /**
   * Asks the iagent extension module on the framework target for its PMP port. Returns -1 if the
   * framework target cannot be found, the send fails or the reply holds zero or less.
   */
  private int getPmpPort() {
    try {
      final CommsMessage msg = new CommsMessage(IAGENT_MODULE_ID, CMD_GET_PMP_PORT, null, null);
      final CommsMessage result = new CommsMessage();
      int res = this.comms.sendMessage(this.findFrameworkTarget(), msg, TIMEOUT_MBS_MANAGER, result);
      int port = 0;
      // port is assigned inside the condition only when res is 0, so the reply is read only after
      // a successful send.
      return res != 0 || (port = result.getMessageInt()) <= 0 ? -1 : port;
    } catch (IAgentException e) {
      return -1;
    }
  }

  /**
   * Takes only the first target the iterator yields for the framework id; a nonzero result from
   * findTarget or next throws.
   */
  private TargetInfo findFrameworkTarget() throws IAgentException  {
    TargetInfo frameworkTarget = new TargetInfo();
    int res;
    TargetIterator[] iterator = new TargetIterator[1];
    res = this.targetManager.findTarget(TARGET_ID, iterator);
    if (res != 0) {
      throw new IAgentException("Cannot find framework target, err: " + res, -5008); //$NON-NLS-1$
    }
    res = iterator[0].next(frameworkTarget);
    if (res != 0) {
      throw new IAgentException("Cannot find framework target, err: " + res, -5008); //$NON-NLS-1$
    }
    return frameworkTarget;
  }

  private TargetInfo findMBSATarget(long timeout) throws IAgentException {
    int res = 0;
    TargetInfo mbsaTarget = new TargetInfo();
    long start = System.currentTimeMillis();
    boolean failed = false;
    do {
      if  (failed) {
        try {
          Thread.sleep(this.retryInterval);
        } catch (InterruptedException e) {
          // we will retry anyways
        }
      }
      res = this.targetManager.findTarget(new TargetID(MBSA_TARGET_ID, 1), mbsaTarget);
      // Retries only on -5102 while time remains. Any other nonzero result ends the loop and is
      // thrown at once, and so is a -5102 that arrives after the 10000 ms budget.
      failed = res == -5102 && timeout - (System.currentTimeMillis() - start) > 0;
    } while (failed);
    if (res != 0) {
      throw new IAgentException("Cannot find mBSA target, err: " + res, -5008); //$NON-NLS-1$
    }
    return mbsaTarget;
  }

  /**
   * Describes a target with id mbsa.eclipse.target at the given host:port on the TCP transport.
   */
  private static TargetInfo createTargetInfo(final String address) {
    TargetInfo targetInfo = new TargetInfo();
    targetInfo.setTargetID(new TargetID("mbsa.eclipse.target", 1));
    targetInfo.setAddress(new Address("com.zalnoren.mbsa.transport.tcp", address));
    return targetInfo;
  }
  
  /**
   * Reads the connection's fields directly. It exits quietly on interrupt or when it finds the
   * connection already closed, and it calls closeConnection only after its own lookup returns
   * -5102.
   */
  private static final class ConnectionMonitor extends Thread {
    
    final MBSA3ConnectionImpl connection;
    
    public ConnectionMonitor(final MBSA3ConnectionImpl connection) {
      super("mBSA v3 connection monitor (" + connection.address + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      this.connection = connection;
    }

    @Override
    public void run() {
      TargetInfo mbsaTarget = new TargetInfo();
      int res = 0;
      // Sleeping first puts the first check one interval after connecting, so a lost target is
      // noticed about propPingInterval (10000 ms by default) plus lookup time later.
      do {
        try {
          Thread.sleep(this.connection.propPingInterval);
        } catch (InterruptedException e) {
          return;
        }
        // Checked after the sleep, so a connection closed meanwhile is not probed through its
        // disposed target manager.
        if (this.connection.isClosed) {
          return;
        }
        res = this.connection.targetManager.findTarget(new TargetID(MBSA_TARGET_ID, 1), mbsaTarget);
      } while ((res != -5102) && !this.connection.isClosed);
      try {
        this.connection.closeConnection();
      } catch (IAgentException e) {
        DebugUtils.debug(this, "Failed to close mBSA v3 connection", e); //$NON-NLS-1$
      }
    }
    
  }
  
}
