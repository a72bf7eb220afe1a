/*
 * Contributes to moves of a TEE root test type into another package. initialize keeps the moved
 * type only if ProjectUtility marks it as a root test. createChange builds the type's fully
 * qualified name in the destination package and hands it, with the type and monitor, to
 * RefactoringUtil.createUpdateTestClassChange.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveArguments;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public final class TestTypeMoveParticipant extends MoveParticipant {


	/**
	 * The root test case class. 
	 */
	private IType rootTcType;
	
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
		return NLSMessages.TestTypeMoveParticipant_Name;
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
	    throws OperationCanceledException {
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		MoveArguments arguments = getArguments();
		// No change is contributed when reference updates are off.
		if (!arguments.getUpdateReferences()) {
			return null;
		}
		
		Object destination = arguments.getDestination();
		// Nor when the destination is not a package fragment, since a package name is needed to
		// build the new name.
		if (!(destination instanceof IPackageFragment)) {
			return null;
		}

		IPackageFragment newPackage = (IPackageFragment) destination;
        return RefactoringUtil.createUpdateTestClassChange(rootTcType, getNewName(newPackage, rootTcType), true, pm);
	}

	/**
	 * Returns new TS root name.
	 * @param destination New TS package.
	 * @param element Test class.
	 * @return New TS target type name.
	 */
	protected String getNewName(IPackageFragment destination, IType element) {
		// Joins the destination package name and the remembered root type's simple name, e.g.
		// package com.a and type Foo give com.a.Foo. The default package has an empty name, so the
		// dot is skipped and the result is just Foo.
		StringBuilder buffer = new StringBuilder();
		buffer.append(destination.getElementName());
	
		if (buffer.length() > 0) {
			// package name was not empty.
			buffer.append('.');
		}
		
		buffer.append(rootTcType.getElementName());
		return buffer.toString();
	}
}
