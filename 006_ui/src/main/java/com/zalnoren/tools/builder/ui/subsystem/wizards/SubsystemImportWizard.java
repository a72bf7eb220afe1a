/*
 * Import wizard with two pages: the archive chooser and a new-project page. performFinish creates
 * the project first, then unpacks the archive into it, then opens its subsystem editor. If project
 * creation returns null, nothing is imported and the wizard stays open.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public final class SubsystemImportWizard extends BasicNewResourceWizard implements IImportWizard {


  private IProject newProject;
  private SubsystemImportPage importPage;
  private NewSubsystemProjectCreationPage newProjectPage;

  public SubsystemImportWizard() {
    setWindowTitle(NLSMessages.SubsystemImportWizard_Title);
    setNeedsProgressMonitor(true);
  }

  @Override
  public void addPages() {
    // Settings are stored in a section named after this wizard's class.
    setDialogSettings(Utility.getSettings(this));

    importPage = new SubsystemImportPage();
    addPage(importPage);
    newProjectPage = new NewSubsystemProjectCreationPage(selection);
    addPage(newProjectPage);
  }

  @Override
  public boolean performFinish() {
    newProject = newProjectPage.performPageFinish(getWorkbench());
    if (newProject == null) {
      return false;
    }
    // The import page's return value is not checked, so the editor is opened even after an import
    // error.
    importPage.performPageFinish(newProject);

    Utility.openEditor(newProject);
    return true;
  }

  @Override
  protected void initializeDefaultPageImageDescriptor() {
    setDefaultPageImageDescriptor(ImageHolder.getImageDescriptor("/icons/wizban/esa_wiz.png")); //$NON-NLS-1$
  }

}
