package com.zalnoren.tools.iagent.client.mprm.appmanagement;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;

/**
 * ERROR_* codes are negative and run from -10000 to -10002. install on a custom platform needs the
 * Management Agent; without it, ERROR_MGMT_AGENT_NOT_AVAILABLE applies.
 */
public interface MPRMAppManagementAgent {
	
    /** 
	 * Management Agent is not available. 
	 */
	int ERROR_MGMT_AGENT_NOT_AVAILABLE = -10000;

	/**
	 * Custom Application finished with exception.
	 */
	int ERROR_APPLICATION_EXCEPTION = -10001;

	/**
	 * Application is not available.
	 */
	int ERROR_APP_NOT_AVAILABLE = -10002;

	/**
	 * Installs a new application on the managed device. It could be in classic
	 * Java Platform or in custom one. In the next case the platform has to have
	 * installed Management Agent which will be used to install new Service
	 * Application.
	 * 
	 * @param is input stream with application JAR.
	 * @param start if it be true start application after installing.
	 * @return installed application.
	 * @throws IAgentException
	 * @see ServiceApplication
	 */
	ServiceApplication install(InputStream is, boolean start)
			throws IAgentException;
    
    /**
     * Gets all installed applications on the target.
     * @return an array of applications.
     * @throws IAgentException if installed applications cannot be got or any 
     * internal error.
     * @see ServiceApplication
     */
    ServiceApplication[] getInstalledApplications() throws IAgentException;
}
