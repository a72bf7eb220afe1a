package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import org.eclipse.ui.IImportWizard;

/**
 * Wizard for importing par archives to projects.
 */
public final class ParImportWizard extends ParNewProjectWizard
    implements IImportWizard {
  
  /**
   * Wizard page for importing par archives to projects.
   */
  private ParImportPage importPage;
  
  /**
   * Sets the window title and enables the progress monitor.
   */
  public ParImportWizard() {
    super();
    setWindowTitle(NLSMessages.ParImport_Title);
    setNeedsProgressMonitor(true);
  }
  
  public void addPages() {
    importPage = new ParImportPage();
    addPage(importPage);
    // The import page comes before the project settings page.
    newProjectPage = new ParNewProjectSettingsPage(selection);
    addPage(newProjectPage);
  }
  
  public boolean performFinish() {
    // The project must exist before import. Null means it was not created, and the wizard stays
    // open.
    newProject = newProjectPage.performPageFinish(getWorkbench());
    if (newProject == null) {
      return false;
    }
    importPage.performPageFinish(newProject);
    // The editor opens even if the import failed, since the import result is not checked.
    openEditor(newProject);
    return true;
  }
  
  protected void initializeDefaultPageImageDescriptor() {
    setDefaultPageImageDescriptor(UIImage.getImageDescriptor(
    		"icons/wizban/par_wiz.png")); //$NON-NLS-1$
  }
}
