/*
 * Enables and runs an add-server command in a framework tree. Whenever the selection changes,
 * updateState asks canAddAction whether every selected node belongs to one connected framework.
 * That framework's connector must be active, must offer a ServerManager and must be flagged true
 * in ServerModelProvider's dictionary. run takes the first selected node's framework, has its
 * ServerManager create a new Server and opens ServerPropertiesDialog on it, showing an error box
 * on IAgentException. The provider must be a TreeViewer, because the constructor casts it.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.osgimanagement.IStateAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.ServerModelProvider;
import com.zalnoren.tools.osgimanagement.ext.ui.ServerPropertiesDialog;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * An action for adding a new server to the framework.
 */
public final class AddServerAction extends SelectionProviderAction
	implements IStateAction {

	/**The parent tree viewer where the action will take place.*/
	private final TreeViewer parentView;
	
	/**
	 * The remote manager that will be used to add servers.
	 */
	private ServerManager manager;

	/**
	 * Constructor.
	 * 
	 * @param provider
	 *            the owner selectionProvider
	 * @param text
	 *            the action text
	 */
	public AddServerAction(ISelectionProvider provider, String text) {
		super(provider, text);
		// A provider that is not a TreeViewer fails here with ClassCastException; the tree is
		// needed later for its shell.
		parentView = (TreeViewer) provider;
		// Sets the initial enabled state from whatever is already selected.
		updateState((IStructuredSelection) provider.getSelection());
	}

	@Override
	public void run() {
		ServerPropertiesDialog editServerDialog = null;

		try {
			// Only the first element decides the framework, since canAddAction already required
			// all selected nodes to share one.
			Model node = (Model) getStructuredSelection().getFirstElement();
			Framework framework = node.findFramework();

			DeviceConnector connector = framework.getConnector();

			// With no connector, this returns before the dialog and before the selection is
			// re-applied at the end of the method.
			if (connector == null) {
				return;
			}

			manager = (ServerManager) connector.getManager(ServerManager.class
					.getName());

			// The new Server goes to the dialog with true as its flag, the same value
			// ServerPropertiesAction passes for a server that is not connected.
			Server server = manager.createServer();

			Shell shell = parentView.getTree().getShell();
			editServerDialog = new ServerPropertiesDialog(shell, server, true);
			editServerDialog.open();
		} catch (IAgentException e) {
			e.printStackTrace();
			MessageDialog.openError(parentView.getTree().getShell(), "Add Server",
					"Unable to add server: " + e.getMessage());
		}

		// Reached after the dialog or the error box, and re-applies the action's selection to the
		// provider.
		getSelectionProvider().setSelection(getSelection());
	}

	public void selectionChanged(IStructuredSelection selection) {
		updateState(selection);
	}

	public void updateState(IStructuredSelection selection) {
		// An empty selection disables the action without looking up any framework.
		if (selection.size() == 0) {
			setEnabled(false);
			return;
		}

		boolean enabled = canAddAction(selection);

		if (enabled) {
			// fw is non-null here, because canAddAction returns true only for a non-null,
			// connected framework.
			Framework fw = ((Model) selection.getFirstElement()).findFramework();
			DeviceConnector connector = fw.getConnector();

			if (connector != null && connector.isActive()) {

				final boolean setItEnabled = enabled;
				Job job = new Job("Update state") {
					protected IStatus run(IProgressMonitor monitor) {

						Display display = PlatformUI.getWorkbench().getDisplay();

						if (!display.isDisposed()) {
							display.asyncExec(new Runnable() {
								public void run() {
									setEnabled(setItEnabled);
								}
							});
						}
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			} else {
				// A missing or inactive connector forces the action off.
				enabled = false;
			}
		}
		setEnabled(enabled);
	}

	public static boolean canAddAction(IStructuredSelection selection) {
		if (selection.size() == 0) {
			return false;
		}

		Framework fw = ((Model) selection.getFirstElement()).findFramework();

		if (fw == null || !fw.isConnected()) {
			return false;
		}

		// Each element's framework is compared by identity with the first one's, so nodes from two
		// different frameworks give false.
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			Model model = (Model) iterator.next();

			if (model.findFramework() != fw) {
				return false;
			}
		}

		DeviceConnector connector = fw.getConnector();

		if (connector == null || !connector.isActive()) {
			return false;
		}

		try { // we need to assume the right thing when eventual exception
			ServerManager sManager = (ServerManager) connector
					.getManager(ServerManager.class.getName());

			if (sManager == null) {
				return false;
			}
			// Boolean.TRUE.equals makes a missing or null dictionary entry count as unsupported.
			if (Boolean.TRUE.equals(ServerModelProvider.supportManagementServersDictionary.get(connector))) {
				return true;
			}
		} catch (IAgentException e) {
			return false;
		}
		return false;
	}
}
