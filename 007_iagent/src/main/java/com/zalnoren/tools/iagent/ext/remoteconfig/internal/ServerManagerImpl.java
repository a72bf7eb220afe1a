/*
 * Wraps a remote server-admin object for managing server definitions on a device, and turns its
 * results and events into local types. Each query follows the same steps: fetch the remote admin
 * via getRemoteAdmin, invoke one MethodSignature, then map a null result to null, a returned Error
 * to a ManagementServerException, and anything else to a cast value. Servers come back as
 * ServerImpl objects that keep a reference to this manager and reuse its getRemoteAdmin for their
 * own remote calls. Listeners added here are notified from remoteEvent, which turns each incoming
 * property dictionary into a ServerManagementEvent and hands it to every registered listener.
 */
package com.zalnoren.tools.iagent.ext.remoteconfig.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.ext.remoteconfig.Server;
import com.zalnoren.tools.iagent.ext.remoteconfig.ServerManagementEvent;
import com.zalnoren.tools.iagent.ext.remoteconfig.ServerManagementListener;
import com.zalnoren.tools.iagent.ext.remoteconfig.ServerManager;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.spi.AbstractManager;
import com.zalnoren.tools.iagent.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;
import java.util.EventListener;

public final class ServerManagerImpl extends AbstractManager implements
    ServerManager
{   
    /**
     * The key of the event property holding the event type.
     */
    private static final String EVENT_TYPE_KEY = "type";

    /**
     * The type for the event property for the server.
     */
    private static final String EVENT_SERVER_ID = "server.id";

    /**
     * The type for the event property for the message.
     */
    private static final String EVENT_MESSAGE_KEY = "message";

    /**
     * The signature for the list servers method.
     */
    private final static MethodSignature LIST_SERVERS = new MethodSignature(
        "listServers");

    /**
     * The signature to get specific server.
     */
    private final static MethodSignature GET_SERVER = new MethodSignature(
        "getServer", new String[]
        {
                String.class.getName(),
                boolean.class.getName()
        }, true);

    /**
     * The signature to get connected server.
     */
    final static MethodSignature GET_CONNECTED_SERVER = new MethodSignature(
        "getCurrentConnectionServer");

    /**
     * The signature to get device id.
     */
    private final static MethodSignature GET_DEVICE_ID = new MethodSignature(
        "getDeviceId");

    /**
     * Constructs a <code>ServerManagerImpl</code>.
     */
    public ServerManagerImpl()
    {
        // The admin class name and the event name are only passed on to AbstractManager; the
        // property keys read in remoteEvent have to match what arrives under that event.
        super("com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin", 
            "remote_server_event");
    }

    public Server createServer() throws IAgentException
    {
        // The new ServerImpl has no id yet, so its first commit goes through addServer rather than
        // update, and nothing is sent to the device until then.
        return new ServerImpl(this);
    }

    public Server[] listServers() throws IAgentException,
        ManagementServerException
    {
        DebugUtils.debug(this, "[listServers] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        Object result = LIST_SERVERS.call(remoteServerAdmin);

        // A null remote result gives null, not an empty array, so callers must check for null; a
        // remote list with zero entries gives an empty array instead.
        if (result == null)
        {
            return null;
        }
        else
        {
            if (result instanceof Error)
            {
                Error error = (Error) result;
                DebugUtils.debug(this, new StringBuffer(
                    "[listServers] Getting servers failed: ").append(error)
                    .toString());
                // The remote Error supplies both the code and the message of the thrown exception,
                // so callers can branch on getErrorCode.
                throw new ManagementServerException(error);
            }
            else
            {
                // Each dictionary is copied into the fields of its ServerImpl by setServerData, so
                // the returned objects are snapshots and do not follow later changes on the
                // device.
                Dictionary[] serversData = (Dictionary[]) result;
                Server[] servers = new Server[serversData.length];
                for (int i = 0; i < serversData.length; i++)
                {
                    servers[i] = new ServerImpl(this, serversData[i]);
                }
                DebugUtils.debug(this, new StringBuffer(
                    "[listServers] servers size = ").append(servers.length)
                    .toString());
                return servers;
            }
        }
    }

    public Server getServer(String serverId) throws IAgentException,
        ManagementServerException
    {
        // Passing false makes the lookup use the user-assigned server name rather than the unique
        // id.
        return getServer(serverId, false);
    }

    public Server getServer(String serverId, boolean isUniqueId)
        throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(this, new StringBuffer("[getServer] serverId : ")
            .append(serverId).append(" isUniqueId : ").append(isUniqueId)
            .append(" >>").toString());
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        // The flag is boxed because the arguments go through an Object array; GET_SERVER names its
        // parameter types as strings, String then boolean, in this order.
        Object result = GET_SERVER.call(remoteServerAdmin, new Object[]
        {
                serverId,
                new Boolean(isUniqueId)
        });
        Server server;
        // A missing server is reported as null rather than as an exception; only a returned Error
        // throws.
        if (result == null)
        {
            DebugUtils.debug(this, "[getServer] not found");
            server = null;
        }
        else
        {
            if (result instanceof Error)
            {
                Error error = (Error) result;
                DebugUtils.debug(this, new StringBuffer(
                    "[getServer] Getting UniqueId=[").append(isUniqueId)
                    .append("] server with id [").append(serverId).append(
                    "] failed: ").append(error).toString());
                throw new ManagementServerException(error);
            }
            else
            {
                DebugUtils.debug(this, "[getServer] server found");

                // The dictionary's KEY entry becomes the ServerImpl id, so committing this object
                // updates the existing server instead of adding a new one.
                server = new ServerImpl(this, (Dictionary) result);
            }
        }
        return server;
    }

    public String getConnectedServer() throws IAgentException,
        ManagementServerException
    {
        DebugUtils.debug(this, "[getConnectedServer] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        // ServerImpl.isConnected uses this same package-visible signature and compares the
        // returned value with its own id.
        Object result = GET_CONNECTED_SERVER.call(remoteServerAdmin);
        String connectedServerId;
        if (result == null)
        {
            connectedServerId = null;
        }
        else
        {
            if (result instanceof Error)
            {
                Error error = (Error) result;
                DebugUtils.debug(this, new StringBuffer(
                    "[getConnectedServer] Getting connected server failed: ")
                    .append(error).toString());
                throw new ManagementServerException(error);
            }
            else
            {
                // The value is the id of the connected server, the same kind of value ServerImpl
                // reads from the KEY entry, not the user-visible name.
                connectedServerId = (String) result;
            }
        }
        return connectedServerId;
    }

    public String getDeviceId() throws IAgentException,
        ManagementServerException
    {
        DebugUtils.debug(this, "[getDeviceId] >>");
        RemoteObject remoteServerAdmin = getRemoteAdmin();
        Object result = GET_DEVICE_ID.call(remoteServerAdmin);
        String deviceId;
        if (result == null)
        {
            // A null remote result is passed on as null, with no exception.
            deviceId = null;
        }
        else
        {
            if (result instanceof Error)
            {
                Error error = (Error) result;
                DebugUtils.debug(this, new StringBuffer(
                    "[getDeviceId] Getting device id failed: ").append(error)
                    .toString());
                throw new ManagementServerException(error);
            }
            else
            {
                deviceId = (String) result;
            }
        }
        return deviceId;
    }

    public void addServerManagementListener(ServerManagementListener listener)
        throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(this, new StringBuffer(
            "[addServerManagementListener] >>> listener: ").append(listener)
            .toString());
        // Registration is handled by AbstractManager; registered listeners receive their events
        // later through remoteEvent and fireServerEvent.
        addRemoteEventListener(listener);
    }

    public void removeServerManagementListener(ServerManagementListener listener)
        throws IAgentException, ManagementServerException
    {
        DebugUtils.debug(this, new StringBuffer(
            "[removeServerManagementListener] >>> listener: ")
            .append(listener).toString());
        // Removal is left to AbstractManager; after it, fireServerEvent no longer finds this
        // listener in getEventListeners.
        removeRemoteEventListener(listener);
    }

    /**
     * <p>
     * Asynchronous remote server events occurred
     * </p>
     *
     * @param eventProps
     *                - required event properties.
     */
    protected void remoteEvent(Dictionary eventProps)
    {
        // The three keys are fixed strings shared with the remote side; the type entry must be
        // present and an Integer, otherwise the unboxing throws before any listener is called.
        String serverId = (String) eventProps.get(EVENT_SERVER_ID);
        int type = ((Integer) eventProps.get(EVENT_TYPE_KEY)).intValue();
        String message = (String) eventProps.get(EVENT_MESSAGE_KEY);
        fireServerEvent(serverId, type, message);
    }

    /** <p>
     * Create new {@link ServerManagementEvent} with specified serverID, type, message
     * and deliver it to all registered listeners
     * </p>
     *
     * @param serverId - the server ID for the created event
     * @param type - the event type
     * @param message - the event message
     */
    private void fireServerEvent(String serverId, int type, String message)
    {
        DebugUtils.debug(this, new StringBuffer(
            "[fireServerEvent] >>> componentId: ").append(serverId).append(
            "; type: ").append(type).append("; message: ").append(message)
            .toString());
        // A null array means no listeners are registered, so the method returns before an event
        // object is built.
        EventListener[] listeners = getEventListeners();
        if (listeners == null)
        {
            return;
        }
        DebugUtils.debug(this, new StringBuffer("[fireWidgetEvent] ").append(
            listeners.length).append(" listeners found.").toString());
        // One event instance is built and shared by all listeners, so none should depend on
        // getting its own copy.
        ServerManagementEvent event = new ServerManagementEvent(serverId, type,
            message);
        for (int x = 0; x < listeners.length; x++)
        {
            // The cast relies on every registered listener being a ServerManagementListener, which
            // is the only type addServerManagementListener accepts.
            ServerManagementListener listener = (ServerManagementListener) listeners[x];
            // Catching Throwable for each listener separately keeps one failing listener from
            // stopping delivery to the ones after it; the failure is only logged.
            try
            {
                DebugUtils.debug(this, new StringBuffer(
                    "[fireServerEvent] deliver event: ").append(event).append(
                    " to listener: ").append(listener).toString());
                listener.serverChanged(event);
            }
            catch (Throwable e)
            {
                DebugUtils.debug(this, new StringBuffer(
                    "[fireServerEvent] Failed to deliver event to ").append(
                    listener).toString(), e);
            }
        }
    }
}
