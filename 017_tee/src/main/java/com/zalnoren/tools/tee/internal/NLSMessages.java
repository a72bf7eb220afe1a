/*
 * Loads the plug-in's localized UI strings into the public static String fields below. The static
 * block runs when the class is first initialized, so reading any field triggers the load first.
 * NLS reads the properties bundle named by BUNDLE_NAME and gives each value to the field whose
 * name matches its key exactly. A field whose key is absent from the bundle gets a placeholder
 * text from NLS instead of its message, so renaming a field also requires renaming its key in the
 * bundle.
 */
package com.zalnoren.tools.tee.internal;

import org.eclipse.osgi.util.NLS;

/**
 * The class used for defining UI messages for this plug-in.
 */
public final class NLSMessages extends NLS {

	/**
	 * Logged by the Activator's test-run listener when ending a finished remote launch throws a
	 * DebugException. It is not logged when the exception's status equals the cancel status.
	 */
	public static String Activator_FailedToTerminateLaunchErr;

	/**
	 * These fields must stay public, static and non-final, because NLS assigns them by reflection
	 * while the class is initialized; a final field could not receive its value.
	 */
	public static String NewProjWizard_Title;
	public static String NewProjWizard_Err_CantFindProject;

	public static String NewProjPage_Description;
	public static String NewProjPage_LabelProjectName;
	public static String NewProjPage_GroupContents;
	public static String NewProjPage_ChkDefaultLocation;
	public static String NewProjPage_LabelLocation;
	public static String NewProjPage_BtnBrowse;
	public static String NewProjPage_GroupProperties;
	public static String NewProjPage_LabelTestCaseName;
	public static String NewProjPage_TooltipTestCaseName;
	public static String NewProjPage_LabelTestCaseVersion;
	public static String NewProjPage_TooltipTestCaseVersion;
	public static String NewProjPage_BrowseLocationDlgMsg;
	public static String NewProjPage_TestSelection;
	public static String NewProjPage_TestCaseType;
	public static String NewProjPage_TestSuiteType;
	public static String NewProjPage_EEText;
	public static String NewProjPage_SelectEEBtnText;
	public static String NewProjPage_TestingFramework;
	public static String NewProjPage_Junit3TFWName;
	public static String NewProjPage_Junit4TFWName;
	public static String NewProjPage_AssertionTFWName;
	public static String NewProjPage_ErrInvalidEE;
	public static String NewProjPage_ErrProjectName;
	public static String NewProjPage_ErrLocation;
	public static String NewProjPage_ErrLocationNotEmpty;
	public static String NewProjPage_ErrTestCaseName;
	public static String NewProjPage_ErrTestCaseVersion;

	public static String NewTEETestCasePage_SetAsDefaultTc;
	public static String NewTEETestCasePage_Title;
	public static String NewTEETestCasePage_Description;
	public static String NewTEETestCasePage_SelectSuperClass;
	public static String NewTEETestCasePage_ChooseTypeText;
	public static String NewTEETestCasePage_ErrSuperClassEmpty;
	public static String NewTEETestCasePage_ErrSuperClassNotExists;
	public static String NewTEETestCasePage_ErrSuperClassIsInterface;
	public static String NewTEETestCasePage_ErrInvalidJUni3Test;

	public static String NewTEETestCasePage_MethodStubSetUpClass;
	public static String NewTEETestCasePage_MethodStubTearDownClass;
	public static String NewTEETestCasePage_MethodStubSetUp;
	public static String NewTEETestCasePage_MethodStubTearDown;
	public static String NewTEETestCasePage_MethodStubConstructor;
	public static String NewTEETestCasePage_Method_StubLabel;

	public static String NewTEETestCasePage_NewJUnit3Test;
	public static String NewTEETestCasePage_NewJUnit4Test;
	public static String NewTEETestCasePage_NewAssertionTest;

