package com.zalnoren.tools.iagent.client;

import com.zalnoren.tools.iagent.client.event.RemoteDevicePropertyListener;
import com.zalnoren.tools.iagent.client.internal.DeviceConnectorImpl;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

/**
 * A connection to the iAgent of one device (an OSGi framework). {@link #connect} opens it; the
 * managers work through it until {@link #closeConnection()} or until the device goes away.
 * <p>
 * Connection properties: "pmp-port" (Integer, the agent's port on the device; without it the
 * port is asked from a controller connection), "mbsa3-port"/"mbsa3-port-end" (Integer, the mBSA
 * controller port range), "framework-connection-immediate" (Boolean, false connects on first use).
 * {@link #getProperties()} also holds "transport-type" and "transport-id".
 */
public abstract class DeviceConnector {

  private static final List<DeviceConnectionListener> LISTENERS = new ArrayList<DeviceConnectionListener>();

  /**
   * Connects to a device.
   *
   * @param transportType the transport type, "socket"
   * @param transportId the transport id, for "socket" the host
   * @param props the connection properties (copied)
   * @param monitor checked for cancellation, may be <code>null</code>
   * @throws IAgentException -5006 if the device cannot be reached, -3 if canceled
   */
  public static DeviceConnector connect(String transportType, String transportId, Dictionary props,
      IAProgressMonitor monitor) throws IAgentException {
    return new DeviceConnectorImpl(transportType, transportId, props, monitor);
  }

  /**
   * Adds a listener for the connect and disconnect events of all DeviceConnectors; adding it
   * again has no effect.
   */
  public static void addDeviceConnectionListener(DeviceConnectionListener listener) {
    synchronized (LISTENERS) {
      if (!LISTENERS.contains(listener)) {
        LISTENERS.add(listener);
      }
    }
  }

  public static void removeDeviceConnectionListener(DeviceConnectionListener listener) {
    synchronized (LISTENERS) {
      LISTENERS.remove(listener);
    }
  }

  protected static void fireDeviceConnectionEvent(int type, DeviceConnector connector) {
    DeviceConnectionListener[] listeners;
    synchronized (LISTENERS) {
      listeners = LISTENERS.toArray(new DeviceConnectionListener[LISTENERS.size()]);
    }
    DeviceConnectionEvent event = new DeviceConnectionEvent(type, connector);
    for (int i = 0; i < listeners.length; i++) {
      try {
        listeners[i].deviceConnectionEvent(event);
      } catch (Throwable t) {
        DebugUtils.error(connector, "Failed to deliver " + type + " to " + listeners[i], t); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  public abstract VMManager getVMManager() throws IAgentException;

  public abstract DeploymentManager getDeploymentManager() throws IAgentException;

  public abstract ServiceManager getServiceManager() throws IAgentException;

  /**
   * @param className the name of a manager interface, e.g. ServerManager.class.getName()
   * @return the connector's manager of that type, or <code>null</code> if there is none
   * @throws IAgentException -5007 if the connection is closed
   */
  public abstract Object getManager(String className) throws IAgentException;

  public abstract void closeConnection() throws IAgentException;

  /**
   * @return <code>false</code> once the connection was closed or lost
   */
  public abstract boolean isActive();

  /**
   * @return the connection properties; others may add their own keys
   */
  public abstract Dictionary getProperties();

  /**
   * @return the properties the device announced (e.g. "remote.configuration.server.support")
   */
  public abstract Dictionary getRemoteProperties() throws IAgentException;

  public abstract void addRemoteDevicePropertyListener(RemoteDevicePropertyListener listener) throws IAgentException;

  public abstract void removeRemoteDevicePropertyListener(RemoteDevicePropertyListener listener) throws IAgentException;

}
