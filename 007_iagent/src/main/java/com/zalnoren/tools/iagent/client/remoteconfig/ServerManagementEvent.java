package com.zalnoren.tools.iagent.client.remoteconfig;

import com.zalnoren.tools.iagent.client.event.RemoteEvent;

public final class ServerManagementEvent extends RemoteEvent {
	/**
	 * Types are distinct single bits from 0x1 to 0x10. convertType names only single values, so a
	 * combined value such as 0x1 | 0x8 = 9 prints as UNKNOWN(9).
	 */
	public static final int SERVER_ADDED = 0x1;
	public static final int SERVER_UPDATED = 0x2;
	public static final int SERVER_REMOVED = 0x4;
	public static final int SERVER_CONNECTED = 0x8;
	public static final int SERVER_DISCONNECTED = 0x10;
	private final String serverId;
	private final String message;

	/**
	 * Constructs ManagementServerEvent object.
	 * 
	 * @param serverId id of the server the event refers to.
	 * @param code event type.
	 * @param message additional information about the event.
	 */
	public ServerManagementEvent(String serverId, int code, String message) {
		// The server id is passed as the event source and is also kept in its own field for
		// getServerId.
		super(code, serverId);
		this.serverId = serverId;
		this.message = message;
	}

	/**
	 * Returns on which server the event occurred.
	 * 
	 * @return the server id.
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * Returns additioanl information about the event. The message should be
	 * interpreted depending on the event type.
	 * 
	 * @return the message of the event.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return "ManagementServerEvent[server=" + serverId + ";type="
				+ convertType(getType()) + ";message=" + message + "]";
	}

	/**
	 * Converts an event type to its readable name.
	 * 
	 * @param code event type.
	 * @return the name of the type.
	 */
	private static String convertType(int code) {
		switch (code) {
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
			return "UNKNOWN(" + code + ")";
		}
	}
}
