/*
 * Wizard page that collects the location, name, superclass and optional method stubs for a new
 * test class, then generates that class in one of three styles selected by tfwIndex. Style 0
 * extends junit.framework.TestCase, style 1 uses java.lang.Object with JUnit 4 annotations, and
 * style 2 extends TestTemplate. createControl builds the widgets, and each stub checkbox is
 * mirrored in a boolean field and in dialog settings. After every field change the status hooks
 * revalidate the page. At finish, createType may first add the Fixture interface, and
 * createTypeMembers then emits the constructor, setup and teardown stubs and, for style 0, a
 * BundleContext field.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TFWId;
import com.zalnoren.tools.tee.internal.UIImage;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.junit.util.JUnitStubUtility;
import org.eclipse.jdt.internal.ui.refactoring.contentassist.JavaTypeCompletionProcessor;
import org.eclipse.jdt.ui.CodeGeneration;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.osgi.framework.BundleContext;

/**
 * New TEE Test Case wizard page.
 */
@SuppressWarnings("restriction")
final class NewTEETestCasePage extends NewTEEBasePage {
	/**
	 * Identifier used both for the BundleContext constructor parameter written for style 2 and for
	 * the public field added for style 0.
	 */
	private static final String BC_FIELD_NAME = "context";
	private static final String PAGE_NAME = "NewTEETestCasePage"; //$NON-NLS-1$

	/**
	 * Dialog-settings keys that remember each stub checkbox between wizard runs;
	 * restoreWidgetValues reads them and saveWidgetValues writes them.
	 */
	private static final String STORE_SETUP= "NewTEETestCasePage.USE_SETUP"; //$NON-NLS-1$
	private static final String STORE_SETUP_CLASS= "NewTEETestCasePage.USE_SETUP_CLASS"; //$NON-NLS-1$
	private static final String STORE_TEARDOWN= "NewTEETestCasePage.USE_TEARDOWN"; //$NON-NLS-1$
	private static final String STORE_TEARDOWN_CLASS= "NewTEETestCasePage.USE_TEARDOWN_CLASS"; //$NON-NLS-1$
	private static final String STORE_CONSTRUCTOR= "NewTEETestCasePage.USE_CONSTRUCTOR"; //$NON-NLS-1$

	/**
	 * Kept pointed at the currently selected package by packageChanged.
	 */
	private final JavaTypeCompletionProcessor classToTestCompletionProcessor;

	/**
	 * Each stub button has a boolean twin that the selection listener, restoreWidgetValues and
	 * updateMethodStubControls keep equal to the button's checked state; createTypeMembers reads
	 * only the booleans.
	 */
	private Button setUpBtn;
	private boolean setUpSelected;
	private Button setUpClassBtn;
	private boolean setUpClassSelected;
	private Button tearDownBtn;
	private boolean tearDownSelected;
	private Button tearDownClassBtn;
	private boolean tearDownClassSelected;
	private Button constructorBtn;
	private boolean constructorSelected;
	/**
	 * Whether the user asked to make this the default test case; read through getDefault and
	 * forced to false for style 2.
	 */
	private Button setAsDefaultBtn;
	private boolean setAsDefault;

	public NewTEETestCasePage(boolean standAlone) {
		super(true, PAGE_NAME, standAlone, new String[] {
				NLSMessages.NewTEETestCasePage_NewJUnit3Test,
				NLSMessages.NewTEETestCasePage_NewJUnit4Test,
				NLSMessages.NewTEETestCasePage_NewAssertionTest});
		setTitle(NLSMessages.NewTEETestCasePage_Title);
		setDescription(NLSMessages.NewTEETestCasePage_Description);
		// Turns on the add-comments option, whose value isAddComments later supplies to every
		// generated stub.
		enableCommentControl(true);
		classToTestCompletionProcessor= new JavaTypeCompletionProcessor(false, false, true);
	}

