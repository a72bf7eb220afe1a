/*
 * Wizard page that gathers a project name, location and working sets, then creates the project and
 * appends the subsystem nature to it. performPageFinish first calls createNewProject, which builds
 * a project description and runs an undoable CreateProjectOperation in the wizard container; on
 * failure it reports a status and returns null. Only when a project comes back does a second
 * workspace operation append the nature id to the project's existing natures. After that the
 * project is added to the working sets picked in the group that createControl adds. validatePage
 * adds checks on top of the inherited validation.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.undo.CreateProjectOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Wizard page for the name, location and working sets of a new subsystem project.
 * On finish it creates the project and adds the subsystem nature to it.
 */
final class NewSubsystemProjectCreationPage extends WizardNewProjectCreationPage {
	/** Current selection. */
	private final IStructuredSelection selection;
	
	/**
	 * Constructor.
	 * 
	 */
	public NewSubsystemProjectCreationPage(final IStructuredSelection aSelection) {
		// The same message serves as the page name and the title.
		super(NLSMessages.NewSubsystemProjectCreationPage_CreateNewProj);
		this.selection = aSelection;
		
		setTitle(NLSMessages.NewSubsystemProjectCreationPage_CreateNewProj);
		setDescription(NLSMessages.NewSubsystemProjectCreationPage_ProjLoc);
	}
	
	/**
	 * @see WizardPage#createControl(Composite)
	 */
	public void createControl(final Composite parent) {
		super.createControl(parent);
		
		// This must follow super.createControl, because getControl() has no composite before it;
		// the array names the working set page ids the group offers.
		createWorkingSetGroup((Composite) getControl(), selection, new String[] { "org.eclipse.jdt.ui.JavaWorkingSetPage" });//$NON-NLS-1$
		Dialog.applyDialogFont(getControl());
	}
	
	/**
   * Called from the wizard on finish.
   * 
   * @param aWorkbench Current workbench.
   * @return the created project resource, or <code>null</code> if the
   *    project was not created.
   */
  public IProject performPageFinish(IWorkbench aWorkbench) {
		// A null result means creation was cancelled or failed and its error was already reported,
		// so no nature or working set step runs.
		final IProject newProject = createNewProject();
		if (newProject == null) {
			return null;
		}

		// The project must already exist for getDescription to work, which is why this runs only
		// after createNewProject succeeded.
		WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
			protected void execute(final IProgressMonitor aMonitor) throws CoreException, InvocationTargetException, InterruptedException {		  
        IProjectDescription description = newProject.getDescription();
        String[] prevNatures = description.getNatureIds();
        // The old ids are copied and the nature goes last, so {a, b} becomes {a, b, subsystem
        // nature}; existing natures are kept in order.
        String[] newNatures = new String[prevNatures.length + 1];
        System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
        newNatures[prevNatures.length] = "com.zalnoren.tools.builder.core.SubsystemNature"; //$NON-NLS-1$
        description.setNatureIds(newNatures);
        newProject.setDescription(description, aMonitor);
			}
		};
		try {
			// The operation runs forked and cancellable; its errors are reported, but the project
			// is still returned, so the wizard goes on even if the nature was not added.
			getContainer().run(true, true, oper);
		} catch (InterruptedException iex) {
			Activator.error(iex.getMessage(), iex);
		} catch (InvocationTargetException itex) {
			Activator.catchITException(itex, NLSMessages.NewSubsystemProjectCreationPage_NewProc);
		}

		// Working sets are applied whatever the outcome of the nature step; an empty selection
		// skips the manager call.
		IWorkingSet[] workingSets = getSelectedWorkingSets();
		if (workingSets.length > 0) {
			aWorkbench.getWorkingSetManager().addToWorkingSets(newProject, workingSets);
		}

