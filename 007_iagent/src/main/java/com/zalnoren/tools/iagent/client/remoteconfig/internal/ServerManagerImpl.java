/*
 * Client-side manager for the Servers on a managed device: each public query calls one remote
 * method on the object returned by getRemoteAdmin, turns a returned Error into a
 * ManagementServerException, and turns Dictionary replies into ServerImpl instances bound to this
 * manager. Those ServerImpl objects call back into getRemoteAdmin and GET_CONNECTED_SERVER for
 * their own commits and connection checks. Events arriving through remoteEvent are unpacked into a
 * ServerManagementEvent and handed to every listener registered through
 * addServerManagementListener.
 */
package com.zalnoren.tools.iagent.client.remoteconfig.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementEvent;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementListener;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;
import java.util.EventListener;

/**
 * <p>
 *     Provides possibility to a iAgent client to manage the Servers located 
 * at a managed device. It makes possible to list, add, get information about 
 * the Servers at the managed device. It is also possible to listen for any 
 * changes to them from the iAgent Server.
 * </p>
 * 
 */
public final class ServerManagerImpl extends AbstractManager implements ServerManager {
    /**
     * Type key attribute in event data dictionary.
     */
    private static final String EVENT_TYPE_KEY = "type";
    
    /**
     * Id key attribute in event data dictionary.
     */
    private static final String EVENT_SERVER_ID = "server.id";
    
    /**
     * Message key attribute in event data dictionary.
     */
    private static final String EVENT_MESSAGE_KEY = "message";
    
    /**
     * Remote method signatures.
     */
    private static final MethodSignature LIST_SERVERS =
            new MethodSignature("listServers");
    
    /**
     * The parameter types are given by name, "java.lang.String" and "boolean", and must match the
     * two-element Object array built in getServer(String, boolean), where the boolean travels
     * wrapped as a Boolean.
     */
    private static final MethodSignature GET_SERVER =
            new MethodSignature(
                    "getServer", 
                    new String[] {
                        "java.lang.String", "boolean"
                    }, 
                    true);
    
    /**
     * Package-private so that ServerImpl.isConnected can issue the same call and compare its reply
     * with a server's own id.
     */
    static final MethodSignature GET_CONNECTED_SERVER =
        new MethodSignature("getCurrentConnectionServer");
    
    private static final MethodSignature GET_DEVICE_ID =
        new MethodSignature("getDeviceId");
    
