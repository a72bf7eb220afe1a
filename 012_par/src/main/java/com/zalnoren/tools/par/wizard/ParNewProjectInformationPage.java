/*
 * Wizard page that collects the Par descriptor properties (id, version, display name, description
 * and vendor details) and writes them into the new project's descriptor on finish. The first time
 * the page is shown, it fills the id from the provider's project name and the version with 1.0.0.
 * Those defaults are refreshed on every later showing until the user edits a field, and the
 * changedGroups bit flag records such edits. Validation requires a non-blank id and version, but
 * it stays silent until the page has been shown once. performPageFinish runs the operation built
 * by the static newCreateParDescriptorOperation, which can also add bundles and icons.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.model.ParIcon;
import com.zalnoren.tools.par.model.ParModel;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * A <code>Par</code> project information wizard page.
 */
public final class ParNewProjectInformationPage extends WizardPage implements ModifyListener {
    /**
     * Bit in changedGroups for the properties group; it is the only group.
     */
    private static final int PROPERTIES_GROUP = 1;
    private final IProjectNameProvider provider;
    /**
     * Becomes true at the first showing; while false, validation reports no error and edits are
     * not recorded as user changes.
     */
    private boolean initialized = false;
    private int changedGroups = 0;
    private Text txtId;
    private Text txtVersion;
    private Text txtDisplayName;
    private Text txtDescription;
    private Text txtVendorName;
    private Text txtVendorUrl;
    private Text txtVendorDescr;

    /**
     * The provider supplies the project name that is used as the default id.
     */
    ParNewProjectInformationPage(IProjectNameProvider aProvider) {
    	super(NLSMessages.ParNewProject_Info_Text);
        provider = aProvider;
        setTitle(NLSMessages.ParNewProject_Info_Text);
        setDescription(NLSMessages.ParNewProject_Info_Descr);
    }

    public void createControl(Composite aParent) {
        initializeDialogUnits(aParent);

        Composite container = new Composite(aParent, SWT.NONE);
        container.setLayout(new GridLayout());
       
        createPluginPropertiesGroup(container);

        setControl(container);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.zalnoren.tools.par.par_new_wizard");
    }

