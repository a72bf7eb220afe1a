package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * <code>NewSubsystemProjectWizard</code> allows creating a new subsystem project.
 */
public final class NewSubsystemProjectWizard extends BasicNewResourceWizard {
	/** The created project. */
	private IProject newProject;
	/** Wizard page for the project name, location and working sets. */
	private NewSubsystemProjectCreationPage newProjectPage;
	/** Wizard page for providing information needed to create a subsystem nature project. */
	private NewSubsystemInformationPage infoPage;
	
	/**
	 * Constructor.
	 * 
	 */
	public NewSubsystemProjectWizard() {
		super();
		
		// this is used as wizard title
    setWindowTitle(NLSMessages.NewSubsystemProjectWizard_NewProj);
    // Pages run operations through the container with a progress monitor, so the dialog must
    // provide one.
    setNeedsProgressMonitor(true);		
	}
	
	/**
	 * Adds pages to this wizard.  
	 * 
	 */
	@Override
	public void addPages() {
    // Settings are set before the pages are built, so the pages can read them.
    setDialogSettings(Utility.getSettings(this));
    
		newProjectPage = new NewSubsystemProjectCreationPage(getSelection());
		addPage(newProjectPage);

    // The information page reads the values entered on the creation page.
    infoPage = new NewSubsystemInformationPage(newProjectPage);
	  
		addPage(infoPage);
	}
	
	/**
	 * Creates the new project, lets the information page finish its work
	 * and opens an editor for the project.
	 * 
	 * @return <code>true</code> if the project was created.
	 */
	public boolean performFinish() {
		//--- Create the project from the values entered on the first page
	  newProject = newProjectPage.performPageFinish(getWorkbench());
		// Returning false keeps the wizard open. The information page and editor run only once the
		// project exists.
		if (newProject == null) {
			return false;
		}

		//--- Finish the information page and open an editor
		infoPage.performPageFinish(newProject);
		Utility.openEditor(newProject);
		
		return true;
	}
	
	/**
	 * Sets the image for the default page.
	 */
	@Override
	protected void initializeDefaultPageImageDescriptor() {
	  setDefaultPageImageDescriptor(ImageHolder.getImageDescriptor("/icons/wizban/esa_wiz.png")); //$NON-NLS-1$
	}
}
