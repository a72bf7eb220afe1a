package com.zalnoren.tools.tee.internal;

/**
 * This interface contains all of the help context IDs used by this plug-ins's
 * UI.
 */
public interface IHelpContextIds {

	/** The prefix for all help context IDs. */
	public static final String PREFIX = "com.zalnoren.tools.tee."; //$NON-NLS-1$

	/** The help context ID of the new TEE project wizard. */
	public static final String NEW_PROJ_WIZARD = PREFIX + "new_proj_wizard"; //$NON-NLS-1$

	/** The help context ID of the wizard page for creating test cases. */
	public static final String NEW_TEST_CASE_HELP_CONTEXT_ID = "org.eclipse.jdt.junit.new_testcase_wizard_page_context"; //$NON-NLS-1$

	/** The help context ID of the wizard page for JUnit TestSuite type creation. */
	public static final String NEW_TEST_SUITE_HELP_CONTEXT_ID = "org.eclipse.jdt.junit.new_testsuite_wizard_page2_context"; //$NON-NLS-1$
}
