/*
 * Keeps one device connection made of a PMP connection and controller connections, held in a map
 * keyed by connection type, and hands out the managers that work over it. connect opens the PMP
 * connection lazily under the connector's lock; when the port must be learned, it opens the
 * controllers first. Managers are created once per interface name and then cached. closeConnection
 * marks the connector closed, disposes the managers, closes the connections from the highest type
 * down and fires DISCONNECTED; losing the PMP connection triggers the same close through
 * connectionClosed. Connection, device connection and property events are each delivered from a
 * copy of the listener list, outside its lock.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.DeviceConnectionEvent;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.ServiceManager;
import com.zalnoren.tools.iagent.client.VMManager;
import com.zalnoren.tools.iagent.client.event.RemoteDevicePropertyEvent;
import com.zalnoren.tools.iagent.client.event.RemoteDevicePropertyListener;
import com.zalnoren.tools.iagent.client.events.EventAdminManager;
import com.zalnoren.tools.iagent.client.internal.events.EventAdminManagerImpl;
import com.zalnoren.tools.iagent.client.internal.mbsa3.MBSA3ConnectionFactory;
import com.zalnoren.tools.iagent.client.internal.mprm.appmanagement.MPRMAppManagementAgentImpl;
import com.zalnoren.tools.iagent.client.internal.subsystems.SubsystemsManagerImpl;
import com.zalnoren.tools.iagent.client.internal.tee.management.TEEManagerImpl;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.iagent.client.remoteconfig.internal.ServerManagerImpl;
import com.zalnoren.tools.iagent.client.softcomponents.SoftwareComponentsManager;
import com.zalnoren.tools.iagent.client.softcomponents.internal.SoftwareComponentsManagerImpl;
import com.zalnoren.tools.iagent.client.spi.AbstractConnection;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.ConnectionEvent;
import com.zalnoren.tools.iagent.client.spi.ConnectionListener;
import com.zalnoren.tools.iagent.client.spi.ConnectionManager;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.iagent.client.spi.ExtConnectionFactory;
import com.zalnoren.tools.iagent.client.spi.PMPConnection;
import com.zalnoren.tools.iagent.client.subsystems.SubsystemsManager;
import com.zalnoren.tools.iagent.client.tee.management.TEEManager;
import com.zalnoren.tools.iagent.pmp.EventListener;
import com.zalnoren.tools.iagent.transport.Transport;
import com.zalnoren.tools.iagent.transport.TransportType;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The DeviceConnector, which is also its own ConnectionManager: a PMP connection (type 1) to the
 * agent at transport id : "pmp-port", plus the controller connections (type 2) the factories open
 * when the device offers them. Without "pmp-port" the controller is opened first and asked for it.
 */
public final class DeviceConnectorImpl extends DeviceConnector implements DeviceConnectorSpi, ConnectionManager {

  private static final String PMP_PORT = "pmp-port"; //$NON-NLS-1$
  private static final String[] DEVICE_PROPERTY_EVENTS = {"remote_device_property_event"}; //$NON-NLS-1$
  /**
   * Each factory yields at most one controller connection, stored under its connection type.
   */
  private static final ExtConnectionFactory[] FACTORIES = {new MBSA3ConnectionFactory()};

  /** Manager interface name to implementation. */
  private static final Map<String, Supplier<AbstractManager>> MANAGERS = new HashMap<String, Supplier<AbstractManager>>();

  static {
    // Only names put in this map are known to getManager; any other name makes it return null.
    MANAGERS.put(VMManager.class.getName(), VMManagerImpl::new);
    MANAGERS.put(DeploymentManager.class.getName(), DeploymentManagerImpl::new);
    MANAGERS.put(ServiceManager.class.getName(), ServiceManagerImpl::new);
    MANAGERS.put(ExtVMManager.class.getName(), ExtVMManagerImpl::new);
    MANAGERS.put(EventAdminManager.class.getName(), EventAdminManagerImpl::new);
    MANAGERS.put(ServerManager.class.getName(), ServerManagerImpl::new);
    MANAGERS.put(SoftwareComponentsManager.class.getName(), SoftwareComponentsManagerImpl::new);
    MANAGERS.put(SubsystemsManager.class.getName(), SubsystemsManagerImpl::new);
    MANAGERS.put(TEEManager.class.getName(), TEEManagerImpl::new);
    MANAGERS.put(MPRMAppManagementAgent.class.getName(), MPRMAppManagementAgentImpl::new);
  }

