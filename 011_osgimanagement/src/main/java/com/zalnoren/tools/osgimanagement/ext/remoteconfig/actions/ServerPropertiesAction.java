/*
 * Opens ServerPropertiesDialog for a selected server node and is bound to the workbench Properties
 * command. The dialog receives true for a disconnected node and false for a connected one.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.ext.ui.ServerPropertiesDialog;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action opens the server properties dialog.
 * 
 * 
 */
public final class ServerPropertiesAction extends
		AbstractFrameworkTreeElementAction<ServerNode> {

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the owner selection provider
	 * @param text
	 *            the action text
	 */
	public ServerPropertiesAction(ISelectionProvider provider, String text) {
		super(false, ServerNode.class, provider, text);
		// Registering the standard Properties command id lets the workbench's Properties key
		// binding trigger this action.
		setActionDefinitionId(ActionFactory.PROPERTIES.getCommandId());
		updateState((IStructuredSelection) provider.getSelection());
	}

	@Override
    protected void execute(ServerNode element) {
		ServerNode serverNode = element;
		Server server = serverNode.getServer();

		// A node without a Server opens nothing.
		if (server != null) {
			ServerPropertiesDialog editServerDialog = new ServerPropertiesDialog(
					UIUtils.getActiveWorkbenchShell(),
					serverNode.getServer(), !serverNode.isConnected());
			editServerDialog.open();
			// close is called once open has returned.
			editServerDialog.close();
		}
	}
}
