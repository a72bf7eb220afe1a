package com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Operation for removing a server.
 * 
 * 
 */
public final class RemoveServerOperation extends RemoteConfigOperation {
	/**
	 * Constructor.
	 * 
	 * @param serverNode
	 *            the server node to operate over.
	 */
	public RemoveServerOperation(ServerNode serverNode) {
		super("Remove server", serverNode);
	}

	@Override
    protected IStatus doOperation(IProgressMonitor monitor) throws IAgentException {
		Server server = getServerNode().getServer();

		try {
			// Any failure to disconnect is ignored so that removal is still attempted.
			server.disconnect();
		} catch (Exception e) {
		}

		try {
			// A removal failure is reported as an error status.
			server.remove();
		} catch (ManagementServerException e) {
			e.printStackTrace();
			return Util.newStatus(IStatus.ERROR, e.getMessage(), e);
		}

		// Reached only when the removal succeeded.
		return Status.OK_STATUS;
	}

	@Override
    protected String getMessage(IStatus operationStatus) {
		return NLS.bind("Server {0} was not removed correctly",
				getServerNode().toString());
	}
}
