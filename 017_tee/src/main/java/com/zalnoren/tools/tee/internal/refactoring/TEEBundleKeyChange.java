package com.zalnoren.tools.tee.internal.refactoring;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * TEE launch configuration change which update the test bundle names
 */
final class TEEBundleKeyChange extends TEELaunchConfigChange {
	
	/**
	 * Constructor
	 * @param aConfiguration TEE launch configuration
	 * @param aOldProjectName The old name of the project
	 * @param aNewProjectName The new name of the project
	 */
	public TEEBundleKeyChange(final ILaunchConfiguration aConfiguration, final String aOldProjectName, final String aNewProjectName) {
		super(aConfiguration, aOldProjectName, aNewProjectName);
	}
	
	/**
	 * Replaces every entry equal to the old key, keeps the list order, and saves the
	 * configuration.
	 */
	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
		
		final List<String> tests = workingCopy.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List<String>) null);
		if (tests != null) {
			final List<String> testBundles = new ArrayList<String>(tests.size());
			for (final String bundleKey : tests) {
				if (oldResourceName.equals(bundleKey)) {
					testBundles.add(newResourceName);
				} else {
					testBundles.add(bundleKey);
				}
				
			}
			workingCopy.setAttribute("com.zalnoren.tools.tee.selectedTestBundles", testBundles);
			workingCopy.doSave();
			// The undo change swaps the two names, so undoing maps the new key back to the old
			// one.
			return new TEEBundleKeyChange(configuration, newResourceName, oldResourceName);
		}
				
		// A configuration without the attribute is left as it is, and no undo change is given.
		return null;
	}
}
