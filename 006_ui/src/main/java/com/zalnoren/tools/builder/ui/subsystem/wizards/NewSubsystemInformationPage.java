/*
 * Second page of the new subsystem project wizard, collecting the symbolic name, version,
 * subsystem type and whether to create a deployment manifest. init prefills the fields from the
 * project name on the creation page. They are refilled each time the page is shown until the user
 * edits them, which the changedGroups bit mask tracks. The modify listener revalidates on every
 * edit. performPageFinish reads the widgets and, in a workspace operation, writes manifest headers
 * into a SubsystemModel for the new project and saves it.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.core.subsystem.model.HeadersFactory;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/*
 * The page which asks the user for the symbolic name and the version of
 * the project. 
 */
final class NewSubsystemInformationPage extends WizardPage {

	/**
	 * Bit in changedGroups that is set once the user edits a property field after the page is
	 * initialized.
	 */
	private static final int PROPERTIES_GROUP = 1;
	
    /**
     * False until the page is first shown; while it is false, validation reports no error and
     * shows no message.
     */
    private boolean initialized = false;
    private int changedGroups = 0;
    
    private NewSubsystemProjectCreationPage creationPage;
    
    // Subsystem properties
    private Text txtSubsystemId;
	private Text txtSubsystemVersion;
	private Combo comboSubsystemType;
	private Button createDepMan;
    
