package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.pmp.EventListener;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

/**
 * The connection (type 1) to the agent in the device's framework: remote admins are called
 * through it and it delivers the device's events.
 */
public interface PMPConnection extends AbstractConnection {

  /**
   * Connection type ID.
   */
  int CONNECTION_TYPE = 0x1;

  /**
   * @param adminClass the class name of an admin object of the agent
   * @throws IAgentException -5010 if the device has no such admin
   */
  RemoteObject getRemoteAdmin(String adminClass) throws IAgentException;

  /**
   * Subscribes the listener to the events of the given types.
   */
  void addEventListener(EventListener listener, String[] eventTypes) throws IAgentException;

  void removeEventListener(EventListener listener, String[] eventTypes) throws IAgentException;

}
