/*
 * Removes a selected server node by scheduling a RemoveServerOperation job from execute. It does
 * not override isEnabledFor, so AbstractFrameworkTreeElementAction decides which ServerNode
 * qualifies.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.RemoveServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action for removing a server.
 * 
 * 
 */
public final class RemoveServerAction extends
		AbstractFrameworkTreeElementAction<ServerNode> {
	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the selection provider
	 * @param text
	 *            the action text
	 */

	public RemoveServerAction(ISelectionProvider provider, String text) {
		super(true, ServerNode.class, provider, text);
		// Sets the starting enabled state from the current selection.
		updateState((IStructuredSelection) provider.getSelection());
	}

	@Override
    protected void execute(ServerNode element) {
		Job removeOp = new RemoveServerOperation(element);
		removeOp.schedule();
	}
}
