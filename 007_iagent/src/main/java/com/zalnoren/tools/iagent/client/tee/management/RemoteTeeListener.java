/*
 * Callback that a client registers with the TEE manager to receive its events.
 */
package com.zalnoren.tools.iagent.client.tee.management;

import java.util.EventListener;

public interface RemoteTeeListener extends EventListener {

	void onTeeEvent(RemoteTeeEvent event);
	
}
