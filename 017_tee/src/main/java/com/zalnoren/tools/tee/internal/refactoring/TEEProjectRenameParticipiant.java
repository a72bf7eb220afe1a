/*
 * Keeps TEE launch configurations in step when a TEE Java project is renamed. initialize accepts
 * only such projects and stores the one being renamed. createChange then scans every remote OSGi
 * JUnit launch configuration. For each whose selected test bundles list the project's old bundle
 * key, it queues one change that rewrites that key and another that rewrites the configuration's
 * project name. Each of these changes saves its own working copy of the configuration when
 * performed.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Participant for rename on java projects which handles the Unit Test references in TEE launch configurations.
 */
public final class TEEProjectRenameParticipiant extends RenameParticipant {

	/**
	 * Set only by initialize; createChange dereferences it, so an element must have been accepted
	 * first.
	 */
	private IJavaProject project;
	
	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IJavaProject) {
			IJavaProject candidate = (IJavaProject) element;
			if (ProjectUtility.isTEEProject(candidate.getProject())) {
				this.project = candidate;
			}
		}
		
		if (this.project != null) {
			return true;
		}
		return false;	
	}
	
	@Override
	public String getName() {
		return NLSMessages.TEEProjectRenameParticipiant_Name;
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		
		return new RefactoringStatus();
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		RenameArguments arguments = getArguments();
		// With reference updates turned off, the participant contributes nothing.
		if (!arguments.getUpdateReferences()) {
			return null;
		}
		
		final ILaunchConfiguration[] configs = RefactoringUtil.getTEELaunchConfigurations();

		List<Change> changes = new ArrayList<Change>();
		final String oldProjectKey = Helper.getBundleEntryKey(this.project.getElementName());
		final String newProjectKey = Helper.getBundleEntryKey(getArguments().getNewName());
		for (int i = 0; i < configs.length; i++) {
			List<String> tests = configs[i].getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List<String>) null);

			// The match is exact list equality on the derived key, so configurations without the
			// attribute, or naming other bundles, are left alone.
			if (tests != null && tests.contains(oldProjectKey)) {
				changes.add(new TEEBundleKeyChange(configs[i], oldProjectKey, newProjectKey));
				changes.add(new TEEProjectChange(configs[i], this.project.getElementName(), getArguments().getNewName()));				
			}
		}
		
		// Changes are always added in pairs, so the result is either null or a composite of at
		// least two changes.
		return RefactoringUtil.createChangeFromList(changes, NLSMessages.TEEProjectRenameParticipiant_UpdateTEEConfig);
	}

}
