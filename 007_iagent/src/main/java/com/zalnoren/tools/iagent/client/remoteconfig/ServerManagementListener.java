package com.zalnoren.tools.iagent.client.remoteconfig;

import java.util.EventListener;

/**
 * Listener interface for receiving events about server sources. The interface
 * is registered through the ServerManager interface.
 */
public interface ServerManagementListener extends EventListener {

	/**
	 * Called when a server has changed.
	 * 
	 * @param serverManagementEvent the event.
	 * @see ServerManagementEvent
	 */
	void serverChanged(ServerManagementEvent serverManagementEvent);
}
