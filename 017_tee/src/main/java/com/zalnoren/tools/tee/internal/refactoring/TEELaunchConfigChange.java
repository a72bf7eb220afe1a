package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.NLSMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * {@link Change} for updating the declaration of a renamed project in a TEE launch configuration
 */
abstract class TEELaunchConfigChange extends Change {
	/**
	 * The TEE launch configuration
	 */
	protected final ILaunchConfiguration configuration;
	
	/**
	 * The name of the old resource
	 */
	protected final String oldResourceName;

	/**
	 * The name of the new resource resource
	 */
	protected final String newResourceName;
	
	/**
	 * Constructor
	 * @param aConfiguration TEE launch configuration
	 * @param aOldResourceName The old name of resource
	 * @param aNewResourceName The new name of resource
	 */
	public TEELaunchConfigChange(final ILaunchConfiguration aConfiguration, final String aOldResourceName, final String aNewResourceName) {
		// Subclasses build their undo change by passing these two names swapped.
		this.configuration = aConfiguration;
		this.oldResourceName = aOldResourceName;
		this.newResourceName = aNewResourceName;
	}

	@Override
	public String getName() {
		return NLS.bind(NLSMessages.TEEProjectRenameChange_UpdateTEELaunchConfig, this.configuration.getName());
	}

	/**
	 * No state is captured here, so validity rests only on the configuration still existing.
	 */
	@Override
	public void initializeValidationData(IProgressMonitor pm) {
	}

	/**
	 * A configuration deleted after the change was created makes the change fail fatally instead
	 * of being written to.
	 */
	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		if (configuration.exists()) {
			return new RefactoringStatus();
		}
		return RefactoringStatus.createFatalErrorStatus(NLS.bind(NLSMessages.TEEProjectRenameChange_ErrLaunchConfigNotExists, configuration.getName()));
	}

	/**
	 * Lets the refactoring framework relate this change to the launch configuration.
	 */
	@Override
	public Object getModifiedElement() {
		return this.configuration;
	}

}
