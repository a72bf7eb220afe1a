package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Subsystem export wizard lets you export a subsystem project to *.esa file.   
 */
public final class SubsystemExportWizard extends Wizard implements IExportWizard {
  /** Export wizard page to export subsystem to esa. */
  private SubsystemExportPage exportPage;
  /** Selection of subsystem projects. */
  private IStructuredSelection selection;

  /**
   * Constructor.
   * 
   */
  public SubsystemExportWizard() {
    super();
  }
  
  /**
   * @see Wizard#addPages()
   */
  public void addPages() {
    setDialogSettings(Utility.getSettings(this));
    
    exportPage = new SubsystemExportPage(selection);
    addPage(exportPage);
  }
  
  /**
   * @see Wizard#performFinish()
   */
  public boolean performFinish() {
    // Unsaved editors are offered for saving first. Cancelling aborts, so the export works on
    // saved content.
    boolean save = PlatformUI.getWorkbench().saveAllEditors(true);
    if (!save) {
      return false;
    }
    
    return exportPage.performFinish();
  }
  
  /**
   * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
   */
  public void init(final IWorkbench aWorkbench, final IStructuredSelection aSelection) {
    // init runs before addPages, so the page gets this selection in its constructor.
    this.selection = aSelection;
    setWindowTitle(NLSMessages.SubsystemExportExportWizard_Export);
    setNeedsProgressMonitor(true);
    // Uses the same banner image as the new project wizard.
    setDefaultPageImageDescriptor(ImageHolder.getImageDescriptor("/icons/wizban/esa_wiz.png")); //$NON-NLS-1$
  }
}
