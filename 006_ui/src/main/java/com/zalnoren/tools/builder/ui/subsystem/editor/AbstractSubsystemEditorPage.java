/*
 * Base for subsystem editor form pages that supplies model access, help and export toolbar
 * actions, the page image and launching, while subclasses give the help resource and fill the form
 * body. The model, line separator and launch all go through the hosting editor, which must be a
 * SubsystemEditor. The export action opens the export wizard on the project of the edited file.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.ui.AbstractFormPage;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.subsystem.wizards.SubsystemExportWizard;
import com.zalnoren.tools.common.ui.UIUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class AbstractSubsystemEditorPage extends AbstractFormPage {
	public AbstractSubsystemEditorPage(final SubsystemEditor editor, final String pageId, final String title) {
		super(editor, pageId, title);
	}

	/**
	 * Casts the hosting editor, so a page placed in any other editor fails with
	 * ClassCastException.
	 */
	protected ISubsystemModel getModel() {
		return ((SubsystemEditor) getEditor()).getModel();
	}

	/**
	 * @see SubsystemEditor#getLineSeparator()
	 */
	protected String getLineSeparator() {
		return ((SubsystemEditor) getEditor()).getLineSeparator();
	}

	@Override
	protected abstract String getHelpResource();

	@Override
	protected abstract void fillBody(IManagedForm managedForm, FormToolkit toolkit);

	@Override
	protected IAction createHelpAction() {
		// A null help resource means no help action is created; otherwise the context id is
		// captured for the action's run method.
		final String contextId = getHelpResource();
		if (contextId == null) {
			return null;
		}

		IAction helpAction = new Action("help") { //$NON-NLS-1$
			public void run() {
				PlatformUI.getWorkbench().getHelpSystem().displayHelp(contextId);
			}
		};
		helpAction.setToolTipText("Help"); //$NON-NLS-1$
		helpAction.setImageDescriptor(PDEPluginImages.DESC_HELP);
		return helpAction;
	}

	@Override
	protected IAction createExportAction() {
		IAction exportAction = new Action("export") { //$NON-NLS-1$
			public void run() {
				exportSubsystem();
			}
		};

		exportAction.setToolTipText(NLSMessages.AbstractSubsystemEditorPage_ExportSusbsytem);
		exportAction.setImageDescriptor(ImageHolder.getImageDescriptor("/icons/obj16/esa_export.gif")); //$NON-NLS-1$
		return exportAction;
	}

	@Override
	protected Image getImage() {
		return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
	}

	@Override
	protected void launch(final IConfigurationElement launcher, final String mode) throws CoreException {
		// The launch shortcut is instantiated from the extension's class attribute and launched in
		// the given mode with the model's project as the only selected element.
		ILaunchShortcut shortcut = (ILaunchShortcut) launcher.createExecutableExtension("class"); //$NON-NLS-1$

		IProject project = getModel().getProject();

		shortcut.launch(new StructuredSelection(project), mode);
	}

	protected void exportSubsystem() {
		SubsystemExportWizard wizard = new SubsystemExportWizard();
		final WizardDialog dlg = new WizardDialog(UIUtils.getActiveWorkbenchShell(), wizard);

		// Requires a file-based editor input. The wizard is initialized with the file's project
		// before the dialog opens, because the wizard takes its selection from init.
		IFileEditorInput input = (IFileEditorInput) getEditor().getEditorInput();

		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(new Object[] { input.getFile().getProject() }));
		dlg.open();
	}
}
