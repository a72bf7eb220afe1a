package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteService;
import com.zalnoren.tools.iagent.client.ServiceManager;
import com.zalnoren.tools.iagent.client.event.RemoteServiceEvent;
import com.zalnoren.tools.iagent.client.event.RemoteServiceListener;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;
import java.util.EventListener;

/**
 * ServiceManager over the agent's service admin. A service is described by its properties
 * ("objectClass", "service.id", ...); service changes arrive as "remote_service_event" events
 * ({"type": Integer, "properties": Dictionary}).
 */
public final class ServiceManagerImpl extends CoreManager implements ServiceManager {

  private static final MethodSignature GET_SERVICES = new MethodSignature("getAllRemoteServices", //$NON-NLS-1$
      new Class[] {String.class, String.class});

  public ServiceManagerImpl() {
    super(SERVICE_ADMIN, "remote_service_event"); //$NON-NLS-1$
  }

  public void addRemoteServiceListener(RemoteServiceListener listener) throws IAgentException {
    addRemoteEventListener(listener);
  }

  public void removeRemoteServiceListener(RemoteServiceListener listener) throws IAgentException {
    removeRemoteEventListener(listener);
  }

  /**
   * @param clazz a service interface name, or <code>null</code> for all
   * @param filter an LDAP filter on the service properties, or <code>null</code>
   */
  public RemoteService[] getAllRemoteServices(String clazz, String filter) throws IAgentException {
    return services((Dictionary[]) call(GET_SERVICES, clazz, filter));
  }

  protected void remoteEvent(Dictionary event) {
    EventListener[] listeners = getEventListeners();
    if (listeners == null) {
      return;
    }
    RemoteServiceEvent serviceEvent = new RemoteServiceEvent(((Integer) event.get("type")).intValue(), //$NON-NLS-1$
        new RemoteServiceImpl(this, (Dictionary) event.get("properties"))); //$NON-NLS-1$
    for (int i = 0; i < listeners.length; i++) {
      try {
        ((RemoteServiceListener) listeners[i]).serviceChanged(serviceEvent);
      } catch (Throwable t) {
        DebugUtils.error(this, "Failed to deliver a service event to " + listeners[i], t); //$NON-NLS-1$
      }
    }
  }

  RemoteService[] services(Dictionary[] properties) {
    RemoteService[] services = new RemoteService[properties.length];
    for (int i = 0; i < properties.length; i++) {
      services[i] = new RemoteServiceImpl(this, properties[i]);
    }
    return services;
  }

}
