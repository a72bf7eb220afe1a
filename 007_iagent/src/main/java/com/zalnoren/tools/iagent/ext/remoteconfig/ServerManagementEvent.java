package com.zalnoren.tools.iagent.ext.remoteconfig;

import com.zalnoren.tools.iagent.event.RemoteEvent;

/**
 * <p>
 * This event is delivered to all registered listeners when a change to any of
 * the servers occurs - server is created, updated, removed or
 * connected/disconnected.
 * </p>
 */
public final class ServerManagementEvent extends RemoteEvent
{

    /**
     * The type of the events thrown when server added.
     */
    public static final int SERVER_ADDED = 1;


    /**
     * The type of the events thrown when server updated.
     */
    public static final int SERVER_UPDATED = 2;


    /**
     * The type of the events thrown when server removed.
     */
    public static final int SERVER_REMOVED = 4;


    /**
     * The type of the events thrown when server connected.
     */
    public static final int SERVER_CONNECTED = 8;


    /**
     * The type of the events thrown when server disconnected.
     */
    public static final int SERVER_DISCONNECTED = 16;


    /**
     * The serverID for the component event.
     */
    private final String serverId;


    /**
     * The message for the component event.
     */
    private final String message;


    /**
     * <p>
     * Constructs a ServerManagementEvent.
     * </p>
     *
     * @param serverId - the
     *                is server id for which the event was raised.
     * @param type -
     *                one of the event types with codes defined by
     *                {&#64link #SERVER_ADDED},{&#64link #SERVER_UPDATED},
     *                {&#64link #SERVER_REMOVED}
     *                {&#64link #SERVER_CONNECTED}, {&#64link #SERVER_DISCONNECTED}
     *                 event types describing the event.
     * @param message -
     *                the event message.
     */
    public ServerManagementEvent(String serverId, int type, String message)
    {
        // The type goes to RemoteEvent and is read back through getType() in toString. The server
        // id is also kept in this class for getServerId.
        super(type, serverId);
        this.serverId = serverId;
        this.message = message;
    }


    /**
     * <p>
     * Get the the server id for which the event was raised. This will be the
     * name of the server in the server management UI.
     * </p>
     */
    public String getServerId()
    {
        return serverId;
    }


    /**
     * <p>
     * Get the message of the event.
     * </p>
     */
    public String getMessage()
    {
        return message;
    }


    /**
     * <p>
     * Convert the {@link ServerManagementEvent} into text form at a sufficient
     * level of detail to support diagnostics.
     * </p>
     */
    public String toString()
    {
        // Null serverId or message are appended as the text "null", e.g.
        // ManagementServerEvent[server=s1;type=SERVER_ADDED;message=null].
        return new StringBuffer("ManagementServerEvent")
            .append("[server=").append(serverId)
            .append(";type=").append(convertType(getType()))
            .append(";message=").append(message).append("]").toString();
    }


    /**
     * Convert event type from integer to string
     *
     * @param type
     *                - the type of event
     * @return the event type as string value
     */
    private static String convertType(int type)
    {
        // The type constants are powers of two, but each case matches one exact value. A combined
        // value such as 3 (added and updated) is not split and falls to the default case.
        switch (type)
        {
        case SERVER_ADDED:
            return "SERVER_ADDED";

        case SERVER_UPDATED:
            return "SERVER_UPDATED";

        case SERVER_REMOVED:
            return "SERVER_REMOVED";

        case SERVER_CONNECTED:
            return "SERVER_CONNECTED";

        case SERVER_DISCONNECTED:
            return "SERVER_DISCONNECTED";

        default:
            // Any value outside the five constants keeps its number, e.g. 32 gives "UNKNOWN(32)".
            return new StringBuffer("UNKNOWN(").append(type).append(")")
                .toString();
        } // end of switch
    }
}
