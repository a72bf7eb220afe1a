/*
 * Contributes to renames of a TEE root test type. initialize remembers the type only if
 * ProjectUtility marks it as a root test. createChange turns the new simple name into a fully
 * qualified one and passes it to RefactoringUtil.createUpdateTestClassChange. Subclasses change
 * how the type is matched and named by overriding initialize and getNewName.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IType;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Participiant that is executed if TESt root test case is rename.
 */
public class TestTypeRenameParticipant extends RenameParticipant {

	/**
	 * The root test case class. 
	 */
	protected IType rootTcType;
	
	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IType) {
			IType candidate = (IType) element;
			if (ProjectUtility.isTEERootTest(candidate)) {
				rootTcType = candidate;
			}
		}

		if (rootTcType != null) {
			return true;
		}

		return false;
	}

	@Override
	public String getName() {
		return NLSMessages.TestTypeRenameParticipant_Name;
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
	    throws OperationCanceledException {
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		RenameArguments arguments = getArguments();
		// Returns null, meaning no change, when reference updates are turned off.
		if (!arguments.getUpdateReferences()) {
			return null;
		}
		return RefactoringUtil.createUpdateTestClassChange(rootTcType, getNewName(arguments.getNewName()), false, pm);
	}
	
	/**
	 * Returns new TS root name.
	 * @param newName New TS name.
	 * @return New TS target type name.
	 */
	protected String getNewName(String newName) {
		// Keeps everything before the simple name in the fully qualified name and appends the new
		// name. For com.a.Foo renamed to Bar, lastIndexOf("Foo") is 6, so the prefix com.a. plus
		// Bar gives com.a.Bar. In the default package the index is 0 and the result is Bar alone.
		StringBuilder result = new StringBuilder();
		String oldName = rootTcType.getFullyQualifiedName('.');
		int index = oldName.lastIndexOf(rootTcType.getElementName());
		result.append(oldName.substring(0, index));
		result.append(newName);
		return result.toString();
	}

}
