/*
 * Declares the client-side operations for listing, looking up, installing and refreshing bundles
 * in the remote framework, and for subscribing to its bundle changes. Every operation can fail
 * with IAgentException, so callers must handle that on each call.
 */
package com.zalnoren.tools.iagent.client;

import com.zalnoren.tools.iagent.client.event.RemoteBundleListener;

import java.io.InputStream;
import java.util.Dictionary;

/** <p> DeploymentManager interface provides capabilities for managing the
 * remote framework's bundle repository. </p>
 */

public interface DeploymentManager {

    public RemoteBundle[] listBundles() throws IAgentException;

    public RemoteBundle[] getBundles(String symbolicName, String versionRange) throws IAgentException;

    public RemoteBundle installBundle(String location, InputStream bundlePackage) throws IAgentException;

    /**
     * Registered listeners get bundleChanged callbacks carrying a RemoteBundleEvent when a remote
     * bundle changes state.
     */
    public void addRemoteBundleListener(RemoteBundleListener listener) throws IAgentException;

    public void removeRemoteBundleListener(RemoteBundleListener listener) throws IAgentException;

    public BundleSnapshot[] getBundlesSnapshot(Dictionary filter) throws IAgentException;

    public void refreshPackages() throws IAgentException;

}
