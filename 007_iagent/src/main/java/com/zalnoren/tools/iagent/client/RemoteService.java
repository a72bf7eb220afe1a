package com.zalnoren.tools.iagent.client;

import java.util.Dictionary;

/**
 * The RemoteService interface corresponds to the org.osgi.framework.ServiceReference interface and allows remote
 * service management in an OSGi framework.
 */

public interface RemoteService {

    /**
     *  Returns the names of the classes under which the service is registered.
     *
     * @return the names of the classes under which the service is registered.
     * @throws IAgentException
     *
     * @see #getServiceId()
     */
    public String[] getObjectClass() throws IAgentException;

    /**
     * Returns the ID for the service, This corresponds to the <tt>service.id</tt> property.
     *
     * @return the service ID
     * @throws IAgentException
     */
    public long getServiceId() throws IAgentException;

    /**
     * Returns the service properties of the service.
     *
     * @return the service properties.
     * @throws IAgentException
     *
     * @see #getObjectClass()
     */
    public Dictionary getProperties() throws IAgentException;

    /**
     * Returns an array of remote bundles which use the service.
     *
     * @return an array of remote bundles which use the service.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public RemoteBundle[] getUsingBundles() throws IAgentException;

    /**
     * Returns a RemoteBundle representing the bundle that registered the service
     * to which this remote service points.
     *
     * @return a RemoteBundle representing the bundle that registered the service.
     * @throws IAgentException
     */
    public RemoteBundle getBundle() throws IAgentException;

    /**
     * Determines whether this remote service is stale or not. A reference to a registered service is
     * stale if it is no longer registered.
     *
     * @return true if the remote service is stale, false otherwise.
     * @throws IAgentException
     */
    public boolean isStale() throws IAgentException;

}
