package com.zalnoren.tools.tee.internal;

/**
 * Contains some common constant used in TEE.
 */
public final class TEEConstants {
    /**
     * Private so the class cannot be instantiated. Several values here are matched as exact
     * strings elsewhere. The header names are looked up in manifest maps. JUNIT_TFW_NAME and
     * OSGI42_REF_TFW_NAME must equal the literals in ProjectUtility.isJUnitBasedTFW, so changing
     * one side alone changes which frameworks count as JUnit based.
     */
    private TEEConstants() {
    }

    /**
     * The testcase bundle's name header.
     */
    public static final String TEST_CASE_NAME = "TestCase-Name"; //$NON-NLS-1$
    /**
     * The testcase bundle's version header.
     */
    public static final String TEST_CASE_VER = "TestCase-Version"; //$NON-NLS-1$
    /**
     * The root test class header.
     */
    public static final String TEST_CASE_CLASS = "TestCase-Class"; //$NON-NLS-1$
    /**
     * The testing framework name header.
     */
    public static final String TFW_NAME = "TFW-Name"; //$NON-NLS-1$
    /**
     * The testing framework version header.
     */
    public static final String TFW_VER = "TFW-Version"; //$NON-NLS-1$

    /**
     * The target name header.
     */
    public static final String TARGET_NAME = "Target-Name"; //$NON-NLS-1$
    /**
     * The target version header.
     */
    public static final String TARGET_VER = "Target-Version"; //$NON-NLS-1$

    /**
     * Default value for the TestCase-Version header. It uses the same dotted major.minor.micro
     * form as the framework versions below. TFWId.isCompatible parses those with
     * org.osgi.framework.Version and compares only the major number.
     */
    public static final String DEFAULT_TC_VERSION = "1.0.0"; //$NON-NLS-1$

    /**
     * The JUnit testing framework name.
     */
    public static final String JUNIT_TFW_NAME = "JUnit"; //$NON-NLS-1$
    /**
     * The version of the JUnit 3 testing framework.
     */
    public static final String JUNIT3_TFW_VERSION = "3.8.2"; //$NON-NLS-1$
    /**
     * The version of the JUnit 4 testing framework.
     */
    public static final String JUNIT4_TFW_VERSION = "4.11"; //$NON-NLS-1$

    /**
     * The Assertion testing framework name.
     */
    public static final String ASSERTION_TFW_NAME = "Assertion"; //$NON-NLS-1$
    /**
     * The version of the Assertion testing framework.
     */
    public static final String ASSERTION_TFW_VERSION = "1.0.0"; //$NON-NLS-1$

    /**
     * The OSGi R4.2 testing framework name.
     */
    public static final String OSGI42_REF_TFW_NAME = "Osgi R4.2 matcher"; //$NON-NLS-1$
    /**
     * The version of the OSGi testing framework.
     */
    public static final String OSGI42_REF_TFW_VERSION = "1.0.0"; //$NON-NLS-1$

    /**
     * The default target name.
     */
    public static final String DEFAULT_TARGET_NAME = "mBedded Server"; //$NON-NLS-1$
    /**
     * The default target version.
     */
    public static final String DEFAULT_TARGET_VERSION = "7.0.0"; //$NON-NLS-1$

    /**
     * The superclass of the JUnit 3 test suite.
     */
    public static final String JUNIT3_SUITE_SUPERCLASS = "java.lang.Object"; //$NON-NLS-1$
    /**
     * The JUnit 3 testing interface.
     */
    public static final String JUNIT3_TEST_INTERFACE_CLASS = "junit.framework.Test"; //$NON-NLS-1$
    /**
     * The superclass of the JUnit 3 test case.
     */
    public static final String JUNIT3_TEST_CASE_SUPERCLASS = "junit.framework.TestCase"; //$NON-NLS-1$
    /**
     * The suite method of the JUnit 3 testings.
     */
    public static final String JUNIT3_SUITE_METHOD = "suite"; //$NON-NLS-1$

    /**
     * The superclass of the JUnit 4 test suite derived implicitly.
     */
    public static final String JUNIT4_SUITE_SUPERCLASS = "java.lang.Object"; //$NON-NLS-1$
    /**
     * The superclass of the JUnit 4 test case derived implicitly.
     */
    public static final String JUNIT4_TEST_CASE_SUPERCLASS = "java.lang.Object"; //$NON-NLS-1$

    /**
     * <code>com.zalnoren.tee.tfw.asrt.TestSuite</code> class which is used as superclass
     * of the Assertion tests.
     */
    public static final String ASSERTION_SUITE_SUPERCLASS = "com.zalnoren.tee.tfw.asrt.TestSuite"; //$NON-NLS-1$
    /**
     * <code>com.zalnoren.tee.tfw.asrt.Test</code> interface.
     */
    public static final String ASSERTION_TEST_INTERFACE_CLASS = "com.zalnoren.tee.tfw.asrt.Test"; //$NON-NLS-1$
    /**
     * <code>com.zalnoren.tee.tfw.asrt.Fixture</code> interface.
     */
    public static final String ASSERTION_TEST_FIXTURE_INTERFACE = "com.zalnoren.tee.tfw.asrt.Fixture"; //$NON-NLS-1$
    /**
     * <code>com.zalnoren.tee.tfw.asrt.TestTemplate</code> class which is used as superclass
     * of the Assertion test cases.
     */
    public static final String ASSERTION_TEST_CASE_SUPERCLASS = "com.zalnoren.tee.tfw.asrt.TestTemplate"; //$NON-NLS-1$

    /**
     * The ID of the <i>org.eclipse.jdt.launching.remoteOsgi.JUnit</i> type of
     * launch configuration.
     */
    public static final String CONFIGURATION_TYPE_ID = "org.eclipse.jdt.launching.remoteOsgi.JUnit"; //$NON-NLS-1$

    /**
     * Java system property for <i>org.eclipse.jdt.junit.PORT</i> used for the
     * JUnit runners.
     */
    public static final String JUNIT_LISTEN_PORT_PROP = "org.eclipse.jdt.junit.PORT"; //$NON-NLS-1$

    /**
     * The key for extra property in the invocator configuration which holds the test bundles
     * which are used during the testing.
     */
    public static final String SELECTED_TEST_BUNDLES = "com.zalnoren.tools.tee.selectedTestBundles"; //$NON-NLS-1$

    /**
     * The key for extra property in the invocator configuration which tells in which view
     * the result of the testing should be presented.
     */
    public static final String SHOW_IN_PROP = "com.zalnoren.tools.tee.results.showin"; //$NON-NLS-1$
    /**
     * A value for SHOW_IN_PROP that presents the results in the JUnit view.
     */
    public static final String SHOW_IN_JUNIT_VIEW = "ShowInJUnitView"; //$NON-NLS-1$
    /**
     * A value for SHOW_IN_PROP that presents the results in a web browser instead.
     */
    public static final String SHOW_IN_WEB_BROWSER = "ShowInWebBrowser"; //$NON-NLS-1$
}
