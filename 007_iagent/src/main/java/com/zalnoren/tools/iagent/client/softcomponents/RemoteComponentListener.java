package com.zalnoren.tools.iagent.client.softcomponents;

import java.util.EventListener;

/**
 * Listener for remote component events.
 */
public interface RemoteComponentListener extends EventListener {
    /**
     * This is called after notification about a remote component change has
     * been sent by the remote Core Platform.
     *
     * @param event Component change event containing information about the modified component.
     */
    public void remoteComponentChanged(RemoteComponentEvent event);
}
