package com.zalnoren.tools.tee.internal.refactoring;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * TEE launch configuration change which updates the name of the project
 * within the configuration.
 */
public final class TEEProjectChange extends TEELaunchConfigChange {
	/**
	 * Constructor
	 * @param aConfiguration TEE launch configuration
	 * @param aOldFileName Old name of the file
	 * @param aNewFileName New name of the file
	 */
	public TEEProjectChange(final ILaunchConfiguration aConfiguration, final String aOldFileName, final String aNewFileName) {
		super(aConfiguration, aOldFileName, aNewFileName);
	}

	/**
	 * The project name attribute is set regardless of its current value.
	 */
	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		final ILaunchConfigurationWorkingCopy workingCopy = configuration.getWorkingCopy();
		
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, newResourceName);
		workingCopy.doSave();
		
		// Swapping the names gives the undo change, which writes the old project name back.
		return new TEEProjectChange(configuration, newResourceName, oldResourceName);
	}
}
