package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TFWId;
import com.zalnoren.tools.tee.internal.UIImage;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.SourceRange;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.util.JavaConventionsUtil;
import org.eclipse.jdt.internal.junit.util.JUnitStubUtility;
import org.eclipse.jdt.internal.junit.util.Resources;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

final class NewTEETestSuitePage extends NewTEEBasePage {	
	/**
	 * The markers are written after "//", so they stay line comments in the generated code and
	 * still compile.
	 */
	public static final String JUNIT_NON_COMMENT_END_MARKER = "$JUnit-END$"; //$NON-NLS-1$
	public static final String JUNIT_NON_COMMENT_START_MARKER = "$JUnit-BEGIN$"; //$NON-NLS-1$
	public static final String ASSERTION_NON_COMMENT_END_MARKER = "$ASSERT-END$"; //$NON-NLS-1$
	public static final String ASSERTION_NON_COMMENT_START_MARKER = "$ASSERT-BEGIN$"; //$NON-NLS-1$
	private static final String ALL_TESTS = "AllTests"; //$NON-NLS-1$
	private static final String COMMENT_START = "//"; //$NON-NLS-1$
	
	private static final String PAGE_NAME= "NewTEETestSuitePage"; //$NON-NLS-1$	
	private static final String CLASSES_IN_SUITE= PAGE_NAME + ".classesinsuite"; //$NON-NLS-1$
	
	private CheckboxTableViewer classesInSuiteTable;
	private IStatus classesInSuiteStatus;
	private Label selectedClassPanel;
	
	// is set if the class updates or creates
	private boolean updateExistingClass;
	
	// fields for setting as default.
	private boolean setAsDefault;
	private Button setAsDefaultTest;

	public NewTEETestSuitePage(boolean aStandAlone) {
		// The order of these labels defines tfwIndex: 0 is JUnit 3, 1 is JUnit 4, 2 is assertion.
		super(true, PAGE_NAME, aStandAlone, new String[] {
				NLSMessages.NewTEETestSuitePage_NewJunit3Suite, NLSMessages.NewTEETestSuitePage_NewJunit4Suite, 
				NLSMessages.NewTEETestSuitePage_NewAssertionSuite});
		setTitle(NLSMessages.NewTEETestSuitePage_Title);
		setDescription(NLSMessages.NewTEETestSuitePage_Description);
		classesInSuiteStatus= Status.OK_STATUS;
	}
	
	public Image getImage() {
		return UIImage.getImage("/icons/wizban/newsuite_wiz.png"); //$NON-NLS-1$
	}

	/*
	 * @see WizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// The table is refreshed only while the page is shown, so changes made on other pages are
		// picked up.
		super.setVisible(visible);
		if (visible) {
			setFocus();
			
			updateClassesInSuiteTable();
			handleAllFieldsChanged();
		}
	}

	/*
	 * @see org.eclipse.jdt.ui.wizards.NewTypeWizardPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// do not call super
		initializeDialogUnits(parent);

		Composite composite= new Composite(parent, SWT.NONE);
		int nColumns= 4;
		
		GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;		
		composite.setLayout(layout);
	
	    createTestFrameworkControls(composite, nColumns);
		createContainerControls(composite, nColumns);
		createPackageControls(composite, nColumns);		
		createTypeNameControls(composite, nColumns);
		createClassesInSuiteControl(composite, nColumns);
		createDefaultTcControls(composite, nColumns);

		setControl(composite);  

		Dialog.applyDialogFont(composite);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "org.eclipse.jdt.junit.new_testsuite_wizard_page2_context"); //$NON-NLS-1$
	}

	
	/**
	 * Returns if the test suite is to be added as default or not.
	 * @return true if set as default
	 */
	public boolean getDefault() {
		return this.setAsDefault;
	}

	/**
	 * The wizard owning this page is responsible for calling this method with the
	 * current selection. The selection is used to initialize the fields of the wizard 
	 * page.
	 * 
	 * @param selection used to initialize the fields
	 */
	public void init(IStructuredSelection selection, TFWId tfw) {
		
		IJavaElement jelem= getInitialJavaElement(selection);
		// With nothing selected, no project is passed, and the given framework id alone decides
		// the framework.
		updateTestingFramework(jelem != null ? jelem.getJavaProject() : null, tfw, true);
		
		initContainerPage(jelem);
		initSuitePage(jelem);
		updateStatus(getStatusList());
	}
	
	/**
	 * Returns if the supplied class has been updated due to selection or creating new
	 *  @return true if suite class is re/created
	 */
	public boolean hasUpdatedExistingClass() {
		return this.updateExistingClass;
	}
	
