package com.zalnoren.tools.iagent.client;

import com.zalnoren.tools.iagent.client.event.RemoteServiceListener;

/** <p> The ServiceManager interface provides remote service management for a target agent. </p>
 */

public interface ServiceManager {

    public void addRemoteServiceListener(RemoteServiceListener listener) throws IAgentException;

    public void removeRemoteServiceListener(RemoteServiceListener listener) throws IAgentException;

    /**
     * Returned handles can go stale once the service is unregistered, so check
     * RemoteService.isStale() before relying on them.
     */
    public RemoteService[] getAllRemoteServices(String clazz, String filter) throws IAgentException;

}
