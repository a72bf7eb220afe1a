/*
 * First page of the Par project wizard: it takes the project name and location through the
 * inherited page and adds a working-set group. performPageFinish runs three steps in order: it
 * creates the project through an undoable CreateProjectOperation, adds the Par nature, and adds
 * the project to the selected working sets. It returns null only when creation is cancelled or
 * fails; failures while adding the nature are reported, but the project is still returned. The
 * static newAddParNatureOperation builds the nature operation that addNatureToProject runs.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.internal.core.util.CoreUtility;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.undo.CreateProjectOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.internal.wizards.newresource.ResourceMessages;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * A <code>Par</code> project Settings wizard page.
 */
public final class ParNewProjectSettingsPage extends WizardNewProjectCreationPage {
    /**
     * Passed to createWorkingSetGroup to set the group's initial working sets.
     */
    private final IStructuredSelection selection;

    ParNewProjectSettingsPage(IStructuredSelection aSelection) {
		super(NLSMessages.ParNewProject_Settings_Text);
	    selection = aSelection;
	    setTitle(NLSMessages.ParNewProject_Settings_Text);
	    setDescription(NLSMessages.ParNewProject_Settings_Descr);
    }

    public void createControl(Composite aParent) {
	    super.createControl(aParent);
	    // Create working sets
	    createWorkingSetGroup((Composite) getControl(), selection, new String[] {"org.eclipse.jdt.ui.JavaWorkingSetPage"});
	    // Apply the dialog font
	    Dialog.applyDialogFont(getControl());
    }

    /**
     * Creates the new project, adds the <code>Par</code> nature to it and
     * puts it in the selected working sets.
     * 
     * @return the new project or <code>null</code> if it could not be created
     */
    IProject performPageFinish(IWorkbench aWorkbench) {
	    // create the new project operation
	    IProject newProject = createNewProject();
	    // Creation errors have already been reported inside createNewProject, so null only stops
	    // the finish.
	    if (null == newProject) {
			return null;
		}

	    // adding 'Par' nature to the project
	    addNatureToProject(newProject);

	    // add to workingsets
	    IWorkingSet[] workingSets = getSelectedWorkingSets();
	    // getSelectedWorkingSets returns an empty array when none are chosen, which skips this
	    // step.
	    if (workingSets.length > 0) {
			aWorkbench.getWorkingSetManager().addToWorkingSets(newProject, workingSets);
		}

	    return newProject;
	}

	/**
	 * Creates the new project resource.
	 * 
	 * @return A reference to the new project
	 */	
    private IProject createNewProject() {
        // A handle for the name entered in the field; the project does not exist yet.
        final IProject newProjectHandle = getProjectHandle();
        final String projectName = newProjectHandle.getName();

        // define project location
        URI location = null;
        // A null location URI makes the project use the default workspace location.
        if (!useDefaults()) {
			location = getLocationURI();
		}

        IWorkspace workspace = ResourcesPlugin.getWorkspace();

        // create the description of the project
        final IProjectDescription description = workspace.newProjectDescription(projectName);
        description.setLocationURI(location);

        IRunnableWithProgress oper = new IRunnableWithProgress() {
            public void run(final IProgressMonitor aMonitor) throws InvocationTargetException {
                CreateProjectOperation op = new CreateProjectOperation(description, NLSMessages.ParNewProject_Title);
                try {
                    // The UI info adapter lets the operation use the wizard's shell for any
                    // prompts it shows.
                    op.execute(aMonitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
                } catch (ExecutionException eex) {
                    // Wrapping the exception lets it pass out of run and be examined below.
                    throw new InvocationTargetException(eex);
                }
            }
        };

        try {
            getContainer().run(true, true, oper);
        } catch (InterruptedException iex) {
            // Cancelling returns null without reporting anything.
            return null;
        } catch (InvocationTargetException itex) {
            Throwable t = itex.getTargetException();
            // Only a CoreException carried inside an ExecutionException gets the specific messages
            // below.
            if (t instanceof ExecutionException
					&& t.getCause() instanceof CoreException) {
				CoreException cause = (CoreException) t.getCause();
				StatusAdapter status;
				// CASE_VARIANT_EXISTS means a project whose name differs only in letter case
				// already exists; it is shown as a warning naming the project.
				if (cause.getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					status = new StatusAdapter(Activator.newStatus(IStatus.WARNING,
							NLS.bind(ResourceMessages.NewProject_caseVariantExistsError, projectName), cause));
				} else {
					// Other resource failures keep the severity of the cause.
					status = new StatusAdapter(Activator.newStatus(cause.getStatus()
							.getSeverity(),
							ResourceMessages.NewProject_errorMessage, cause));
				}
				status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY,
						ResourceMessages.NewProject_errorMessage);
				// BLOCK shows the problem and waits for the user; unlike the branch below, this
				// one does not also log it.
				StatusManager.getManager().handle(status, StatusManager.BLOCK);
			} else {
				// Any other failure is logged and shown as a warning that carries the exception's
				// message.
				StatusAdapter status = new StatusAdapter(Activator.newStatus(IStatus.WARNING, NLS.bind(ResourceMessages.NewProject_internalError, t.getMessage()), t));
				status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, ResourceMessages.NewProject_errorMessage);
				StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.BLOCK);
            }
	        return null;
        }

        return newProjectHandle;
    }

	public static WorkspaceModifyOperation newAddParNatureOperation(final IProject aProject) {
		WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor aMonitor) throws CoreException, InvocationTargetException, InterruptedException {
				// For a project, getProject returns the project itself.
				CoreUtility.addNatureToProject(aProject.getProject(), "com.zalnoren.tools.par.ParNature", aMonitor);
			}
		};
		return oper;
	}	

	/**
	 * Adds the <code>Par</code> nature to the project.
	 * 
	 * @param aProject
	 */
	private void addNatureToProject(final IProject aProject) {
		WorkspaceModifyOperation oper = newAddParNatureOperation(aProject);

		try {
		    // Errors are only reported, so performPageFinish still returns the created project.
		    getContainer().run(true, true, oper);
	    } catch (InterruptedException iex) {
	    	Activator.error(iex.getMessage(), iex);
	    } catch (InvocationTargetException itex) {
	    	Activator.catchITException(itex, ResourceMessages.NewProject_errorMessage);
	    }
    }
}
