package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.transport.Transport;

import java.util.Dictionary;

/**
 * Opens an additional (controller) connection of a DeviceConnector.
 */
public interface ExtConnectionFactory {

  AbstractConnection createConnection(Transport transport, Dictionary connProperties, ConnectionManager connManager,
      IAProgressMonitor monitor) throws IAgentException;

  int getConnectionType();

  /**
   * @return <code>true</code> if the connected device offers this kind of controller
   */
  boolean isControllerType(DeviceConnectorSpi connector) throws IAgentException;

}
