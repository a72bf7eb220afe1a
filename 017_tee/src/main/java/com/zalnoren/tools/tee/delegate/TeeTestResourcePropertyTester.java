/*
 * Property tester that accepts TEE projects, and files passing both ProjectUtility test checks
 * inside an existing, open Java project; any other object yields false, and the property name and
 * arguments are ignored.
 */
package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

/**
 * This is the implementation of the property tester that is used for visibility
 */
public final class TeeTestResourcePropertyTester extends PropertyTester {
  
  @Override
  public boolean test(Object anObject, String aProperty, Object[] anObjectArray, Object anObj) {
    if (anObject instanceof IProject) {
      return ProjectUtility.isTEEProject((IProject) anObject);
    } else if (anObject instanceof IFile) {
      final IFile candidate = (IFile) anObject;
      final IProject project = candidate.getProject();
      try {
        // A CoreException from the nature check makes the file count as not a test.
        if (project.exists() && project.isOpen() && project.hasNature(JavaCore.NATURE_ID)) {
          if (ProjectUtility.isTEETestFile(candidate) && ProjectUtility.isTEETest(candidate)) {
            return true;
          }
        }
      } catch (CoreException e) {
        // continue and return false
      }
    }
    return false;
  }
}
