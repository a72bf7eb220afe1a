package com.zalnoren.tools.osgimanagement.model;

/**
 * Told when a {@link Framework} gets or loses its connection to the device.
 */
public interface FrameworkConnectionListener {

  public void connected();

  public void disconnected();
}
