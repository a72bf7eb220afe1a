package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.TFWId;
import com.zalnoren.tools.tee.internal.UIImage;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironmentsManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.pde.internal.core.util.IdUtil;
import org.eclipse.pde.internal.ui.wizards.IProjectProvider;
import org.eclipse.pde.internal.ui.wizards.plugin.PluginFieldData;
import org.eclipse.pde.ui.IPluginFieldData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.WorkingSetGroup;

/**
 * This class represents the project page of the New Project wizard.<br>
 */
final class NewProjPage extends WizardPage implements ModifyListener {

    /** The name of the java source folder. */
    private static final String SRC_FOLDER = "src"; //$NON-NLS-1$
    /** The name of the output folder. */
    private static final String OUT_FOLDER = "bin"; //$NON-NLS-1$

    /** The standard implementation of the OSGi Framework. */
    private static final String OSGI_FW = "standard"; //$NON-NLS-1$

    /**
     * This class represents the basic test data of the test case. It may be test case or test suite.
     */
    static class TestData {
        /** The name of the test case. */
        String testCaseName;
        /** The version of the test case. */
        String testCaseVersion;
        /** The class of the test case. */
        String testCaseClass;
    }

    /**
     * Combo item meaning no execution environment. getExecutionEnvironment maps it to null.
     */
    private static final String NO_EXECUTION_ENVIRONMENT = "<No Execution environment>"; //$NON-NLS-1$

    private Text txtProjectName;
    private Text txtLocation;
    private Text txtTestCaseName;
    private Text txtTestCaseVersion;

    private Combo eeList;

    private Button chkDefaultLocation;
    private Button btnBrowse;
    private Label lblLocation;
    private WorkingSetGroup workingSets;

    /** The radio button for selecting test case type */
    private Button selectTcButton;
    /** The radio button for selecting test suite type */
    private Button selectSuiteButton;

    private Button junit3Button;
    private Button junit4Button;
    private Button assertButton;

    /**
     * True while the page itself sets a text field, so modifyText ignores that change.
     */
    private boolean internalSet;
    /**
     * True until the user edits the test case name. While true, the test case name is derived from
     * the project name.
     */
    private boolean autoSet = true;

    /**
     * Creates the new project page.
     * @param aSelection the structured selection at the time of the opening of the wizard
     */
    NewProjPage(IStructuredSelection aSelection) {
        super(NLSMessages.NewProjWizard_Title);
        setTitle(NLSMessages.NewProjWizard_Title);
        setDescription(NLSMessages.NewProjPage_Description);
        setImageDescriptor(UIImage.getImageDescriptor("/icons/wizban/new_proj_wiz.png")); //$NON-NLS-1$

        selection = aSelection;
    }

    /**
     * Creates the top level control for this page under the given parent composite.
     * @param aParent the parent composite
     */
    @Override
    public void createControl(Composite aParent) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(aParent,
                "com.zalnoren.tools.tee.new_proj_wizard"); //$NON-NLS-1$

        final Composite composite = new Composite(aParent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createProjectNameGroup(composite);
        createLocationGroup(composite);
        createPropertiesGroup(composite);
        createTestFrameworkGroup(composite);
        // The page starts with a test case selected, which matches the default JUnit 3 framework.
        createTestSelectionGroup(composite, true);
        createWorkingSetGroup(composite);

        setErrorMessage(null);
        setMessage(null);
        setControl(composite);

        // The version default is set first. updateLocationControls then fills the default
        // location, which is the workspace root itself because the project name is still empty.
        initialize();
        updateProjectControls();
        updateLocationControls();
        // The page always starts incomplete. Validation first runs on a user change.
        setPageComplete(false);
    }