    private void createPluginPropertiesGroup(Composite aContainer) {
        Group propertiesGroup = new Group(aContainer, SWT.NONE);
        // Three columns: each label takes one and each text field spans two, so each property
        // occupies exactly one row.
        propertiesGroup.setLayout(new GridLayout(3, false));
        propertiesGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        propertiesGroup.setText(NLSMessages.ParNewProject_Info_Group);

        Label label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_Id);
        txtId = createText(propertiesGroup, this, 2);

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_Version);
        txtVersion = createText(propertiesGroup, this, 2);

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_DisplayName);
        txtDisplayName = createText(propertiesGroup, this, 2);

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_Description);
        txtDescription = createText(propertiesGroup, this, 2);
        

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_VendorName);
        txtVendorName = createText(propertiesGroup, this, 2);

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_VendorUrl);
        txtVendorUrl = createText(propertiesGroup, this, 2);

        label = new Label(propertiesGroup, SWT.NONE);
        label.setText(NLSMessages.ParNewProject_Info_VendorDescr);
        txtVendorDescr = createText(propertiesGroup, this, 2);
    }

   

    private static Text createText(Composite aParent, ModifyListener aListener, int aHorizSpan) {
        Text text = new Text(aParent, SWT.SINGLE | SWT.BORDER | SWT.FLAT);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = aHorizSpan;
        text.setLayoutData(gridData);
        // The page listens to every field, so every keystroke revalidates.
        text.addModifyListener(aListener);
        return text;
    }

    public void setVisible(boolean aVisible) {
        if (aVisible) {
			// Defaults are refilled only while the user has not edited any field; for example,
			// after going back and renaming the project, the id follows the new name.
			if ((changedGroups & PROPERTIES_GROUP) == 0) {
				int oldChanged = changedGroups;
			    init();
			    // The setText calls in init fire modifyText, which would set the bit once
			    // initialized; restoring the old value keeps these programmatic fills from
			    // counting as user edits.
			    changedGroups = oldChanged;
			}
			// On the first showing no validation runs, so no error appears before the user has
			// typed; later showings validate.
			if(initialized) {
				validatePage();
			} else {
				initialized = true;
			}
        }
        super.setVisible(aVisible);
    }

    private void init() {
        String id = provider.getProjectName();
		txtId.setText(id);
		txtVersion.setText("1.0.0");
    }

    private void validatePage() {
    	String errorMessage = validateProperties();
        setErrorMessage(errorMessage);
        setPageComplete(null == errorMessage);
    }

    private String validateProperties() {
	    // Before the first showing the page is treated as valid, because init's setText calls
	    // reach validatePage through modifyText.
	    if (!initialized) {
			setMessage(null);
	        return null;
	    }

	    setMessage(null);

	    // Checks run in order and the first message wins, so an empty id hides an empty version.
	    String errorMessage = null;
	    // id validation
		errorMessage = validateId();
	    if(errorMessage != null) {
			return errorMessage;
		}

	    // version validation
	    errorMessage = validateVersion();
	    if(errorMessage != null) {
			return errorMessage;
		}

	    return null;
    }

    private String validateId() {
	    String id = txtId.getText().trim();
	    // The text is trimmed first, so a field holding only whitespace counts as empty.
	    if(id.length() == 0) {
			return NLSMessages.ParNewProject_Info_NoId;
		}
	    return null;
    }

    private String validateVersion() {
    	String ver = txtVersion.getText().trim();
    	// Only emptiness is checked; any non-blank version text is accepted.
    	if(ver.length() == 0) {
			return NLSMessages.ParNewProject_Info_NoVer;
		}
	    return null;
    }

    public void modifyText(ModifyEvent aEvent) {
        if (initialized) {
			// Edits made before the first showing, including init's own fills, are never recorded.
			changedGroups |= PROPERTIES_GROUP;
		}
    	validatePage();
    }

    void performPageFinish(IProject aProject) {
	    // If the page was never shown, init supplies the defaults, so the descriptor still gets
	    // the project name as its id and 1.0.0 as its version.
	    if(!initialized) {
			init();
		}

	    // applying settings
	    String id = txtId.getText().trim();
        String version = txtVersion.getText().trim();
        String displayName = txtDisplayName.getText().trim();
        String description = txtDescription.getText().trim();
        String vendorName = txtVendorName.getText().trim();
        String vendorUrl = txtVendorUrl.getText().trim();
        String vendorDescr = txtVendorDescr.getText().trim();
        // Blank optional fields arrive as empty strings rather than null, so they are still set on
        // the model; null bundles and icons mean that none are added.
        WorkspaceModifyOperation oper = newCreateParDescriptorOperation(aProject, id, version, displayName, description, vendorName, vendorUrl, vendorDescr, null, null);
        	
	    try {
		    // Runs forked and cancelable, with the wizard's progress monitor.
		    getContainer().run(true, true, oper);
	    } catch(InterruptedException iex) {
	    	// Failures are only reported, so the wizard still goes on to open the editor.
	    	Activator.error(iex.getMessage(), iex);
	    } catch(InvocationTargetException itex) {
	    	Activator.catchITException(itex, NLSMessages.ParNewProject_Title);
	    }
    }

	/**
	 * The operation writes the descriptor and then refreshes the project, inside a single
	 * workspace-modify operation.
	 */
	public static WorkspaceModifyOperation newCreateParDescriptorOperation(final IProject aProject, final String aId, final String aVersion, final String aDisplayName, final String aDescription, final String aVendorName, final String aVendorUrl, final String aVendorDescr, final List<ParBundle> aBundles, final List<ParIcon> aIcons) {
		WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {

			protected void execute(IProgressMonitor aMonitor) throws CoreException, InvocationTargetException, InterruptedException {
				createNewParDescriptor(aProject, aId, aVersion, aDisplayName, aDescription, aVendorName, aVendorUrl, aVendorDescr, aBundles, aIcons, aMonitor);
				// Refreshes the whole project tree after saving, so that workspace resources match
				// what save wrote.
				aProject.refreshLocal(IResource.DEPTH_INFINITE, aMonitor);
			}

		};
		return oper;
	}

	private static void createNewParDescriptor(IProject aProject, String aId, String aVersion, String aDisplayName, String aDescription, String aVendorName, String aVendorUrl, String aVendorDescr, List<ParBundle> aBundles, List<ParIcon> aIcons, IProgressMonitor aMonitor) throws CoreException {
	    // The content id and version are always set, even when they are empty.
	    IFile parFile = aProject.getFile(IParConstants.PAR_PATH);
        IParModel parModel = new ParModel(parFile);
        parModel.setContentId(aId);
        parModel.setVersion(aVersion);
		// A null optional value leaves that model field untouched, while an empty string is set.
		if (aDisplayName != null) {
			parModel.setDisplayName(aDisplayName);
		}
		
		if (aDescription != null) {
			parModel.setDescription(aDescription);
		}
		
		if (aVendorName != null) {
			parModel.setVendorName(aVendorName);
		}
		
		if (aVendorUrl != null) {
			parModel.setVendorUrl(aVendorUrl);
		}
		
		if (aVendorDescr != null) {
			parModel.setVendorDescription(aVendorDescr);
		}

		if (aBundles != null) {
			for (ParBundle bundle : aBundles) {
				parModel.addBundle(bundle, -1);
			}
		}

		if (aIcons != null) {
			for (ParIcon icon : aIcons) {
				parModel.addIcon(icon, -1);
			}
		}

        // Nothing is written to the descriptor file until save is called.
        parModel.save(aMonitor);
	}	
}
