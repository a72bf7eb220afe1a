/*
 * Runs the new PAR project wizard on the UI thread without blocking, puts "par.job1" into the
 * first page's control and presses Finish. It then checks from the test thread that the workspace
 * project has the PAR nature and that the model read from IParConstants.PAR_PATH gives "par.job1"
 * as content id. Last, it waits until a ParEditor is the active editor.
 */
package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.editor.ParEditor;
import com.zalnoren.tools.par.model.ParModel;
import com.zalnoren.tools.par.wizard.ParNewProjectWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 1: the new PAR project wizard makes a project with the nature and META-INF/provisioning.xml, in the editor. */
public class NewProjectTest {

  @Test
  public void wizardCreatesParProjectAndOpensEditor() throws Exception {
    Fixtures.ui(() -> {
      ParNewProjectWizard wizard = new ParNewProjectWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      // The anonymous subclass makes the protected finishPressed callable, so the test can finish
      // the wizard as the Finish button does.
      var dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard) {
        void finish() {
          finishPressed();
        }
      };
      // With blocking off, open returns at once, so the name can be typed and Finish pressed in
      // the same UI call.
      dialog.setBlockOnOpen(false);
      dialog.open();
      Fixtures.text(wizard.getPages()[0].getControl()).setText("par.job1"); //$NON-NLS-1$
      dialog.finish();
      return null;
    });
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("par.job1"); //$NON-NLS-1$
    assertTrue(project.hasNature("com.zalnoren.tools.par.ParNature")); //$NON-NLS-1$
    assertEquals("par.job1", new ParModel(project.getFile(IParConstants.PAR_PATH)).getContentId()); //$NON-NLS-1$
    // The editor check is polled, so an editor that becomes active after the wizard returns still
    // counts.
    Fixtures.waitFor("PAR editor", () -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() //$NON-NLS-1$
        .getActiveEditor() instanceof ParEditor);
  }
}
