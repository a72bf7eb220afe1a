package com.zalnoren.tools.iagent.client.remoteconfig.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Server implementation that delegates to RemoteServerAdmin which is located on a given agent.
 * It delivers the Server's public property values to the managed device and also it keeps the 
 * according property values for that Server in internal fields to be able 
 * to provide them any time.
 * <p>
 * Note: It keeps the property values that are set locally until the commit is performed.
 */
public final class ServerImpl implements Server {

    /**
     * The server management manager this Server comes from.
     */
    private final ServerManagerImpl manager;

    /**
     * Remote method signatures.
     */
    private static final MethodSignature ADD_SERVER = 
            new MethodSignature("addServer", new Class[] { Dictionary.class });

    /**
     * The remove, connect and disconnect calls all receive the device-assigned id, not serverId.
     */
    private static final MethodSignature REMOVE_SERVER =
            new MethodSignature("removeServer", new Class[] { Object.class });
    
    private static final MethodSignature UPDATE_SERVER =
        new MethodSignature("updateServer", new Class[] { Dictionary.class });
    
    private static final MethodSignature CONNECT =
        new MethodSignature("connect", new Class[] { Object.class });
    
    private static final MethodSignature DISCONNECT =
            new MethodSignature("disconnect", new Class[] { Object.class });    

    /**
     * The id value of this Server, added by the runtime.
     */
    private String id;

    /**
     * The DM name(name) value of this Server.
     */
    private String name;

    /**
     * The targetURI value of this Server.
     */
    private String targetURI;

    /**
     * The username value of this Server.
     */
    private String username;

    /**
     * The password value of this Server.
     */
    private String password;

    /**
     * The serverId value of this Server.
     */
    private String serverId;

    /**
     * The serverPassword value of this Server.
     */
    private String serverPass;
    
    /**
     * Authentication Type
     */
    private String authType;

    /**
     * Constructs an empty Server with the given master application.
     *
     * @param manager the given master server management manager
     */
    public ServerImpl(ServerManagerImpl manager) {
        // Every remote call goes through manager.getRemoteAdmin(), and every debug message uses
        // manager as its context, so manager must be non-null before commit, connect, disconnect
        // or remove.
        this.manager = manager;
    }

