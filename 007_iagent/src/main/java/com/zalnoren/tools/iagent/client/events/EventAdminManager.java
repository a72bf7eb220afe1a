package com.zalnoren.tools.iagent.client.events;

import com.zalnoren.tools.iagent.client.IAgentException;

/**
 * <code>EventAdminManager</code> enables interaction with the Event Admin
 * service on the remote device. 
 */
public interface EventAdminManager {
	
	/**
	 * Registers an remote event handler for the specified topic.
	 * If the handler is already subscribed for the topic, the topic 
	 * is considered as already registered and <code>false</code> is returned.
	 *  
	 * @param handler the event handler to be registered
	 * @param topic the topic to be registered for
	 * @return <code>true</code> if the topic has been successfully registered, 
	 * otherwise <code>false</code> is returned
	 * @throws IAgentException in case of communication error with the remote 
	 * device
	 */
	boolean registerEventHandler(RemoteEventHandler handler, String topic) throws IAgentException;

	/**
	 * Unregisters the remote event handler from receiving events related to the specified topic.
	 * 
	 * @param handler the event handler to be unregistered
	 * @param topic the topic to be unregistered from
	 * @throws IAgentException in case of communication error with the remote 
	 * device
	 */
	void unregisterEventHandler(RemoteEventHandler handler, String topic) throws IAgentException;
}
