package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.AbstractFormPage;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.FileEditorInput;

/**
 * This is a super class of the ui page in the tools used for building target
 * platforms for mbs - mbs image and product. Contains the image model and the
 * helper methods used for the functioning of the page all over the
 * implementors' pages
 */
public abstract class AbstractBuilderPage extends AbstractFormPage {

    /**
     * The image Description model representing the image being edited
     */
    protected ImageDescriptionModel model;

    /**
     * Default constructor
     * 
     * @param editor
     *            the multi-page form editor to which this page belongs
     * @param id
     *            the unique tab id
     * @param title
     *            the text displayed as the page header and as the tab title
     */
    public AbstractBuilderPage(final FormEditor editor, final String id, final String title) {
        super(editor, id, title);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.forms.editor.FormPage#setFocus()
     */
    @Override
    public void setFocus() {
        // Focus goes to the first control that getFirstFocusControl finds under the form body. If
        // it returns null, focus is left where it is.
        final ScrolledForm form = this.getManagedForm().getForm();
        final Composite body = form.getBody();
        final Control firstFocusControl = this.getFirstFocusControl(body);
        if (firstFocusControl != null) {
            firstFocusControl.setFocus();
        }
    }

    /**
     * Sets the edited image model to the page
     * 
     * @param model
     *            the editing model to be set
     */
    public void setModel(final ImageDescriptionModel model) {
        // The reference is stored as given, so the page works on the same model object the caller
        // holds.
        this.model = model;
    }

    /**
     * Creates a new export action which opens the export wizard for the image
     * file being edited.
     * 
     * @return a new action for exporting image model
     */
    @Override
    protected IAction createExportAction() {
        final Action action = new Action(NLSMessages.TestingSection_Export_Target_image) {
            @Override
            public void run() {
                final IEditorInput input = AbstractBuilderPage.this.getEditorInput();
                // Only file-backed editor inputs can be exported. Any other input type, or a null
                // file, makes the action do nothing.
                if (input instanceof FileEditorInput) {

                    final IFile file = ((FileEditorInput) input).getFile();
                    if (file == null) {
                        return;
                    }
                    // The wizard is given the absolute file-system path of the workspace file, not
                    // the IFile handle.
                    final File impl = file.getLocation().toFile();

                    final String path = impl.getAbsolutePath();
                    final ExportWizard wizard = new ExportWizard();
                    wizard.init(path);
                    final Shell shell = AbstractBuilderPage.this.getPartControl().getShell();
                    final WizardDialog dialog = new WizardDialog(shell, wizard);

                    // create() builds the shell and the wizard pages. open() then shows the dialog
                    // and blocks until the wizard closes.
                    dialog.create();

                    dialog.open();
                }

            }
        };

        action.setImageDescriptor(UIResources.getImageDescriptor("/icons/obj16/target_img_export.gif"));

        action.setText(NLSMessages.TestingSection_Export_Target_image);

        return action;
    }

    /**
     * Method called when image launcher is invoked
     * 
     * @param element
     *            the launcher
     * @param mode
     *            the debug mode
     * @throws CoreException
     *             if a problem occurs while launching the image
     */
    @Override
    protected void launch(final IConfigurationElement element, final String mode) throws CoreException {
        final IEditorInput input = this.getEditorInput();
        // As with export, launching needs a file-backed input. The shortcut is created anew from
        // the element's "class" attribute on every launch and gets the image file as its
        // selection.
        if (input instanceof FileEditorInput) {
            final IFile file = ((FileEditorInput) input).getFile();
            if (file == null) {
                return;
            }

            // create the launch shortcut contributed by the launcher
            final ILaunchShortcut shortcut = (ILaunchShortcut) element.createExecutableExtension("class");
            // launch the specified resource
            shortcut.launch(new StructuredSelection(file), mode);
        }
    }

    /**
     * The id of the launch shortcut. Used for launching the image.
     * 
     * @return the id of the launch shortcut
     */
    @Override
    protected String getLaunchShortcutId() {
        // Fixed identifier handed to the superclass. Changing it changes which launch shortcut the
        // page resolves.
        return "com.zalnoren.tools.mbs.LaunchImageShortcutId";
    }

    @Override
    public String getHelpResource() {
        // Context help id reported for pages of this editor.
        return "com.zalnoren.tools.builder.image_editor_context";
    }
}
