/*
 * Describes one bundle's state, headers, and registered and used services, returned together so
 * callers need not query each RemoteBundle separately.
 */
package com.zalnoren.tools.iagent.client;

import java.util.Dictionary;

/**
 * Bundle data returned in bulk by DeploymentManager.getBundlesSnapshot.
 */
public interface BundleSnapshot {

    public RemoteBundle getRemoteBundle();

    public int getBundleState();

    public Dictionary getBundleHeaders();

    public RemoteService[] getRegisteredServices();

    public RemoteService[] getUsedServices();

}
