package com.zalnoren.tools.iagent.ext.remoteconfig.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.ext.remoteconfig.Server;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Holds a local copy of one server's fields. Setters change only this object, and nothing reaches
 * the device until commit(). The remote calls identify the server by id, the key the remote side
 * returned or listed. serverId is the client id value and only appears in debug text here.
 */
public final class ServerImpl implements Server
{

    /**
     * The managed reference for this server.
     */
    private final ServerManagerImpl manager;

    /**
     * The signature to add server
     */
    private final static MethodSignature ADD_SERVER = new MethodSignature("addServer",
        new Class[]
        {
            Dictionary.class
        });

    /**
     * The signature to remove server
     */
    private final static MethodSignature REMOVE_SERVER = new MethodSignature("removeServer",
        new Class[]
        {
            Object.class
        });

    /**
     * The signature to update server
     */
    private final static MethodSignature UPDATE_SERVER = new MethodSignature("updateServer",
        new Class[]
        {
            Dictionary.class
        });

    /**
     * The signature to connect to server
     */
    private final static MethodSignature CONNECT = new MethodSignature("connect",
        new Class[]
        {
            Object.class
        });

    /**
     * The signature to disconnect from server
     */
    private final static MethodSignature DISCONNECT = new MethodSignature("disconnect",
        new Class[]
        {
            Object.class
        });

    /**
     * The id of the server
     */
    private String id;

    /**
     * The name of the server
     */
    private String name;

    /**
     * The target URI of the server
     */
    private String targetURI;

    /**
     * The username of the server  
     */
    private String username;

    /**
     * The password for the user
     */
    private String password;

    /**
     * The identifier of the server
     */
    private String serverId;

    /**
     * The password used to verify the server
     */
    private String serverPass;

    /**
     * Authentication type
     */
    private String authType;

    /**
     * Constructs <code>ServerImpl</code> with specified <code>ServerManagerImpl</code>.
     *
     * @param manager the managed reference to the <code>ServerManagerImpl</code>
     */
    public ServerImpl(final ServerManagerImpl manager)
    {
        // Every field starts null. A null id marks a server that has not yet been added remotely.
        this.manager = manager;
    }

    /**
     * Constructs <code>ServerImpl</code> with specified <code>ServerManagerImpl</code>
     * and available servers.
     *
     * @param manager the managed reference for this server
     * @param serverData the data of the server
     */
    public ServerImpl(final ServerManagerImpl manager,
            Dictionary serverData)
    {
        this(manager);
        // Missing dictionary keys leave the matching field null. A value that is not a String
        // throws ClassCastException.
        setServerData(serverData);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getTargetURI()
    {
        return targetURI;
    }

    public void setTargetURI(String targetURI)
    {
        this.targetURI = targetURI;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerPass(String serverVerification)
    {
        this.serverPass = serverVerification;
    }

    public String getServerPass()
    {
        return serverPass;
    }

    public void setAuthType(String authType)
    {
        this.authType = authType;
    }

    public String getAuthType()
    {
        return authType;
    }

    public void commit() throws IAgentException, ManagementServerException
    {
        // id decides between add and update. addServer sets id only on success, so a second commit
        // updates instead of adding again. After a failed add, id stays null and the next commit
        // tries the add again.
        if (id == null)
        {
            addServer();
        }
        else {
            update();
        }
    }

    public void connect() throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(manager, new StringBuffer("[connect] : ")
            .append(serverId).append(" >>").toString());
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        // The call passes id, not serverId. For a server from createServer() that was never
        // committed, id is null, and null is what is sent.
        Object result = CONNECT.call(remoteServerAdmin, id);
        // Remote failures come back as an Error result value, not as an exception, and are
        // rethrown here as ManagementServerException. IAgentException from the call itself passes
        // through unchanged.
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[connect] Connecting server with id [").append(serverId)
                .append("] failed: ").append(error).toString());
            throw new ManagementServerException(error);
        } // end of if (result instanceof Error)
    }

