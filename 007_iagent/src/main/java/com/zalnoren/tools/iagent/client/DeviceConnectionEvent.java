/*
 * Carries a CONNECTED or DISCONNECTED type and, as the event source, the DeviceConnector that
 * connected or disconnected.
 */
package com.zalnoren.tools.iagent.client;

import java.util.EventObject;

/**
 * Tells DeviceConnectionListeners that a DeviceConnector connected or disconnected.
 */
public final class DeviceConnectionEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public static final int CONNECTED = 1;
  public static final int DISCONNECTED = 2;

  private final int type;

  public DeviceConnectionEvent(int type, DeviceConnector connector) {
    super(connector);
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public DeviceConnector getConnector() {
    // The cast holds because the source is set only in the constructor, which takes a
    // DeviceConnector.
    return (DeviceConnector) getSource();
  }

}
