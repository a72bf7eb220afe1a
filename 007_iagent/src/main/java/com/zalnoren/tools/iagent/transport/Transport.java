package com.zalnoren.tools.iagent.transport;

/**
 * Where a device is: a transport type and an id within it (for "socket" the host).
 */
public final class Transport {

  private final TransportType type;
  private final String id;

  public Transport(TransportType type, String id) {
    this.type = type;
    this.id = id;
  }

  public TransportType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

}
