/*
 * Background job that commits a Server's edited data, holding the Server directly rather than
 * through a ServerNode.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation for updating a server.
 * 
 * 
 */
public final class UpdateServerOperation extends RemoteConfigOperation {

	/**
	 * The server to update.
	 */
	private final Server server;
	/**
	 * The exception from a failed commit, null until one occurs; getMessage reads it.
	 */
	private ManagementServerException exc = null;

	/**
	 * Constructor.
	 * 
	 * @param server
	 *            the server to update.
	 */
	public UpdateServerOperation(Server server) {
		// No ServerNode is given, so the operation works only on the server field.
		super("Set server data", null);
		this.server = server;
	}

	@Override
    protected IStatus doOperation(IProgressMonitor monitor) throws IAgentException {
		try {
			server.commit();
		} catch (ManagementServerException e) {
			this.exc = e;
			// A commit failure returns CANCEL_STATUS rather than an error status and keeps the
			// exception for the message.
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}


	@Override
    protected String getMessage(IStatus operationStatus) {
		String msg = "Unable to set server data";
		if (exc != null) {
			// A stored exception with the message "bad port" gives "Unable to set server data: bad
			// port".
			msg += ": " + exc.getMessage();
		}
		return msg;
	}
}
