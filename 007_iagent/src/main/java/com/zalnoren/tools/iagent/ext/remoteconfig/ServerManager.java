package com.zalnoren.tools.iagent.ext.remoteconfig;

import com.zalnoren.tools.iagent.IAgentException;

/**
 * <p>
 * Remote Server Management extension allows to define multiple MsD Mobility
 * servers for the device and connect to them. Here the corresponding API is
 * defined.
 * </p>
 */
public interface ServerManager
{
    /**
     * The service property name, which holds server password support flag.
     */
    public static final String CONFIGURATION_SERVER_SUPPORT = "remote.configuration.server.support";

    /**
     * <p>
     * Lists all servers present on the device.
     * </p>
     *
     * @return array with all servers
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    public abstract Server[] listServers() throws IAgentException,
        ManagementServerException;


    /**
     * <p>
     * Returns server with a matching server name.
     * </p>
     *
     * @param name
     *                name of the searching server.
     *
     * @return {@link Server} instance for the specified server name, if there
     *         is no such returns <b>null</b>.
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    public abstract Server getServer(String name) throws IAgentException,
        ManagementServerException;


    /**
     * <p>
     * Returns server with a matching unique server name.
     * </p>
     *
     * @param name
     *                name of the searching server.
     * 
     * @param isUniqueId
     *                The isUniqueId param defines what kind of string we pass
     *                and how to lookup the server. Sometimes it makes sense to
     *                select a server not by its user-assigned server name, but
     *                rather by its unique id.
     * @return {@link Server} instance for the specified unique server name, if
     *         there is no such returns <b>null</b>.
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    public abstract Server getServer(String name, boolean isUniqueId)
        throws IAgentException, ManagementServerException;


    /**
     * <p>
     * Creates a new server instance in uncommited state. Use the methods
     * defined in the {@link Server} instance to define the server params and
     * then call {&#64link Server#commit()}.
     * </p>
     *
     * @return new created {@link Server} instance.
     *
     * @throws IAgentException
     *                 if an error occurs.
     */
    public abstract Server createServer() throws IAgentException;


    /**
     * To get information about connected server.
     *
     * @return the id of connected server or <b>null</b> if there is no
     *         connected server.
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     */
    public abstract String getConnectedServer() throws IAgentException,
        ManagementServerException;


    /**
     * Add listener for server changes.
     *
     * @param listener
     *                {@link ServerManagementListener} instance which should
     *                receive the events.
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    public abstract void addServerManagementListener(
        ServerManagementListener listener) throws IAgentException,
        ManagementServerException;


    /**
     * Removes specified listener for server changes.
     *
     * @param listener
     *                listener, which should be removed.
     *
     * @throws IAgentException
     *                 - if an error occurs.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    public abstract void removeServerManagementListener(
        ServerManagementListener listener) throws IAgentException,
        ManagementServerException;


    /**
     * Gets the device ID. The device ID is the ID with which the device
     * currently identifies itself to the server. Note that this might not be
     * the ID that is used to identify the device on the MSD Mobility IM (server). The
     * ID is unique per server, while a ID could appear on multiple servers.
     *
     * @return the unique device ID of this device for the current connected
     *         server.
     */
    public abstract String getDeviceId() throws IAgentException,
        ManagementServerException;

}
