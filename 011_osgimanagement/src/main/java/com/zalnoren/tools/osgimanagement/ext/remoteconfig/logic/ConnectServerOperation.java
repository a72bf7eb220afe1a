/*
 * Background job that connects a ServerNode's Server. A ManagementServerException becomes an ERROR
 * status inside doOperation. Other IAgentException failures go to handleException, which appends
 * the cause's localized message to the status text built by RemoteConfigOperation.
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
 * Operation for connecting a server.
 * 
 * 
 */
public final class ConnectServerOperation extends RemoteConfigOperation {
	/**
	 * Constructor.
	 * 
	 * @param serverNode
	 *            the server node to operate over.
	 */
	public ConnectServerOperation(ServerNode serverNode) {
		super("Connect server", serverNode);
	}

	@Override
    protected IStatus doOperation(IProgressMonitor monitor)
			throws IAgentException {
		try {
			getServerNode().getServer().connect();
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
			// The cause message is joined without a separator and no exception is attached, so
			// "Connect failed" with the cause "refused" gives "Connect failedrefused".
			status = Util.newStatus(
							status.getSeverity(),
							status.getMessage() + exc.getLocalizedMessage(),
							null);
		}
		return status;
	}

	@Override
    protected String getMessage(IStatus operationStatus) {
		// Ignores operationStatus and names the node through its toString.
		return NLS.bind("Server {0} was not connected successfully",
				getServerNode().toString());
	}
}
