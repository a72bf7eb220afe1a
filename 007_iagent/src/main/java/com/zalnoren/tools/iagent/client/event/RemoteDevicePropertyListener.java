package com.zalnoren.tools.iagent.client.event;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.EventListener;

/**
 * Listener interface for getting changes of the properties of the device.
 */

public interface RemoteDevicePropertyListener extends EventListener {

    /**
     * Called when the properties of the device are changed.
     *
     * @param event remote device properties change event.
     *
     * @throws IAgentException
     */
    public void devicePropertiesChanged(RemoteDevicePropertyEvent event) throws IAgentException;

}
