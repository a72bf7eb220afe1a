package com.zalnoren.tools.iagent.client.event;

import com.zalnoren.tools.iagent.client.RemoteBundle;

/**
 * A bundle of the remote framework changed; the type is that of org.osgi.framework.BundleEvent.
 */
public class RemoteBundleEvent extends RemoteEvent {

  private static final long serialVersionUID = 1L;

  public RemoteBundleEvent(int type, RemoteBundle bundle) {
    super(type, bundle);
  }

  public RemoteBundle getBundle() {
    return (RemoteBundle) getSource();
  }

}
