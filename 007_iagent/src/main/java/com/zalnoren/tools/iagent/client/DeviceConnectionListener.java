/*
 * Listener contract that receives DeviceConnectionEvent notifications through its single callback.
 */
package com.zalnoren.tools.iagent.client;

import java.util.EventListener;

public interface DeviceConnectionListener extends EventListener {

    public void deviceConnectionEvent(DeviceConnectionEvent e);

}
