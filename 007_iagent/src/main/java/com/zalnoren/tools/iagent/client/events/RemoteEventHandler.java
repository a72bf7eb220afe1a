package com.zalnoren.tools.iagent.client.events;

import com.zalnoren.tools.iagent.client.DeviceConnector;

import java.util.Dictionary;

/**
 * Interface to be implemented to handle remote events.
 */
public interface RemoteEventHandler {
	
	/**
	 * Predefined property key for events' topic.
	 */
	String TOPIC_KEY = "topic.key";
	
	/**
	 * Called to handle event from device.
	 * @param admin the admin interface that registered the event
	 * @param connector device connector
	 * @param event the event properties
	 */
	void handleEvent(EventAdminManager admin, DeviceConnector connector, 
			Dictionary event);
}
