/*
 * Carries an event type, its source and an untyped details map to TEE listeners.
 */
package com.zalnoren.tools.iagent.client.tee.management;

import com.zalnoren.tools.iagent.client.event.RemoteEvent;

import java.util.Map;

public final class RemoteTeeEvent extends RemoteEvent {

	public static final int EVENT_TYPE_EXECUTION_FINISHED_CALLBACK = 1000;

	/**
	 * Stored as passed in, and the getter returns this same reference.
	 */
	private final Map details;
	
	public RemoteTeeEvent(int type, Object source, Map details) {
		super(type, source);
		this.details = details;
	}
	
	public Map getDetails() {
		return details;
	}
	

}
