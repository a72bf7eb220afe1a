package com.zalnoren.tools.iagent.ext.remoteconfig;

import com.zalnoren.tools.iagent.IAgentException;

import java.util.Dictionary;

/**
 * <p>
 * Represents a remote server in the Server management extension. This interface
 * encapsulates information about one server and enables performing some types
 * of action on the server - connect, disconnect, commit server information to
 * the Msd Mobility server, remove server.
 * </p>
 */
public interface Server
{

    /**
     * The key of the dictionary for get server id.
     */
    public static final String KEY = "$key";

    /**
     * The key of the dictionary for get server name.
     */
    public static final String SERVER_NAME_KEY = "server.name";


    /**
     * The key of the dictionary for get server target URI.
     */
    public static final String SERVER_TARGET_KEY = "server.targetURI";


    /**
     * The key of the dictionary for get server username key.
     */
    public static final String SERVER_USERNAME_KEY = "server.username";


    /**
     * The key of the dictionary for get server password.
     */
    public static final String SERVER_USERPASS_KEY = "server.password";


    /**
     * The key of the dictionary for get server id.
     */
    public static final String SERVER_ID_KEY = "server.id";


    /**
     * The key of the dictionary for get server serverVerification.
     */
    public static final String SERVER_PASS_KEY = "server.serverPass";


    /**
     * The key of the dictionary for get server authType.
     */
    public static final String SERVER_AUTH_TYPE_KEY = "server.authType";


    /**
     * <p>
     * Getting the name of the server. This is the name which is displayed in
     * the server management UI.
     * </p>
     *
     * @return name of the server.
     */
    public String getName();


    /**
     * <p>
     * Sets the name of the server. This is the name which is displayed in the
     * server management UI.
     * </p>
     *
     * @param name
     *                the server name
     */
    public void setName(String name);


    /**
     * <p>
     * Getting the target uri which defines the externally visible URI via
     * which we can reach the server
     * </p>
     *
     * @return targetUri of the server.
     */
    public String getTargetURI();


    /**
     * <p>
     * Sets the target uri which defines the externally visible URI via which we
     * can reach the server.
     * </p>
     *
     * @param targetURI
     *                the target uri
     */
    public void setTargetURI(String targetURI);


    /**
     * <p>
     * Getting the username with which the client authenticates with the
     * server
     * </p>
     *
     * @return name which user authenticates with the server.
     */
    public String getUsername();


    /**
     * <p>
     * Sets the username with which the client authenticates with the server.
     * </p>
     *
     * @param username
     *                the user name.
     */
    public void setUsername(String username);


    /**
     * <p>
     * Getting the password the client uses to authenticate with the server.
     * </p>
     *
     * @return password to authenticate with the server.
     */
    public String getPassword();


    /**
     * <p>
     * Sets the password the client uses to authenticate with the server
     * </p>
     *
     * @param password -
     *                the password value.
     */
    public void setPassword(String password);


    /**
     * <p>
     * Getting the id which will be used by the client to identify (uniquely)
     * itself to the server.
     * </p>
     *
     * @return Id which will be used by the client to identify itself to the
     *         server.
     */
    public String getServerId();


    /**
     * <p>
     * Sets the id which will be used by the client to identify (uniquely)
     * itself to the server.
     * </p>
     *
     * @param id -
     *                the id value.
     */
    public void setServerId(String id);


    /**
     * <p>
     * Getting the password the client uses to verify the server. It only makes
     * sense in conjunction with mutual authentication.
     * </p>
     *
     * @return password to verify the server.
     */
    public String getServerPass();


    /**
     * <p>
     * Sets the password the client uses to verify the server. It only makes
     * sense in conjunction with mutual authentication.
     * </p>
     *
     * @param serverVerification
     *                -the server verification password.
     */
    public void setServerPass(String serverVerification);


    /**
     * <p>
     * Getting the authentication type the server to perform.
     * </p>
     *
     * @return auth type.
     */
    public String getAuthType();


    /**
     * <p>
     * Sets the authentication type the server to perform.
     * </p>
     *
     * @param authType
     */
    public void setAuthType(String authType);


    /**
     * Remove the server with specific identificator id.
     *
     * @throws IAgentException
     *                - if an error occurs.
     * @throws ManagementServerException
     *                - if an error occurs.
     */
    public void remove() throws IAgentException, ManagementServerException;


    /**
     * Write the server information in MSD configuration.
     *
     * @throws IAgentException
     *                - if an error occurs.
     * @throws ManagementServerException
     *                - if an error occurs.
     */
    public void commit() throws IAgentException, ManagementServerException;


    /**
     * Connect to Msd Mobility server.
     *
     * @throws IAgentException
     *                - if an error occurs.
     * @throws ManagementServerException
     *                - if an error occurs.
     */
    public void connect() throws IAgentException, ManagementServerException;


    /**
     * Disconnect to Msd Mobility server.
     *
     * @throws IAgentException
     *                - if an error occurs.
     * @throws ManagementServerException
     *                - if an error occurs.
     */
    public void disconnect() throws IAgentException, ManagementServerException;


    /**
     * Return {@link Dictionary} with all server information.
     *
     * @return the server information as dictionary object
     */
    public Dictionary getServerInfo();

}