	@Override
	public Image getImage() {
		return UIImage.getImage("/icons/wizban/newtest_wiz.png"); //$NON-NLS-1$
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Focus is moved each time the page is shown, not only when it is first created.
		if (visible) {
			setFocus();
		}
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite composite= new Composite(parent, SWT.NONE);
		// Every row helper spans its widgets across these four columns.
		int nColumns= 4;

		GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;
		composite.setLayout(layout);

		// The order of these calls is the top-to-bottom order of the rows on the page.
		createTestFrameworkControls(composite, nColumns);
		createContainerControls(composite, nColumns);
		createPackageControls(composite, nColumns);
		createSeparator(composite, nColumns);
		createTypeNameControls(composite, nColumns);
		createSuperClassControls(composite, nColumns);

		// Placed after the superclass row; it also restores the saved checkbox states and then
		// applies the current style's restrictions.
		createMethodStubControls(composite, nColumns);
		createCommentControls(composite, nColumns);
		createSeparator(composite, nColumns);
		// Created last; its update step reads tfwIndex and standAlone to pick the initial checked
		// state.
		createDefaultTcControls(composite, nColumns);

		setControl(composite);
		Dialog.applyDialogFont(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
				"org.eclipse.jdt.junit.new_testcase_wizard_page_context"); //$NON-NLS-1$
		setFocus();
	}

