/*
 * Runs the new-image-from-framework command with a framework as the current selection, then
 * completes the wizard it opens, found by polling wizard(). The test fills in the file page and
 * presses Next, then presses Finish once the bundle page is complete. Last, it waits for the
 * editor, parses the new file and checks that the file lists bundles and that the framework stays
 * connected.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.ui.internal.editor.ImageDescriptionEditor;
import com.zalnoren.tools.builder.ui.internal.editor.NewImageFromFrameworkWizard;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/**
 * Job 7: the command on a connected framework opens the wizard that creates an image description
 * from the framework's bundles.
 */
public class ImageFromFrameworkTest {

  @Test
  public void commandCreatesImageFromFramework() throws Exception {
    Framework framework = Ui.framework("job7"); //$NON-NLS-1$
    IProject project = Ui.project("job7"); //$NON-NLS-1$
    Ui.call(() -> {
      // Posted rather than run directly, so whatever the command opens cannot keep the lambda from
      // returning.
      Display.getCurrent().asyncExec(() -> {
        try {
          IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
          // The snapshot copies the current context; the framework then stands in as the current
          // selection the handler sees.
          IEvaluationContext context = handlers.createContextSnapshot(false);
          context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(framework));
          handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench()
              .getService(ICommandService.class).getCommand("com.zalnoren.tools.builder.ui.newImageFromFramework"), //$NON-NLS-1$
              null), null, context);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      return null;
    });
    Ui.waitFor("wizard", () -> wizard() != null); //$NON-NLS-1$
    Ui.call(() -> {
      WizardDialog dialog = wizard();
      WizardNewFileCreationPage page = (WizardNewFileCreationPage) dialog.getCurrentPage();
      page.setContainerFullPath(project.getFullPath());
      page.setFileName("fromframework.img"); //$NON-NLS-1$
      Ui.select(dialog.getShell(), IDialogConstants.NEXT_LABEL);
      return null;
    });
    // Finish is pressed only after the bundle page reports itself complete.
    Ui.waitFor("bundles listed", () -> wizard().getCurrentPage().isPageComplete()); //$NON-NLS-1$
    Ui.call(() -> {
      Ui.select(wizard().getShell(), IDialogConstants.FINISH_LABEL);
      return null;
    });
    IFile file = project.getFile("fromframework.img"); //$NON-NLS-1$
    Ui.waitFor("editor", () -> Ui.page().getActiveEditor() instanceof ImageDescriptionEditor); //$NON-NLS-1$
    // The file is parsed on its own, apart from the editor's model, and must hold at least one
    // bundle.
    assertFalse(BuilderCore.getDefaultBuilder().createDescription(file.getContents())
        .getComponents(BundleModel.class).isEmpty());
    assertTrue(framework.isConnected());
  }

  /**
   * Each JFace window stores itself as its shell's data, so shells are matched by their dialog's
   * current wizard; returns the first match or null. Display.getCurrent() is null off the UI
   * thread, so this only works there.
   */
  private static WizardDialog wizard() {
    for (Shell shell : Display.getCurrent().getShells()) {
      if (shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage() != null
          && ((WizardDialog) shell.getData()).getCurrentPage().getWizard() instanceof NewImageFromFrameworkWizard) {
        return (WizardDialog) shell.getData();
      }
    }
    return null;
  }
}
