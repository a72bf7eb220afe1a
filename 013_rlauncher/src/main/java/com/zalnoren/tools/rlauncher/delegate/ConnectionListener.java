/*
 * Callback that receives the connector ConnectionPool reports as broken.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.DeviceConnector;

public interface ConnectionListener {

	public void connectionBroken(DeviceConnector connection);
	
}
