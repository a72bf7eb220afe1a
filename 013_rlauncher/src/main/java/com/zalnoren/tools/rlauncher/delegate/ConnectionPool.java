package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.DeviceConnectionEvent;
import com.zalnoren.tools.iagent.client.DeviceConnectionListener;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class provides ability for processing of the open connections. 
 */
public final class ConnectionPool implements RRTabConstants, DeviceConnectionListener {
	/**
	 * Created lazily by the synchronized getInstace().
	 */
	private static ConnectionPool instance = null;

	/**
	 * The only event type passed to notifyListeners.
	 */
	private static final int DISCONNECTED = 1;

	/**
	 * 
	 * @return returns ConnectionPool singleton object
	 */
	public static synchronized ConnectionPool getInstace() {
		if (instance == null) {
			instance = new ConnectionPool();
		}
		return instance;
	}
	
	/**
	 * List of registered <code>ConnectionListener</code> 
	 */
	private static final List LISTENERS = new ArrayList();	

	/**
	 * Map that contains open connections indexed with connection key. 
	 */
	private final Map openedConnectionMap = new HashMap();

	/**
	 * Private constructor to be used from inside of a class.
	 */
	private ConnectionPool() {
		DeviceConnector.addDeviceConnectionListener(this);
	}

	/**
	 * Adds connection to this <code>ConnectionPool</code> if there is no connection 
	 * for this key exists in table
	 */
	public void addConnection(DeviceConnector connector, String key) {
		// An existing entry wins; the given connector is then not stored.
		DeviceConnector dConnector = (DeviceConnector) openedConnectionMap.get(key);
		if (dConnector == null) {
			DeviceConnector.addDeviceConnectionListener(this);
			openedConnectionMap.put(key, connector);
		}
	}

	/**
	 * Adds connection to this <code>ConnectionPool</code> if there is no connection 
	 * for this key exists in table
	 */
	public void addConnection(DeviceConnector connector) {
		String key = Helper.generateKey(connector);
		addConnection(connector, key);
	}

	/**
	 * Connects to the remote OSGi instance and use <code>isTemporaryConnection()</code> to decide if 
	 * the connection will be added to the openedConnectionMap
	 * @return <code>DeviceConnector</code> instance created 
	 * @throws IAgentException from  <code>DeviceConnector.connect()</code> 
	 */
	public DeviceConnector connect(String type, String id, Dictionary properties,
			String key, IProgressMonitor monitor) throws IAgentException {
		// A null type yields null without connecting.
		if (type == null) {
			return null;
		}
		// A temporary connection is never stored, so each call opens a new one.
		boolean temporary = isTemporaryConnection(properties);
		DeviceConnector dConnector = (DeviceConnector) openedConnectionMap.get(key);
		if (dConnector == null || temporary) {
			// a temporary connection is created every time and does not connect immediately
			if (properties == null) {
				// A caller's dictionary is modified in place by the next put.
				properties = new Hashtable();
			}
			properties.put("framework-connection-immediate", Boolean.valueOf(!temporary)); //$NON-NLS-1$
			try {
				IAProgressMonitor monAdapter = monitor != null ? new ProgressMonitorAdapter(
						monitor) : null;
				dConnector = DeviceConnector.connect(type, id, properties, monAdapter);
				DeviceConnector.addDeviceConnectionListener(this);
			} catch (IAgentException e) {
				// Nothing is stored in the map when connecting fails; the exception reaches the
				// caller.
				dConnector = null;
				throw e;
			}
			if (!temporary) {
				openedConnectionMap.put(key, dConnector);
			}
		}
		return dConnector;
	}

	/**
	 * A missing property means non-temporary; a present value must be a Boolean.
	 */
	private static boolean isTemporaryConnection(Dictionary properties) {
		if (properties == null) {
			return false;
		}
		Boolean temporaryProp = (Boolean) properties.get("framework-connection-temporary"); //$NON-NLS-1$
		return temporaryProp == null ? false : temporaryProp.booleanValue();	
	}
	
	/**
	 * Getting the <code>DeviceConnector</code> object whit the given transport type and id.
	 * A new connection is made if none exists for this key or the connection is temporary.
	 * @return <code>DeviceConnector</code>
	 * @throws IAgentException from  <code>DeviceConnector.connect()</code> 
	 */
	public DeviceConnector getConnection(String transportType,
			String transportId, Dictionary properties, IProgressMonitor monitor)
			throws IAgentException {
		String key = Helper.generateKey(transportType, transportId, properties != null ? properties : new Hashtable());
		DeviceConnector dConnector = (DeviceConnector) openedConnectionMap.get(key);
		// The key includes the properties, so different properties for one type and id give
		// separate pooled connections.
		if (dConnector == null || isTemporaryConnection(properties)) {
			dConnector = connect(transportType, transportId, properties, key, monitor);
		}		
		return dConnector;
	}
	
