package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.tee.internal.ProjectUtility;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jdt.core.IType;

/**
 * This is the implementation of the property tester that is used for visibility
 */
public final class TeeRootTcPropertyTester extends PropertyTester {

  /**
   * True only when the object resolves to a Java type that is a TEE root test. The property and
   * arguments are ignored.
   */
  @Override
  public boolean test(Object anObject, String aProperty, Object[] anObjectArray, Object anObj) {
    IType type = ProjectUtility.getType(anObject);
    return (type != null) ? ProjectUtility.isTEERootTest(type) : false;
  }

}
