package com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.model.AbstractRemoteModelOperation;

import org.eclipse.core.runtime.IStatus;

/**
 * Generic operation class, performing remote configuring routines.
 * 
 */
public abstract class RemoteConfigOperation extends
		AbstractRemoteModelOperation<ServerNode> {

	/**
	 * Constructor.
	 * 
	 * @param taskName
	 *            the task name describing the whole process.
	 * @param server
	 *            the associated server.
	 */
	public RemoteConfigOperation(String taskName, ServerNode server) {
		super(taskName, server);
	}

	/**
	 * Getter for the operating server.
	 */
	protected ServerNode getServerNode() {
		return getModel();
	}

	
	/**
	 * Always yields ERROR. The generic text is used only when the exception has no message, for
	 * example "Remote operation failed. Connection refused" when the cause has a message.
	 */
	protected IStatus handleException(IAgentException e) {
		String msg = e.getMessage();
		if (msg == null) {
			msg = "Remote operation failed.";
			Throwable cause = e.getCauseException();
			if ((cause != null) && (cause.getMessage() != null)) {
				msg += (" " + cause.getMessage());
			}
		}
		return Util.newStatus(IStatus.ERROR, msg, e);
	}
}