    /**
     * Constructs a Server from the given Dictionary, representing the  
     * configuration properties and their values.
     *
     * @param manager the server management manager that return this Server
     * @param serverData Dictionary containing the Server data
     * @throws NullPointerException if serverData is null
     */
    public ServerImpl(ServerManagerImpl manager, Dictionary serverData) {
        this(manager);
        // Fills the fields from the dictionary, including id from "$key", so a Server built here
        // is updated rather than added on commit.
        setServerData(serverData);
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setName(String)
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getTargetURI()
     */
    public String getTargetURI() {
        return targetURI;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setTargetURI(
     * String)
     */
    public void setTargetURI(String targetURI) {
        this.targetURI = targetURI;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setUsername(
     * String)
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getUsername()
     */
    public String getUsername() {
        return username;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setPassword(
     * String)
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getPassword()
     */
    public String getPassword() {
        return password;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setServerId(
     * String)
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getServerId()
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setServerPass(
     * String)
     */
    public void setServerPass(String serverPass) {
        this.serverPass = serverPass;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getServerPass
     * ()
     */
    public String getServerPass() {
        return serverPass;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#setAuthType(String)
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getAuthType()
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#commit()
     */
    public void commit() throws IAgentException, ManagementServerException {
        // A null id means the device has not assigned one yet. That is the case for a Server made
        // by createServer or the one-argument constructor and not yet committed. Such a Server is
        // added; one that has an id, read from "$key" or set by an earlier add, is updated
        // instead.
        if (id == null) {
            addServer();
        } else {
            update();
        }
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#connect()
     */
    public void connect() throws IAgentException, ManagementServerException {
        
        DebugUtils.debug(manager, "[connect] : " + serverId + " >>");
        
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        // The device-side record is identified by id; before the first commit id is null and is
        // passed on as null.
        Object result = CONNECT.call(remoteServerAdmin, id);
        
        // Remote failures come back as an Error result rather than an exception. They are turned
        // into ManagementServerException; IAgentException covers failures of the call itself.
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager, "[connect] Connecting server with id [" + serverId + "] failed: " + err);
            throw new ManagementServerException(err);
        }

        
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#disconnect()
     */
    public void disconnect() throws IAgentException, ManagementServerException {
        
        DebugUtils.debug(manager, "[disconnect] : " + serverId + " >>", null);
        
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = DISCONNECT.call(remoteServerAdmin, id);
        
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager, "[connect] Disconnecting server with id [" + serverId + "] failed: " + err);
            throw new ManagementServerException(err);
        }
        
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#remove()
     */
    public void remove() throws IAgentException, ManagementServerException {

        DebugUtils.debug(manager, "[remove] : " + serverId + " >>", null);

        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = REMOVE_SERVER.call(remoteServerAdmin, id);
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager, "[removeServer] Removing server with id [" + serverId + "] failed: " + err);
            throw new ManagementServerException(err);
        }
    }

    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#getServerInfo()
     */
    public Dictionary getServerInfo() {
        // Capacity 8 with load factor 1 holds the at most eight entries ("$key" plus seven
        // properties) without a rehash. Hashtable rejects null values, so any property still
        // unset is left out.
        Dictionary dict = new Hashtable(8, 1f);

        // "$key" is written only once the device has assigned an id. The keys here match those
        // read in setServerData, so a dictionary read from the device and written back keeps the
        // same names.
        if (id != null) {
            dict.put("$key", id);
        }
        putIfSet(dict, "server.name", name);
        putIfSet(dict, "server.id", serverId);
        putIfSet(dict, "server.targetURI", targetURI);
        putIfSet(dict, "server.username", username);
        putIfSet(dict, "server.password", password);
        putIfSet(dict, "server.serverPass", serverPass);
        putIfSet(dict, "server.authType", authType);
        return dict;
    }

    private static void putIfSet(Dictionary dict, String key, Object value) {
        if (value != null) {
            dict.put(key, value);
        }
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.Server#isConnected()
     */
    public boolean isConnected() throws IAgentException {
        DebugUtils.debug(manager, "[isConnected] : " + serverId + " >>");

        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = ServerManagerImpl.GET_CONNECTED_SERVER.call(remoteServerAdmin);
        
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager,
                    "[isConnected] Getting connected server failed: " + err);
        }        
        
        return id != null && id.equals(result);
    }

    /**
     * Adds this Server to the list of Servers on the managed device.
     *
     * @throws IAgentException if this commit cannot be performed because of
     * some error on the client side
     * @throws ManagementServerException if this commit cannot be performed
     * because of some management server error
     */
    private void addServer() throws IAgentException,
            ManagementServerException {
        DebugUtils.debug(manager, "[addServer] : " + serverId + " >>");
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Dictionary props = getServerInfo();
        // On success the result is stored as id, so a second commit updates the same record
        // instead of adding a duplicate. A result that is not an Error and not a String throws
        // ClassCastException.
        Object result = ADD_SERVER.call(remoteServerAdmin, props);
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager, "[addServer] Adding server [" + serverId
                    + "] failed: " + err);
            throw new ManagementServerException(err);
        } else {
            // add the server id
            this.id = (String) result;
        }
    }

    /**
     * Updates this Server on the managed device.
     *
     * @throws IAgentException if this commit cannot be performed because of
     * some error on the client side
     * @throws ManagementServerException if this commit cannot be performed
     * because of some management server error
     */
    private void update() throws IAgentException,
                                    ManagementServerException {
        DebugUtils.debug(manager, "[update] : " + serverId + " >>");
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Dictionary props = getServerInfo();
        // The full property set is sent, including "$key", which is what ties the update to the
        // existing record on the device.
        Object result = UPDATE_SERVER.call(remoteServerAdmin, props);
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(manager, "[updateServer] Upadting server [" + serverId
                    + "] failed: " + err);
            throw new ManagementServerException(err);
        }
    }

    /**
     * Sets the fields to the values from the given server data.
     *
     * @param serverData the given server data
     * @throws NullPointerException if serverData is null
     */
    private void setServerData(Dictionary serverData) {
        // Any key missing from serverData leaves its field null, and a non-String value throws
        // ClassCastException. Without "$key" the Server is treated as new and added on commit.
        id = (String) serverData.get("$key");

        name = (String) serverData.get("server.name");
        targetURI = (String) serverData.get("server.targetURI");
        username = (String) serverData.get("server.username");
        password = (String) serverData.get("server.password");
        serverId = (String) serverData.get("server.id");
        serverPass = (String) serverData.get("server.serverPass");
        authType = (String) serverData.get("server.authType");        
        
    }
}
