package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TEEConstants;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;

/**
 * Finds the Assertion tests of a Java element: the concrete, visible classes that implement
 * <code>com.zalnoren.tee.tfw.asrt.Test</code>. The counterpart of JDT's JUnit 3/4 test finders.
 */
final class AssertionTestFinder {

  private AssertionTestFinder() {
    // static methods only
  }

  /**
   * Adds the Assertion tests inside <code>aElement</code> to <code>aResult</code>.
   * 
   * @param aElement
   *          the container to search (project, source folder, package, compilation unit)
   * @param aResult
   *          the set the found types are added to
   * @param aMonitor
   *          the progress monitor, may be <code>null</code>
   * @throws CoreException
   *           if the type hierarchy cannot be computed
   */
  static void findTestsInContainer(IJavaElement aElement, Set<IType> aResult, IProgressMonitor aMonitor)
      throws CoreException {
    SubMonitor sub = SubMonitor.convert(aMonitor, NLSMessages.AssertionTestFinder_MessageSearching, 1);
    IType testInterface = aElement.getJavaProject().findType(TEEConstants.ASSERTION_TEST_INTERFACE_CLASS);
    // Without the Assertion framework on the build path there can be no Assertion test.
    if (testInterface == null) {
      return;
    }
    IRegion region = JavaCore.newRegion();
    region.add(aElement);
    ITypeHierarchy hierarchy = aElement.getJavaProject().newTypeHierarchy(testInterface, region, sub.newChild(1));
    for (IType type : hierarchy.getAllSubtypes(testInterface)) {
      if (!Flags.isAbstract(type.getFlags()) && ProjectUtility.isClassVisible(type)) {
        aResult.add(type);
      }
    }
  }
}
