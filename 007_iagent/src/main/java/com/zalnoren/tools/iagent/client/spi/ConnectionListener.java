package com.zalnoren.tools.iagent.client.spi;

import java.util.EventListener;

/**
 * Receives the ConnectionEvents of a ConnectionManager.
 */
public interface ConnectionListener extends EventListener {

  void connectionChanged(ConnectionEvent event);

}
