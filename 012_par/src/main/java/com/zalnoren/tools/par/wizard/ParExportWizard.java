/*
 * Export wizard that shows a single ParExportPage. The workbench calls init before addPages, so
 * the stored selection is ready when the page is created. performFinish saves dirty editors first,
 * then hands off to the page.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard for exporting projects to par archives.
 */
public final class ParExportWizard extends Wizard implements IExportWizard {
  
  /**
   * Page for selecting export destination.
   */
  private ParExportPage exportPage;
  /**
   * The currently selected projects.
   */
  private IStructuredSelection selection;
  
  public void addPages() {
    exportPage = new ParExportPage(selection);
    addPage(exportPage);
  }
  
  public boolean performFinish() {
    // The true argument asks the user to confirm the save; false means the user cancelled, so the
    // wizard stays open.
    boolean save = PlatformUI.getWorkbench().saveAllEditors(true);
    if (!save) {
      return false;
    }
    return exportPage.performPageFinish();
  }
  
  public void init(final IWorkbench aWorkbench,
      final IStructuredSelection aSelection) {
    selection = aSelection;
    setWindowTitle(NLSMessages.ParExport_Title);
    // Needed because the page runs the export through the container's progress-enabled run method.
    setNeedsProgressMonitor(true);
    setDefaultPageImageDescriptor(UIImage.getImageDescriptor(
    		"icons/wizban/par_wiz.png")); //$NON-NLS-1$
  }
}
