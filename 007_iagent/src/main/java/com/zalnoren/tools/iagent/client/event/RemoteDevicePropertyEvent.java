package com.zalnoren.tools.iagent.client.event;

/**
 * A property of the device was set (type 0): its name and new value.
 */
public class RemoteDevicePropertyEvent extends RemoteEvent {

  private static final long serialVersionUID = 1L;

  private final Object property;
  private final Object value;

  public RemoteDevicePropertyEvent(int type, Object property, Object value) {
    super(type, property);
    this.property = property;
    this.value = value;
  }

  public Object getProperty() {
    return property;
  }

  public Object getValue() {
    return value;
  }

}