		return newProject;
	}

	/**
	 * Validates this page.
	 * 
	 * @return <code>true</code> if the page is valid.
	 */
	protected boolean validatePage() {
		// The inherited checks run first, and their error message stays when they fail.
		if (!super.validatePage()) {
			return false;
		}
		
		//--- do not allow the '%' character in the project name
		String name = getProjectName();
		// A '%' anywhere in the name rejects the page.
		if (name.indexOf('%') >= 0) {
			setErrorMessage(NLSMessages.NewSubsystemProjectCreationPage_ErrProjName);
			return false;
		}
		
		//--- do not allow the '%' character in the location
		String location = getLocationPath().toString();
    // The location's path text gets the same '%' check as the name.
    if (location.indexOf('%') >= 0) {
      setErrorMessage(NLSMessages.NewSubsystemProjectCreationPage_ErrLocation);
      return false;
    }		

    String projectName = getProjectName();
    if (projectName != null) {
      IStatus projectNameStatus = Status.OK_STATUS;
	    IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // The placeholder handle only supplies a path prefix for validatePath and creates nothing;
      // the name is checked as a folder segment under it. An empty name skips the check and keeps
      // OK_STATUS.
      IProject placeholderProject = workspace.getRoot().getProject("project"); //$NON-NLS-1$
      if (projectName.length() != 0)
        projectNameStatus = workspace.validatePath(placeholderProject.getFullPath().append(projectName).toString(), IResource.FOLDER);
  
      if (!projectNameStatus.isOK()) {
        setErrorMessage(projectNameStatus.getMessage());
        return false;
      }
		}

		// Both the error and the info message are cleared, so stale text from an earlier failed
		// check does not remain.
		setErrorMessage(null);
		setMessage(null);
		return true;
	}
	
	/**
	 * Creates this page's project.
	 * 
	 * @return the created project, or <code>null</code> if it was not created.
	 */
	private IProject createNewProject() {
		// get a project handle
		final IProject newProject = getProjectHandle();
		
		// get a project descriptor
		final String projectName = newProject.getName();
		// A null location keeps the project in the default workspace location.
		URI location = null;
		if (!useDefaults()) {
			location = getLocationURI();
		}
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace.newProjectDescription(projectName);
		
		description.setLocationURI(location);
			
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(final IProgressMonitor aMonitor) throws InvocationTargetException {
				// The UI info adapter built from the shell lets the undoable operation prompt and
				// report in this wizard's window.
				CreateProjectOperation op = new CreateProjectOperation(description, NLSMessages.NewSubsystemProjectCreationPage_NewProc); 

				try {
					op.execute(aMonitor, WorkspaceUndoUtil.getUIInfoAdapter(getShell()));
				} catch (ExecutionException eex) {
				    // ExecutionException is wrapped so it can leave run(); the catch below unwraps
				    // it by getTargetException.
				    throw new InvocationTargetException(eex);
				}
			}
		};
		
		try {
      getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// Cancellation returns null without any message.
			return null;
		} catch (InvocationTargetException e) {
		   Throwable t = e.getTargetException();
		   if (t instanceof ExecutionException &&
		          t.getCause() instanceof CoreException) {
			  CoreException cause= (CoreException) t.getCause();
			  StatusAdapter status;
			  // CASE_VARIANT_EXISTS means a resource whose name differs only in letter case
			  // already exists; it is shown as a warning that names the project.
			  if (cause.getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
				  status = new StatusAdapter(Activator.newStatus(IStatus.WARNING, NLS.bind(
					        NLSMessages.NewSubsystemProjectCreationPage_ErrNameConflict, projectName), cause));
			  } else {
				  // Other core failures keep the severity of the cause's status.
				  status = new StatusAdapter(Activator.newStatus(cause.getStatus().getSeverity(),
						  NLSMessages.NewSubsystemProjectCreationPage_ErrCreateProblem, cause));
			  }
			  status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, NLSMessages.NewSubsystemProjectCreationPage_ErrCreateProblem);
			  // Core failures are only shown, while the fallback branch below also logs them.
			  StatusManager.getManager().handle(status, StatusManager.SHOW);
		  } else {
		      StatusAdapter status= new StatusAdapter(Activator.newStatus(IStatus.WARNING, NLS.bind(
			        NLSMessages.NewSubsystemProjectCreationPage_ErrInternal, t.getMessage()), t));
		      status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, NLSMessages.NewSubsystemProjectCreationPage_ErrCreateProblem);
		      StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
		  }
			// Every failure path returns null, which performPageFinish treats as "not created".
			return null;
		}
		return newProject;
	}
}
