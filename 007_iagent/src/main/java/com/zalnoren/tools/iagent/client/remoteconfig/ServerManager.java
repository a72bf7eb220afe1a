package com.zalnoren.tools.iagent.client.remoteconfig;

import com.zalnoren.tools.iagent.client.IAgentException;

/**
 * Entry point for remote configuration. Removing a listener that was never added has no effect.
 * getServer(id, includeConf) with false returns less of the server's information. An unregistered
 * id raises ManagementServerException with ERROR_NO_SUCH_SERVER. getDeviceId and
 * getConnectedServer return null when no connection exists. createServer returns a new Server
 * whose settings persist only after commit. Adding a listener raises ManagementServerException
 * when there is no remote MBS Server. CONFIGURATION_SERVER_SUPPORT names the property that selects
 * which remote configuration API is used.
 */
public interface ServerManager {

	/**
	 * The name of the property used to set which Remote Configuration (remote
	 * MBS Server management) API is used.
	 */
	String CONFIGURATION_SERVER_SUPPORT = "remote.configuration.server.support";

	/**
	 * Adds a listener for changes of the configuration servers. Changes are
	 * published through <code>ServerManagementEvent</code>.
	 * 
	 * @param l the listener to start receive events about i.e. the current
	 *            remote MBS Server connection(s).
	 * @throws IAgentException if some error occurs.
	 * @throws ManagementServerException if there is no remote MBS Server.
	 */
	void addServerManagementListener(ServerManagementListener l)
		throws IAgentException, ManagementServerException;

	/**
	 * Removes <code>ServerManagementListener</code> instance. It stop and
	 * forbids receiving eventing from agent. If listener instance is not
	 * currently added, this method has no effect.
	 * 
	 * @param l instance of <code>ServerManagementListener</code>. 
	 * @throws IAgentException 
	 * @throws ManagementServerException 
	 */
	void removeServerManagementListener(ServerManagementListener l)
	throws IAgentException, ManagementServerException;

	/**
	 * Gets the <code>Server</code> with the specified id.
	 * 
	 * @param id id of MBS or remote MBS Server.
	 * @return {@link Server} instance. 
	 * @throws IAgentException
	 * @throws ManagementServerException
	 */
	Server getServer(String id) throws IAgentException, ManagementServerException;

	/**
	 * Get current remote MBS Server ID.
	 * 
	 * @return <code>String</code> representing the device ID or
	 *         <code>null</code> if a connection cannot be established.
	 * @throws IAgentException
	 * @throws ManagementServerException
	 */
	String getDeviceId() throws IAgentException, ManagementServerException;

	/**
	 * List all servers currently registered
	 * 
	 * @return array with server entries (<code>Server</code>)
	 * @throws IAgentException
	 * @throws ManagementServerException
	 */
	Server[] listServers() throws IAgentException,
			ManagementServerException;

	/**
	 * Creates new instance of {@link Server}.
	 *  
	 * @return new instance of {@link Server}.
	 * @throws IAgentException
	 */
	Server createServer() throws IAgentException;

	/**
	 * Get the ID of the server currently connected to.
	 * 
	 * @return server ID (<code>String</code>) or <code>null</code> if no
	 *         connection is established.
	 * @throws IAgentException
	 * @throws ManagementServerException
	 */
	String getConnectedServer() throws IAgentException,
			ManagementServerException;
	
	/**
	 * Gets a {@link Server} for the specified server identifier.
	 * 
	 * @param id id of the server.
	 * @param includeConf true if it should get all information about server;
	 *            false otherwise.
	 * 
	 * @return specified {@link Server}.
	 * 
	 * @throws IAgentException is some thrown by IAgent (i.e. connector problems).
	 * @throws ManagementServerException if server id is not registered an 
	 * <code>ManagementServerException=ERROR_NO_SUCH_SERVER</code> is thrown.
	 * 
	 * @see Server
	 */
    Server getServer(String id, boolean includeConf) throws IAgentException,
            ManagementServerException;
}
