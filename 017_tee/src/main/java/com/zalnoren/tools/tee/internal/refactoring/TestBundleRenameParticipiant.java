/*
 * Contributes to renames of a test bundle file by rewriting the bundle key stored in launch
 * configurations. initialize remembers the file only when ProjectUtility reports it as both a TEE
 * test file and a TEE test. createChange then works out the old and new bundle keys and scans the
 * configurations from RefactoringUtil.getTEELaunchConfigurations. It adds one TEEBundleKeyChange
 * for each configuration whose selected bundle list holds the old key, and wraps them into a
 * single change.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * This participiant is executed when a TS bundle file is renamed.
 */
public final class TestBundleRenameParticipiant extends RenameParticipant {

	/**
	 * The test file.
	 */
	private IFile file;
	
	@Override
	protected boolean initialize(Object element) {
		// Both checks must pass; otherwise file stays null and the participant declines to take
		// part.
		if (element instanceof IFile) {
			IFile candidate = (IFile) element;
			if (ProjectUtility.isTEETestFile(candidate)) {
				if (ProjectUtility.isTEETest(candidate)) {
					file = candidate;
				}
			}
		}
		
		if (file != null) {
			return true;
		}

		return false;
	}
	
	@Override
	public String getName() {
		return NLSMessages.TestBundleRenameParticipiant_Name;
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
	    throws OperationCanceledException {
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		RenameArguments arguments = getArguments();
		// When the user turned off reference updates, returning null adds nothing to the
		// refactoring.
		if (!arguments.getUpdateReferences()) {
			return null;
		}
		List<Change> changes = new ArrayList<Change>();
		
		String oldFileKey = Helper.getBundleFileEntryKey(file);
		// The new path keeps the parent folder and swaps only the last segment, e.g. /p/dir/old
		// renamed to new gives /p/dir/new.
		String newFilePath = file.getFullPath().removeLastSegments(1).append(getArguments().getNewName()).toPortableString();
		String newFileKey = Helper.getBundleFileEntryKey(newFilePath);
		
		ILaunchConfiguration[] configs = RefactoringUtil.getTEELaunchConfigurations();
		for (int i = 0; i < configs.length; i++) {
			List<String> tests = configs[i].getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List<String>)null);
			// Configurations without the attribute yield null and are skipped, as are those that
			// do not select this bundle.
			if (tests != null && tests.contains(oldFileKey)) {
				changes.add(new TEEBundleKeyChange(configs[i], oldFileKey, newFileKey));
			}
		}
		
		return 	RefactoringUtil.createChangeFromList(changes, NLSMessages.TEEProjectRenameParticipiant_UpdateTEEConfig);
    }

}