	/**
	 * Checks whether a connection with this transport type and id is open.
	 * 
	 * @return <code>true</code> if such a connection exists, <code>false</code> otherwise.
	 */
	public boolean isActive(String transportType, String transportId) {		
		String key =  Helper.generateKey(transportType, transportId);
		return isActive(key);
	}
	
	/**
	 * Checks whether a connection with this key is open. 
	 * 
	 * @return <code>true</code> if such a connection exists, <code>false</code> otherwise.
	 */
	public boolean isActive(String key) {		
		if (openedConnectionMap.get(key) == null) {
			return false;
		} else {
			return true;
		}
	}

		
	/**
	 * Closing the connection with the given key and removing it from the opened connections.
	 * @param key connection ID
	 * @throws IAgentException
	 */
	public void closeConnection(String key) throws IAgentException {
		// Unknown keys are ignored. The entry is removed only after closeConnection returns; if it
		// throws, the entry stays.
		DeviceConnector dConnector = (DeviceConnector) openedConnectionMap.get(key);
		if (dConnector == null) {
			return;
		}
		dConnector.closeConnection();
		dConnector = null;
		openedConnectionMap.remove(key);
	}

	/**
	 * Closes the connector if it is not an opened connection kept by this pool.
	 * @param connector
	 */
	public void closeTemporaryConnecion(DeviceConnector connector, String transportType, String transportId) {
		// Skips connectors that the pool holds as opened connections; close errors are
		// ignored.
		if(connector == null || openedConnectionMap.containsValue(connector)) {
			return;
		}
		try {
			connector.closeConnection();
		}catch(IAgentException e) {}
	}
	
	public static void addConnectionListener(ConnectionListener aListener) {
		// methods that affects the <code>LISTENERS</code> should be synchronized
		synchronized (LISTENERS) {
			// A listener is added at most once.
			if (!LISTENERS.contains(aListener)) {
				LISTENERS.add(aListener);
			}
		}
	}

	public static void removeDeviceConnectionListener(
			ConnectionListener aListener) {
		// methods that affects the <code>LISTENERS</code> should be synchronized
		synchronized (LISTENERS) {
			LISTENERS.remove(aListener);
		}
	}

	/**
	 * When close event of <code>DeviceConnector</code> is received
	 * removes it from the opened connections table and notifies 
	 * other register listeners.
	 */
	public void deviceConnectionEvent(DeviceConnectionEvent event) {
		// type 2 is the connection closed event
		if(event.getType() == DeviceConnectionEvent.DISCONNECTED) {
			// Only pooled connections are removed and reported; closing a temporary one notifies
			// nobody.
			DeviceConnector connector = event.getConnector();
			String key = Helper.generateKey(connector);
			if(openedConnectionMap.get(key) != null) {
				openedConnectionMap.remove(key);
				notifyListeners(DISCONNECTED, connector);
			}
		}
	}
	
	/**
	 * Notify <code>ConnectionListener</code>s of any state changes.
	 */
	private static void notifyListeners(int type, DeviceConnector dConnector) {
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners.
		ConnectionListener[] clonedListeners;
		synchronized (LISTENERS) {
			if (LISTENERS.size() == 0) {
				return;
			}
			clonedListeners = (ConnectionListener[]) LISTENERS.toArray(new ConnectionListener[LISTENERS.size()]);
		}
		// Notify all listeners that have registered interest for
		// notification on this event type.
		for (ConnectionListener listener : clonedListeners) {
			// A failing listener is logged and the rest are still notified.
			try {
				switch (type) {
					case DISCONNECTED:
						listener.connectionBroken(dConnector);
						break;
				}
			} catch (Throwable e) {
				RLauncherPlugin.error("Failed to deliver connection event to " //$NON-NLS-1$
						+ listener, e);
			}
		}
	}
	
	/**
	 * Forwards every call unchanged; connect() creates one only for a non-null monitor.
	 */
	private class ProgressMonitorAdapter implements IAProgressMonitor {

		private final IProgressMonitor monitor;

		public ProgressMonitorAdapter(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public void beginTask(String name, int totalWork) {
			monitor.beginTask(name, totalWork);

		}

		public void done() {
			monitor.done();

		}

		public boolean isCanceled() {
			return monitor.isCanceled();
		}

		public void setCanceled(boolean value) {
			monitor.setCanceled(value);
		}

		public void setTaskName(String name) {
			monitor.setTaskName(name);

		}

		public void subTask(String name) {
			monitor.subTask(name);

		}

		public void worked(int work) {
			monitor.worked(work);
		}

	}

}
