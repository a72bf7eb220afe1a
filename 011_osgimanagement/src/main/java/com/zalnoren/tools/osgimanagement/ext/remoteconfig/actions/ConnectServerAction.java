/*
 * Lets a user connect selected server nodes. isEnabledFor accepts only a ServerNode that is not
 * connected, and execute schedules a ConnectServerOperation job so that the connection runs off
 * the UI thread.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.ConnectServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action for connecting to a server.
 * 
 * 
 */
public final class ConnectServerAction extends
		AbstractFrameworkTreeElementAction<ServerNode> {

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the owner selection provider.
	 * @param text
	 *            the action text.
	 */
	public ConnectServerAction(ISelectionProvider provider, String text) {
		super(true, ServerNode.class, provider, text);
		// Computes the starting enabled state from the provider's current selection.
		updateState((IStructuredSelection) provider.getSelection());
	}

	@Override
    protected void execute(ServerNode element) {
		Job connectOp = new ConnectServerOperation(element);
		connectOp.schedule();
	}

	@Override
    protected boolean isEnabledFor(ServerNode element) {
		return !element.isConnected();
	}
}