  /**
   * Starts as a copy of the caller's properties and gains transport-type, transport-id and
   * possibly a learned pmp-port. getProperties returns this same table.
   */
  private final Hashtable properties = new Hashtable();
  private final Transport transport;
  /**
   * A TreeMap keeps the connections sorted by type, so closeConnection can close them from the
   * highest type to the lowest, which closes the type 2 controllers before the type 1 PMP
   * connection.
   */
  private final Map<Integer, AbstractConnection> connections = new TreeMap<Integer, AbstractConnection>();
  private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
  /**
   * Guarded by its own lock; getManager fills it and closeConnection empties it.
   */
  private final Map<String, AbstractManager> managers = new HashMap<String, AbstractManager>();
  private final List<RemoteDevicePropertyListener> propertyListeners = new ArrayList<RemoteDevicePropertyListener>();
  /**
   * A single listener instance is shared, so the object added for the first property listener is
   * the same one removed after the last.
   */
  private final EventListener propertyEvents = (event, type) -> firePropertyEvent((Dictionary) event);
  /**
   * Guarded by this. Once set it is never cleared, and connect then fails with -5007.
   */
  private boolean closed;

  /**
   * Connects at once unless "framework-connection-immediate" is Boolean.FALSE; the framework may
   * come later when a controller connection is open.
   */
  public DeviceConnectorImpl(String transportType, String transportId, Dictionary props, IAProgressMonitor monitor)
      throws IAgentException {
    // Copies each key of props into the connector's own table, so later changes to props are not
    // seen by the connector.
    if (props != null) {
      for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
        Object key = keys.nextElement();
        properties.put(key, props.get(key));
      }
    }
    // A missing type or id fails with -5006, the same code as an unreachable device.
    if (transportType == null || transportId == null) {
      throw new IAgentException("Transport type and id expected", -5006); //$NON-NLS-1$
    }
    properties.put("transport-type", transportType); //$NON-NLS-1$
    properties.put("transport-id", transportId); //$NON-NLS-1$
    transport = new Transport(new TransportType(transportType), transportId);
    // Any value other than Boolean.FALSE, including no value at all, connects now. With FALSE, the
    // first manager or remote-property call connects instead.
    if (!Boolean.FALSE.equals(properties.get("framework-connection-immediate"))) { //$NON-NLS-1$
      try {
        connect(monitor);
      } catch (IAgentException e) {
        // a controller without a running framework yet (an mBSA that starts it later) is a connection too
        if (connections.isEmpty()) {
          // The error is rethrown only when no connection was stored. If, for example,
          // openControllers opened a controller before the pmp-port lookup failed, the connector
          // is kept with just that controller.
          throw e;
        }
      }
    }
  }

  public DeviceConnector getDeviceConnector() {
    return this;
  }

  public ConnectionManager getConnectionManager() {
    return this;
  }

  public VMManager getVMManager() throws IAgentException {
    return (VMManager) getManager(VMManager.class.getName());
  }

  public DeploymentManager getDeploymentManager() throws IAgentException {
    return (DeploymentManager) getManager(DeploymentManager.class.getName());
  }

  public ServiceManager getServiceManager() throws IAgentException {
    return (ServiceManager) getManager(ServiceManager.class.getName());
  }

  public Object getManager(String className) throws IAgentException {
    // An unknown name returns null before any connect, so it never fails with -5007.
    Supplier<AbstractManager> factory = MANAGERS.get(className);
    if (factory == null) {
      return null;
    }
    // Connecting first means that a closed connector throws -5007 here and that a deferred
    // connector opens its PMP connection now.
    connect(null);
    synchronized (managers) {
      AbstractManager manager = managers.get(className);
      // The first request for a name creates and inits the manager; later requests, from any
      // thread, get the same cached instance.
      if (manager == null) {
        manager = factory.get();
        manager.init(this);
        managers.put(className, manager);
      }
      return manager;
    }
  }

  public void closeConnection() throws IAgentException {
    AbstractConnection[] open;
    synchronized (this) {
      // A second call returns at once. This includes the call that connectionClosed makes when the
      // PMP connection closes during this method.
      if (closed) {
        return;
      }
      closed = true;
      // The connections are copied under the lock so that they can be closed without holding it.
      open = connections.values().toArray(new AbstractConnection[connections.size()]);
    }
    // Managers are disposed before their connections close; a failing dispose is logged, and the
    // remaining managers are still disposed.
    synchronized (managers) {
      for (AbstractManager manager : managers.values()) {
        try {
          manager.dispose();
        } catch (Throwable t) {
          DebugUtils.error(this, "Failed to dispose " + manager, t); //$NON-NLS-1$
        }
      }
      managers.clear();
    }
    // Walking the TreeMap order in reverse closes the highest type first, so type 2 controllers
    // close before the type 1 PMP connection.
    for (int i = open.length - 1; i >= 0; i--) {
      try {
        open[i].closeConnection();
      } catch (IAgentException e) {
        DebugUtils.info(this, "Failed to close " + open[i], e); //$NON-NLS-1$
      }
    }
    // DISCONNECTED is fired only by the first call, because later calls return early.
    fireDeviceConnectionEvent(DeviceConnectionEvent.DISCONNECTED, this);
  }

  public synchronized boolean isActive() {
    return !closed;
  }

  public Dictionary getProperties() {
    return properties;
  }

  public Dictionary getRemoteProperties() throws IAgentException {
    // Connects if needed. The cast relies on connect returning the PMPConnectionImpl that open
    // created, since only open stores a PMP connection.
    return ((PMPConnectionImpl) connect(null)).getDeviceProperties();
  }

  public void addRemoteDevicePropertyListener(RemoteDevicePropertyListener listener) throws IAgentException {
    PMPConnection connection = connect(null);
    synchronized (propertyListeners) {
      // The PMP event listener is registered only when the first property listener arrives; adding
      // the same listener twice leaves one entry.
      if (propertyListeners.isEmpty()) {
        connection.addEventListener(propertyEvents, DEVICE_PROPERTY_EVENTS);
      }
      if (!propertyListeners.contains(listener)) {
        propertyListeners.add(listener);
      }
    }
  }

  public void removeRemoteDevicePropertyListener(RemoteDevicePropertyListener listener) throws IAgentException {
    synchronized (propertyListeners) {
      AbstractConnection connection = getActiveConnection(PMPConnection.CONNECTION_TYPE);
      // The PMP listener is unregistered only when the removed listener was the last one and the
      // PMP connection is still present and connected.
      if (propertyListeners.remove(listener) && propertyListeners.isEmpty() && connection != null && connection.isConnected()) {
        ((PMPConnection) connection).removeEventListener(propertyEvents, DEVICE_PROPERTY_EVENTS);
      }
    }
  }

  public synchronized AbstractConnection getActiveConnection(int type) throws IAgentException {
    // Returns null when no connection of that type is stored.
    return connections.get(Integer.valueOf(type));
  }

  public void connectionClosed(AbstractConnection connection, boolean notify) {
    synchronized (this) {
      // A connection that is not the one stored for its type is ignored, so a stale connection
      // cannot remove a newer one.
      if (connections.get(Integer.valueOf(connection.getType())) != connection) {
        return;
      }
      connections.remove(Integer.valueOf(connection.getType()));
    }
    if (notify) {
      fireConnectionEvent(new ConnectionEvent(ConnectionEvent.DISCONNECTED, connection));
    }
    // Losing the PMP connection closes the whole connector, controllers included.
    if (connection.getType() == PMPConnection.CONNECTION_TYPE) {
      try {
        closeConnection();
      } catch (IAgentException e) {
        DebugUtils.info(this, "Failed to close after connection loss", e); //$NON-NLS-1$
      }
    }
  }

  public void addConnectionListener(ConnectionListener listener) {
    synchronized (connectionListeners) {
      if (!connectionListeners.contains(listener)) {
        connectionListeners.add(listener);
      }
    }
  }

  public void removeConnectionListener(ConnectionListener listener) {
    synchronized (connectionListeners) {
      connectionListeners.remove(listener);
    }
  }

  public String toString() {
    return "DeviceConnector[" + transport.getType().getTypeId() + '=' + transport.getId() + ']'; //$NON-NLS-1$
  }

  /**
   * @return the PMP connection, opened now if it is not yet
   * @throws IAgentException -5007 once closed, -5006 if the device cannot be reached
   */
  private PMPConnection connect(IAProgressMonitor monitor) throws IAgentException {
    PMPConnection pmp;
    synchronized (this) {
      if (closed) {
        throw new IAgentException("The connection has been closed!", -5007); //$NON-NLS-1$
      }
      // An existing PMP connection is returned without firing the connect events again.
      pmp = (PMPConnection) connections.get(Integer.valueOf(PMPConnection.CONNECTION_TYPE));
      if (pmp != null) {
        return pmp;
      }
      // Opening happens under the lock so that concurrent callers cannot open two PMP connections;
      // the events are fired after the lock is left.
      pmp = open(monitor);
    }
    fireConnectionEvent(new ConnectionEvent(ConnectionEvent.CONNECTED, pmp));
    fireDeviceConnectionEvent(DeviceConnectionEvent.CONNECTED, this);
    return pmp;
  }

  private PMPConnection open(IAProgressMonitor monitor) throws IAgentException {
    // A canceled monitor fails with -3 before any connection is attempted.
    if (monitor != null && monitor.isCanceled()) {
      throw new IAgentException("Operation canceled", -3); //$NON-NLS-1$
    }
    // Only the socket transport is handled; any other type fails with -2.
    if (!"socket".equals(transport.getType().getTypeId())) { //$NON-NLS-1$
      throw new IAgentException("Unsupported transport type: " + transport.getType().getTypeId(), -2); //$NON-NLS-1$
    }
    // Without a configured pmp-port, all controllers are opened without asking the device. The
    // first controller in type order that reports a pmp-port supplies it.
    if (properties.get(PMP_PORT) == null) {
      openControllers(monitor, false);
      for (AbstractConnection controller : connections.values()) {
        Object port = controller.getProperty(PMP_PORT);
        if (port != null) {
          properties.put(PMP_PORT, port);
          break;
        }
      }
      // If no controller knows the port, the call fails with -5006, but the controllers already
      // opened stay in the map.
      if (properties.get(PMP_PORT) == null) {
        throw new IAgentException("The iAgent port (pmp-port) is not known for " + transport.getId(), -5006); //$NON-NLS-1$
      }
    }
    // The port property must be an Integer. The PMP connection is stored before
    // openControllers(true) runs, and that call skips controller types already opened while the
    // port was being learned.
    PMPConnection pmp = new PMPConnectionImpl(transport.getId(), ((Integer) properties.get(PMP_PORT)).intValue(), this);
    connections.put(Integer.valueOf(PMPConnection.CONNECTION_TYPE), pmp);
    openControllers(monitor, true);
    return pmp;
  }

  /**
   * Opens the controller connections that are not open; a controller that fails is left out.
   *
   * @param ask <code>true</code> to open only the ones the device says it offers
   */
  private void openControllers(IAProgressMonitor monitor, boolean ask) {
    for (int i = 0; i < FACTORIES.length; i++) {
      Integer type = Integer.valueOf(FACTORIES[i].getConnectionType());
      if (connections.containsKey(type)) {
        continue;
      }
      try {
        // With ask false every factory is tried; with ask true, only factories whose
        // isControllerType accepts this connector are tried.
        if (!ask || FACTORIES[i].isControllerType(this)) {
          connections.put(type, FACTORIES[i].createConnection(transport, properties, this, monitor));
        }
      } catch (IAgentException e) {
        // A failing factory is only logged, so a missing controller does not fail the connection.
        DebugUtils.info(this, "No controller connection of type " + type + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  private void fireConnectionEvent(ConnectionEvent event) {
    ConnectionListener[] listeners;
    synchronized (connectionListeners) {
      listeners = connectionListeners.toArray(new ConnectionListener[connectionListeners.size()]);
    }
    for (int i = 0; i < listeners.length; i++) {
      try {
        listeners[i].connectionChanged(event);
      } catch (Throwable t) {
        DebugUtils.error(this, "Failed to deliver a connection event to " + listeners[i], t); //$NON-NLS-1$
      }
    }
  }

  private void firePropertyEvent(Dictionary event) {
    RemoteDevicePropertyListener[] listeners;
    synchronized (propertyListeners) {
      listeners = propertyListeners.toArray(new RemoteDevicePropertyListener[propertyListeners.size()]);
    }
    // The event is built from the type Integer and the property and value entries, and it is
    // shared by all listeners. A failing listener is logged, and the others still run.
    RemoteDevicePropertyEvent propertyEvent = new RemoteDevicePropertyEvent(((Integer) event.get("type")).intValue(), //$NON-NLS-1$
        event.get("property"), event.get("value")); //$NON-NLS-1$ //$NON-NLS-2$
    for (int i = 0; i < listeners.length; i++) {
      try {
        listeners[i].devicePropertiesChanged(propertyEvent);
      } catch (Throwable t) {
        DebugUtils.error(this, "Failed to deliver a device property event to " + listeners[i], t); //$NON-NLS-1$
      }
    }
  }

}
