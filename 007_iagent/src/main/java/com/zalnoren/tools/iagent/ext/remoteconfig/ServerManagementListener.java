package com.zalnoren.tools.iagent.ext.remoteconfig;

import java.util.EventListener;

/**
 * <p>
 * Your code needs to implement this interface if it is interested in getting
 * information changes to the servers running in the MSD mobility server. Such
 * changes include adding, updating, removing of servers and connection
 * / disconnection.
 * </p>
 */
public interface ServerManagementListener extends EventListener
{

    /**
     * <p>
     * Called when server is added, updated, removed, connected or disconnected.
     * </p>
     *
     * @param event -
     *                the event being invoked.
     */
    public abstract void serverChanged(ServerManagementEvent event);
}
