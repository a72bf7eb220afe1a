package com.zalnoren.tools.iagent.client.event;

import java.util.EventListener;

/**
 * This interface corresponds to the org.osgi.framework.BundleListener interface and its method is
 * invoked when a bundle in remote framework has changed state.
 */

public interface RemoteBundleListener extends EventListener {

    /**
     * Register through DeploymentManager.addRemoteBundleListener to receive these calls.
     */
    public void bundleChanged(RemoteBundleEvent event);

}
