package com.zalnoren.tools.iagent.ext.mprm.appmanagement;

import com.zalnoren.tools.iagent.IAgentException;

import java.io.InputStream;

/**
 * Application management agent implementation.
 * 
 */
public interface MPRMAppManagementAgent {

	/**
	 * <p>
	 * Error code denotes that application management agent is not available.
	 * </p>
	 * 
	 */
	public static final int ERROR_MGMT_AGENT_NOT_AVAILABLE = -10000;

	/**
	 * <p>
	 * Error code denotes that an application exception was thrown.
	 * </p>
	 * 
	 */
	public static final int ERROR_APPLICATION_EXCEPTION = -10001;

	/**
	 * <p>
	 * Error code denotes that the application is not available.
	 * </p>
	 * 
	 */
	public static final int ERROR_APP_NOT_AVAILABLE = -10002;

	/**
	 * <p>
	 * Installs an application
	 * </p>
	 * 
	 * @param jar
	 *            - the input stream with the application
	 * @param autostart
	 *            - Should the installed application be started.
	 * @return {@link ServiceApplication} instance of the application
	 * @throws IAgentException -
	 *             if an error occurs.
	 */
	public ServiceApplication install(InputStream jar, boolean autostart)
			throws IAgentException;

	/**
	 * <p>
	 * Return all installed application.
	 * </p>
	 * 
	 * @return {@link ServiceApplication} array - contains information about all
	 *         installed application.
	 * @throws IAgentException
	 */
	public ServiceApplication[] getInstalledApplications()
			throws IAgentException;
}
