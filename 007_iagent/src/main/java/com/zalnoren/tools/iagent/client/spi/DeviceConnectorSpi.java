package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.DeviceConnector;

/**
 * The inside of a DeviceConnector, for managers and connection factories.
 */
public interface DeviceConnectorSpi {

  DeviceConnector getDeviceConnector();

  ConnectionManager getConnectionManager();

}
