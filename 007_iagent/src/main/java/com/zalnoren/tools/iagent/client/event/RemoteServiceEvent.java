package com.zalnoren.tools.iagent.client.event;

import com.zalnoren.tools.iagent.client.RemoteService;

/**
 * A service of the remote framework changed; the type is that of org.osgi.framework.ServiceEvent.
 */
public class RemoteServiceEvent extends RemoteEvent {

  private static final long serialVersionUID = 1L;

  public RemoteServiceEvent(int type, RemoteService service) {
    super(type, service);
  }

  public RemoteService getService() {
    return (RemoteService) getSource();
  }

}
