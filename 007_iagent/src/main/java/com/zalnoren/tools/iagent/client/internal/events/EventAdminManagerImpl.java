/*
 * Routes device events to client handlers by keeping a table from topic to the handlers registered
 * for it. When the first handler for a topic is added, this manager subscribes itself as a
 * listener on the PMP connection for that topic. Every new handler also triggers a remote
 * registerEventHandler call, and every removal triggers a remote unregister. Incoming events pass
 * through event(), which looks up handlers by the dictionary's TOPIC_KEY. dispose() unsubscribes
 * each known topic and then empties the table.
 */
package com.zalnoren.tools.iagent.client.internal.events;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.events.EventAdminManager;
import com.zalnoren.tools.iagent.client.events.RemoteEventHandler;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.client.spi.PMPConnection;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <code>EventAdminManager</code> implementation.
 */
public final class EventAdminManagerImpl extends AbstractManager 
		implements EventAdminManager {

	private static final String REMOTE_EVENT_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteEventAdmin";
	
	private static final MethodSignature REGISTER_EVENT_HADNLER_METHOD = new MethodSignature(
			"registerEventHandler", new String[] { "java.lang.String" }, true);

	private static final MethodSignature UNREGISTER_EVENT_HADNLER_METHOD = new MethodSignature(
			"unregisterEventHandler", new String[] { "java.lang.String" }, true);

	/**
	 * Maps a topic string to a Vector of handlers. All reads and writes lock on this map, and
	 * unregisterEventHandler drops a topic once its last handler is removed.
	 */
	private final Map topics = new HashMap();
	
	public EventAdminManagerImpl() {
		super(REMOTE_EVENT_ADMIN);
	}
	
	/**
	 * Failures for one topic are swallowed so the remaining topics are still unsubscribed, and
	 * super.dispose() runs in finally even if the whole loop fails.
	 */
	public void dispose() {
		try {
			synchronized (topics) {
				Iterator iter = topics.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String topic = (String)entry.getKey();
					
					try {
						PMPConnection connection = getPMPConnection();
						if (connection != null) {
							connection.removeEventListener(this, new String[] { topic });
							
							// un-register for events
							RemoteObject remoteAdmin = connection.getRemoteAdmin(REMOTE_EVENT_ADMIN);
							UNREGISTER_EVENT_HADNLER_METHOD.call(remoteAdmin, new Object[] { topic });
						}
					} catch (Throwable t) {
						// ignore
					}
				}
				
				topics.clear();
			}
		} catch (Throwable t) {
			// ignore
		} finally {
			super.dispose();
		}
	}
	
	public boolean registerEventHandler(RemoteEventHandler handler, String topic)
			throws IAgentException {
		
		// Without a connection nothing is recorded and false is returned, so the caller can tell
		// that registration did not happen.
		PMPConnection connection = getPMPConnection();
		if (connection == null) {
			return false;
		}
		
		Vector listeners = null;
		synchronized (topics) {
			listeners = (Vector)topics.get(topic);
			// For the first handler of a topic, the connection listener is added before the entry
			// is stored. From then on, events for that topic reach event().
			if (listeners == null) {
				// notify the connector we are interested in the event
				listeners = new Vector(1);
				connection.addEventListener(this, new String[] { topic });
				topics.put(topic, listeners);
			}
			
			// Vector.contains uses equals, so registering the same handler twice returns false
			// with no remote call. The remote call runs before add, so if it throws
			// IAgentException the handler is not added.
			if (!listeners.contains(handler)) {
				// register for the events on server
				RemoteObject remoteAdmin = connection.getRemoteAdmin(REMOTE_EVENT_ADMIN);
				REGISTER_EVENT_HADNLER_METHOD.call(remoteAdmin, new Object[] { topic });
				listeners.add(handler);
				return true;
			} else {
				return false;
			}
		}
	}

	public void unregisterEventHandler(RemoteEventHandler handler, String topic) 
			throws IAgentException {
		
		PMPConnection connection = getPMPConnection();
		if (connection == null) {
			return;
		}

		Vector listeners = null;
		synchronized (topics) {
			listeners = (Vector)topics.get(topic);
			// The remote unregister runs only when this handler was actually removed. The finally
			// block drops the topic entry once it is empty, even if the remote call throws.
			if (listeners != null && listeners.remove(handler)) {
				try {
					// un-register for events
					RemoteObject remoteAdmin = connection.getRemoteAdmin(REMOTE_EVENT_ADMIN);
					UNREGISTER_EVENT_HADNLER_METHOD.call(remoteAdmin, new Object[] { topic });
				} finally {
					if (listeners.size() == 0) {
						// no listeners left for the topic, clean up
						topics.remove(topic);
					}
				}
			}
		}
	}
	
	/**
	 * Dispatch uses the TOPIC_KEY property inside the event dictionary rather than the topic
	 * argument, and events without that property are dropped. A non-Dictionary event would fail at
	 * the cast.
	 */
	public void event(Object event, String topic) {
		// the event is expected to be a dictionary
		Dictionary props = (Dictionary)event;
		String topicKey = (String)props.get(RemoteEventHandler.TOPIC_KEY);
		if (topicKey == null) {
			return;
		}
		
		Vector listeners = null;
		synchronized (topics) {
			listeners = (Vector)topics.get(topicKey);
			if (listeners != null) {
				// concurrency control
				listeners = (Vector)listeners.clone();
			}
		}
		
		if (listeners != null) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) {
				RemoteEventHandler handler = (RemoteEventHandler)iter.next();
				// Each handler receives this manager, the device connector taken from the
				// inherited connectorSpi, and the raw property dictionary.
				handler.handleEvent(this, connectorSpi.getDeviceConnector(), props);
			}
		}
	}
}