	public NewSubsystemInformationPage(NewSubsystemProjectCreationPage aCreationPage) {
		super(NLSMessages.NewSubsystemInformationPage_SubsystemContent);
		setTitle(NLSMessages.NewSubsystemInformationPage_SubsystemContent);
		setDescription(NLSMessages.NewSubsystemInformationPage_EnterData);
		
		this.creationPage = aCreationPage;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite aParent) {
		initializeDialogUnits(aParent);
		Composite container = new Composite(aParent, SWT.NONE);
		container.setLayout(new GridLayout());
        
		createSubsystemPropertiesGroup(container);
		
		// create deployment manifest
		createDepMan = new Button(container, SWT.CHECK);
		createDepMan.setText(NLSMessages.NewSubsystemInformationPage_CreateDepMan);

		setControl(container);
		
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), IHelpContextIds.NEW_PROJ_WIZARD);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean aIsVisible) {
		if (aIsVisible) {
            // While the user has not edited the fields, they are refilled from the current project
            // name on every show. The setText calls in init fire the modify listener, which would
            // set the edit bit once initialized is true, so the mask is saved and restored around
            // init.
            if ((this.changedGroups & PROPERTIES_GROUP) == 0) {
                int oldChanged = this.changedGroups;
                init();
                this.changedGroups = oldChanged;
            }
            // The first show only marks the page initialized and skips validation, so the page
            // does not open with an error.
            if (this.initialized) {
                validatePage();
            } else {
                this.initialized = true;
            }
		}
        
        super.setVisible(aIsVisible);
	}
	
	/**
	 * Performs the page final steps.
	 * 
	 * @param aProject - the created project.
	 */
	public void performPageFinish(final IProject aProject) {
		// If the page was never shown, init fills the fields so the manifest gets the default
		// values.
		if (!this.initialized) {
            init();
        }

        // Widget values are read here, on the UI thread, because the operation below runs forked
        // and must not touch SWT widgets.
        final String symName = this.txtSubsystemId.getText();
        final String version = this.txtSubsystemVersion.getText();
        final String type = this.comboSubsystemType.getText();
        final boolean createDeploymentMan = createDepMan.getSelection();
        
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor aMonitor) throws CoreException,
                    InvocationTargetException, InterruptedException {
                // Four units: one each for the manifest, the optional deployment manifest, saving
                // and refreshing. Without a deployment manifest, its unit goes unused.
                SubMonitor subMonitor = SubMonitor.convert(aMonitor, 4);
            
                ISubsystemModel model = new SubsystemModel(aProject);
            	createSubsystemManifest(model, symName, version, type, 
            			subMonitor.newChild(1));
                
            	if (createDeploymentMan) {
            		createSubsystemDeploymentManifest(model, symName, version, 
            				subMonitor.newChild(1));
            	}
            	// Up to here the manifests exist only in the model; save writes them, and the
            	// refresh then syncs the project's resources with what save wrote.
            	model.save(subMonitor.newChild(1), true);
                
                aProject.refreshLocal(IResource.DEPTH_INFINITE, subMonitor.newChild(1));
                
                subMonitor.done();
            }
        };
        try
        {
            // Runs forked and cancellable. An interruption is logged, while failures inside the
            // operation arrive wrapped in InvocationTargetException and go to
            // Activator.catchITException.
            getContainer().run(true, true, op);
        } catch (InterruptedException iex) {
            Activator.error(iex.getMessage(), iex);
        } catch (InvocationTargetException itex) {
            Activator.catchITException(itex, NLSMessages.NewSubsystemInformationPage_NewProj);
        }
	}
	
	private void createSubsystemPropertiesGroup(Composite aContainer) {
		Group propertiesGroup = new Group(aContainer, SWT.NONE);
		// Three columns: each label takes one, and its field spans the other two.
		propertiesGroup.setLayout(new GridLayout(3, false));
		propertiesGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		propertiesGroup.setText(NLSMessages.NewSubsystemInformationPage_ProjProps);
		
		Label label = new Label(propertiesGroup, SWT.NONE);
		label.setText(NLSMessages.NewSubsystemInformationPage_SymName);
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent aEvent) {
                // Edits made before initialization, such as the setText calls of init on the first
                // show, do not count as user changes.
                if (initialized) {
                    changedGroups |= PROPERTIES_GROUP;
                }
                validatePage();
			}
		};
		txtSubsystemId = createText(propertiesGroup, listener, 2);
		
		label = new Label(propertiesGroup, SWT.NONE);
		label.setText(NLSMessages.NewSubsystemInformationPage_Version);
		txtSubsystemVersion = createText(propertiesGroup, listener, 2);
		
		// subsystem type
		label = new Label(propertiesGroup, SWT.NONE);
		label.setText(NLSMessages.NewSubsystemInformationPage_Type);
		// Read-only, so its text is either empty or one of the three types below; init selects the
		// first, osgi.subsystem.application.
		comboSubsystemType = new Combo(propertiesGroup, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		comboSubsystemType.setLayoutData(gd);
		comboSubsystemType.setItems(new String[] {
			"osgi.subsystem.application", //$NON-NLS-1$
			"osgi.subsystem.feature", //$NON-NLS-1$
			"osgi.subsystem.composite", //$NON-NLS-1$
		});
		
		label = new Label(propertiesGroup, SWT.NONE);
		label.setText(NLSMessages.NewSubsystemInformationPage_Desc);
	}
    
    private static Text createText(Composite aParent, ModifyListener aListener, int aHorizSpan) {
        Text text = new Text(aParent, 8390660);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = aHorizSpan;
        text.setLayoutData(gridData);
        text.addModifyListener(aListener);
        return text;
    }
    
    /**
     * Defaults: the symbolic name is the project name with special characters escaped by
     * SubsystemUtil, the version is 1.0.0, and the type is the first entry.
     */
    private void init() {
    	this.txtSubsystemId.setText(SubsystemUtil.escapeSpecialCharacters(
    			this.creationPage.getProjectName()));
    	this.txtSubsystemVersion.setText("1.0.0"); //$NON-NLS-1$
    	this.comboSubsystemType.select(0);
	}
    
    /**
     * Performs the page error check.
     */
    private void validatePage() {
        String errorMessage = validateProperties();
        setErrorMessage(errorMessage);
        // The wizard cannot finish this page while an error message is set.
        setPageComplete(errorMessage == null);
    }
    
    /**
     * Validates the properties of the subsystem such as id and version.
     * 
     * @return <code>String</code> if error, <code>null</code> otherwise.
     */
    private String validateProperties() {
    	if (!this.initialized) {
            // do not show messages at this page
            setMessage(null);
            return null;
        }
        setMessage(null);
		
        String errorMessage = null;
        
        // The id is checked before the version, so only the first error found is reported.
        errorMessage = validateId();
        if (errorMessage != null) {
            return errorMessage;
        }
        
        // validate version
        errorMessage = validateVersion();
        if (errorMessage != null) {
            return errorMessage;
        }
        
        return null;
    }
    
    private String validateId() {
        String id = txtSubsystemId.getText().trim();
        // An empty id is accepted; addSimpleHeader then leaves Subsystem-SymbolicName out of the
        // manifest.
        if (id.length() == 0) {
        	return null;
        }
        if (!SubsystemUtil.isValidId(id)) {
            return NLSMessages.NewSubsystemInformationPage_ErrContentId;
        }
        return null;
    }
    
    private String validateVersion() {
        String ver = this.txtSubsystemVersion.getText().trim();
        if (ver.length() == 0) {
            return null;
        }
        IStatus versionStatus = SubsystemUtil.validateVersion(ver);
        // Only an ERROR status blocks the page; statuses of lower severity from validateVersion
        // pass.
        if (versionStatus.matches(IStatus.ERROR)) {
            return versionStatus.getMessage();
        }
        return null;
    }
    
	/**
	 * Creates the subsystem manifest file in the base.
	 */
	private static void createSubsystemManifest(ISubsystemModel aModel, 
			String symName, String version, String type, IProgressMonitor monitor) {
		monitor.setTaskName(NLSMessages.NewSubsystemInformationPage_CreateManifest);
		
		// add attributes
		ISubsystemManifest manifest = aModel.getManifest();
		// Subsystem-ManifestVersion is always 1; addSimpleHeader skips the other three headers
		// when their values are blank.
		addSimpleHeader(manifest, "Subsystem-ManifestVersion", //$NON-NLS-1$
				"1"); //$NON-NLS-1$
		addSimpleHeader(manifest, "Subsystem-SymbolicName", symName); //$NON-NLS-1$
		addSimpleHeader(manifest, "Subsystem-Version", version); //$NON-NLS-1$
		addSimpleHeader(manifest, "Subsystem-Type", type); //$NON-NLS-1$
		
		monitor.done();
	}
	
	/**
	 * Creates the subsystem deployment manifest file in the base.
	 */
	private static void createSubsystemDeploymentManifest(ISubsystemModel aModel, 
			String symName, String version, IProgressMonitor monitor) {
		monitor.setTaskName(NLSMessages.NewSubsystemInformationPage_CreateDepManifest);
		
		// add attributes
		ISubsystemManifest manifest = aModel.getDeploymentManifest();
		// Uses the model's separate deployment manifest, which repeats the symbolic name and
		// version but carries no type.
		addSimpleHeader(manifest, "Deployment-ManifestVersion", //$NON-NLS-1$
				"1"); //$NON-NLS-1$
		addSimpleHeader(manifest, "Subsystem-SymbolicName", symName); //$NON-NLS-1$
		addSimpleHeader(manifest, "Subsystem-Version", version); //$NON-NLS-1$
		
		monitor.done();
	}
	
	private static void addSimpleHeader(ISubsystemManifest aManifest, 
			String aHeaderName, String aHeaderValue) {
		// Null or whitespace-only values add no header. Otherwise the value is trimmed, e.g. "
		// 1.0.0 " is stored as 1.0.0, and passed to updateHeader with a newline as the second
		// argument.
		if (aHeaderValue == null) {
			return;
		}
		aHeaderValue = aHeaderValue.trim();
		if (aHeaderValue.length() == 0) {
			return;
		}
		SimpleManifestHeader header = HeadersFactory.createSimpleHeader(aHeaderName);
		header.setValue(aHeaderValue);
		aManifest.updateHeader(header, "\n"); //$NON-NLS-1$
	}
}
