package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.IType;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;

/**
 * Utility class for refactoring the Unit Test configurations when java elements are renamed or moved
 */
final class RefactoringUtil {
	
	// make non-instantiable
	private RefactoringUtil() {	
	}
	
	/**
	 * Creates a change updating the TestCase-Class header of the test type's bundle manifest
	 * @return The change, or <code>null</code> if the project has no manifest
	 */
	public static Change createUpdateTestClassChange(final IType testType, final String newName, 
			final boolean updateExportPackage, final IProgressMonitor monitor) throws CoreException {
		final IProject project = testType.getJavaProject().getProject();
		final IFile manifest = ProjectUtility.getPDEManifestFile(project);
		// Projects without a manifest get no change, so callers must accept null.
		if (!manifest.exists()) {
			return null;
		}

		// Constructing the change reads the manifest right away, so a CoreException can come from
		// here.
		final TextFileChange manifestChange = new BundleManifestLazyChange(newName, manifest, updateExportPackage);
		// The text type follows the file extension and chooses how the change is shown in the
		// preview.
		manifestChange.setTextType(manifest.getFileExtension());

		// Wrapping it in a labelled composite gives the manifest edit its own node in the
		// refactoring preview.
		final CompositeChange manifestUpdate = new CompositeChange(NLSMessages.RefactoringUtil_UpdateTcHeader);
		manifestUpdate.add(manifestChange);
		return manifestUpdate;
	}

	/**
	 * Creates a {@link Change} from a list whith the specified name
	 * @param changes The changes to process 
	 * @param changeLabel The label of the composite {@link Change} if the list has more than one item
	 * @return The composite change 
	 */
	public static Change createChangeFromList(final List<Change> changes, final String changeLabel) {
		final int nbChanges = changes.size();
		// An empty list yields null, so the caller contributes no change.
		if (nbChanges == 0) {
			return null;
		}
		// A single change is returned unwrapped, and changeLabel is then not used.
		if (nbChanges == 1) {
			return changes.get(0);
		}
		return new CompositeChange(changeLabel, changes.toArray(new Change[changes.size()]));
	}

	/**
	 * Retrives all TEE launch configurations
	 * @return All TEE launch configuration from the current workspace
	 * @throws CoreException Any exception is thrown by the platform
	 */
	public static ILaunchConfiguration[] getTEELaunchConfigurations()
			throws CoreException {
		final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Only configurations of this launch configuration type are returned.
		final ILaunchConfigurationType configurationType = manager.getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi.JUnit");
		return manager.getLaunchConfigurations(configurationType);
	}

}
