package com.zalnoren.tools.iagent.client.remoteconfig;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.Dictionary;

/**
 * A configuration entity for one management server. setName takes effect without commit. The other
 * setters, and remove, need a following commit to reach persistent storage. connect and disconnect
 * are synchronous; communication failures raise IAgentException and application failures raise
 * ManagementServerException. SERVER_ID_KEY and KEY are used as service registration properties,
 * and the other SERVER_*_KEY names identify individual settings. SERVER_USERPASS_KEY is the
 * password used to authenticate to the server. SERVER_PASS_KEY is a separate password, required to
 * uninstall the device or disconnect it from the server. getServerInfo declares no checked
 * exceptions, so it cannot report a remote failure to the caller.
 */
public interface Server {

    /**
     * The property key for specifying the key used as a service registration
     * property.
     */
    String KEY = "$key";
    /**
     * The key for id of the server. Used as service registration property.
     */
    String SERVER_ID_KEY = "server.id";

    /**
     * The property key for specifying the name of the server.
     */
    String SERVER_NAME_KEY = "server.name";

    /**
     * The property key for specifying the target URI of the server.
     */
    String SERVER_TARGET_KEY = "server.targetURI";
    /**
     * The property key for specifying the username for authenticating to the
     * server.
     */
    String SERVER_USERNAME_KEY = "server.username";

    /**
     * The property key for specifying the password for authenticating to the
     * server.
     */
    String SERVER_USERPASS_KEY = "server.password";

    /**
     * The property key for specifying the password for uninstalling or
     * disconnecting the device from the server.
     */
    String SERVER_PASS_KEY = "server.serverPass";

    /**
     * The property key for specifying the authentication type between device
     * and server.
     */
    String SERVER_AUTH_TYPE_KEY = "server.authType";

    /**
     * Gets the name of the server.
     * 
     * @return <code>String</code> the name of the server.
     */
    String getName();

    /**
     * Sets the new name of the server. The method does not require the
     * mandatory <code>commit</code> method call.
     * 
     * @param name the new name to set.
     */
    void setName(String name);

    /**
     * Gets the target URI of the server (e.g., http://server.example/server).
     * 
     * @return <code>String</code> the target URI of the server.
     */
    String getTargetURI();

    /**
     * Sets the target URI of the server. The method should be vall prior to
     * <code>commit</code> method call.
     * 
     * @param uri the new target URI.
     */
    void setTargetURI(String uri);

    /**
     * Gets the username of the configuration entity.
     * 
     * @return <code>String</code> the username of the configuration entity.
     */
    String getUsername();

    /**
     * Sets the new username of the configuration entity. The method should be
     * vall prior to <code>commit</code> method call.
     * 
     * @param username the new username.
     */
    void setUsername(String username);

    /**
     * Gets the password of the configuration entity.
     * 
     * @return <code>String</code> the password.
     */
    String getPassword();

    /**
     * Sets the new password of the configuration entity. The method should be
     * vall prior to <code>commit</code> method call.
     * 
     * @param password the new password.
     */
    void setPassword(String password);

    /**
     * Gets the server id of the server.
     * 
     * @return <code>String</code> the server id of the server.
     */
    String getServerId();

    /**
     * Sets the new server id of the server. The method should be vall prior to
     * <code>commit</code> method call.
     * 
     * @param id the new server id.
     */
    void setServerId(String id);
    
    /**
     * Gets the server pass of the server.
     * 
     * @return <code>String</code> the server pass of the server.
     */
    String getServerPass();
    
    /**
     * Sets the new server password of the server. The method should be vall prior to
     * <code>commit</code> method call.
     * 
     * @param pass the new server pass.
     */
    void setServerPass(String pass);
    
    /**
     * Gets the authentication type of the server.
     * 
     * @return <code>String</code> the auth type of the server.
     */
    String getAuthType();
    
    /**
     * Sets the new authentication type of the server. The method should be vall prior to
     * <code>commit</code> method call.
     * 
     * @param authType the new authentication type.
     */
    void setAuthType(String authType);
    
    /**
     * This method cleans up the configuration entity and remove all associated
     * resources to the server. After this operation a call to the commit method
     * is required.
     * 
     * @throws IAgentException in case of remote or other error.
     * @throws ManagementServerException in case of application errors like
     *             server does not exist.
     */
    void remove() throws IAgentException, ManagementServerException;

    /**
     * This method commit the changes within a configuration entity to the
     * persistent storage.
     * 
     * @throws IAgentException in case of remote or other error.
     * @throws ManagementServerException in case of application errors like
     *             problems reading/writing from/to the persistent storage or
     *             if device was deactivated with another configuration entity.
     */
    void commit() throws IAgentException, ManagementServerException;

    /**
     * Attempts to connect to the server with the current configuration. This
     * operation is synchronous.
     * 
     * @throws IAgentException in case of remote communication error.
     * @throws ManagementServerException in case of application errors.
     */
    void connect() throws IAgentException, ManagementServerException;

    /**
     * Attempts to disconnect from the server. The disconnect process may
     * invoke server activities. This operation is synchronous.
     * 
     * @throws IAgentException in case of remote error.
     * @throws ManagementServerException in case of application errors.
     */
    void disconnect() throws IAgentException, ManagementServerException;
    
    /**
     * Gets all the properties of the management server.
     * 
     * @return <code>Dictionary</code> with all available server properties.
     */
    Dictionary getServerInfo();
}
