/*
 * Keeps TEE launch configurations in step when a TEE test file is moved to another folder or
 * project. initialize accepts a file only when ProjectUtility treats it both as a TEE test file
 * and as a TEE test. createChange derives the file's old and new bundle file keys from its full
 * paths. For each remote OSGi JUnit launch configuration that lists the old key, it queues a key
 * rewrite plus a project name rewrite. A move with reference updates off, or to a destination that
 * is not a container, yields no change.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveArguments;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

/**
 * Move participant for Unit Test bundles that updates the references of the
 * Unit Test within the TEE's launch configurations
 */
public final class TestBundleMoveParticipiant extends MoveParticipant {

	private IFile file;

	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			IFile candidate = (IFile) element;
			if (ProjectUtility.isTEETestFile(candidate)) {
				if (ProjectUtility.isTEETest(candidate)) {
					this.file = candidate;
				}
			}
		}

		if (this.file != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getName() {
		return NLSMessages.TestBundleMoveParticipiant_Name;
	}
	
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		return new RefactoringStatus();
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		final MoveArguments arguments = getArguments();
		
		if (!arguments.getUpdateReferences()) {
			return null;
		}
		
		final Object destination = arguments.getDestination();
		// Only a container supplies a path from which the new location can be built.
		if (!(destination instanceof IContainer)) {
			return null;
		}
		final IContainer dest = (IContainer) destination;

		List<Change> changes = new ArrayList<Change>();
		
		final String oldFilePath = this.file.getFullPath().toPortableString();
		final String oldProjectName = this.file.getProject().getName();
		final String oldFileKey = Helper.getBundleFileEntryKey(oldFilePath);
		
		// The new path is the destination path plus the file's own name, so moving /P/a/x into
		// /Q/b gives /Q/b/x.
		final String newFilePath = dest.getFullPath().append(this.file.getFullPath().lastSegment()).toPortableString();
		final String newFileKey = Helper.getBundleFileEntryKey(newFilePath);
		// Taken from the destination, so a move within one project writes the same project name
		// back.
		final String newProjectName = dest.getProject().getName();
		
		final ILaunchConfiguration[] configs = RefactoringUtil.getTEELaunchConfigurations();
		for (int i = 0; i < configs.length; i++) {
			List<String> tests = configs[i].getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List<String>) null);

			if ((tests != null) && (tests.contains(oldFileKey))) {
				changes.add(new TEEBundleKeyChange(configs[i], oldFileKey, newFileKey));
				// The project name is set to the destination's project, whatever the configuration
				// held before.
				changes.add(new TEEProjectChange(configs[i], oldProjectName, newProjectName));
			}
		}
		
		return RefactoringUtil.createChangeFromList(changes, NLSMessages.TEEProjectRenameParticipiant_UpdateTEEConfig);
	}
	
}
