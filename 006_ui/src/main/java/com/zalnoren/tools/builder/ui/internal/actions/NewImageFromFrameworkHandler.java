package com.zalnoren.tools.builder.ui.internal.actions;

import com.zalnoren.tools.builder.ui.internal.editor.NewImageFromFrameworkWizard;
import com.zalnoren.tools.osgimanagement.model.Framework;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the wizard that creates an image description from the bundles of the framework selected
 * in the Frameworks view. The command is enabled for a connected framework only (see
 * {@link FrameworkPropertyTester}).
 */
public final class NewImageFromFrameworkHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    ISelection selection = HandlerUtil.getCurrentSelection(event);
    if (!(selection instanceof IStructuredSelection)
        || !(((IStructuredSelection) selection).getFirstElement() instanceof Framework)) {
      return null;
    }
    IStructuredSelection structured = (IStructuredSelection) selection;
    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
    NewImageFromFrameworkWizard wizard = new NewImageFromFrameworkWizard((Framework) structured.getFirstElement());
    wizard.init(window.getWorkbench(), structured);
    new WizardDialog(window.getShell(), wizard).open();
    return null;
  }
}
