package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;

/**
 * Base of the framework managers (VM, deployment, services), which call the agent's core admins.
 */
abstract class CoreManager extends AbstractManager {

  static final String BUNDLE_ADMIN = "com.zalnoren.tools.iagent.rpc.RemoteBundleAdmin"; //$NON-NLS-1$
  static final String SERVICE_ADMIN = "com.zalnoren.tools.iagent.rpc.RemoteServiceAdmin"; //$NON-NLS-1$
  static final String FRAMEWORK_ADMIN = "com.zalnoren.tools.iagent.rpc.RemoteFrameworkAdmin"; //$NON-NLS-1$

  CoreManager(String adminClass, String eventType) {
    super(adminClass, eventType);
  }

  /**
   * @return the result of the remote method
   * @throws IAgentException with the code of the Error the remote method returned
   */
  Object call(MethodSignature method, Object... args) throws IAgentException {
    Object result = method.call(getRemoteAdmin(), args);
    if (result instanceof Error) {
      throw new IAgentException((Error) result);
    }
    return result;
  }

  DeploymentManagerImpl deployment() throws IAgentException {
    return (DeploymentManagerImpl) connectorSpi.getDeviceConnector().getDeploymentManager();
  }

  ServiceManagerImpl services() throws IAgentException {
    return (ServiceManagerImpl) connectorSpi.getDeviceConnector().getServiceManager();
  }

}