    public void disconnect() throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(manager, new StringBuffer("[disconnect] : ").append(
            serverId).append(" >>").toString(), null);
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = DISCONNECT.call(remoteServerAdmin, id);
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[connect] Disconnecting server with id [").append(serverId)
                .append("] failed: ").append(error).toString());
            throw new ManagementServerException(error);
        } // end of if (result instanceof Error)
    }

    public void remove() throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(manager, new StringBuffer("[remove] : ").append(
            serverId).append(" >>").toString(), null);
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = REMOVE_SERVER.call(remoteServerAdmin, id);
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[removeServer] Removing server with id [").append(serverId)
                .append("] failed: ").append(error).toString());
            throw new ManagementServerException(error);
        } // end of if (result instanceof Error)
    }

    public Dictionary getServerInfo()
    {
        // Capacity 8 with load factor 1.0 holds all eight possible entries without rehashing.
        // Hashtable rejects null values, so a field still unset is left out.
        Dictionary info = new Hashtable(8, 1.0f);
        // KEY is present only once the server has a remote id. addServer therefore sends no KEY,
        // while update sends it to identify the record.
        if (id != null)
        {
            info.put(KEY, id);
        }
        putIfSet(info, SERVER_NAME_KEY, name);
        putIfSet(info, SERVER_ID_KEY, serverId);
        putIfSet(info, SERVER_TARGET_KEY, targetURI);
        putIfSet(info, SERVER_USERNAME_KEY, username);
        putIfSet(info, SERVER_USERPASS_KEY, password);
        putIfSet(info, SERVER_PASS_KEY, serverPass);
        putIfSet(info, SERVER_AUTH_TYPE_KEY, authType);
        return info;
    }

    private static void putIfSet(Dictionary info, String key, Object value)
    {
        if (value != null)
        {
            info.put(key, value);
        }
    }

    /**
     * Asks the device which server it is connected to.
     *
     * @return <code>true</code> if the device is connected to this server
     * @throws IAgentException - if an error occurs.
     */
    public boolean isConnected() throws IAgentException
    {
        DebugUtils.debug(manager, new StringBuffer("[isConnected] : ").append(
            serverId).append(" >>").toString());
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        Object result = ServerManagerImpl.GET_CONNECTED_SERVER.call(remoteServerAdmin);
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[isConnected] Getting connected server failed: ").append(error).toString());
        } // end of if (result instanceof Error)
        return id != null && id.equals(result);
    }

    /**
     * Add new server to the server
     *
     * @throws IAgentException - if an error occurs while adding server.
     */
    private void addServer() throws IAgentException,
            ManagementServerException
    {
        DebugUtils.debug(manager, new StringBuffer("[addServer] : ").append(
            serverId).append(" >>").toString());
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        // The dictionary is built before the remote call. An unset field therefore fails here, and
        // no remote call is made.
        Dictionary serverInfo = getServerInfo();

        Object result = ADD_SERVER.call(remoteServerAdmin, serverInfo);
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[addServer] Adding server [").append(serverId).append(
                "] failed: ").append(error).toString());
            throw new ManagementServerException(error);
        } // end of if (result instanceof Error)
        // id is assigned only after the Error check, so a failed add leaves it null. A success
        // result that is not a String throws ClassCastException after the remote add has returned.
        id = (String) result;
    }

    /**
     * Update information for specific server.
     *
     * @throws IAgentException
     *                 - if an error occurs while update server.
     * @throws ManagementServerException
     *                 - if an error occurs.
     */
    private void update() throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(manager, new StringBuffer("[update] : ").append(
            serverId).append(" >>").toString());
        RemoteObject remoteServerAdmin = manager.getRemoteAdmin();
        // id is non-null on this path, so serverInfo carries KEY along with the edited fields.
        Dictionary serverInfo = getServerInfo();
        Object result = UPDATE_SERVER.call(remoteServerAdmin, serverInfo);
        if (result instanceof Error)
        {
            Error error = (Error) result;
            DebugUtils.debug(manager, new StringBuffer(
                "[updateServer] Upadting server [").append(serverId).append(
                "] failed: ").append(error).toString());
            throw new ManagementServerException(error);
        } // end of if (result instanceof Error)
    }

    /**
     * Set data for specific server
     *
     * @param serverData - dictionary with the data of the server
     */
    private void setServerData(Dictionary serverData)
    {
        // A dictionary without KEY yields a null id, and commit() then treats the server as new.
        id = (String) serverData.get(KEY);
        name = (String) serverData.get(SERVER_NAME_KEY);
        targetURI = (String) serverData.get(SERVER_TARGET_KEY);
        username = (String) serverData.get(SERVER_USERNAME_KEY);
        password = (String) serverData.get(SERVER_USERPASS_KEY);
        serverId = (String) serverData.get(SERVER_ID_KEY);
        serverPass = (String) serverData.get(SERVER_PASS_KEY);
        authType = (String) serverData.get(SERVER_AUTH_TYPE_KEY);
    }

}
