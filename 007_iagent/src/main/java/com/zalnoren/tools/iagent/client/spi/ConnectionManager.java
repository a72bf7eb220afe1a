package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAgentException;

/**
 * Keeps the open connections of a DeviceConnector by type (1 PMP, 2 controller).
 */
public interface ConnectionManager {

  /**
   * @return the open connection of that type, or <code>null</code>; never opens one
   */
  AbstractConnection getActiveConnection(int type) throws IAgentException;

  /**
   * Called by a connection when it closed or was lost.
   *
   * @param notify <code>true</code> to send a ConnectionEvent to the listeners
   */
  void connectionClosed(AbstractConnection connection, boolean notify);

  void addConnectionListener(ConnectionListener listener);

  void removeConnectionListener(ConnectionListener listener);

}