    /**
     * Creates the "Project name" group.
     * @param aParent the parent composite
     */
    private void createProjectNameGroup(Composite aParent) {
        final Composite group = new Composite(aParent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        label.setText(NLSMessages.NewProjPage_LabelProjectName);

        txtProjectName = createText(group, this, ""); //$NON-NLS-1$
    }

    /**
     * Creates the "Location" group.
     * @param aParent the parent composite
     */
    private void createLocationGroup(Composite aParent) {
        final Group group = new Group(aParent, SWT.SHADOW_ETCHED_IN);
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.NewProjPage_GroupContents);

        chkDefaultLocation = new Button(group, SWT.CHECK);
        chkDefaultLocation.setLayoutData(new GridData());
        chkDefaultLocation.setText(NLSMessages.NewProjPage_ChkDefaultLocation);
        // The default location is used initially, so the location controls start disabled.
        chkDefaultLocation.setSelection(true);
        chkDefaultLocation.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent aEvent) {
                updateLocationControls();
                setPageComplete(validatePage());
            }
        });

        final Composite locationGroup = new Composite(group, SWT.NONE);
        locationGroup.setLayout(new GridLayout(3, false));
        locationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        lblLocation = new Label(locationGroup, SWT.NONE);
        lblLocation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        lblLocation.setText(NLSMessages.NewProjPage_LabelLocation);

        txtLocation = new Text(locationGroup, SWT.BORDER);
        txtLocation.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        txtLocation.addModifyListener(this);

        btnBrowse = new Button(locationGroup, SWT.PUSH);
        btnBrowse.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        btnBrowse.setText(NLSMessages.NewProjPage_BtnBrowse);
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent aEvent) {
                handleBrowseLocation();
            }
        });
    }

    /**
     * Creates the "Properties" group.
     * @param aParent the parent composite
     */
    private void createPropertiesGroup(Composite aParent) {
        Group group = new Group(aParent, SWT.SHADOW_ETCHED_IN);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.NewProjPage_GroupProperties);

        Label label = new Label(group, SWT.NONE);
        label.setText(NLSMessages.NewProjPage_LabelTestCaseName);
        txtTestCaseName = createText(group, this, NLSMessages.NewProjPage_TooltipTestCaseName);

        label = new Label(group, SWT.NONE);
        label.setText(NLSMessages.NewProjPage_LabelTestCaseVersion);
        txtTestCaseVersion = createText(group, this, NLSMessages.NewProjPage_TooltipTestCaseVersion);

        label = new Label(group, SWT.NONE);
        label.setText(NLSMessages.NewProjPage_EEText);
        eeList = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        eeList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        IExecutionEnvironmentsManager manager = JavaRuntime.getExecutionEnvironmentsManager();
        IExecutionEnvironment exeEnvs[] = manager.getExecutionEnvironments();
        Set<String> availableEEs = new TreeSet<String>();
        for (int i = 0; i < exeEnvs.length; i++) {
            availableEEs.add(exeEnvs[i].getId());
        }
        // Added to the sorted set, so the placeholder takes its alphabetical place among the ids
        // rather than always coming first. The set also drops duplicate ids.
        availableEEs.add(NO_EXECUTION_ENVIRONMENT);
        eeList.setItems(availableEEs.toArray(new String[availableEEs.size() - 1]));

        eeList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(validatePage());
            }
        });

        // initialize EE-selection following workbench default
        IVMInstall defaultVM = JavaRuntime.getDefaultVMInstall();
        String[] items = eeList.getItems();
        for (int i = 0; i < items.length; i++) {
            // The placeholder has no environment to look up.
            if (!items[i].equals(NO_EXECUTION_ENVIRONMENT)) {
                IExecutionEnvironment env = manager.getEnvironment(items[i]);
                // Selects the first environment in sorted order that the default VM strictly
                // matches. If none matches, the combo keeps no selection.
                if (env.isStrictlyCompatible(defaultVM)) {
                    eeList.select(i);
                    break;
                }
            }
        }

        // Third column of the execution environment row, after the label and the combo.
        final Button selectEEButton = new Button(group, SWT.PUSH);
        selectEEButton.setLayoutData(new GridData());
        selectEEButton.setText(NLSMessages.NewProjPage_SelectEEBtnText);
        selectEEButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the preferences dialog showing only the execution environment page.
                final String pageId = "org.eclipse.jdt.debug.ui.jreProfiles"; //$NON-NLS-1$
                PreferencesUtil.createPreferenceDialogOn(getShell(), pageId, new String[] { pageId }, null).open();
            }
        });
    }

    /**
     * Creates the "Testing framework" group.
     * @param composite the parent composite of the group
     */
    private void createTestFrameworkGroup(Composite composite) {
        final Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.NewProjPage_TestingFramework);

        junit3Button = new Button(group, SWT.RADIO);
        junit3Button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        junit3Button.setText(NLSMessages.NewProjPage_Junit3TFWName);
        junit3Button.setSelection(true);

        junit4Button = new Button(group, SWT.RADIO);
        junit4Button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        junit4Button.setText(NLSMessages.NewProjPage_Junit4TFWName);
        junit4Button.setSelection(false);

        assertButton = new Button(group, SWT.RADIO);
        assertButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        assertButton.setText(NLSMessages.NewProjPage_AssertionTFWName);
        assertButton.setSelection(false);

        SelectionListener listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // test case is not allowed for assertions strategy
                if (assertButton.getSelection()) {
                    selectTcButton.setSelection(false);
                    selectTcButton.setEnabled(false);
                    selectSuiteButton.setSelection(true);
                } else {
                    selectTcButton.setEnabled(true);
                }
                setPageComplete(validatePage());
            }
        };

        junit3Button.addSelectionListener(listener);
        junit4Button.addSelectionListener(listener);
        assertButton.addSelectionListener(listener);
    }

    /**
     * Creates the working set group.
     * @param composite the top level composite for the page
     */
    private void createWorkingSetGroup(Composite composite) {
        // Working set choices are limited to the Java working set page.
        workingSets = new WorkingSetGroup(composite, selection, new String[] { "org.eclipse.jdt.ui.JavaWorkingSetPage" }); //$NON-NLS-1$
    }

    /**
     * Creates the "Test selection" group.
     * @param composite the parent composite of the group
     * @param selectTc the test project will contain test case if set to <code>true</code> or test
     * suite if set to <code>false</code>
     */
    private void createTestSelectionGroup(Composite composite, boolean selectTc) {
        final Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(NLSMessages.NewProjPage_TestSelection);

        selectTcButton = new Button(group, SWT.RADIO);
        selectTcButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        selectTcButton.setText(NLSMessages.NewProjPage_TestCaseType);
        selectTcButton.setSelection(selectTc);

        selectSuiteButton = new Button(group, SWT.RADIO);
        selectSuiteButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
        selectSuiteButton.setText(NLSMessages.NewProjPage_TestSuiteType);
        selectSuiteButton.setSelection(!selectTc);

        SelectionListener listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(validatePage());
            }
        };

        selectTcButton.addSelectionListener(listener);
        selectSuiteButton.addSelectionListener(listener);
    }

    /**
     * Creates the one line text field.
     * @param aParent the parent composite of the text field
     * @param aListener the modify listener
     * @param aTooltip the tooltip for the text field
     * @return the new text field
     */
    private static Text createText(Composite aParent, ModifyListener aListener, String aTooltip) {
        final Text text = new Text(aParent, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // Spans two columns, so in the three-column properties group each label and its field fill
        // one row.
        gridData.horizontalSpan = 2;
        text.setLayoutData(gridData);
        text.addModifyListener(aListener);
        text.setToolTipText(aTooltip);
        return text;
    }

    /**
     * Sets the initial values of the fields.
     */
    private void initialize() {
        // Set through internalSetText, so it neither triggers validation nor counts as a user
        // edit.
        internalSetText(txtTestCaseVersion, "1.0.0"); //$NON-NLS-1$
    }

    private void updateProjectControls() {
    }

    /**
     * Enables the location controls and fills in the default location when it is used.
     */
    private void updateLocationControls() {
        boolean useDefaultLocation = chkDefaultLocation.getSelection();
        lblLocation.setEnabled(!useDefaultLocation);
        txtLocation.setEnabled(!useDefaultLocation);
        btnBrowse.setEnabled(!useDefaultLocation);

        if (useDefaultLocation) {
            internalSetText(txtLocation, getDefaultPath(getProjectName()).toOSString());
        }
    }

    /**
     * Lets the user choose the project location in a directory dialog.
     */
    private void handleBrowseLocation() {
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setMessage(NLSMessages.NewProjPage_BrowseLocationDlgMsg);

        String location = getLocation();
        // The dialog starts in the current location only when it is non-empty and exists on disk.
        if (location.length() > 0 && new File(location).exists()) {
            dialog.setFilterPath(location);
        }

        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            // The old folder name is read before txtLocation is overwritten. The project name is
            // replaced only when it is empty or still equals that old folder name, so a name the
            // user typed is kept. lastSegment is null for a root path such as "/".
            String oldLastSegment = new Path(location).lastSegment();
            internalSetText(txtLocation, selectedDirectory);
            String lastSegment = new Path(selectedDirectory).lastSegment();
            String projectName = getProjectName();
            if (lastSegment != null && (projectName.length() == 0 || projectName.equals(oldLastSegment))) {
                internalSetText(txtProjectName, lastSegment);
            }
            setPageComplete(validatePage());
        }
    }

    @Override
    public void setVisible(boolean aVisible) {
        super.setVisible(aVisible);
        if (aVisible) {
            // Puts the cursor in the project name each time the page is shown.
            txtProjectName.setFocus();
        }
    }

    @Override
    public void modifyText(ModifyEvent aEvent) {
        // Programmatic changes made through internalSetText are ignored here. This stops filling
        // the location or test case name from recursing into this handler or clearing autoSet.
        // Those changes also skip validation, so callers that need it call validatePage
        // themselves.
        if (internalSet) {
            return;
        }

        Object source = aEvent.getSource();

        if (source == txtProjectName) {
            // Keeps the default location (workspace root plus project name) in step with the typed
            // project name.
            updateLocationControls();
            // The test case name follows the project name only until the user edits the test case
            // name field.
            if (autoSet) {
                String text = getProjectName();
                String name = text.length() > 0 ? IdUtil.getValidName(text) : text;
                if (name.length() > 0) {
                    // Derives a bundle-style id from the valid name: it is lower-cased and every
                    // character outside a-z, 0-9, '.' and '_' becomes '_'. For example
                    // "My.Tests-2" becomes "my.tests_2".
                    String id = name.toLowerCase().replaceAll("[^a-z0-9._]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
                    char c = id.charAt(0);
                    // Ids must start with a lowercase letter or '_', so anything else gets a
                    // leading '_'. For example "2tests" becomes "_2tests" and ".x" becomes "_.x".
                    // The id is non-empty here because name is non-empty.
                    if (c != '_' && (c < 'a' || 'z' < c)) {
                        id = "_" + id; //$NON-NLS-1$
                    }
                    name = id;
                }
                internalSetText(txtTestCaseName, name);
            }
        }

        // Only a user edit can get here with txtTestCaseName as the source, because
        // internalSetText returns early above. Typing in that field therefore permanently stops
        // the automatic naming.
        if (source == txtTestCaseName) {
            autoSet = false;
        }

        setPageComplete(validatePage());
    }

    /**
     * Returns the test project provider.
     * @return the test project provider
     */
    IProjectProvider getTestProjectProvider() {
        // The values are read once, so the returned provider keeps what the page showed at this
        // moment even if the widgets change or are disposed later.
        final IProject project = getTestProjectHandle();
        final String projectName = getTestProjectName();
        final IPath location = getTestLocation();

        return new IProjectProvider() {
            @Override
            public IProject getProject() {
                return project;
            }

            @Override
            public String getProjectName() {
                return projectName;
            }

            @Override
            public IPath getLocationPath() {
                return location;
            }
        };
    }

    /**
     * Returns the project data (needed for project creating).
     * @return the project data (needed for project creating)
     */
    IPluginFieldData getTestProjectData() {
        final PluginFieldData data = new PluginFieldData();
        data.setSimple(false);
        data.setSourceFolderName(SRC_FOLDER);
        data.setOutputFolderName(OUT_FOLDER);
        data.setLegacy(false);
        // Non-legacy bundle with a manifest, targeted at the standard OSGi framework, with no UI,
        // no generated class and no API tooling.
        data.setHasBundleStructure(true);
        data.setOSGiFramework(OSGI_FW);
        data.setWorkingSets(getSelectedWorkingSets());
        // The bundle id and version come from the test case fields, not from the project name, so
        // the id may differ from the project name.
        data.setId(getTestCaseName());
        data.setVersion(getTestCaseVersion());
        data.setUIPlugin(false);
        data.setDoGenerateClass(false);
        data.setRCPApplicationPlugin(false);
        data.setEnableAPITooling(false);

        data.setExecutionEnvironment(getExecutionEnvironment());

        return data;
    }

    /**
     * Returns a test project handle.
     * @return the test project handle.
     */
    IProject getTestProjectHandle() {
        String projectName = getTestProjectName();
        return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    }

    /**
     * Returns the name of the test project.
     * @return the name of the test project
     */
    private String getTestProjectName() {
        return getProjectName();
    }

    /**
     * Returns the location for the test project.
     * @return the location for the test project
     */
    private IPath getTestLocation() {
        // Null stands for the default location. Both validateProjectLocation and the project
        // provider receive null in that case.
        return chkDefaultLocation.getSelection() ? null : Path.fromOSString(getLocation());
    }

    /**
     * Returns the default location for the given project name.
     * @param aProjectName the given project name
     * @return the default location for the location specified
     */
    private static IPath getDefaultPath(String aProjectName) {
        return Platform.getLocation().append(aProjectName);
    }

    /**
     * Sets the <b>aText</b> to the specified text field <b>aField</b>.
     * @param aField the text field for which the text will be set
     * @param aText the string to be set
     */
    private void internalSetText(Text aField, String aText) {
        // The flag is reset in finally so that an exception from setText cannot leave every later
        // user edit ignored.
        internalSet = true;
        try {
            aField.setText(aText);
        } finally {
            internalSet = false;
        }
    }

    /**
     * Returns the content of the test case/test suite.
     * @return the content of the test case/test suite
     */
    TestData getTestContent() {
        final TestData data = new TestData();
        data.testCaseName = getTestCaseName();
        data.testCaseVersion = getTestCaseVersion();

        data.testCaseClass = ""; //$NON-NLS-1$
        return data;
    }

    /**
     * Checks if user has selected a test case type on the wizard page.
     * @return <code>true</code> if test case type is selected otherwise <code>false</code> if test
     * suite type is selected
     */
    boolean isTestCaseSelected() {
        return selectTcButton.getSelection();
    }

    /**
     * Returns the selection id of the used testing framework.
     * @return the selection id of the used testing framework
     */
    TFWId getTestingFramework() {
        // Assertion is the fallback when neither JUnit button is selected.
        if (junit3Button.getSelection()) {
            return TFWId.JUNIT_3;
        } else if (junit4Button.getSelection()) {
            return TFWId.JUNIT_4;
        } else
            return TFWId.ASSERTION;
    }

    /**
     * Checks if the page status is valid or not.
     * @return <code>true</code> if the wizard page is valid and <code>false</code> otherwise
     */
    private boolean validatePage() {
        // Checks run in this order and the first failure sets its message and stops. The error
        // message is cleared only when every check passes.
        if (!validateProjectName()) {
            return false;
        }

        if (!validateLocation(getTestProjectHandle(), getTestLocation())) {
            return false;
        }

        // The test case name becomes the bundle id, so it must not be empty.
        if (getTestCaseName().length() == 0) {
            setErrorMessage(NLSMessages.NewProjPage_ErrTestCaseName);
            return false;
        }

        // TODO: check allowed format of bundle version strings
        if (getTestCaseVersion().length() == 0) {
            setErrorMessage(NLSMessages.NewProjPage_ErrTestCaseVersion);
            return false;
        }

        IExecutionEnvironmentsManager manager = JavaRuntime.getExecutionEnvironmentsManager();
        IExecutionEnvironment ee = manager.getEnvironment(eeList.getText());
        // An environment that no installed JRE satisfies is rejected. The placeholder has no
        // environment, so ee is null and the check passes.
        if (ee != null && ee.getCompatibleVMs().length == 0) {
            setErrorMessage(NLSMessages.NewProjPage_ErrInvalidEE);
            return false;
        }

        setErrorMessage(null);

        // everything is fine
        return true;
    }

    /**
     * Checks if the project name is valid or not.
     * @return <code>true</code> if the project name is valid
     */
    private boolean validateProjectName() {
        // An empty name is reported with its own message before the workspace name rules are
        // applied.
        if (getProjectName().length() == 0) {
            setErrorMessage(NLSMessages.NewProjPage_ErrProjectName);
            return false;
        }

        String parProjectName = getTestProjectName();
        // Applies the workspace rules for project names and shows the workspace's own message on
        // failure.
        IStatus parNameStatus = ResourcesPlugin.getWorkspace().validateName(parProjectName, IResource.PROJECT);
        if (!parNameStatus.isOK()) {
            setErrorMessage(parNameStatus.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Checks if the project location is valid or not
     * @param aProject the project handle
     * @param aLocation the location of the project
     * @return <code>true</code> if the project location is valid
     */
    private boolean validateLocation(IProject aProject, IPath aLocation) {
        // test location using the core function
        IStatus status = ResourcesPlugin.getWorkspace().validateProjectLocation(aProject, aLocation);
        if (!status.isOK()) {
            setErrorMessage(status.getMessage());
            return false;
        }
        // check location is valid path - n.b. pathName can never be null (because
        // validateProjectLocation with defaultPath represents a valid location)
        String pathStr = (aLocation != null) ? aLocation.toOSString() : getDefaultPath(aProject.getName()).toOSString();
        if (pathStr.length() == 0 || !PluginUtilities.isValidPath(pathStr)) {
            setErrorMessage(NLSMessages.NewProjPage_ErrLocation);
            return false;
        }
        File f = new File(pathStr);
        // An existing regular file at the location is rejected.
        if (f.exists() && !f.isDirectory()) {
            setErrorMessage(NLSMessages.NewProjPage_ErrLocation);
            return false;
        }
        // An existing directory must be empty. A path that does not exist yet passes.
        if (f.isDirectory()) {
            File[] files = FileUtils.listFiles(f);
            if (files.length != 0) {
                setErrorMessage(NLSMessages.NewProjPage_ErrLocationNotEmpty);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the project name.
     * @return the project name
     */
    private String getProjectName() {
        // All field getters trim, so leading and trailing spaces are ignored both in validation
        // and in the created project.
        return txtProjectName.getText().trim();
    }

    /**
     * Returns the project location.
     * @return the project location
     */
    private String getLocation() {
        return txtLocation.getText().trim();
    }

    /**
     * Returns the test case name.
     * @return the test case name
     */
    private String getTestCaseName() {
        return txtTestCaseName.getText().trim();
    }

    /**
     * Returns the version of the test case.
     * @return the version of the test case
     */
    private String getTestCaseVersion() {
        return txtTestCaseVersion.getText().trim();
    }

    /**
     * Returns the selected Execution Environment.
     * @return the selected ExecutionEnvironment, <code>null</code> if
     * {@link #NO_EXECUTION_ENVIRONMENT} is selected.
     */
    private String getExecutionEnvironment() {
        String ee = eeList.getText().trim();
        // Null tells the project data to set no execution environment.
        return NO_EXECUTION_ENVIRONMENT.equals(ee) ? null : ee;
    }

    /**
     * The structured selection at the time of the opening of the wizard.
     */
    private final IStructuredSelection selection;

    /**
     * Returns the selected working sets
     * @return the selected working sets
     */
    private IWorkingSet[] getSelectedWorkingSets() {
        return workingSets.getSelectedWorkingSets();
    }
}
