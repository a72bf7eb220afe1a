package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAgentException;

/**
 * One connection of a DeviceConnector to its device; type 1 is the PMP connection to the agent,
 * type 2 the controller (mBSA) connection.
 */
public interface AbstractConnection {

  int getType();

  boolean isConnected();

  /**
   * Closes the connection and reports it to the ConnectionManager.
   */
  void closeConnection() throws IAgentException;

  /**
   * @return a property of the connection (e.g. "pmp-port"), or <code>null</code>
   */
  Object getProperty(String propertyName);

}
