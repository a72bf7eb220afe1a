/*
 * A tree node for one remote bundle: it keeps the RemoteBundle and, as its name, the label its
 * framework gives it.
 */
package com.zalnoren.tools.osgimanagement.model;

import com.zalnoren.tools.iagent.client.RemoteBundle;

/**
 * A bundle installed on a framework.
 */
public final class Bundle extends Model {

  private final RemoteBundle bundle;

  public Bundle(String name, RemoteBundle bundle) {
    super(name);
    this.bundle = bundle;
  }

  public RemoteBundle getRemoteBundle() {
    return bundle;
  }
}