	public static String NewTestCaseWizard_NewTEETcTitle;

	public static String NewTEETestSuitePage_Title;
	public static String NewTEETestSuitePage_Description;
	public static String NewTEETestSuitePage_BeginTaskJUnit3;
	public static String NewTEETestSuitePage_BeginTaskJUnit4;
	public static String NewTEETestSuitePage_BeginTaskAssertion;
	public static String NewTEETestSuitePage_Update;
	public static String NewTEETestSuitePage_CouldNotUpdate;
	public static String NewTEETestSuitePage_SetAsDefaultTs;
	public static String NewTEETestSuitePage_ClassesInSuiteLabel;
	public static String NewTEETestSuitePage_SelectAll;
	public static String NewTEETestSuitePage_DeselectAll;
	public static String NewTEETestSuitePage_CreateTypeBeginTask;
	public static String NewTEETestSuitePage_CreateTypeUpdateErrorDialogTitle;
	public static String NewTEETestSuitePage_CreateTypeUpdateErrorDialogMessage;
	public static String NewTEETestSuitePage_ClassesInSuiteErrorNoTestClassesSelected;
	public static String NewTEETestSuitePage_TypeNameErrorNameEmpty;
	public static String NewTEETestSuitePage_TypeNameErrorNameQualified;
	public static String NewTEETestSuitePage_TypeNameEerrorNameNotValid;
	public static String NewTEETestSuitePage_TypeNameErrorNameNameDiscouraged;
	public static String NewTEETestSuitePage_TypeNameExistsJUnit3;
	public static String NewTEETestSuitePage_TypeNameExistsJUnit4;
	public static String NewTEETestSuitePage_TypeNameExistsAssertion;
	public static String NewTEETestSuitePage_TypeNameErrorFiltered;
	public static String NewTEETestSuitePage_CannotUpdateDialogTitle;
	public static String NewTEETestSuitePage_CannotUpdateDialogMessageJUnit3;
	public static String NewTEETestSuitePage_CannotUpdateDialogMessageJUnit4;
	public static String NewTEETestSuitePage_CannotUpdateDialogMessageAssertion;

	public static String NewTEETestSuitePage_NewJunit3Suite;
	public static String NewTEETestSuitePage_NewJunit4Suite;
	public static String NewTEETestSuitePage_NewAssertionSuite;

	public static String NewTEETestSuitePage_TreeCaptionClassSelected;
	public static String NewTEETestSuitePage_TreeCaptionClassesSelected;
	public static String NewTEETestSuitePage_InfiniteRecursion;

	public static String AssertionTestFinder_MessageSearching;

	public static String NewTestSuiteWizard_NewTEETsTitle;
	public static String NewTestSuiteWizard_UnsavedChanges;
	public static String NewTestSuiteWizard_SaveBeforeUpdate;
	public static String NewTestSuiteWizard_ErrCantUpdateTsMethod;
	public static String NewTestSuiteWizard_ErrRepaceTsMethod;

	public static String NewTestWizard_ErrFailedToCreateElement;

	public static String ProjectUtility_ErrNotValidPluginProject;
	public static String ProjectUtility_CleaningMarkers;

	/**
	 * Both messages are used by TestExecutionEventHandler.register. ErrTEEServiceNotAvail becomes
	 * the message of the CoreException thrown when the connector has no TEE manager or no
	 * deployment manager. ErrTEEWebConsoleMissing is logged as a warning, and the handler is not
	 * registered, when the web console bundle is absent or not in the ACTIVE state.
	 */
	public static String TestExecutionEventHandler_ErrTEEServiceNotAvail;
	public static String TestExecutionEventHandler_ErrTEEWebConsoleMissing;

	public static String RefactoringUtil_UpdateTcHeader;
	public static String TestTypeMoveParticipant_Name;
	public static String TestTypeRenameParticipant_Name;
	public static String TestTypePackageRenameParticipant_Name;

