package com.zalnoren.tools.iagent.client.softcomponents;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.Dictionary;

/**
 * Represents remote component instance - activatable runnable object instantiated from
 * a component (for example OSGi bundle).
 */
public interface RemoteComponentInstance {
    /**
     * Returns the instance id, which could be used for identification while another
     * instance of the same component is requested to be started.
     *
     * <p>
     * <b>Note</b>: Not all client applications need to use this attribute of
     * component instances.
     *
     * @return component instance ID.
     */
    public String getInstanceId();

    /**
     * Returns the remote component representation of this instance.
     *
     * @return remote component corresponding to this instance.
     */
    public RemoteComponent getComponent();

    /**
     * Deactivates the component instance.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param params Parameters which could be used to tune the deactivation process
     * (not mandatory).
     */
    public void deactivate(Dictionary params) throws IAgentException, RemoteComponentException;
}
