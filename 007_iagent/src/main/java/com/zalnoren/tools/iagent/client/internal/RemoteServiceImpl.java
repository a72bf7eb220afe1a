package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemoteService;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;

import java.util.Dictionary;

/**
 * A service of the remote framework, known by the properties it had when it was listed; equal to
 * the handles of the same service id from the same connection.
 */
final class RemoteServiceImpl implements RemoteService {

  private static final MethodSignature GET_PROPERTIES = new MethodSignature("getServiceProperties", //$NON-NLS-1$
      MethodSignature.BID_ARGS);
  private static final MethodSignature GET_BUNDLE = new MethodSignature("getServiceBundle", MethodSignature.BID_ARGS); //$NON-NLS-1$
  private static final MethodSignature GET_USING_BUNDLES = new MethodSignature("getUsingBundles", //$NON-NLS-1$
      MethodSignature.BID_ARGS);
  private static final MethodSignature IS_STALE = new MethodSignature("isServiceStale", MethodSignature.BID_ARGS); //$NON-NLS-1$

  private final ServiceManagerImpl manager;
  private final Dictionary properties;

  RemoteServiceImpl(ServiceManagerImpl manager, Dictionary properties) {
    this.manager = manager;
    this.properties = properties;
  }

  public String[] getObjectClass() {
    return (String[]) properties.get("objectClass"); //$NON-NLS-1$
  }

  public long getServiceId() {
    return ((Long) properties.get("service.id")).longValue(); //$NON-NLS-1$
  }

  /**
   * @return the current properties of the service
   * @throws IAgentException if the service is no longer registered
   */
  public Dictionary getProperties() throws IAgentException {
    return (Dictionary) call(GET_PROPERTIES);
  }

  public RemoteBundle[] getUsingBundles() throws IAgentException {
    return manager.deployment().bundles((long[]) call(GET_USING_BUNDLES));
  }

  public RemoteBundle getBundle() throws IAgentException {
    return new RemoteBundleImpl(manager.deployment(), ((Long) call(GET_BUNDLE)).longValue());
  }

  public boolean isStale() throws IAgentException {
    return ((Boolean) call(IS_STALE)).booleanValue();
  }

  public boolean equals(Object other) {
    return other instanceof RemoteServiceImpl && ((RemoteServiceImpl) other).manager == manager
        && ((RemoteServiceImpl) other).getServiceId() == getServiceId();
  }

  public int hashCode() {
    return Long.hashCode(getServiceId());
  }

  public String toString() {
    return "RemoteService" + properties; //$NON-NLS-1$
  }

  private Object call(MethodSignature method) throws IAgentException {
    return manager.call(method, Long.valueOf(getServiceId()));
  }

}
