/*
 * Background job that disconnects a ServerNode's Server. A ManagementServerException becomes an
 * ERROR status, and other IAgentException failures reach handleException.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Operation for disconnecting a server.
 * 
 * 
 */
public final class DisconnectServerOperation extends RemoteConfigOperation {
	/**
	 * Constructor.
	 * 
	 * @param serverNode
	 *            the server node to operate over.
	 */
	public DisconnectServerOperation(ServerNode serverNode) {
		super("Disconnect server", serverNode);
	}

	@Override
    protected IStatus doOperation(IProgressMonitor monitor) throws IAgentException {
		try {
			getServerNode().getServer().disconnect();
		} catch (ManagementServerException e) {
			return Util.newStatus(IStatus.ERROR, e.getMessage(), e);
		}

		return Status.OK_STATUS;
	}

	@Override
	protected IStatus handleException(IAgentException e) {
		IStatus status = super.handleException(e);
		Throwable exc = e.getCauseException();
		if (null != exc) {
			// Unlike ConnectServerOperation, the rebuilt status keeps the IAgentException
			// attached. The cause's localized message is appended without a separator, so "Failed"
			// with the cause "timeout" reads "Failedtimeout".
			status = Util.newStatus(
							status.getSeverity(),
							status.getMessage() + exc.getLocalizedMessage(),
							e);
		}
		return status;
	}

	@Override
    protected String getMessage(IStatus operationStatus) {
		// The text is fixed except for the node's toString, and operationStatus is ignored.
		return NLS.bind("Server {0} was not disconnected successfully",
				getServerNode().toString());
	}
}
