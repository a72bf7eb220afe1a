/*
 * Handles package renames by updating the first TEE root test found among the package's
 * compilation units. It reuses the parent's createChange and overrides only how the type is found
 * and how its new name is built.
 */
package com.zalnoren.tools.tee.internal.refactoring;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Participiant that updates the first ts root test found in a package when the package is renamed.
 *
 */
public final class TestTypePackageRenameParticipant extends TestTypeRenameParticipant {

	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IPackageFragment) {
			IPackageFragment pack = (IPackageFragment) element;
			// Only each unit's primary type is checked, and the loop stops at the first root test,
			// so any further root tests in the package are not updated.
			try {
				ICompilationUnit[] units = pack.getCompilationUnits();
				for (ICompilationUnit cu : units) {
					IType type = cu.findPrimaryType();
					if (type != null) {
						if (ProjectUtility.isTEERootTest(type)) {
							rootTcType = type;
							break;
						}							 
					}
				}
			} catch (JavaModelException e) {
			
			}
		}

		if (rootTcType != null) {
			return true;
		}

		return false;
	}

	@Override
	public String getName() {
		return NLSMessages.TestTypePackageRenameParticipant_Name;
	}

	@Override
	protected String getNewName(String newName) {
		// Here newName is the new package name, e.g. com.b with root type Foo gives com.b.Foo.
		StringBuilder result = new StringBuilder();
		result.append(newName);
		result.append('.');
		result.append(rootTcType.getElementName());

		return result.toString();
	}

}
