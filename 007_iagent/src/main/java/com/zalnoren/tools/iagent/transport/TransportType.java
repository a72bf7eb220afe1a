package com.zalnoren.tools.iagent.transport;

/**
 * A kind of transport to a device, e.g. "socket".
 */
public final class TransportType {

  private final String typeId;

  public TransportType(String typeId) {
    this.typeId = typeId;
  }

  public String getTypeId() {
    return typeId;
  }

}
