/*
 * Supplies a viewer with the test types of one package, sorted by simple name. The types are found
 * by the finder matching the framework id held in the field, which the constructor sets and setTFW
 * can replace between calls. Any input that is not an existing package yields an empty array.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.TFWId;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.junit.launcher.JUnit3TestFinder;
import org.eclipse.jdt.internal.junit.launcher.JUnit4TestFinder;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider that is responsible for generating the list of test
 * classes according to the selected TFW.
 */
final class TestClassContentProvider implements IStructuredContentProvider {
  /**
   * The selected test framework
   */
  private TFWId tfw;

  public TestClassContentProvider(TFWId tfw) {
    this.tfw = tfw;
  }
    
  public Object[] getElements(Object parent) {
    if (!(parent instanceof IPackageFragment))
      return new Object[0];

    IPackageFragment pack = (IPackageFragment) parent;

    if (!pack.exists())
      return new Object[0];

    // A hash set lists each type at most once, even if the finder reports it more than once.
    Set<IType> tests = new HashSet<IType>();

    // An id matching none of the three branches, null included, leaves the set empty, so an empty
    // array is returned.
    try {
      if(TFWId.ASSERTION.equals(tfw)) {
        AssertionTestFinder.findTestsInContainer(pack, tests, null);
      } else if(TFWId.JUNIT_3.equals(tfw)) {
        new JUnit3TestFinder().findTestsInContainer(pack, tests, null);
      } else if(TFWId.JUNIT_4.equals(tfw)) {
        new JUnit4TestFinder().findTestsInContainer(pack, tests, null);
      }
    } catch (CoreException e) {
      Activator.log(e.getStatus());
      // Partial results are dropped, so after a failure the viewer shows no tests rather than an
      // incomplete list.
      tests.clear();
    }

    IType[] result = tests.toArray(new IType[tests.size()]);
    // The collator compares names by the default locale's rules rather than by raw char codes; for
    // example "alphaTest" sorts before "BetaTest", although 'B' has a lower code than 'a'.
    Arrays.sort(result, new Comparator<IType>() {
      private final Collator fCollator = Collator.getInstance();
      public int compare(IType t1, IType t2) {
        return fCollator.compare(t1.getElementName(), t2.getElementName());
      } 
    });
    
    return result;
  }
  public void dispose() {
    // do nothing
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    // do nothing
  }

  /**
   * Set the TFW selected in the wizard
   * @param tfw
   */
  public void setTFW(TFWId tfw) {
    // The new id is only used from the next getElements call on.
    this.tfw = tfw;
  } 
}
