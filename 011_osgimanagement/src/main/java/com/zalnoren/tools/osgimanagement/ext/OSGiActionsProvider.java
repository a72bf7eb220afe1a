package com.zalnoren.tools.osgimanagement.ext;

import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.VMManager;
import com.zalnoren.tools.osgimanagement.ContentTypeActionsProvider;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.actions.CreateAddonsAction;
import com.zalnoren.tools.osgimanagement.ext.actions.EditConfigurablesAction;
import com.zalnoren.tools.osgimanagement.ext.actions.EnableAddonAction;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.FrameworkConnectionListener;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * Provides actions for the 'OSGi Framework' content type.
 * 
 */
public final class OSGiActionsProvider implements ContentTypeActionsProvider {

	/** Default add-on descriptor files for MS Windows and for other systems */
	private static final String[] OS_ADDONS = new String[] { "addon.bat", "addon" };

	/** Default add-on properties files */
	private static final String[] COMMON_ADDONS = new String[] { "addon.ini", "addon.prs" };

	/**
	 * Indices into OS_ADDONS. Their order must match that array: the Windows script comes first.
	 */
	private static final int WIN_OS = 0;
	private static final int OTHER_OS = 1;

	private TreeViewer tree;

	/** The frameworks for which a warning about listing their configurables has been logged. */
	private Set editConfigsWarningsLog;

	/** The frameworks on which a connection listener clearing the warning entry is registered. */
	private final Set listenedFrameworks = new HashSet(2);

	/** {@inheritDoc} */
	public void init(TreeViewer aTree) {
		tree = aTree;
	}

	/** {@inheritDoc} */
	public Map getCommonActions() {
		/* no framework specific actions */
		return null;
	}

	/** {@inheritDoc} */
	public void fillToolBar(ToolBarManager tbm) {
		/* no framework specific actions */
	}

	/** {@inheritDoc} */
	public void menuAboutToShow(StructuredSelection selection, final IMenuManager manager) {
		// check if they are all alike
		boolean homogen = true;
		// An empty selection contributes no menu entries.
		if (selection.size() > 0) {
			Model element = (Model) selection.getFirstElement();
			Class clazz = element.getClass();

			for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
				Object sel = iterator.next();
				// Classes are compared exactly, so a subclass instance makes the selection mixed
				// and no sub-menu is shown.
				if (!clazz.equals(sel.getClass())) {
					homogen = false;
					break;
				}
			}

			if (homogen && (element instanceof Framework)) {
				final Framework framework = (Framework) element;
				// The sub-menu is built only for a framework that is connected and was not
				// connected automatically.
				if (framework.isConnected() && !framework.isAutoConnected()) {
					createEditConfigsSubMenu(framework, manager);
				}
			}
		}
	}

	/** {@inheritDoc} */
	public Image getImage(Model node) {
		return null;
	}

	/** {@inheritDoc} */
	public void updateEnabledState(Framework connector) {}

	/**
	 * Creates the 'Edit Configurables' sub-menu.
	 *
	 * @param framework the parent framework
	 * @param manager the main menu manager
	 *
	 * @return the newly created menu manager for the 'Edit Configurables' sub-menu
	 */
	private MenuManager createEditConfigsSubMenu(final Framework framework, IMenuManager manager) {
		try {
			ExtVMManager vmManagerExt = (ExtVMManager) framework.getConnector().getManager(
				ExtVMManager.class.getName());
			if (vmManagerExt != null) {
				List configs = vmManagerExt.listConfigurables(null);
				// A null configurables list means no sub-menu at all.
				if (configs == null) {
					return null;
				}

				MenuManager menuMgr = new MenuManager(NLSMessages.OSGI_Ext_Edit_Configureables);
				for (Iterator iterator = configs.iterator(); iterator.hasNext();) {
					String config = (String) iterator.next();
					menuMgr.add(new EditConfigurablesAction(tree, framework, vmManagerExt, config));
				}

				VMManager vmManager = framework.getConnector().getVMManager();
				if (vmManager != null) {
					// The OS is detected by a case-insensitive "win" in the remote os.name, e.g.
					// "Windows XP" selects "addon.bat" and "Linux" selects "addon".
					boolean isWin = (vmManager.getSystemProperty("os.name").toLowerCase().indexOf("win") != -1);

					String addonScriptFile = isWin ? OS_ADDONS[WIN_OS] : OS_ADDONS[OTHER_OS];
					String[] addonPropsFiles = COMMON_ADDONS;
					boolean hasAddonPropsFiles = false;
					// Stops at the first missing file, so the flag ends true only when every
					// common properties file is listed.
					for (String propFile : addonPropsFiles) {
						hasAddonPropsFiles = configs.contains(propFile);
						if (!hasAddonPropsFiles)
							break;
					}
					boolean hasAddonScriptFile = configs.contains(addonScriptFile);
					menuMgr.add(new Separator());
					if (hasAddonScriptFile) {
						boolean isEnabled = vmManagerExt.isAddonEnabled(addonScriptFile, null);
						menuMgr.add(new EnableAddonAction(tree, vmManagerExt, addonScriptFile, isEnabled));
					}

					// The create action is offered when the script or any properties file is
					// missing. A null argument marks a part that already exists.
					if (!hasAddonPropsFiles || !hasAddonScriptFile) {
						menuMgr.add(new CreateAddonsAction(
							tree,
							framework,
							vmManagerExt,
							!hasAddonScriptFile ? addonScriptFile : null,
							!hasAddonPropsFiles ? addonPropsFiles : null));
					}

					// The sub-menu reaches the main menu only here. Without a VMManager nothing is
					// added and null is returned.
					manager.add(menuMgr);
					// A successful listing clears the framework's warning entry, so a later
					// failure is logged again.
					removeFromConfigsWarningsLogHistory(framework);
					return menuMgr;
				}
			}
		} catch (IAgentException e) {
			// The warning is logged once per framework. The entry stays until the framework
			// disconnects or a later listing succeeds.
			if (!getConfigsWarningsLogHistory().contains(framework)) {
				FrameworkPlugin.log(Util.newStatus(IStatus.WARNING, NLSMessages.OSGI_Ext_List_Config_Error, null));
				getConfigsWarningsLogHistory().add(framework);
				if (listenedFrameworks.add(framework)) {
					framework.addConnectionListener(new FrameworkConnectionListener() {

						public void connected() {}

						public void disconnected() {
							removeFromConfigsWarningsLogHistory(framework);
						}
					});
				}
			}
		}
		return null;
	}

	/**
	 * Allows acquiring of the editConfigsWarningsLog object and instantiating it on demand.
	 * 
	 * @return the set of frameworks that have displayed warnings in the log with information about their configurables
	 */
	private Set getConfigsWarningsLogHistory() {
		if (editConfigsWarningsLog == null) {
			// Created on first use, so frameworks that never fail cost no set.
			editConfigsWarningsLog = new HashSet(2);
		}
		return editConfigsWarningsLog;
	}

	/**
	 * Removes the <code>framework</code> from the editConfigsWarningsLog set.
	 * 
	 * @param framework the framework to be removed
	 */
	private void removeFromConfigsWarningsLogHistory(Framework framework) {
		// The null check avoids creating the set just to remove from it.
		if (editConfigsWarningsLog != null && getConfigsWarningsLogHistory().contains(framework)) {
			getConfigsWarningsLogHistory().remove(framework);
		}
	}
}
