package com.zalnoren.tools.iagent.client.spi;

/**
 * A connection of a DeviceConnector was opened or closed (or lost).
 */
public final class ConnectionEvent {

  public static final int CONNECTED = 1;
  public static final int DISCONNECTED = 2;

  private final int type;
  private final AbstractConnection connection;

  public ConnectionEvent(int type, AbstractConnection connection) {
    this.type = type;
    this.connection = connection;
  }

  public int getType() {
    return type;
  }

  public AbstractConnection getConnection() {
    return connection;
  }

}