	public static String TestMenu_Label;
	public static String TestAction_Testing_To;
	public static String TestAction_Unsupported_Target;

	public static String TEEProjectRenameParticipiant_Name;
	public static String TEEProjectRenameParticipiant_UpdateTEEConfig;
	public static String TEEProjectRenameChange_ErrLaunchConfigNotExists;
	public static String TEEProjectRenameChange_UpdateTEELaunchConfig;

	public static String TestBundleMoveParticipiant_Name;
	public static String TestBundleRenameParticipiant_Name;

	public static String JUnitLaunchConfigurationDelegate_TEEProjectNotExists;
	public static String JUnitLaunchConfigurationDelegate_NoAnyOpenedJavaProjects;
	public static String JUnitLaunchConfigurationDelegate_No_Socket_Available;

	public static String JUnitTab_DownBtnText;
	public static String JUnitTab_UpBtnText;
	public static String JUnitTab_GroupLaunchText;
	public static String JUnitTab_TEEText;
	public static String JUnitTab_SelectProjectText;
	public static String JUnitTab_ProjectSelectionTitle;
	public static String JUnitTab_ProjectSelectionMessage;
	public static String JUnitTab_SelectWsFileText;
	public static String JUnitTab_WsTestSelectionTitle;
	public static String JUnitTab_WsTestSelectionMessage;
	public static String JUnitTab_SelectFsText;
	public static String JUnitTab_FsSelectionTitle;
	public static String JUnitTab_FsSelectionMessage;
	public static String JUnitTab_RemoveBtnText;
	public static String JUnitTab_ShowInGroupText;
	public static String JUnitTab_ShowInJUnitViewText;
	public static String JUnitTab_ShowInWebBrowserText;
	public static String JUnitTab_ErrTestNotSpecified;
	public static String JUnitTab_ErrTestNotExists;
	public static String JUnitTab_ErrNotValidJavaProject;
	public static String JUnitTab_ErrNotValidTEETest;


	public static String JUnitShortcut_LauncherNotFound;

	public static String TestProjectSelectionUtil_ChooseSourceFolder;
	public static String TestProjectSelectionUtil_SourceFolderSelection;

	public static String TEEProjectManifestChecker_UnknownTestingFramework;
	public static String TEEProjectManifestChecker_ClassNotFoundInProjectCp;
	public static String TEEProjectManifestChecker_InvalidSpace;
	public static String TEEProjectManifestChecker_InvalidColon;
	public static String TEEProjectManifestChecker_ClassNotFound;
	public static String TEEProjectManifestChecker_TestClassNotValidJUnit3;
	public static String TEEProjectManifestChecker_TestClassNotValidJUnit4;
	public static String TEEProjectManifestChecker_TestClassNotValidAssertion;
	public static String TEEProjectManifestChecker_UnsupportedTestClass;
	public static String TEEProjectManifestChecker_InvalidValueForHeader;
	public static String TEEProjectManifestChecker_MissingRequiredHeader;
	public static String TEEProjectManifestChecker_InvalidHeader;
	public static String TEEProjectManifestChecker_ValidatingHeader;

	public static String CreateNewTestClassResolution_CreateNewTestSuite;
	public static String CreateNewTestClassResolution_CreateNewTestCase;
	public static String MissingTEEHeaderResolution_AddDefaultHeaderValue;
	public static String SelectStandardTWFResolution_SelectTFW;
	public static String SelectTestClassResultion_SelectExistingClass;
	public static String SelectTestClassResultion_SelectType;

	/**
	 * Base name of the properties bundle, resolved through this class's loader as
	 * com/zalnoren/tools/tee/internal/messages.properties. NLS prefers a locale-specific variant
	 * of that file, such as messages_de.properties under a German locale, for the keys it
	 * contains.
	 */
	private static final String BUNDLE_NAME = "com.zalnoren.tools.tee.internal.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
	}

}
