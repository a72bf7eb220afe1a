/*
 * Holds the values read for one bundle in a snapshot: its RemoteBundle, its state, its header
 * dictionary and the services it registered and uses. All are fixed at construction, and the
 * getters return them unchanged.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.BundleSnapshot;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemoteService;

import java.util.Dictionary;

/**
 * The data of one bundle as DeploymentManager.getBundlesSnapshot read it.
 */
final class BundleSnapshotImpl implements BundleSnapshot {

  private final RemoteBundle bundle;
  private final int state;
  private final Dictionary headers;
  private final RemoteService[] registered;
  private final RemoteService[] used;

  /**
   * Keeps the given dictionary and arrays by reference without copying them, so each getter hands
   * back the same object the caller passed in.
   */
  BundleSnapshotImpl(RemoteBundle bundle, int state, Dictionary headers, RemoteService[] registered, RemoteService[] used) {
    this.bundle = bundle;
    this.state = state;
    this.headers = headers;
    this.registered = registered;
    this.used = used;
  }

  public RemoteBundle getRemoteBundle() {
    return bundle;
  }

  public int getBundleState() {
    return state;
  }

  public Dictionary getBundleHeaders() {
    return headers;
  }

  public RemoteService[] getRegisteredServices() {
    return registered;
  }

  public RemoteService[] getUsedServices() {
    return used;
  }

}
