/*
 * Lets the user pick a project and a destination file, then exports that project to a par archive.
 * The page wraps a ParExportComposite built from the selection and listens for its edits,
 * re-validating after each one. Checks run in a fixed order: a project is chosen, the destination
 * is not empty, the file name is valid, and finally whether the file already exists. When the
 * wizard finishes, performPageFinish runs ParExporter.exportPar inside a workspace operation on
 * the wizard container. createControl must run first, since it creates exportComposite.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard page for exporting projects to par archives.
 */
final class ParExportPage extends WizardPage implements ModifyListener {
  
  /**
   * The currently selected projects.
   */
  private final IStructuredSelection selection;
  /**
   * Contains UI widgets for selecting the export parameters.
   */
  private ParExportComposite exportComposite;
  
  /**
   * Initializes this page with the specified selection.
   * 
   * @param aSelection
   *          the selection that should be used for initializing this page
   */
  ParExportPage(final IStructuredSelection aSelection) {
    // The title string serves as both the page name and the page title; no page image is given.
    super(NLSMessages.ParExport_Title, NLSMessages.ParExport_Title, null);
    selection = aSelection;
    setMessage(NLSMessages.ParExport_Descr);
  }
  
  public void createControl(final Composite aParent) {
    initializeDialogUnits(aParent);
    Composite composite = new Composite(aParent, SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    exportComposite = new ParExportComposite(composite, selection);
    exportComposite.addModifyListener(this);
    exportComposite.createDialogArea(composite);
    setControl(composite);
    // Initial completeness only checks for a project and sets no messages; detectPageComplete
    // first runs on a later edit.
    setPageComplete(exportComposite.getProject() != null);
    PlatformUI.getWorkbench().getHelpSystem().
      setHelp(aParent, "com.zalnoren.tools.par.par_export_wizard");
  }
  
  public void modifyText(final ModifyEvent aEvent) {
    setPageComplete(detectPageComplete());
  }
  
  /**
   * 
   * @return true if the parameters of the page are valid so that the par file
   *         can be exported.
   */
  private boolean detectPageComplete() {
    IProject project = exportComposite.getProject();
    if (project == null) {
      setErrorMessage(NLSMessages.ParExport_NoProjectError);
      return false;
    }
    IPath destination = exportComposite.getDestination();
    // Tested before toFile, so the file-name check below never sees an empty path.
    if (destination.isEmpty()) {
      setErrorMessage(NLSMessages.ParExport_SpecifyFileError);
      return false;
    }
    File file = destination.toFile();
    // Only the last path segment is checked here; the parent folders are created later by
    // ParExporter if missing.
    if (!PluginUtilities.isValidFileName(file.getName())) {
      setErrorMessage(NLSMessages.ParExport_InvalidFileNameError);
      return false;
    }
    // An existing regular file is still accepted, with only a warning; overwriting is confirmed at
    // finish. An existing directory falls through to the plain description.
    if (file.exists() && !file.isDirectory()) {
      setErrorMessage(null);
      setMessage(NLSMessages.ParExport_FileExistsWarning,
        IMessageProvider.WARNING);
      return true;
    }
    setErrorMessage(null);
    // Resets the message so a stale file-exists warning from an earlier edit does not remain.
    setMessage(NLSMessages.ParExport_Descr);
    return true;
  }
  
  /**
   * 
   * @return true if the export operation was started; false if the
   *         destination was not confirmed.
   */
  boolean performPageFinish() {
    // Both composite checks must return true; && skips overwriteDestination when the first returns
    // false, and false keeps the wizard open.
    if (exportComposite.addExtensionIfNeeded()
        && exportComposite.overwriteDestination()) {
      // The values are read here on the UI thread, because the operation below runs forked and
      // then reads only these final locals.
      final IProject project = exportComposite.getProject();
      final File destination = exportComposite.getDestination().toFile();
      final Map signingProperties = exportComposite.getSigningProperties();
      WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
        protected void execute(final IProgressMonitor aMonitor)
            throws CoreException, InvocationTargetException, InterruptedException {
          ParExporter.exportPar(project, destination, signingProperties,
            aMonitor);
        }
      };
      try {
        // The first true forks the operation off the UI thread; the second makes it cancelable.
        getContainer().run(true, true, oper);
      } catch (InterruptedException iex) {
        Activator.error(iex.getMessage(), iex);
      } catch (InvocationTargetException itex) {
        Activator.catchITException(itex, NLSMessages.ParExport_Title);
      }
      // Returns true even when the export failed, since the error has already been reported above.
      return true;
    }
    return false;
  }
}
