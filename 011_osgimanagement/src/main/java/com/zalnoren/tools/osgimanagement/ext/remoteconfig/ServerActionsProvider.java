/*
 * Supplies the remote-server actions, the toolbar entry, the context-menu entries and the node
 * icons for a tree viewer of device models. init must run first, because it builds the actions
 * bound to the viewer. fillToolBar then groups five of them under one toolbar item, and
 * menuAboutToShow adds them to context menus depending on what is selected. getImage picks an icon
 * from the node type and connection state. updateEnabledState checks in a background job whether a
 * framework supports management servers, then enables or disables the toolbar item on the UI
 * thread.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig;

import com.zalnoren.tools.osgimanagement.ContentTypeActionsProvider;
import com.zalnoren.tools.osgimanagement.ToolbarIMenuCreator;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.AddServerAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.ConnectServerAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.CopyToClipboardAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.DisconnectServerAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.RemoveServerAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.actions.ServerPropertiesAction;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.DeviceNode;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerPackageNode;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;
import com.zalnoren.tools.osgimanagement.model.SimpleNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public final class ServerActionsProvider implements ContentTypeActionsProvider {

	
	/**
	 * Image file names resolved through ImageHolder; the connect and properties images are also
	 * reused as public node icons below.
	 */
	private static final String ADD_SERVER_IMAGE_PATH = "oma_dm_server_add.gif";
	private static final String REMOVE_SERVER_IMAGE_PATH = "oma_dm_server_remove.gif";
	private static final String UPDATE_SERVER_IMAGE_PATH = "oma_dm_server.gif";
	private static final String CONNECT_IMAGE_PATH = "oma_dm_server_connect.gif";
	private static final String DISCONNECT_IMAGE_PATH = "oma_dm_server_disconnect.gif";
	
	private static final String SERVER_PROPERTIES_IMAGE_PATH = "oma_dm_server_properties.gif";
	
	/**
	 * Icon paths used by getImage: a ServerNode switches between SERVER_ICON_PATH and
	 * SERVER_CONNECTED_ICON_PATH depending on isConnected.
	 */
	public static final String SERVER_ICON_PATH = "oma_dm_server.gif";
	public static final String SERVER_PACKAGE_ICON_PATH = "oma_dm_serversNew.gif";
	public static final String SERVER_CONNECTED_ICON_PATH = "oma_dm_server_connect.gif";
	public static final String DEVICE_ID_ICON_PATH = "oma_dm_server_properties.gif";
	
	private AddServerAction addServerAction;
	private RemoveServerAction removeServerAction;
	
	private ServerPropertiesAction serverPropertiesAction;
	
	private ConnectServerAction connectServerAction;
	private DisconnectServerAction disconnectServerAction;
	
	private TreeViewer tree;
	private CopyToClipboardAction copyAction;
	/**
	 * Set only in fillToolBar, so the job started by updateEnabledState relies on fillToolBar
	 * having run first.
	 */
	private ToolbarIMenuCreator serverTB;
	
	/**
	 * Filled by init with a single entry, the properties action under the key "PROPERTIES"; it
	 * stays null until init runs.
	 */
	private Hashtable commonActions;

	/**
	 * Every action field is assigned here, so init must come before fillToolBar, menuAboutToShow
	 * and getCommonActions.
	 */
	public void init(TreeViewer treeViewer) {
		this.tree = treeViewer;
		
		copyAction = new CopyToClipboardAction(treeViewer, "Copy Id");
		// The copy action reuses the connect image.
		copyAction.setImageDescriptor(ImageHolder.getImageDescriptor(CONNECT_IMAGE_PATH));
		
		connectServerAction = new ConnectServerAction(treeViewer, "Connect Server");
		connectServerAction.setImageDescriptor(ImageHolder.getImageDescriptor(CONNECT_IMAGE_PATH));
		
		disconnectServerAction = new DisconnectServerAction(treeViewer, "Disconnect");
		disconnectServerAction.setImageDescriptor(ImageHolder.getImageDescriptor(DISCONNECT_IMAGE_PATH));
		
		addServerAction = new AddServerAction(treeViewer, "Add Server...");
		addServerAction.setImageDescriptor(ImageHolder.getImageDescriptor(ADD_SERVER_IMAGE_PATH));
		
		removeServerAction = new RemoveServerAction(treeViewer, "Remove Server");
		removeServerAction.setImageDescriptor(ImageHolder.getImageDescriptor(REMOVE_SERVER_IMAGE_PATH));
		
		serverPropertiesAction = new ServerPropertiesAction(treeViewer, "Properties");
		serverPropertiesAction.setImageDescriptor(ImageHolder.getImageDescriptor(SERVER_PROPERTIES_IMAGE_PATH));
		
		commonActions = new Hashtable();
		commonActions.put("PROPERTIES", serverPropertiesAction);
	}
	
	public Map getCommonActions() {
		return commonActions;
	}

	/**
	 * The "unsigned" group must already exist in the manager, because JFace appendToGroup rejects
	 * unknown group ids.
	 */
	public void fillToolBar(ToolBarManager tbm) {
		Action[] actions = new Action[] { connectServerAction, 
				disconnectServerAction, 
				addServerAction, 
				removeServerAction, 
				serverPropertiesAction };
		serverTB = new ToolbarIMenuCreator(actions, tree);
		serverTB.setImageDescriptor(ImageHolder.getImageDescriptor(UPDATE_SERVER_IMAGE_PATH));
		serverTB.setToolTipText("Remote server actions");
		tbm.appendToGroup("unsigned", serverTB);
	}

	/**
	 * Actions are added only when every selected element has exactly the same runtime class as the
	 * first one. For example, a ServerNode together with a DeviceNode adds nothing, and an empty
	 * selection adds nothing.
	 */
	public void menuAboutToShow(StructuredSelection selection, IMenuManager manager) {
		boolean homogen = true;
		if (selection.size() > 0) {
			// The cast assumes that the first selected element is a Model.
			Model element = (Model) selection.getFirstElement();			
			Class clazz = element.getClass();
			
			Iterator iterator = selection.iterator();
			while (iterator.hasNext()) {
				Object sel = iterator.next();				
				if (!clazz.equals(sel.getClass())) {
					homogen = false;
					break;
				}
			}
			
			if (homogen) {
				// The checks are independent ifs, so one element type can match more than one
				// branch.
				if (element instanceof Framework && AddServerAction.canAddAction(selection)) {
					manager.appendToGroup("install", addServerAction);
				}
				if (element instanceof DeviceNode) {
					manager.appendToGroup("default", copyAction);
				}
				// Add Server is also offered on a SimpleNode labelled "Management Servers", the
				// same label ServerModelProvider gives its server package node.
				if (element instanceof SimpleNode && element.getName().equals("Management Servers")) {
					manager.appendToGroup("install", addServerAction);
				}					
				// Connect, disconnect and remove are all offered whatever the server's current
				// connection state.
				if (element instanceof ServerNode) {
					manager.appendToGroup("actions", connectServerAction);
					manager.appendToGroup("actions", disconnectServerAction);
					manager.appendToGroup("actions", removeServerAction);
					
					manager.appendToGroup("properties", serverPropertiesAction);
				}
			}
		}
	}

	/**
	 * Returns null for any node that is not a server, server package or device node.
	 */
	public Image getImage(Model node) {
		if (node instanceof ServerNode) {
			if (((ServerNode)node).isConnected()) {
				return ImageHolder.getImage(SERVER_CONNECTED_ICON_PATH);
			} else {
				return ImageHolder.getImage(SERVER_ICON_PATH);				
			}
		} else if (node instanceof ServerPackageNode) {
			return ImageHolder.getImage(SERVER_PACKAGE_ICON_PATH);
		} else if (node instanceof DeviceNode) {
			return ImageHolder.getImage(DEVICE_ID_ICON_PATH);
		}
		return null;
	}

	/**
	 * A null framework is ignored. The support check reads the framework's remote device
	 * properties inside a Job, away from the UI thread.
	 */
	public void updateEnabledState(final Framework fw) {
		if (fw == null) {
			return;
		}
		Job job = new Job("Update state") {
			protected IStatus run(IProgressMonitor monitor) {
				final boolean enabled = ServerModelProvider.isManagementServersSupported(fw);
				
				// SWT widgets may only be touched on the display thread, so the result is handed
				// over with asyncExec.
				Display display = PlatformUI.getWorkbench().getDisplay();
				// The update is skipped once the display is disposed.
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						public void run() {
							serverTB.setEnabled(enabled);
						}
					});
				}
				
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
