/*
 * Immutable handle pairing a service ID with the name that MPRMAppManagementAgentImpl resolved for
 * it. uninstall delegates back to that agent using the ID.
 */
package com.zalnoren.tools.iagent.client.internal.mprm.appmanagement;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.ServiceApplication;

import java.util.Dictionary;

public final class ServiceApplicationImpl implements ServiceApplication {

  private final String serviceID;
  private final String name;

  private final MPRMAppManagementAgentImpl agent;

  /**
   * Package-private, so only the agent in this package creates instances; no argument is
   * null-checked.
   */
  ServiceApplicationImpl(final String serviceID, final String name, final MPRMAppManagementAgentImpl agent) {
    this.serviceID = serviceID;
    this.name = name;
    this.agent = agent;
  }

  public String getServiceID() {
    return serviceID;
  }

  public String getName() {
    return name;
  }

  /**
   * Only the service ID reaches the agent.
   */
  public void uninstall(final Dictionary params) throws IAgentException {
    agent.uninstall(serviceID);
  }
}
