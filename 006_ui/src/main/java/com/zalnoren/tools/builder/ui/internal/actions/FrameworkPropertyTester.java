package com.zalnoren.tools.builder.ui.internal.actions;

import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Property tester that checks whether a framework is connected.
 *
 */
public final class FrameworkPropertyTester extends PropertyTester {

	/* (non-Javadoc)
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The property name, args and expected value are ignored; a receiver that is not a
		// Framework always tests false.
		if (!(receiver instanceof Framework)) {
			return false;
		}

		return ((Framework)receiver).isConnected();
	}

}
