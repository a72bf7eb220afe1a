package com.zalnoren.tools.mbs;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.mbs.internal.MBSPlugin;
import com.zalnoren.tools.mbs.internal.refactoring.RefactoringUtil;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.pde.ui.launcher.AbstractLaunchShortcut;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Launches a MBS emulator for the selected image description file.
 */
public final class ImageLauchShortcut extends AbstractLaunchShortcut
		implements RRTabConstants {
	
	/**
	 * Last file handed to a launch; null never replaces it, so a later launch without a file still
	 * sees the previous one. isGoodMatch and findLaunchConfiguration both read it.
	 */
	private IFile imageFile;

	public void launch(IEditorPart editor, String mode) {
		IEditorInput input = editor.getEditorInput();
		IFile file = (IFile) input.getAdapter(IFile.class);
		if (file != null) {
			setImageFile(file);
			launch(mode);
		}
	}

	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection) {
			// Only the first selected element is considered; anything other than a file is
			// ignored.
			Object resource = ((IStructuredSelection) selection)
					.getFirstElement();
			if (resource instanceof IFile) {
				setImageFile((IFile) resource);
				launch(mode);
			}
		}
	}

	protected ILaunchConfiguration findLaunchConfiguration(String mode) {

		if (imageFile == null) {
			MBSPlugin.error("Cannot find launchable image description.", null);
			return null;
		}

		// One match is reused as is, several let the user choose, and none leads to a new saved
		// configuration.
		ILaunchConfiguration configs[] = getLaunchConfigurations(imageFile);
		if (configs.length == 1) {
			return configs[0];
		} else if (configs.length > 1) {
			return chooseConfiguration(configs, mode);
		} else {
			try {
				return createNewConfiguration(imageFile);
			} catch (CoreException ce) {
				MBSPlugin.log(ce.getStatus());
			}
			return null;
		}
	}	
	
	/**
	 * Left empty because attributes are set only when findLaunchConfiguration creates a
	 * configuration, never on existing ones.
	 */
	protected void initializeConfiguration(ILaunchConfigurationWorkingCopy wc) {
		// do not do any configuration changes here. All the initialization
		// will be performed in 'findLaunchConfiguration' method
	}
	
	protected String getLaunchConfigurationTypeName() {
		// we use 'Remote OSGi' launch configuration type
		return "org.eclipse.jdt.launching.remoteOsgi";
	}

	protected boolean isGoodMatch(ILaunchConfiguration configuration) {

		// if the user selects a resource that does not represent launcable
		// description, then that resource will not be processed. 
		if (imageFile == null) {
			return false;
		}
		
		try {
			// A configuration matches when its template attribute equals the workspace description
			// location of the current image file.
			String locationToSearch = ModelHelper
					.getWorkspaceDescriptionLocation(imageFile.getFullPath());
			String imgLoc = configuration
					.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", (String) null);
			
			// only 'Remote OSGi' configurations for the same image match
			String launchConfigurationType = configuration.getType().getIdentifier();
			if ("org.eclipse.jdt.launching.remoteOsgi".equals(launchConfigurationType)
					&& locationToSearch.equals(imgLoc)) {
				return true;
			}
		} catch (CoreException e) {
		}

		return false;
	}

	private void setImageFile(IFile imgFile) {
		if (imgFile != null) {
			this.imageFile = imgFile;
		}
	}

	private ILaunchConfiguration[] getLaunchConfigurations(IFile imageFile) {

		// goes through all user defined run configurations, and matches the
		// corresponding launcher type and image, represented by the current
		// resource
		List<ILaunchConfiguration> result = new ArrayList<ILaunchConfiguration>();

		try {
			ILaunchConfiguration[] configurations = RefactoringUtil
					.getEmulatorConfigurations();
			for (int i = 0; i < configurations.length; i++) {
				// Private configurations are hidden from the user, so they are never reused here.
				if (!DebugUITools.isPrivate(configurations[i])
						&& isGoodMatch(configurations[i])) {
					result.add(configurations[i]);
				}
			}
		} catch (CoreException ce) {
			MBSPlugin.log(ce.getStatus());
		}

		// Empty when nothing matches or the lookup failed, which makes the caller create a new
		// configuration.
		return result.toArray(new ILaunchConfiguration[result.size()]);
	}

	private static ILaunchConfiguration createNewConfiguration(IFile imageFile)
			throws CoreException {
		ILaunchConfiguration config = null;

		try {
			ILaunchManager launchManager = DebugPlugin.getDefault()
					.getLaunchManager();
			ILaunchConfigurationType type = launchManager
					.getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi");

			// the configuration is named after the image file, without extension
			String fileName = imageFile.getName();
			// The name drops the extension, e.g. "demo.img" gives "demo";
			// generateLaunchConfigurationName then makes it unique among existing configurations.
			int dot = fileName.lastIndexOf(".");
			String name = dot < 0 ? fileName : fileName.substring(0, dot);
			ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
					launchManager.generateLaunchConfigurationName(name));

			// initialize the newly created configuration with all the required
			// attributes
			initializeConfiguration(wc, imageFile);

			// Only the saved copy is returned; the working copy itself is not a persisted
			// configuration.
			config = wc.doSave();
		} catch (CoreException ce) {
			throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
					"Error creating launch configuration", ce));
		}

		return config;
	}

	/**
	 * Initializes the run configuration with all necessary attributes
	 * 
	 * @param wc
	 * @param imageFile
	 * @throws CoreException 
	 */
	private static void initializeConfiguration(
			ILaunchConfigurationWorkingCopy wc, IFile imageFile) throws CoreException {
		String location = ModelHelper
				.getWorkspaceDescriptionLocation(imageFile.getFullPath());
		// set the image attribute
		wc.setAttribute("mtoolkit.rlauncher.mbsemulator.bundles.template", location);
		// start the target automatically
		wc.setAttribute("mtoolkit.rlauncher.start", getRemoteManagementPref("autostart_after_install"));

		// device and transport types
		wc.setAttribute("mtoolkit.rlauncher.device.type", "com.zalnoren.tools.mbs");
		// The transport id reuses the generated unique name, so each configuration gets its own
		// transport.
		wc.setAttribute("mtoolkit.rlauncher.transport.id", wc.getName());
		wc.setAttribute("mtoolkit.rlauncher.transport.type", "mbs");
		
		wc.setAttribute("mtoolkit.rlauncher.bundles.autoupdate", getRemoteManagementPref("auto_update_bundles_on_install"));
		wc.setAttribute("mtoolkit.rlauncher.addtohistory", true);
	}

	
	/**
	 * Returns the settings of the mtoolkit-specific bundles, which indicates whether 
	 * actions like 'Start bundle on install' and 'Update bundle' should be performed 
	 * on the target device.
	 * 
	 * @param prefKey - the key in the preference store of the bundle
	 * @return true if the current functionality is enabled
	 */
	private static boolean getRemoteManagementPref(String prefKey) {
		// Reads the instance scope of the management plug-in; an unset key yields false.
		ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.zalnoren.tools.osgimanagement");
		return store.getBoolean(prefKey);
	}
	
}
