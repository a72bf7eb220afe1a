/*
 * Installs OSGi subsystem archives on a remote framework as children of a subsystem the user
 * picks. processItems gets the framework's SubsystemsManager through its DeviceConnector and lists
 * the subsystems it reports. It shows them in a single-selection dialog, then passes each item to
 * processItem, which streams it to the manager and returns the new Subsystem. getPriority claims
 * only the subsystem MIME type, and SubsystemLabelProvider renders the choices in the dialog.
 */
package com.zalnoren.tools.builder.ui.subsystem.installation;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.iagent.client.subsystems.Subsystem;
import com.zalnoren.tools.iagent.client.subsystems.SubsystemsManager;
import com.zalnoren.tools.osgimanagement.installation.FrameworkProcessorExtension;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public final class SubsystemProcessor implements FrameworkProcessorExtension {

	/**
	 * Index 0 is the only entry, and getPriority compares item MIME types against it.
	 */
	public static final String[] SUPPORTED_MIME_TYPES = new String[]{
		"application/vnd.osgi.subsystem", //$NON-NLS-1$
	};
	
	public String getName() {
		return NLSMessages.SubsystemProcessor_Name;
	}

	public Image getImage() {
		return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
	}

	public String[] getSupportedMimeTypes() {
		return SUPPORTED_MIME_TYPES;
	}

	/**
	 * Returns 5 for items of the subsystem MIME type and -1 for any other type.
	 */
	public int getPriority(InstallationItem aItem) {
	      if (SUPPORTED_MIME_TYPES[0].equals(aItem.getMimeType())) {
	          return 5;
	      }
	      return -1;
	}
	
	public boolean processItems(List<InstallationItem> aItems, List<RemotePackage> aInstalled, Map aProps,
			Framework aFramework, IProgressMonitor aMonitor) throws CoreException {
		// Progress is split into 30 units for listing subsystems and 70 for installing, with the
		// 70 divided one unit per item.
		SubMonitor subMonitor = SubMonitor.convert(aMonitor, 100);
		subMonitor.setTaskName(NLSMessages.SubsystemProcessor_RetrievingInstalled);
		
		SubsystemsManager agent = null;
		
	    // Auto start stays off when the property is absent; a value that is present must be a
	    // Boolean.
	    boolean autoStart = false;
	    if (aProps.get("auto_start_items") != null) { //$NON-NLS-1$
	        autoStart = (Boolean)aProps.get("auto_start_items"); //$NON-NLS-1$
	    }
	    
	    DeviceConnector connector = aFramework.getConnector();
	    if (connector == null) {
	    	throw Activator.newException(NLSMessages.SubsystemProcessor_ErrAgentNotAvail, null);
	    }
		
		try {
			agent = (SubsystemsManager)connector.getManager(SubsystemsManager.class.getName());
			Subsystem[] installedApps = agent.listInstallingSubsystems();
			subMonitor.worked(30);
			
			// An empty list leaves nothing to offer in the dialog, so the whole call fails with a
			// CoreException.
			if (installedApps.length == 0) {
				throw Activator.newException(NLSMessages.SubsystemProcessor_ErrAgentNotAvail, null);
			}
			
			// A one-element holder lets the anonymous Runnable hand the chosen parent back to this
			// method.
			final Subsystem[] selectedParent = new Subsystem[1];
			// show subsystems selection dialog
			Activator.sync(new Runnable() {
				public void run() {
					Shell wbShell = UIUtils.getActiveWorkbenchShell();
					if (wbShell != null && !wbShell.isDisposed()) {
						ElementListSelectionDialog dialog = new ElementListSelectionDialog(
								wbShell, 
								new SubsystemLabelProvider());
						dialog.setMultipleSelection(false);
						dialog.setTitle(NLSMessages.SubsystemProcessor_Installation);
						dialog.setMessage(NLSMessages.SubsystemProcessor_InstallingSubsystems);
						dialog.setElements(installedApps);
						int dialogRes = dialog.open();
						if (dialogRes == Dialog.OK) {
							selectedParent[0] = (Subsystem)dialog.getFirstResult();
						} else {
							// Cancelling the dialog, or having no usable workbench shell, marks
							// the caller's monitor as cancelled. The check below turns that into a
							// return of true with nothing installed.
							aMonitor.setCanceled(true);
						}
					} else {
						aMonitor.setCanceled(true);
					}
				}
			});
			
			if (aMonitor.isCanceled()) {
				return true;
			}
			
			if (selectedParent[0] != null) {
				subMonitor.setTaskName(NLSMessages.SubsystemProcessor_InstallingAll);
				// init subsystem monitor
				SubMonitor process = SubMonitor.convert(
						subMonitor.newChild(70), aItems.size());
				for (InstallationItem item : aItems) {
					Subsystem installedApp = processItem(item, selectedParent[0], agent, process.newChild(1));
					// An item the list already holds (by equals) is not added twice. The raw cast
					// allows adding to a list typed by RemotePackage.
					if (!aInstalled.contains(installedApp)) {
						((List) aInstalled).add(installedApp);
					}
					// Cancellation is checked after the item is installed and recorded but before
					// auto start, so the item being processed when the user cancels stays
					// installed but is not started.
					if (process.isCanceled()) {
						break;
					}
					
					if (autoStart) {
						installedApp.start();
					}
				} 
			}
		} catch (IAgentException e) {
			// These two error codes produce only a warning and a false return. Any other agent
			// error, including one from start, is rethrown as a CoreException carrying its
			// message.
			if (e.getErrorCode() == -5010 || 
					e.getErrorCode() == -20000) {
				// no subsystem manager exists
				Activator.warning(NLSMessages.SubsystemProcessor_ErrAgentNotAvail, null);
				return false;
			}
			throw Activator.newException(e.getMessage(), e);
		}
		
		aMonitor.done();

		return true;
	}

	/**
	 * Installs one item under aParent and returns the manager's Subsystem for it. An I/O or agent
	 * failure becomes a CoreException, which propagates out of the loop in processItems and stops
	 * the remaining items.
	 */
	private static Subsystem processItem(InstallationItem aItem, Subsystem aParent, 
			SubsystemsManager aAgent, IProgressMonitor aMonitor)  throws CoreException {
		Subsystem subsystem = null;
		InputStream input = null;
		try {
			input = aItem.getInputStream();
			subsystem = aAgent.install(aParent, aItem.getName(), new BufferedInputStream(input));
		}
		catch (IAgentException aEx) {
			throw Activator.newException(aEx.getMessage(), aEx);
		}
		catch (IOException aEx) {
			throw Activator.newException(aEx.getMessage(), aEx);
		}
		finally {
			// The item's stream is closed and the child monitor finished whether or not the
			// install succeeded.
			FileUtils.close(input);
			aMonitor.done();
		}
		return subsystem;
	}
	
	private static final class SubsystemLabelProvider extends LabelProvider {
		public Image getImage(Object aElement) {
			return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
		}
		
		public String getText(Object aElement) {
			Subsystem subsystem = (Subsystem)aElement;
			String version = subsystem.getVersion();
			String symbolicName = subsystem.getSymbolicName();
			// Shows a subsystem as its symbolic name plus the version in parentheses, e.g.
			// org.example.app (1.0.0), or just the symbolic name when the version is null.
			return version != null ? 
					new StringBuilder(String.valueOf(symbolicName)).
					append(" (").append(version.toString()).append(')').toString()
					: symbolicName;
		}
	}
	
}