	/**
	 * @see org.eclipse.jdt.ui.wizards.NewTypeWizardPage#createType(IProgressMonitor)
	 */
	public void createType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		IPackageFragment pack= getPackageFragment();
		// Whether the unit already exists decides between creating a new suite and updating the
		// markers or annotation of the existing one.
		ICompilationUnit cu = pack.getCompilationUnit(getTypeName() + ".java"); //$NON-NLS-1$
		if (!cu.exists()) {
			super.createType(monitor);
			updateExistingClass = false;
		} else {
			updateExistingType(cu, monitor);
			updateExistingClass = true;
		}
	}	
	
	/*
	 * @see NewContainerWizardPage#containerChanged()
	 */
	protected IStatus containerChanged() {
		// When not stand-alone, the container controls are never created, so the stored status is
		// returned without checking again.
		if (!standAlone) {
			return fContainerStatus;
		}
		IStatus status= super.containerChanged();
		if (status != null &&
				(status.matches(IStatus.ERROR) 
				|| status.matches(IStatus.CANCEL)))
			return status;
			
		IJavaProject javaPr = getJavaProject();
		
		// Only PDE plug-in projects are accepted as the target container.
		if (javaPr != null && 
				!ProjectUtility.isPDEProject(javaPr.getProject())) {
        		return Activator.newStatus(IStatus.ERROR, NLSMessages.ProjectUtility_ErrNotValidPluginProject, null);
		}
		// The framework is refreshed only for a container status that is not an error, since an
		// error status has already returned above.
		if (status != null && 
				!status.matches(IStatus.ERROR)) {
			updateTestingFramework(javaPr, null, true);
		}	
		return status;
	}

	/*
	 * @see NewTypeWizardPage#handleFieldChanged(String)
	 */
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);
		if (fieldName.equals(PACKAGE) || 
				fieldName.equals(CONTAINER)) {
			updateClassesInSuiteTable();
		} else if (fieldName.equals(CLASSES_IN_SUITE)) {
			// The type name is checked again here, because the recursion check depends on which
			// classes are checked.
			classesInSuiteStatus= classesInSuiteChanged();
			fTypeNameStatus= typeNameChanged();
			updateSelectedClassesLabel();
		}
		updateStatus(getStatusList());
	}
	
	/**
	 * Overrides the method of the superclass. The container controls are
	 * created only in stand-alone mode.
	 */
	protected void createContainerControls(Composite parent, int nColumns) {
		if (standAlone){
			super.createContainerControls(parent, nColumns);
		}	
	}

	/**
	 * Writes the imports and creates the suite method or constructor depending on testing framework
	 * @see NewTypeWizardPage#createTypeMembers(IType,
	 *      ImportsManager, IProgressMonitor)
	 */
	protected void createTypeMembers(IType type, NewTypeWizardPage.ImportsManager imports,
			IProgressMonitor monitor) throws CoreException {
		writeImports(imports);
		// no suite method for JUnit 4 (index 1), which uses annotations instead
		if (1 != tfwIndex) {
			// Assertion suites get a constructor and JUnit 3 suites get a static suite() method;
			// both are built by getSuiteMethodString.
			type.createMethod(getSuiteMethodString(type),
					null, false, null);	
		}
	}
	/*
	 * @see org.eclipse.jdt.ui.wizards.NewTypeWizardPage#constructCUContent(ICompilationUnit
	 *      , String, String)
	 */
	protected String constructCUContent(ICompilationUnit cu, String typeContent,
			String lineDelimiter) throws CoreException {
		// The JUnit 4 annotations are put in front of the type text before the superclass builds
		// the unit, so they end up directly above the class declaration.
		if (1 == tfwIndex) {
			typeContent = addSuiteAnnotations(typeContent, lineDelimiter);
		}
		return super.constructCUContent(cu, typeContent, lineDelimiter);
	}
	
	/*
	 * @see NewTypeWizardPage#typeNameChanged()
	 */
	protected IStatus typeNameChanged() {
		// The superclass is called for its side effects; its returned status is not used, and the
		// checks below build their own.
		super.typeNameChanged();
		IStatus status;
		String typeName= getTypeName();
		// must not be empty
		if (typeName.length() == 0) {
			status= Activator.newStatus(IStatus.ERROR,
					NLSMessages.NewTEETestSuitePage_TypeNameErrorNameEmpty, null);
			return status;
		}
		if (typeName.indexOf('.') != -1) {
			status= Activator.newStatus(IStatus.ERROR,
					NLSMessages.NewTEETestSuitePage_TypeNameErrorNameQualified, null);
			return status;
		}

		IJavaProject project= getJavaProject();
		status= JavaConventionsUtil.validateJavaTypeName(typeName, project);
		if (status.getSeverity() == IStatus.ERROR) {
			status= Activator                                                                                                              .newStatus(
					IStatus.ERROR,
					NLSMessages.NewTEETestSuitePage_TypeNameEerrorNameNotValid
							+ status.getMessage(), null);
			return status;
		}
		if (status.getSeverity() == IStatus.WARNING) {
			status= Activator
					.newStatus(
							IStatus.WARNING,
							NLSMessages.NewTEETestSuitePage_TypeNameErrorNameNameDiscouraged
									+ status.getMessage(), null);
			return status;
		}
		
		// check if after recursion selecting a class which
		// includes the suite itself leads to endless recursion.
		IStatus recursiveSuiteInclusionStatus= checkRecursiveTestSuiteInclusion();
		if (!recursiveSuiteInclusionStatus.isOK()) {
			return recursiveSuiteInclusionStatus;
		}
		// must not exist
		IPackageFragment pack= getPackageFragment();
		if (pack != null) {
			ICompilationUnit cu= pack.getCompilationUnit(typeName      + ".java"); //$NON-NLS-1$
			// An existing unit is only a warning, not an error, because createType then updates
			// that file instead of creating it.
			if (cu.exists()) {
				if (0 == tfwIndex) {
					status= Activator                                                                                                                   .newStatus(
							IStatus.WARNING,
							NLSMessages.NewTEETestSuitePage_TypeNameExistsJUnit3, null);
					return status;
				}else if (1 == tfwIndex) {
						status= Activator                                                                                                                   .newStatus(
								IStatus.WARNING,
								NLSMessages.NewTEETestSuitePage_TypeNameExistsJUnit4, null);
						return status;
				
				}else if (2 == tfwIndex) {
					status= Activator                                                                                                                   .newStatus(
							IStatus.WARNING,
							NLSMessages.NewTEETestSuitePage_TypeNameExistsAssertion, null);
					return status;
				}
			}
			// The filter check also runs when the unit does not exist yet.
			IResource resource= cu.getResource();
			if (resource != null) {
				if (!ResourcesPlugin.getWorkspace()
						.validateFiltered(resource).isOK()) {
					status= Activator                                                                                                               .newStatus(
							IStatus.ERROR,
							NLSMessages.NewTEETestSuitePage_TypeNameErrorFiltered, null);
					return status;
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/*
	 * @see NewContainerWizardPage#chooseContainer()
	 */
	protected IPackageFragmentRoot chooseContainer() {
		return TestProjectSelectionUtil.selectSourceContainer(getShell(), 
				getPackageFragmentRoot());
	}
	
	/*
	 * @see NewTEEBasePage#testingFrameworkChanged()
	 * tfwIndex: 0 - JUnit 3, 1 - JUnit 4, 2 - assertion
	 */
	protected void testingFrameworkChanged() {
		if (classesInSuiteTable != null) {
			IContentProvider contentProvider = classesInSuiteTable
					.getContentProvider();
			if (contentProvider instanceof TestClassContentProvider) {
				TestClassContentProvider provider = (TestClassContentProvider) contentProvider;
				if (0 == tfwIndex) {
					provider.setTFW(TFWId.JUNIT_3);
				} else if (1 == tfwIndex) {
					provider.setTFW(TFWId.JUNIT_4);
				} else if (2 == tfwIndex){
					provider.setTFW(TFWId.ASSERTION);
				}
			}
		}
		// JUnit 3 and 4 suites extend Object. Assertion suites extend the framework TestSuite,
		// which the generated constructor calls with super(name, null).
		if (0 == tfwIndex) {
			setSuperClass("java.lang.Object", true); //$NON-NLS-1$
		} else if (1 == tfwIndex) {
			setSuperClass("java.lang.Object", true); //$NON-NLS-1$
		} else if (2 == tfwIndex) {
			setSuperClass("com.zalnoren.tee.tfw.asrt.TestSuite", true); //$NON-NLS-1$
		}
		// The content provider has been switched to the new framework first, so the refreshed
		// table lists classes for that framework.
		updateClassesInSuiteTable();
	}		
	
	private void initSuitePage(IJavaElement jelem) {
		if (jelem != null) {
			IPackageFragment pack = (IPackageFragment) jelem
					.getAncestor(IJavaElement.PACKAGE_FRAGMENT);
			IJavaProject project = jelem.getJavaProject();
			setPackageFragment(pack, true);
			boolean addComments = StubUtility.doAddComments(project);
			setAddComments(addComments, true);
		}
		// Every suite starts as AllTests, and its status is computed at once so the page shows the
		// right state before any edit.
		setTypeName(ALL_TESTS, true);
		fTypeNameStatus = typeNameChanged();

	}
	
	private IStatus[] getStatusList() {
		return new IStatus[] { fContainerStatus, fPackageStatus,
				fTypeNameStatus, classesInSuiteStatus };
	}
	
	/**
	 * PACKAGE and CONTAINER refresh the table and check all classes. Only then can
	 * CLASSES_IN_SUITE and TYPENAME compute statuses from that selection.
	 */
	private void handleAllFieldsChanged() {
		handleFieldChanged(PACKAGE);
		handleFieldChanged(CONTAINER);
		handleFieldChanged(CLASSES_IN_SUITE);
		handleFieldChanged(TYPENAME);
	}
	
	private void updateClassesInSuiteTable() {
		if (classesInSuiteTable != null) {
			IPackageFragment pack = getPackageFragment();
			if (pack == null) {
				IPackageFragmentRoot root = getPackageFragmentRoot();
				// Before a source folder is chosen, the table keeps its previous input.
				if (root == null) {
					return;
				}
				// With no package chosen, the default package of the source folder is listed.
				pack = root.getPackageFragment(""); //$NON-NLS-1$
			}
			classesInSuiteTable.setInput(pack);
			// Every refresh checks all classes again, so a selection made earlier is lost when the
			// package or container changes.
			classesInSuiteTable.setAllChecked(true);
			updateSelectedClassesLabel();
		}
	}

	private void createClassesInSuiteControl(Composite parent, int nColumns) {
		// The controls are built once; later calls add nothing.
		if (classesInSuiteTable == null) {
			Label label = new Label(parent, SWT.LEFT);
			label.setText(NLSMessages.NewTEETestSuitePage_ClassesInSuiteLabel);
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.horizontalSpan = nColumns;
			label.setLayoutData(gd);

			classesInSuiteTable = CheckboxTableViewer.newCheckList(parent,
					SWT.BORDER);
			gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
			gd.heightHint = 80;
			// The table leaves the last of the columns to the button container.
			gd.horizontalSpan = nColumns - 1;
			classesInSuiteTable.getTable().setLayoutData(gd);
			classesInSuiteTable.setContentProvider(new TestClassContentProvider(
					getTestingFramework()));
			classesInSuiteTable.setLabelProvider(new JavaElementLabelProvider());
			classesInSuiteTable
					.addCheckStateListener(new ICheckStateListener() {
						/*
						 * (non Javadoc)
						 * 
						 * @see
						 * org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
						 */
						public void checkStateChanged(CheckStateChangedEvent event) {
							handleFieldChanged(CLASSES_IN_SUITE);
						}
					});
			// button container
			Composite buttonContainer = new Composite(parent, SWT.NONE);
			gd = new GridData(GridData.FILL_VERTICAL);
			buttonContainer.setLayoutData(gd);
			GridLayout buttonLayout = new GridLayout();
			buttonLayout.marginWidth = 0;
			buttonLayout.marginHeight = 0;
			buttonContainer.setLayout(buttonLayout);

			Button selectAllButton = new Button(buttonContainer, SWT.PUSH);
			selectAllButton.setText(NLSMessages.NewTEETestSuitePage_SelectAll);
			GridData bgd = new GridData(
					GridData.FILL_HORIZONTAL
							| GridData.VERTICAL_ALIGN_BEGINNING);
			selectAllButton.setLayoutData(bgd);
			UIUtils.setButtonWidthHint(selectAllButton);

			selectAllButton.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non Javadoc)
				 * 
				 * @see
				 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent e) {
					classesInSuiteTable.setAllChecked(true);
					handleFieldChanged(CLASSES_IN_SUITE);
				}

			});

			Button deselectAllButton = new Button(buttonContainer, SWT.PUSH);
			deselectAllButton.setText(NLSMessages.NewTEETestSuitePage_DeselectAll);
			bgd = new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING);
			deselectAllButton.setLayoutData(bgd);
			UIUtils.setButtonWidthHint(deselectAllButton);

			deselectAllButton.addSelectionListener(new SelectionAdapter() {
				/*
				 * (non Javadoc)
				 * 
				 * @see
				 * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				public void widgetSelected(SelectionEvent e) {
					classesInSuiteTable.setAllChecked(false);
					handleFieldChanged(CLASSES_IN_SUITE);
				}
			});
			// text for selected check boxes
			selectedClassPanel = new Label(parent, SWT.LEFT
					| SWT.WRAP);
			selectedClassPanel.setFont(parent.getFont());
			updateSelectedClassesLabel();
			gd = new GridData();
			gd.horizontalSpan = 2;
			selectedClassPanel.setLayoutData(gd);
		}
	}
	
	private String getSuiteMethodString(IType type) {
		String typeName = type.getElementName();
		StringBuilder suite= new StringBuilder();
		Object[] selectedClasses= classesInSuiteTable.getCheckedElements();
		
		// Example for type AllTests in assertion mode: "public AllTests() {", then
		// "super(AllTests.class.getName(),null);", then the marker block and "}".
		if (2 == tfwIndex) {
			suite.append("public ").append(typeName).append("() {\n"); //$NON-NLS-1$ //$NON-NLS-2$
			suite.append("super(").append(typeName).append(".class.getName(),null);\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			suite.append(addTestsToSuite(selectedClasses));
			suite.append("\n}"); //$NON-NLS-1$
		} else {
			suite.append("public static Test suite ()"); //$NON-NLS-1$
			suite.append(" {TestSuite suite= new TestSuite("); //$NON-NLS-1$
			suite.append(typeName).append(".class.getName());\n"); //$NON-NLS-1$
			suite.append(addTestsToSuite(selectedClasses));
			suite.append("\nreturn suite;}"); //$NON-NLS-1$
		}
	
		return suite.toString();
	}
		
	private void updateExistingType(ICompilationUnit cu, IProgressMonitor monitor) throws JavaModelException {
		// If the file cannot be edited, this returns without a change, and createType still
		// records the class as updated.
		if (!checkValidateEditStatus(cu, getShell())) {
			return;
		}
		IType suiteType = cu.getType(getTypeName());
		monitor.beginTask(NLSMessages.NewTEETestSuitePage_CreateTypeBeginTask, 10);	
		
		// A JUnit 4 suite can only be updated through an existing SuiteClasses annotation. Without
		// one, an error dialog is shown and the file is left unchanged.
		if (1 == tfwIndex) {
			IAnnotation suiteClasses = suiteType.getAnnotation("SuiteClasses"); //$NON-NLS-1$
			if (suiteClasses.exists()) {
				updateTestCasesInJunit4Suite(new SubProgressMonitor(monitor, 5), cu, suiteClasses, classesInSuiteTable.getCheckedElements());
			}else {
				MessageDialog
						.openError(getShell(),
								NLSMessages.NewTEETestSuitePage_CannotUpdateDialogTitle,
								NLSMessages.NewTEETestSuitePage_CannotUpdateDialogMessageJUnit4);
			}
		} else {
			IMethod suiteMethod = null;
			boolean isAssertion = false;
			if (2 == tfwIndex) {
				// For assertion suites the "suite method" is the no-argument constructor, which
				// carries the type's simple name.
				suiteMethod= suiteType.getMethod(suiteType
						.getElementName(), new String[0]);
				isAssertion = true;
			} else {
				suiteMethod= suiteType.getMethod("suite", new String[0]); //$NON-NLS-1$
				isAssertion = false;
			}
			
			monitor.worked(1);
			String ld= cu.findRecommendedLineSeparator();
			if (suiteMethod.exists()) {
				ISourceRange range= suiteMethod.getSourceRange();
				if (range != null) {
					try {

						IDocument fullSource = new Document(cu.getBuffer()
								.getContents());
						String originalContent = fullSource
								.get(range.getOffset(), range.getLength());
						SourceRange classListRange = NewTEETestSuitePage
								.getTestSuiteClassListRange(originalContent, isAssertion);
						// This range is only used to check that both markers are present.
						// updateTestCasesInSuite computes it again from fresh source.
						if (classListRange != null) {
							updateTestCasesInSuite(new SubProgressMonitor(
									monitor, 5), cu, suiteMethod,
									classesInSuiteTable.getCheckedElements());
						} else {
							// Without both markers the method is left as it is, and the dialog
							// shows the two marker texts the user must add.
							MessageDialog
									.openError(
											getShell(),
											NLSMessages.NewTEETestSuitePage_CannotUpdateDialogTitle,
											MessageFormat
													.format(
															(isAssertion) ? NLSMessages.NewTEETestSuitePage_CannotUpdateDialogMessageAssertion
																	: NLSMessages.NewTEETestSuitePage_CannotUpdateDialogMessageJUnit3.toString(),
															new Object[] {
																	NewTEETestSuitePage
																			.getStartMarker(isAssertion),
																	NewTEETestSuitePage
																			.getEndMarker(isAssertion) }));
						}
					} catch (BadLocationException e) {
					}
				} else {
					MessageDialog
							.openError(
									getShell(),
									NLSMessages.NewTEETestSuitePage_CreateTypeUpdateErrorDialogTitle,
									NLSMessages.NewTEETestSuitePage_CreateTypeUpdateErrorDialogMessage);
				}
			} else {
				// When the suite method or constructor is missing, a full one is generated. The
				// whole unit is then reformatted and saved.
				suiteType.createMethod(getSuiteMethodString(suiteType),
						null, true, monitor);
				String originalContent = cu.getSource();
				monitor.worked(2);
				String formattedContent = JUnitStubUtility
						.formatCompilationUnit(cu.getJavaProject(),
								originalContent, ld);
				cu.getBuffer().setContents(formattedContent);
				monitor.worked(1);
				// This save passes false as the force flag, while the marker and annotation
				// updates pass true.
				cu.save(new SubProgressMonitor(monitor, 1), false);
			}
		}

		monitor.done();
	}

	private IStatus classesInSuiteChanged() {
		// An empty selection is a warning, not an error, so the page can still finish.
		if (classesInSuiteTable.getCheckedElements().length <= 0) {
			return Activator
					.newStatus(
							IStatus.WARNING,
							NLSMessages.NewTEETestSuitePage_ClassesInSuiteErrorNoTestClassesSelected,
							null);

		}
		return Status.OK_STATUS;
	}
	
	/*
	 * Update the message of the dialog to reflect the current number of test
	 * cases.
	 */
	private void updateSelectedClassesLabel() {
		int noOfClassesChecked= classesInSuiteTable.getCheckedElements().length;

		// Picks the singular caption only for exactly one checked class; zero uses the plural.
		String key= noOfClassesChecked == 1 ? NLSMessages.NewTEETestSuitePage_TreeCaptionClassSelected
				: NLSMessages.NewTEETestSuitePage_TreeCaptionClassesSelected;
		selectedClassPanel.setText(
				MessageFormat.format(key, new Object[] { 
				new Integer(noOfClassesChecked)}));
	}
		
	private IStatus checkRecursiveTestSuiteInclusion() {
		if (classesInSuiteTable == null) {
			return Status.OK_STATUS;
		}
		String typeName= getTypeName();
		Object[] checkedClasses= classesInSuiteTable.getCheckedElements();
	
		for (int i= 0; i < checkedClasses.length; i++) {
			IType checkedClass= (IType) checkedClasses[i];
			// Classes are compared by simple name only.
			if (checkedClass.getElementName().equals(typeName)) {
				return Activator
						.newStatus(IStatus.WARNING,
								NLSMessages.NewTEETestSuitePage_InfiniteRecursion,
								null);

			}
		}
		
		return Status.OK_STATUS;
	}
	
	private void writeImports(NewTypeWizardPage.ImportsManager imports) {
		if (2 == tfwIndex) {
			imports.addImport("com.zalnoren.tee.tfw.asrt.TestClass"); //$NON-NLS-1$
			imports.addImport("com.zalnoren.tee.tfw.asrt.TestSuite"); //$NON-NLS-1$
		} else {
			if (0 == tfwIndex) {
				imports.addImport("junit.framework.Test"); //$NON-NLS-1$
				imports.addImport("junit.framework.TestSuite"); //$NON-NLS-1$
			}else if (1 == tfwIndex) {
				imports.addImport("org.junit.runner.RunWith"); //$NON-NLS-1$
				imports.addImport("org.junit.runners.Suite"); //$NON-NLS-1$
				imports.addImport("org.junit.runners.Suite.SuiteClasses"); //$NON-NLS-1$
			}
		}
	}
	
	// the setAsDefaultTab controls.
	private void createDefaultTcControls(Composite composite, int nColumns) {
		Composite inner  = new Composite(composite, SWT.NONE);
		inner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,  false, false, nColumns, 1));
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		inner.setLayout(layout);
		
		// Outside stand-alone mode, the suite is set as default unless the user unchecks it.
		setAsDefault = !standAlone;
		setAsDefaultTest = new Button(inner, SWT.CHECK);
		setAsDefaultTest.setText(NLSMessages.NewTEETestSuitePage_SetAsDefaultTs);
		setAsDefaultTest.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, true, 1, 1));
		setAsDefaultTest.setSelection(setAsDefault);
		setAsDefaultTest.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAsDefault = ((Button)e.widget).getSelection();
			}
		});
	}

	/**
	 * Replaces the content between the start and the end marker in the suite
	 * method with the selected elements.
	 * 
	 * @param monitor Progress monitor to show the progress in the UI.
	 * @param testSuite Compilation unit of the test suite for the replacement.
	 * @param suiteMethod Method that contains the start and the end marker.
	 * @param selectedTestCases Elements that should be saved in the test suite.
	 * @throws JavaModelException if the replacement isn't successful.
	 */
	private void updateTestCasesInSuite(IProgressMonitor monitor, ICompilationUnit testSuite, IMethod suiteMethod, Object[] selectedTestCases) throws JavaModelException {
		try {
			boolean isAssertion = 2 == tfwIndex;
			monitor.beginTask((isAssertion ? NLSMessages.NewTEETestSuitePage_BeginTaskAssertion : 
					NLSMessages.NewTEETestSuitePage_BeginTaskJUnit3), 5);

			ISourceRange range = suiteMethod.getSourceRange();
			IDocument fullSource = new Document(testSuite.getBuffer().getContents());
			String originalContent = fullSource
					.get(range.getOffset(), range.getLength());
			StringBuffer source = new StringBuffer(originalContent);

			SourceRange classRange = NewTEETestSuitePage.getTestSuiteClassListRange(source
					.toString(), isAssertion);

			if (classRange != null) {
				monitor.worked(1);
				// These offsets are relative to the suite method text, not to the whole file. The
				// edited method is written back into the full document at the method's own range.
				source.replace(classRange.getOffset(), classRange.getOffset()
						+ classRange.getLength(), addTestsToSuite(selectedTestCases));

				// The method text is replaced as a whole, so its range must still match the buffer
				// contents read above.
				fullSource.replace(range.getOffset(), range.getLength(), source
						.toString());
				monitor.worked(1);
				String formattedContent = JUnitStubUtility.formatCompilationUnit(
						testSuite.getJavaProject(), fullSource.get(), testSuite
								.findRecommendedLineSeparator());
				IBuffer buf = testSuite.getBuffer();
				// The whole buffer is swapped for the formatted text, because formatting may move
				// any part of the file.
				buf.replace(0, buf.getLength(), formattedContent);
				monitor.worked(1);
				testSuite.save(new SubProgressMonitor(monitor, 1), true);
				monitor.worked(1);

			}

		} catch (BadLocationException e) {

		} finally {
			monitor.done();
		}

	}
	
	/**
	 * Creates the String that is saved between the start and the end marker
	 * and contains all tests cases.
	 * 
	 * @param selectedClasses Selected classes that the suite contains.
	 * @return String Content of the method.
	 */
	private String addTestsToSuite(Object[] selectedClasses) {
		StringBuilder suite= new StringBuilder();

		boolean isAssertion = 2 == tfwIndex;
		suite.append(getStartMarker(isAssertion) + "\n");		 //$NON-NLS-1$
		// Elements that are not ITypes are skipped. An empty selection still yields the start and
		// end markers with nothing between them.
		for (Object selectedClass : selectedClasses) {
			if (selectedClass instanceof IType) {
				IType testType = (IType) selectedClass;
				if (isAssertion) {
					try {
						// Assertion test cases are added as instances. Any other type is wrapped
						// in a TestClass built from its class name.
						if (ProjectUtility.isAssertionTestCase(testType)) {
							suite.append("add(new ").append(testType.getElementName()).append("());");  //$NON-NLS-1$  //$NON-NLS-2$	
						}else {
							suite.append("add(new TestClass(null, ").append(testType.getElementName())  //$NON-NLS-1$
							.append(".class.getName(), null, false));");  //$NON-NLS-1$
						}
					} catch (JavaModelException e) {
						Activator.error(e.getMessage(), e);
					}
				}else {
					// A JUnit 3 class that declares its own no-argument suite() is added through
					// it, so its own selection is kept. Otherwise the class is added as a whole.
					IMethod suiteMethod= testType.getMethod("suite", new String[0]); //$NON-NLS-1$ 
					if (!suiteMethod.exists()) {
						suite.append("suite.addTestSuite(").append(testType.getElementName()).append(".class);");  //$NON-NLS-1$ //$NON-NLS-2$ 
					} else {
						suite.append("suite.addTest(").append(testType.getElementName()).append(".suite());");  //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		suite.append("\n" + getEndMarker(isAssertion));  //$NON-NLS-1$ 
		return suite.toString();
	}
	
	/**
	 * Method to update test suites that uses the JUnit4 annotations.
	 * @param monitor a monitor for the progress.
	 * @param testSuite Compilation unit of the test suite.
	 * @param testClassesAnnotation Annotation that defines the suite classes in the suite.
	 * @param selectedTestCases Test cases that are checked.
	 * @throws JavaModelException if the suite couldn't be saved.
	 */
	private static void updateTestCasesInJunit4Suite(IProgressMonitor monitor, ICompilationUnit testSuite, IAnnotation testClassesAnnotation, Object[] selectedTestCases) throws JavaModelException {
		try {
			monitor.beginTask(NLSMessages.NewTEETestSuitePage_BeginTaskJUnit4, 5);		
			ISourceRange range = testClassesAnnotation.getSourceRange();

			IDocument fullSource = new Document(testSuite.getBuffer().getContents());


			StringBuffer source = new StringBuffer();
			monitor.worked(1);
			
			// This rebuilds the whole @SuiteClasses annotation from the checked classes and drops
			// any earlier entries. Example: checked A and B give
			// "@SuiteClasses({A.class,B.class})".
			StringBuffer updateableAnnotations = new StringBuffer("@SuiteClasses({"); //$NON-NLS-1$
			for (int i = 0; i < selectedTestCases.length; i++) {
				if (selectedTestCases[i] instanceof IType) {
					IType testType = (IType) selectedTestCases[i];
					updateableAnnotations.append(testType.getElementName());
					updateableAnnotations.append(".class"); //$NON-NLS-1$
					// Whether a comma follows depends on the position in the array, not on how
					// many types have been written so far.
					if (i < selectedTestCases.length - 1) {
						updateableAnnotations.append(','); 
					}
				}
			}
	
			updateableAnnotations.append("})"); //$NON-NLS-1$
			updateableAnnotations.append("\n"); //$NON-NLS-1$
			
			source.append(updateableAnnotations.toString());
		
			fullSource.replace(range.getOffset(), range.getLength(), source
					.toString());
		
			monitor.worked(1);
			String formattedContent = JUnitStubUtility.formatCompilationUnit(
					testSuite.getJavaProject(), fullSource.get(), testSuite
							.findRecommendedLineSeparator());
			IBuffer buf = testSuite.getBuffer();
			buf.replace(0, buf.getLength(), formattedContent);
			monitor.worked(1);
			testSuite.save(new SubProgressMonitor(monitor, 1), true);
			monitor.worked(1);

		} catch (BadLocationException e) {

		} finally {
			monitor.done();
		}

	}
	
	/**
	 * Method add <code>@RunWith(Suite.class)</code> and <code>@SuiteClass({..})</code> with annotation data
	 * if the test framework is JUnit 4.
	 * @param typeContent Content to the Type.
	 * @param lineDelimiter line delimiter that is used.
	 * @return String String that should be saved in the file.
	 */
	private String addSuiteAnnotations(String typeContent, String lineDelimiter) {
		Object[] checkedElements= classesInSuiteTable.getCheckedElements();
		StringBuffer buffer = new StringBuffer("@RunWith(Suite.class)"); //$NON-NLS-1$
		buffer.append(lineDelimiter);
		buffer.append("@SuiteClasses({"); //$NON-NLS-1$
		for (int i = 0; i < checkedElements.length; i++) {
			if (checkedElements[i] instanceof IType) {
				IType testType = (IType) checkedElements[i];
				buffer.append(testType.getElementName());
				buffer.append(".class"); //$NON-NLS-1$
				if (i < checkedElements.length - 1) {
					buffer.append(','); 
				}
			}
		}

		buffer.append("})"); //$NON-NLS-1$
		buffer.append(lineDelimiter);
		buffer.append(typeContent);
		
		return buffer.toString();
	}
	
	/**
	 * Returns the start marker of the suite between the generated pieces of code
	 * @param aIsAssertion indicates if the start marker is for assertion or junit 3 framework
	 * @return String the start marker of the suite between the generated pieces of code
	 */
	public static String getStartMarker(boolean aIsAssertion) {
		return COMMENT_START + ((aIsAssertion)?ASSERTION_NON_COMMENT_START_MARKER:JUNIT_NON_COMMENT_START_MARKER);
	}
	
	/**
	 * Returns the end marker of the suite between the generated pieces of code
	 * @param aIsAssertion indicates if the start marker is for assertion or junit 3 framework
	 * @return String the end marker of the suite between the generated pieces of code
	 */
	public static String getEndMarker(boolean aIsAssertion) {
		return COMMENT_START + ((aIsAssertion)?ASSERTION_NON_COMMENT_END_MARKER:JUNIT_NON_COMMENT_END_MARKER);
	}
	
	/**
	 * Calculates the index and the length of code between the start and the end marker
	 * @param source String the source code
	 * @param isAssertion indicates if the start marker is for assertion or junit 3 framework
	 * @return SourceRange that contains the index and length of code between the start and the end marker
	 */
	public static SourceRange getTestSuiteClassListRange(String source, boolean isAssertion) {
		int start = source.indexOf(getStartMarker(isAssertion));
		if (start <= -1) {
			return null;
		}
		// The start marker itself begins with the comment sign, so the range starts at that
		// comment sign. Example: in "x//$JUnit-BEGIN$\nA\n//$JUnit-END$y" start is 1, the end
		// marker is at 19 and is 13 long, so the range is (1, 31) and ends just before "y".
		start = source.lastIndexOf(COMMENT_START, start);
		if (start <= -1) {
			return null;
		}
		String nonCommentEndMarker = getEndMarker(isAssertion);
		// The end marker is searched from the start position on, so an end marker that comes
		// before the start marker is ignored.
		final int end = source.indexOf(
				nonCommentEndMarker, start);
		if (end <= -1) {
			return null;
		}
		// The range covers both markers, not only the lines between them. This is why
		// addTestsToSuite writes the markers again, which keeps them in place after every update.
		return new SourceRange(start, (end + nonCommentEndMarker.length()) - start);
	}
	
	private static boolean checkValidateEditStatus(ICompilationUnit testSuiteCu, Shell shell) {
		IFile fileToModify = (IFile) testSuiteCu.getResource();
		IFile[] filesToModify = new IFile[] { fileToModify };
		// The file must be in sync with the file system and made committable before it is edited.
		// If either check fails, an error dialog is shown and false is returned.
		IStatus status = Resources.checkInSync(filesToModify);
		if (status.isOK()) {
			status = Resources.makeCommittable(filesToModify, null);
		}
		if (status.isOK()) {
			return true;			
		}	
		ErrorDialog.openError(shell, NLSMessages.NewTEETestSuitePage_Update, 
				NLSMessages.NewTEETestSuitePage_CouldNotUpdate, status);
		return false;
	}
}
