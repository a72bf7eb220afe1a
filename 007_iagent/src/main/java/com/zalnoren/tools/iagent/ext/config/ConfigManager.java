package com.zalnoren.tools.iagent.ext.config;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.Dictionary;

/**
 * <code>ConfigManager</code> is used to obtain the configuration
 * properties (from Configuration Admin service) of specific components
 * on the device side.
 */
public interface ConfigManager {
	/**
	 * Gets the configuration properties of the specified component. 
	 * 
	 * @param id the identifier of the component to get the configuration information for
	 * @return a <code>Dictionary</code> object with the configuration properties; or 
	 * <code>null</code> if the configuration properties could not be obtained
	 * 
	 * @throws NullPointerException if the passed <code>id</code> is null
	 * @throws IAgentException if the remote call fails
	 */
	Dictionary getConfigurationProperties(String id) throws IAgentException;
}
