/*
 * Creates first.img in project job1 through the New Image Description wizard inside Ui.call,
 * ticking the option not to inherit an image, and returns the editor that is active afterwards.
 * The test then checks that this is the image description editor on /job1/first.img, that the file
 * exists, and waits until the editor's model is loaded.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.editor.ImageDescriptionEditor;
import com.zalnoren.tools.builder.ui.internal.editor.NewImageDescriptionWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.Test;

/**
 * Job 1: the New Image Description wizard creates a .img file that opens in its editor.
 */
public class NewImageDescriptionTest {

  @Test
  public void wizardCreatesImageThatOpensInEditor() throws Exception {
    IEditorPart editor = Ui.call(() -> {
      IProject project = Ui.project("job1"); //$NON-NLS-1$
      NewImageDescriptionWizard wizard = new NewImageDescriptionWizard();
      // The project selection gives the file page its container, hence the /job1 path checked
      // below.
      wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
      WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
      dialog.create();
      WizardNewFileCreationPage page = (WizardNewFileCreationPage) wizard.getPages()[0];
      page.setFileName("first.img"); //$NON-NLS-1$
      Ui.select(page.getControl(), NLSMessages.NewImageDescriptionWizard_Dont_Inherit_Image);
      assertTrue(page.getErrorMessage(), wizard.canFinish());
      assertTrue(wizard.performFinish());
      dialog.close();
      // Taken as the editor performFinish opened, since it is active right after.
      return Ui.page().getActiveEditor();
    });
    assertTrue(editor instanceof ImageDescriptionEditor);
    IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
    assertEquals("/job1/first.img", file.getFullPath().toString()); //$NON-NLS-1$
    assertTrue(file.exists());
    // Polls until getModel is non-null.
    Ui.waitFor("model loaded", () -> ((ImageDescriptionEditor) editor).getModel() != null); //$NON-NLS-1$
  }
}
