/*
 * Two-page wizard that creates a Par project: the settings page comes first, then the information
 * page. The wizard serves as the information page's name provider by forwarding the project name
 * entered on the first page. performFinish creates the project, writes the descriptor and then
 * opens it in an editor; if creation fails it returns false. Editor opening goes through
 * Activator.async and reveals the file in the active part when that part can take a selection.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * A default <code>Par</code> project wizard.
 */
public class ParNewProjectWizard extends BasicNewResourceWizard implements IProjectNameProvider {
    /**
     * Set by performFinish; null when creation failed.
     */
    IProject newProject;
    ParNewProjectSettingsPage newProjectPage;
    private ParNewProjectInformationPage infoPage;

    public ParNewProjectWizard() {
    	setWindowTitle(NLSMessages.ParNewProject_Title);
    	// Both pages run their operations forked through the container, which needs the progress
    	// monitor.
    	setNeedsProgressMonitor(true);
    }

    public void addPages() {
        newProjectPage = new ParNewProjectSettingsPage(getSelection());
        addPage(newProjectPage);
        // The wizard is passed as the provider, so the default id follows the name entered on the
        // first page.
        infoPage = new ParNewProjectInformationPage(this);
        addPage(infoPage);
    }

    public boolean performFinish() {
        newProject = newProjectPage.performPageFinish(getWorkbench());
        if (null == newProject) {
			// Returning false keeps the wizard open after project creation has failed.
			return false;
		}
        // Descriptor failures are only reported, so finishing carries on.
        infoPage.performPageFinish(newProject);
        openEditor(newProject);
        return true;
    }

	protected void initializeDefaultPageImageDescriptor() {
		setDefaultPageImageDescriptor(UIImage.getImageDescriptor("icons/wizban/par_wiz.png"));
	}

	public String getProjectName() {
		return newProjectPage.getProjectName();
	}

	/**
	 * Opens the editor associated with the <code>Par</code> file.
	 * 
	 * @param aProject
	 */
	static void openEditor(IProject aProject) {
		IFile parFile = aProject.getFile(IParConstants.PAR_PATH);
		// If the descriptor was not written, no editor is opened.
		if (parFile.exists()) {
			openFile(parFile);
		}
    }

	/**
	 * Opens the editor.
	 * 
	 * @param aFile the <code>Par</code> file
	 */
	private static void openFile(final IFile aFile) {
		Activator.async(new Runnable() {
			public void run() {
				IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage page = ww.getActivePage();
				// Without an active page nothing is revealed or opened.
				if (page == null) {
					return;
				}
				IWorkbenchPart focusPart = page.getActivePart();
				// The file is revealed before the editor opens when the active part can take a
				// selection.
				if (focusPart instanceof ISetSelectionTarget) {
					ISelection selection = new StructuredSelection(aFile);
					((ISetSelectionTarget) focusPart).selectReveal(selection);
				}
				try {
					// The third argument activates the editor, giving it focus.
					IDE.openEditor(page, aFile, true);
				} catch (PartInitException piex) {
					// A failure to open the editor is shown in a dialog instead of being thrown.
					MessageDialog.openError(ww.getShell(), "Error opening editor", piex.getMessage()); //$NON-NLS-1$
				}
			}
		});
	}
}
