/*
 * Holds one service application's ID and name, both fixed when the agent builds it, and forwards
 * uninstall to that agent keyed by the stored ID.
 */
package com.zalnoren.tools.iagent.ext.internal.mprm.appmanagement;

import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.mprm.appmanagement.ServiceApplication;

import java.util.Dictionary;

/**
 * {@link ServiceApplication} implementation.
 *
 */
public final class ServiceApplicationImpl implements ServiceApplication {	
	private final String serviceID;
	private final String name;
	private final MPRMAppManagementAgentImpl agent;

	ServiceApplicationImpl(String serviceID, String name,
			MPRMAppManagementAgentImpl agent) {
		this.serviceID = serviceID;
		this.name = name;
		this.agent = agent;
	}

	/**
	 * {@inheritDoc}
     */
	public String getServiceID() {
		return serviceID;
	}

	/**
	 * {@inheritDoc}
     */
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
     */
	public void uninstall(Dictionary execParams) throws IAgentException {
		// execParams is not passed on, so only the service ID reaches the agent.
		agent.uninstall(serviceID);
	}
}
