package com.zalnoren.tools.iagent.client.event;

import java.util.EventListener;

/**
 * A listener for the change in the state of a service. Events of type {@link RemoteServiceEvent}
 * are delivered when a service in the remote framework has changed.
 */

public interface RemoteServiceListener extends EventListener {

    /**
     * Receives notification when a service has a lifecycle change.
     *
     * @param event The RemoteServiceEvent object.
     */
    public void serviceChanged(RemoteServiceEvent event);

}