    /**
     * Creates a ServerManager.
     */
    public ServerManagerImpl() {
        // The two strings name the remote admin class and the remote event kind this manager works
        // with, and are handed to AbstractManager.
        super(
                "com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin",
                "remote_server_event");
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #createServer()
     */
    public Server createServer() throws IAgentException {
        // The new server has a null id, so nothing reaches the device until its commit, which then
        // adds it rather than updating it.
        return new ServerImpl(this);
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #listServers()
     */
    public Server[] listServers() throws IAgentException,
            ManagementServerException {
        DebugUtils.debug(this, "[listServers] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        Object result = LIST_SERVERS.call(remoteServerAdmin);
        // A null reply yields null, not an empty array, so callers must check for it. The Error
        // test must come before the cast below, or an Error reply would fail with a
        // ClassCastException.
        if (result == null) {
            return null;
        } else if (result instanceof Error) {
            Error err = (Error)result;
            DebugUtils.debug(this, "[listServers] Getting servers failed: " 
                    + err);
            throw new ManagementServerException(err);
        }
        Dictionary[] serversData = (Dictionary[])result;
        Server[] servers = new Server[serversData.length];
        for (int i = 0; i < serversData.length; i++) {
            // Each dictionary's "$key" entry becomes the server's id, so a later commit on a
            // listed server updates it instead of adding a duplicate.
            servers[i] = new ServerImpl(this, serversData[i]);
        }
        DebugUtils.debug(this, "[listServers] servers size = " + servers.length);
        return servers;
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #getServer(String)
     */
    public Server getServer(String serverId) throws IAgentException, 
                                                ManagementServerException {
        // Defaults isUniqueId to false.
        return getServer(serverId, false);
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #getServer(String, boolean)
     */
    public Server getServer(String serverId, boolean isUniqueId) 
                                                    throws IAgentException,
                                                    ManagementServerException {
        DebugUtils.debug(this, "[getServer] serverId : " + serverId + " isUniqueId : " + isUniqueId + " >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        // The boolean is boxed because the arguments travel as an Object array.
        Object result = GET_SERVER.call(
                remoteServerAdmin, new Object[] {
                    serverId, new Boolean(isUniqueId)});
        
        // A null reply means no server matched, and the caller gets null rather than an exception.
        if (result == null) {
            DebugUtils.debug(this, "[getServer] not found");
            return null;
        } else if (result instanceof Error) {
            Error err = (Error)result;
            DebugUtils.debug(this, "[getServer] Getting UniqueId=[" + isUniqueId 
                    + "] server with id [" + serverId + "] failed: " + err);
            throw new ManagementServerException(err);
        }
        DebugUtils.debug(this, "[getServer] server found");
        return new ServerImpl(this, (Dictionary)result);
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager#getConnectedServer()
     */
    public String getConnectedServer() throws IAgentException,
            ManagementServerException {
        DebugUtils.debug(this, "[getConnectedServer] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        Object result = GET_CONNECTED_SERVER.call(remoteServerAdmin);
        // A null reply is returned as null before the Error check. ServerImpl.isConnected compares
        // its id against this same reply, so a null reply never counts as connected there.
        if (result == null) {
            return null;
        }
        if (result instanceof Error) {
            Error err = (Error) result;
            DebugUtils.debug(this,
                    "[getConnectedServer] Getting connected server failed: "
                            + err);
            throw new ManagementServerException(err);
        }
        return (String)result;
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager#getDeviceId()
     */
    public String getDeviceId() throws IAgentException,
            ManagementServerException {
        DebugUtils.debug(this, "[getDeviceId] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        Object result = GET_DEVICE_ID.call(remoteServerAdmin);
        // As in getConnectedServer, a null reply passes through as null. Any other non-Error reply
        // must be a String, or the cast throws.
        if (result == null) {
            return null;
        }
        if (result instanceof Error) {
            Error err = (Error)result;
            DebugUtils.debug(this, "[getDeviceId] Getting device id failed: "
                    + err);
            throw new ManagementServerException(err);
        }
        return (String)result;
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #addServerManagementListener(
     * com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementListener)
     */
    public void addServerManagementListener(ServerManagementListener listener)
            throws IAgentException, ManagementServerException {
        DebugUtils.debug(this, 
                "[addServerManagementListener] >>> listener: " + listener);
        
        addRemoteEventListener(listener);
    }
    
    /**
     * @see com.zalnoren.tools.iagent.client.remoteconfig.ServerManager
     * #removeServerManagementListener(
     * com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementListener)
     */
    public void removeServerManagementListener(ServerManagementListener listener)
            throws IAgentException, ManagementServerException {
        DebugUtils.debug(this, 
                "[removeServerManagementListener] >>> listener: " + 
                listener);

        removeRemoteEventListener(listener);
    }
    
    /**
     * @see AbstractManager#remoteEvent(Dictionary)
     */
    protected void remoteEvent(Dictionary eventProps) {
        // "type" must be present and an Integer, or unboxing throws a NullPointerException or
        // ClassCastException. The server id and message may be null and are passed on as they are.
        String serverId = (String)eventProps.get(EVENT_SERVER_ID);
        int type = ((Integer)eventProps.get(EVENT_TYPE_KEY)).intValue();
        String message = (String)eventProps.get(EVENT_MESSAGE_KEY);
        fireServerEvent(serverId, type, message);
    }
    
    /**
     * Fires a ServerManagementEvent to all currently registered listeners.
     *
     * @param serverId the id of the changed Server
     * @param type the type of the event - one of the 
     * ServerManagementEvent.TYPE_xxx constants
     * @param message the message of the event
     */
    private void fireServerEvent(String serverId, int type, String message) {
        
        DebugUtils.debug(this, 
                "[fireServerEvent] >>> componentId: " + serverId + 
                "; type: " + type + "; message: " + message);

        // A null array means no listeners, so the method returns without building an event.
        EventListener[] listeners = getEventListeners();
        
        if (listeners == null) {
            return;
        }

        DebugUtils.debug(this,
                "[fireWidgetEvent] " + listeners.length + " listeners found.");
        
        // One event object is shared by every listener, so a listener that changes it would affect
        // those called after it.
        ServerManagementEvent event = new ServerManagementEvent(serverId, type, message);
        
        for (int i = 0; i < listeners.length; i++) {
            // This cast sits outside the try, so a registered listener of another type would end
            // the loop with a ClassCastException.
            ServerManagementListener listener = 
                (ServerManagementListener) listeners[i];
            // Any Throwable from one listener is only logged, so the remaining listeners still
            // receive the event.
            try {
                DebugUtils.debug(this,
                        "[fireServerEvent] deliver event: " + event +
                        " to listener: " + listener);
                listener.serverChanged(event);
            } catch (Throwable t) {
                DebugUtils.debug(this,
                    "[fireServerEvent] Failed to" +
                    " deliver event to " + listener, t);
            }
        }
    }
}
