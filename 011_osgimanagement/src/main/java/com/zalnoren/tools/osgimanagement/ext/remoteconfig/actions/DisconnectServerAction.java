/*
 * Lets a user disconnect selected server nodes. isEnabledFor accepts only a ServerNode that is
 * currently connected, the opposite of ConnectServerAction, and execute schedules a
 * DisconnectServerOperation job so that the call to the server runs in the background.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.DisconnectServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action for disconnecting from a server.
 * 
 * 
 */
public final class DisconnectServerAction extends
		AbstractFrameworkTreeElementAction<ServerNode> {

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the owner selection provider.
	 * @param text
	 *            the action text.
	 */
	public DisconnectServerAction(ISelectionProvider provider, String text) {
		super(true, ServerNode.class, provider, text);
		// Derives the initial enabled state from the selection already present in the provider.
		updateState((IStructuredSelection) provider.getSelection());
	}

	@Override
    protected void execute(ServerNode element) {
		DisconnectServerOperation disconnectOp = new DisconnectServerOperation(element);
		disconnectOp.schedule();
	}

	@Override
    protected boolean isEnabledFor(ServerNode element) {
		return element.isConnected();
	}
}
