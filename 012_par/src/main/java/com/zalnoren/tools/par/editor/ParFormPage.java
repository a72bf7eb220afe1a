package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.builder.ui.AbstractFormPage;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.wizard.ParExportWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Base class for all PAR editor pages.
 */
abstract class ParFormPage extends AbstractFormPage {

    /**
     * Creates a new page.
     *
     * @param aEditor the editor instance.
     * @param aId the page's unique identifier.
     * @param aTitle the page's title.
     */
    ParFormPage(FormEditor aEditor, String aId, String aTitle) {
        super(aEditor, aId, aTitle);
    }

    /**
     * The toolbar action opens the export wizard for the edited project.
     */
    protected IAction createExportAction() {
        Action exportAction = new Action("export") { //$NON-NLS-1$
            @Override
            public void run() {
                export();
            }
        };
        exportAction.setToolTipText(NLSMessages.ParEditor_LinkExport_Text);
        exportAction.setImageDescriptor(UIImage.getImageDescriptor("icons/obj16/par_export.gif")); //$NON-NLS-1$
        return exportAction;
    }

    @Override
    protected Image getImage() {
        return UIImage.getImage("icons/obj16/par_obj.gif"); //$NON-NLS-1$
    }

    /**
     * Executes an action defined in an <code>ILaunchShortcut</code> extension.
     *
     * @param launcher the launcher configuration element.
     * @param mode the mode in which to launch, e.g.
     *            <code>ILaunchManager.RUN_MODE</code> or
     *            <code>ILaunchManager.DEBUG_MODE</code>.
     * @exception CoreException if the launcher fails.
     */
    protected void launch(IConfigurationElement launcher, String mode) throws CoreException {
        // The shortcut is built from the "class" attribute of the extension. It always receives
        // the edited project, never a single file, as the selection.
        ILaunchShortcut shortcut = (ILaunchShortcut) launcher.createExecutableExtension("class"); //$NON-NLS-1$
        IProject project = ((ParEditor)getEditor()).getProject();
        shortcut.launch(new StructuredSelection(project), mode);
    }

    /**
     * The wizard opens only for file editor inputs, with that file's project selected. For any
     * other input nothing is shown.
     */
    protected void export() {
        ParExportWizard wizard = new ParExportWizard();
        WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
        IEditorInput input = getEditor().getEditorInput();
        if (input instanceof IFileEditorInput) {
            wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(((IFileEditorInput)input).getFile().getProject()));
            dialog.open();
        }
    }
}