	@Override
	public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
		// For style 2 with setUp or tearDown requested, the superclass is resolved, and unless it
		// already counts as an assertion fixture, the interface list is set to Fixture before the
		// base class builds the type.
		if (2 == tfwIndex && (setUpSelected || tearDownSelected)) {
			IPackageFragmentRoot root= getPackageFragmentRoot();
			// Resolution can return null when the superclass text names no type visible in the
			// project; then no interface is added.
			IType type = resolveClassNameToType(root.getJavaProject(),
					getPackageFragment(), getSuperClass());
			if (type != null && !ProjectUtility.isAssertionFixture(type)) {
				setSuperInterfaces(Arrays
								.asList(new String[] { "com.zalnoren.tee.tfw.asrt.Fixture" }), //$NON-NLS-1$
						false);
			}
		}
		super.createType(monitor);
	}

	public boolean getDefault() {
		return setAsDefault;
	}

	/**
	 * The wizard owning this page is responsible for calling this method with
	 * the current selection.
	 *
	 * @param selection used to initialize the wizard
	 * @param tfw testing framework of the <code>selection</code>
	 */
	public void init(IStructuredSelection selection, TFWId tfw) {
		// The framework is updated from the selection's project first, so container setup, type
		// setup and updateSuperClass(true) all see the right tfwIndex; with no Java element, a
		// null project is passed.
		IJavaElement elem = getInitialJavaElement(selection);
		updateTestingFramework(elem != null ? elem.getJavaProject() : null, tfw, true);
		initContainerPage(elem);
		initTypePage(elem);
		// force=true replaces whatever superclass initTypePage set with the current style's
		// default.
		updateSuperClass(true);
		// Combines the container, package, type name, modifier and superclass statuses into the
		// page message.
		updateStatus(getStatusList());
	}

	@Override
	protected IStatus packageChanged() {
		IStatus status= super.packageChanged();
		// Lets type completion resolve names relative to the package now selected.
		classToTestCompletionProcessor.setPackageFragment(getPackageFragment());
		return status;
	}

	/**
	 * Container controls are only shown in standalone mode
	 */
	@Override
	protected void createContainerControls(Composite parent, int nColumns) {
		// When the page is embedded, no container widgets exist, and containerChanged returns the
		// stored status unchanged.
		if (standAlone) {
			super.createContainerControls(parent, nColumns);
		}
	}

	/**
	 * In standalone mode, verify that the container belongs to a plug-in project
	 */
	@Override
	protected IStatus containerChanged() {
		if (!standAlone) {
			return fContainerStatus;
		}

		IStatus status= super.containerChanged();
		// Errors and cancellation from the base checks are returned as they are, without the
		// plug-in project check.
		if (status != null && (status.matches(IStatus.ERROR)
				|| status.matches(IStatus.CANCEL))) {
			return status;
		}

		IJavaProject jproject= getJavaProject();
		// A project that is not a PDE project turns even an OK or warning result into an error.
		if (jproject != null && !ProjectUtility.isPDEProject(jproject.getProject())) {
			status= Activator
				.newStatus(IStatus.ERROR, NLSMessages.ProjectUtility_ErrNotValidPluginProject, null);
		}

		// A null or error status skips the framework update, so an invalid container never changes
		// tfwIndex.
		if (status != null && !status.matches(IStatus.ERROR)) {
			updateTestingFramework(jproject, null, true);
		}

		return status;
	}

	@Override
	protected IStatus superClassChanged() {
		final IStatus newStatus = super.superClassChanged();
		// Any non-OK result from the base checks takes precedence over the checks below.
		if (!newStatus.isOK()) {
			return newStatus;
		}

		String superClassName= getSuperClass();
		// An empty superclass is accepted only for style 1; styles 0 and 2 report an error.
		if (superClassName == null || superClassName.length() == 0) {
			if (1 == tfwIndex) {
				// No superclass is ok for JUnit 4
				return Status.OK_STATUS;
			}
			return Activator.newStatus(IStatus.ERROR,
					NLSMessages.NewTEETestCasePage_ErrSuperClassEmpty, null);
		}

		// Each style's own default superclass returns OK before the project lookup below, so it
		// passes even if the project cannot resolve it.
		if (2 == tfwIndex) {
			if (superClassName
					.equals("com.zalnoren.tee.tfw.asrt.TestTemplate")) { //$NON-NLS-1$
				return Status.OK_STATUS;
			}
		} else if (0 == tfwIndex) {
			if (superClassName.equals("junit.framework.TestCase")) { //$NON-NLS-1$
				return Status.OK_STATUS;
			}
		} else if (1 == tfwIndex) {
			if (superClassName.equals("java.lang.Object")) { //$NON-NLS-1$
				return Status.OK_STATUS;
			}
		}

		final IPackageFragmentRoot root= getPackageFragmentRoot();
		// Without a source root there is no project to search, so the name is accepted.
		if (root == null) {
			return Status.OK_STATUS;
		}

		try {
			IType type= resolveClassNameToType(root.getJavaProject(), getPackageFragment(), superClassName);
			// A missing type or an interface only yields a warning, so the user can still finish;
			// only the style 0 check below is an error.
			if (type == null) {
				return Activator.newStatus(IStatus.WARNING,
						NLSMessages.NewTEETestCasePage_ErrSuperClassNotExists, null);
			}
			if (type.isInterface()) {
				return Activator.newStatus(IStatus.WARNING,
						NLSMessages.NewTEETestCasePage_ErrSuperClassIsInterface, null);
			}
			// Style 0 needs a class that passes ProjectUtility.isJUnit3TestCase; the message names
			// junit.framework.Test, processed by getJavaElementName for display.
			if (0 == tfwIndex) {
				if (!ProjectUtility.isJUnit3TestCase(type)) {
					return Activator.newStatus(IStatus.ERROR,
							MessageFormat.format(
									NLSMessages.NewTEETestCasePage_ErrInvalidJUni3Test,
									getJavaElementName("junit.framework.Test")), null); //$NON-NLS-1$
				}
			}

		} catch (JavaModelException e) {
			// On a model failure the exception is logged and the superclass is then reported as
			// valid.
			Activator.error(e.getMessage(), e);
		}

		return Status.OK_STATUS;
	}

	@Override
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);
		// Every field change recombines the five statuses, so the message reflects the latest
		// checks.
		updateStatus(getStatusList());
	}

	/**
	 * Handle Browse button for superclass selection
	 */
	@Override
	protected IType chooseSuperClass() {
		// In standalone mode the search covers only the chosen project, and with no project the
		// dialog is not opened; embedded, the whole workspace is searched.
		IJavaSearchScope scope= null;
		if (standAlone) {
			IJavaProject jproject= getJavaProject();
			if (jproject == null) {
				return null;
			}
			scope = SearchEngine.createJavaSearchScope(new IJavaElement[] { jproject });
		} else {
			scope = SearchEngine.createWorkspaceScope();
		}

		try {
			SelectionDialog dialog = JavaUI.createTypeDialog(getShell(), getWizard()
					.getContainer(), scope, IJavaElementSearchConstants.CONSIDER_CLASSES,
					false, getSuperClass());
			dialog.setTitle(NLSMessages.NewTEETestCasePage_SelectSuperClass);
			dialog.setMessage(NLSMessages.NewTEETestCasePage_ChooseTypeText);
			if (dialog.open() == Window.OK) {
				Object[] result= dialog.getResult();
				// Cancel or an empty result returns null.
				if (result != null && result.length > 0) {
					return (IType) result[0];
				}
			}
		} catch (JavaModelException e) {
			Activator.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void createTypeMembers(IType type, ImportsManager imports,
			IProgressMonitor monitor) throws CoreException {
		// Stubs are created in this order: constructor, class-level setup, class-level teardown,
		// instance setup, instance teardown; each createMethod call has a null sibling and is
		// appended, so this is also their order in the source.
		if (constructorSelected) {
			createConstructor(type, imports);
		}
		if (setUpClassSelected) {
			createSetupStub(type, "setUpBeforeClass", true, "org.junit.BeforeClass", imports); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (tearDownClassSelected) {
			createSetupStub(type, "tearDownAfterClass", true, "org.junit.AfterClass", imports); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (setUpSelected) {
			createSetupStub(type, "setUp", false, "org.junit.Before", imports); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (tearDownSelected) {
			createSetupStub(type, "tearDown", false, "org.junit.After", imports); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Runs after the stubs, so the style 0 BundleContext field is added last.
		createTestCaseTypeFields(type, imports, monitor);
	}

	@Override
	protected IPackageFragmentRoot chooseContainer() {
		return TestProjectSelectionUtil.selectSourceContainer(getShell(), getPackageFragmentRoot());
	}

	@Override
	protected void testingFrameworkChanged() {
		// After a framework switch, the class-level stub boxes, the default checkbox and the
		// superclass are brought in line; false keeps a user-chosen superclass and the current
		// default choice.
		updateMethodStubControls();
		updateDefaultTcControls(false);
		updateSuperClass(false);
	}

	private IStatus[] getStatusList() {
		return new IStatus[] { fContainerStatus, fPackageStatus,
				fTypeNameStatus, fModifierStatus, fSuperClassStatus };
	}

	private void createMethodStubControls(Composite composite, int nColumns) {
		// The label spans the full row; the next row starts with an invisible zero-size cell so
		// the checkboxes sit under the second column.
		Label methodStubsLabel= new Label(composite, SWT.LEFT | SWT.WRAP);
		methodStubsLabel.setFont(composite.getFont());
		methodStubsLabel.setText(NLSMessages.NewTEETestCasePage_Method_StubLabel);
		GridData gridData = new GridData();
		gridData.horizontalSpan = nColumns;
		methodStubsLabel.setLayoutData(gridData);

		Label emptySpace= new Label(composite, SWT.LEFT);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalSpan = 1;
		gridData.horizontalIndent = 0;
		gridData.widthHint = 0;
		gridData.heightHint = 0;
		emptySpace.setLayoutData(gridData);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		// Two-column inner grid without margins, so the five checkboxes flow two per row.
		Composite btnComposite = new Composite(composite, SWT.NONE);
		btnComposite.setLayout(layout);
		gridData = new GridData();
		gridData.horizontalSpan = nColumns-1;
		btnComposite.setLayoutData(gridData);

		// A single listener serves all five checkboxes: it copies the clicked box's state into its
		// boolean, then stores all five button states.
		final SelectionListener listener= new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.widget == setUpClassBtn) {
					setUpClassSelected = ((Button) e.widget).getSelection();
				} else if (e.widget == tearDownClassBtn) {
					tearDownClassSelected = ((Button) e.widget).getSelection();
				} else if (e.widget == setUpBtn) {
					setUpSelected = ((Button) e.widget).getSelection();
				} else if (e.widget == tearDownBtn) {
					tearDownSelected = ((Button) e.widget).getSelection();
				} else if (e.widget == constructorBtn) {
					constructorSelected = ((Button) e.widget).getSelection();
				}
				saveWidgetValues();
			}
		};
		// Creation order fixes each button's position in the two-column grid.
		setUpClassBtn = createButton(btnComposite, SWT.CHECK,
				NLSMessages.NewTEETestCasePage_MethodStubSetUpClass, listener);
		tearDownClassBtn = createButton(btnComposite, SWT.CHECK,
				NLSMessages.NewTEETestCasePage_MethodStubTearDownClass, listener);
		setUpBtn = createButton(btnComposite, SWT.CHECK,
				NLSMessages.NewTEETestCasePage_MethodStubSetUp, listener);
		tearDownBtn = createButton(btnComposite, SWT.CHECK,
				NLSMessages.NewTEETestCasePage_MethodStubTearDown, listener);
		constructorBtn = createButton(btnComposite, SWT.CHECK,
				NLSMessages.NewTEETestCasePage_MethodStubConstructor, listener);
		// Saved values are restored first; updateMethodStubControls then clears the class-level
		// boxes if the style is not 1.
		restoreWidgetValues();
		updateMethodStubControls();
	}

	private void updateMethodStubControls() {
		// Does nothing before the buttons exist or after they are disposed.
		if (setUpClassBtn == null || setUpClassBtn.isDisposed()) {
			return;
		}

		// Class-level stubs are static and annotated, so only style 1 offers them; other styles
		// uncheck and disable them and clear their booleans, which keeps createTypeMembers from
		// emitting them.
		if (1 == tfwIndex) {
			setUpClassBtn.setEnabled(true);
			tearDownClassBtn.setEnabled(true);
		} else {
			setUpClassSelected = false;
			setUpClassBtn.setEnabled(false);
			setUpClassBtn.setSelection(false);
			tearDownClassSelected = false;
			tearDownClassBtn.setEnabled(false);
			tearDownClassBtn.setSelection(false);
		}
	}

	/**
	 * @param force <code>true</code> if the superclass should be
	 *            replaced by the default super class; <code>false</code> the
	 *            current will be kept if is not default super class
	 */
	private void updateSuperClass(boolean force) {
		// Without force, a non-empty superclass that is not one of the three defaults is kept as
		// the user's choice. Example: switching from style 0 to 2 with junit.framework.TestCase
		// replaces it with TestTemplate, but a custom class stays.
		if (!force) {
			final String oldSuperClass = getSuperClass();
			boolean isDefaultSuperClass = "junit.framework.TestCase" //$NON-NLS-1$
					.equals(oldSuperClass)
					|| "java.lang.Object".equals(oldSuperClass) //$NON-NLS-1$
					|| "com.zalnoren.tee.tfw.asrt.TestTemplate" //$NON-NLS-1$
							.equals(oldSuperClass);

			// Text that is only blanks counts as empty and is replaced.
			if (!isDefaultSuperClass && oldSuperClass.trim().length() > 0) {
				return;
			}
		}

		String superClass = null;
		if (2 == tfwIndex) {
			superClass = "com.zalnoren.tee.tfw.asrt.TestTemplate"; //$NON-NLS-1$
		} else if (0 == tfwIndex) {
			superClass = "junit.framework.TestCase"; //$NON-NLS-1$
		} else if (1 == tfwIndex) {
			superClass = "java.lang.Object"; //$NON-NLS-1$
		} else {
			// An index outside 0 to 2 leaves the superclass and the status untouched.
			return;
		}
		setSuperClass(superClass, true);
		// The superclass status is recomputed and the message refreshed at once, so the new
		// default is validated against the current style.
		fSuperClassStatus = superClassChanged();
		updateStatus(getStatusList());
	}

	private void createDefaultTcControls(Composite composite, int nColumns) {
		Composite inner= new Composite(composite, SWT.NONE);
		inner.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false, nColumns, 1));
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		inner.setLayout(layout);

		setAsDefaultBtn = new Button(inner, SWT.CHECK);
		setAsDefaultBtn.setText(NLSMessages.NewTEETestCasePage_SetAsDefaultTc);
		setAsDefaultBtn.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				false, true, 1, 1));
		setAsDefaultBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAsDefault = ((Button) e.widget).getSelection();
			}
		});
		// true sets the initial state: checked when embedded, unchecked in standalone mode, and
		// always unchecked for style 2.
		updateDefaultTcControls(true);
	}

	private void updateDefaultTcControls(boolean initialize) {
		if (setAsDefaultBtn == null || setAsDefaultBtn.isDisposed()) {
			return;
		}

		// Style 2 never offers the option, so the box is cleared and disabled. Other styles
		// re-enable it, but reset its checked state only when initialize is true, so switching
		// between styles 0 and 1 keeps the user's choice.
		if (2 == tfwIndex) {
			setAsDefault = false;
			setAsDefaultBtn.setEnabled(false);
			setAsDefaultBtn.setSelection(false);
		} else {
			setAsDefaultBtn.setEnabled(true);
			if (initialize) {
				setAsDefault = !standAlone;
				setAsDefaultBtn.setSelection(setAsDefault);
			}
		}
	}

	/**
	 * Creates a default constructor
	 */
	private void createConstructor(IType type, ImportsManager imports)
			throws CoreException {
		// Looks for a template constructor on the direct superclass: first one with no arguments;
		// failing that, for style 2 one taking a single BundleContext, otherwise one taking a
		// String. With a template, JUnitStubUtility generates an overriding stub that calls super;
		// without one, the source is built by hand below.
		IMethod methodTemplate = null;
		ITypeHierarchy typeHierarchy = null;
		IType[] superTypes = null;
		if (type.exists()) {
			typeHierarchy= type.newSupertypeHierarchy(null);
			// getAllSuperclasses lists the nearest superclass first, so index 0 is the direct
			// superclass.
			superTypes = typeHierarchy.getAllSuperclasses(type);
			if (superTypes.length > 0) {
				IType superType = superTypes[0];
				if (superType.exists()) {
					IMethod constrMethod = superType.getMethod(
							superType.getElementName(), new String[0]);
					if (constrMethod != null && constrMethod.exists()
							&& constrMethod.isConstructor()) {
						methodTemplate = constrMethod;
					} else if (2 == tfwIndex) {
						IMethod[] methods = superType.getMethods();
						for (int i = 0; i < methods.length; i++) {
							if (methods[i].isConstructor()) {
								String[] paramTypes = methods[i]
										.getParameterTypes();
								if (paramTypes.length == 1) {
									String paramType = paramTypes[0];
									// The parameter is compared as a JDT signature string in three
									// forms: unresolved simple name, unresolved qualified name and
									// resolved qualified name.
									if ("QBundleContext;".equals(paramType) //$NON-NLS-1$
											|| "Qorg.osgi.framework.BundleContext;".equals(paramType) //$NON-NLS-1$
											|| "Lorg.osgi.framework.BundleContext;".equals(paramType)) { //$NON-NLS-1$
										constrMethod= methods[i];
										break;
									}

								}
							}
						}
					} else {
						constrMethod = superType.getMethod(superType
								.getElementName(),
								new String[] { "Ljava.lang.String;" }); //$NON-NLS-1$
					}
					// A candidate from either fallback is used as the template only if it exists
					// and is a constructor.
					if (constrMethod != null && constrMethod.exists()
							&& constrMethod.isConstructor()) {
						methodTemplate = constrMethod;
					}
				}
			}
		}
		final JUnitStubUtility.GenStubSettings settings = JUnitStubUtility.getCodeGenerationSettings(type.getJavaProject());
		settings.createComments = isAddComments();

		String content;
		if (methodTemplate != null) {
			settings.callSuper = true;
			settings.methodOverwrites = true;
			content= JUnitStubUtility.genStub(type.getCompilationUnit(),
					getTypeName(), methodTemplate, settings, null, imports);
		} else {
			// Hand-written fallback: style 2 takes a BundleContext parameter and calls super(),
			// style 0 takes a String name and calls super(name), and style 1 gets an empty
			// constructor with no arguments. Example for style 0 and type FooTest: public
			// FooTest(String name) { super(name); }.
			String delimiter = getLineDelimiter();
			final StringBuffer buffer= new StringBuffer(32);
			buffer.append("public "); //$NON-NLS-1$
			buffer.append(getTypeName());
			buffer.append('(');
			if (2 == tfwIndex) {
				// addImport returns the type name to write in the source.
				buffer.append(imports.addImport(BundleContext.class.getName()))
						.append(' ').append(BC_FIELD_NAME);
			} else if (0 == tfwIndex) {
				buffer.append(imports.addImport(String.class.getName())).append(
						" name"); //$NON-NLS-1$
			}
			buffer.append(") {"); //$NON-NLS-1$
			buffer.append(delimiter);
			if (2 == tfwIndex) {
				buffer.append("super();").append(delimiter); //$NON-NLS-1$
			} else if (0 == tfwIndex) {
				buffer.append("super(name);").append(delimiter); //$NON-NLS-1$
			}
			buffer.append('}');
			buffer.append(delimiter);
			content = buffer.toString();
		}
		// force=true lets the constructor replace an existing member with the same signature; the
		// setup stubs pass false.
		type.createMethod(content, null, true, null);
	}

	private void createSetupStub(IType type,
			String methodName,
			boolean isStatic,
			String annotationType,
			ImportsManager imports) throws CoreException {
		String content= null;
		// Searches every superclass for a method with this name and no arguments; if one is found,
		// the stub overrides it and calls super.
		IMethod methodTemplate = findInHierarchy(type, methodName);
		String annotation= null;
		// Only style 1 annotates the stub, for example with @Before; addImport supplies the name
		// to write.
		if (1 == tfwIndex) {
			annotation= '@' + imports.addImport(annotationType);
		}

		final JUnitStubUtility.GenStubSettings settings = JUnitStubUtility.getCodeGenerationSettings(type.getJavaProject());
		settings.createComments = isAddComments();

		if (methodTemplate != null) {
			settings.callSuper = true;
			settings.methodOverwrites = true;
			content= JUnitStubUtility.genStub(type.getCompilationUnit(),
					getTypeName(),
					methodTemplate,
					settings,
					annotation,
					imports);
		} else {
			final String delimiter = getLineDelimiter();
			final StringBuilder buffer = new StringBuilder();
			// The comment template is requested for a void method with no parameters that throws
			// Exception; a null result adds no comment.
			if (settings.createComments) {
				final String exceptionStr= Signature.createTypeSignature("java.lang.Exception", true); //$NON-NLS-1$
				final String comment = CodeGeneration.getMethodComment(type
						.getCompilationUnit(), type.getElementName(), methodName,
						new String[0], new String[] { exceptionStr },
						Signature.SIG_VOID, null, delimiter);
				if (comment != null) {
					buffer.append(comment);
				}
			}

			if (annotation != null) {
				buffer.append(annotation).append(delimiter);
			}
			// Style 0 stubs are protected, the others public. Example for style 1 with isStatic:
			// @BeforeClass, then public static void setUpBeforeClass() throws Exception {}.
			if (0 == tfwIndex) {
				buffer.append("protected "); //$NON-NLS-1$
			} else {
				buffer.append("public "); //$NON-NLS-1$
			}
			if (isStatic) {
				buffer.append("static "); //$NON-NLS-1$
			}
			buffer.append("void "); //$NON-NLS-1$
			buffer.append(methodName);
			buffer.append("() "); //$NON-NLS-1$
			// Style 2 stubs get no throws clause.
			if (2 != tfwIndex) {
				buffer.append("throws "); //$NON-NLS-1$
				buffer.append(imports.addImport("java.lang.Exception")); //$NON-NLS-1$
			}
			buffer.append(" {}"); //$NON-NLS-1$
			buffer.append(delimiter);
			content= buffer.toString();
		}
		// force=false: an existing method with the same name and signature is not replaced, and
		// creation fails instead.
		type.createMethod(content, null, false, null);
	}

	private void createTestCaseTypeFields(IType type, ImportsManager imports,
			IProgressMonitor monitor) throws JavaModelException {
		// Only style 0 gets a public BundleContext field named by BC_FIELD_NAME; the import is
		// added first so the simple name in the field source resolves.
		if (0 == tfwIndex) {
			imports.addImport(BundleContext.class.getName());
			final StringBuilder buffer = new StringBuilder();
			buffer.append("public "); //$NON-NLS-1$
			buffer.append(BundleContext.class.getSimpleName()).append(' ');
			buffer.append(BC_FIELD_NAME).append(';');
			type.createField(buffer.toString(), null, false, monitor);
		}
	}

	private String getLineDelimiter() throws JavaModelException {
		// Generated code uses the line separator recommended for the target package.
		return getPackageFragment().findRecommendedLineSeparator();
	}

	private void restoreWidgetValues() {
		// Does nothing until the stub buttons exist; without dialog settings, all five booleans
		// reset to false.
		if (setUpBtn == null || setUpBtn.isDisposed()) {
			return;
		}

		IDialogSettings settings= getDialogSettings();
		if (settings != null) {
			setUpClassSelected = settings.getBoolean(STORE_SETUP_CLASS);
			tearDownClassSelected = settings.getBoolean(STORE_TEARDOWN_CLASS);
			setUpSelected = settings.getBoolean(STORE_SETUP);
			tearDownSelected = settings.getBoolean(STORE_TEARDOWN);
			constructorSelected = settings.getBoolean(STORE_CONSTRUCTOR);
		} else {
			setUpClassSelected = false;
			tearDownClassSelected = false;
			setUpSelected = false;
			tearDownSelected = false;
			constructorSelected = false;
		}
		// The buttons are set from the booleans so the two stay equal.
		setUpClassBtn.setSelection(setUpClassSelected);
		tearDownClassBtn.setSelection(tearDownClassSelected);
		setUpBtn.setSelection(setUpSelected);
		tearDownBtn.setSelection(tearDownSelected);
		constructorBtn.setSelection(constructorSelected);
	}

	private void saveWidgetValues() {
		// Reads the buttons rather than the booleans; it runs on each checkbox click, so boxes
		// cleared by updateMethodStubControls are stored only at the next click.
		IDialogSettings settings= getDialogSettings();
		if (settings != null) {
			settings.put(STORE_SETUP_CLASS, setUpClassBtn.getSelection());
			settings.put(STORE_TEARDOWN_CLASS, tearDownClassBtn.getSelection());
			settings.put(STORE_SETUP, setUpBtn.getSelection());
			settings.put(STORE_TEARDOWN, tearDownBtn.getSelection());
			settings.put(STORE_CONSTRUCTOR, constructorBtn.getSelection());
		}
	}

	/*
	 * Utility method to create a left-aligned button with the given style, text and listener
	 */
	private static Button createButton(Composite group, int fButtonsStyle,
			String text, SelectionListener listener) {
		// SWT.LEFT is added to whatever style is given.
		Button button= new Button(group, fButtonsStyle | SWT.LEFT);
		button.setFont(group.getFont());
		button.setText(text);
		button.addSelectionListener(listener);
		return button;
	}

	private static IMethod findInHierarchy(IType type, String methodName)
			throws JavaModelException {
		// Walks the superclasses nearest first and returns the first existing method with this
		// name and no arguments; returns null if the type does not exist yet or nothing matches.
		IMethod testMethod;
		ITypeHierarchy typeHierarchy = null;
		IType[] superTypes = null;
		if (type.exists()) {
			typeHierarchy= type.newSupertypeHierarchy(null);
			superTypes = typeHierarchy.getAllSuperclasses(type);
			for (IType superType : superTypes) {
				if (superType.exists()) {
					testMethod= superType.getMethod(methodName, new String[0]);
					if (testMethod.exists()) {
						return testMethod;
					}
				}
			}
		}
		return null;
	}

	private static IType resolveClassNameToType(IJavaProject jproject,
			IPackageFragment pack, String classToTestName) throws JavaModelException {
		// Tries the name as fully qualified, then inside the selected package unless it is the
		// default package, then in java.lang; the first hit wins. Example: Object is found only by
		// the java.lang step.
		if (!jproject.exists()) {
			return null;
		}
		IType type= jproject.findType(classToTestName);
		if (type == null && pack != null && !pack.isDefaultPackage()) {
			type= jproject.findType(pack.getElementName(), classToTestName);
		}
		if (type == null) {
			type= jproject.findType("java.lang", classToTestName); //$NON-NLS-1$
		}
		return type;
	}

	private static String getJavaElementName(String name) {
		// TextProcessor marks these delimiter characters so the qualified name displays correctly
		// in bidirectional locales.
		return TextProcessor.process(name, "<>()?,{}.:"); //$NON-NLS-1$
	}
}
