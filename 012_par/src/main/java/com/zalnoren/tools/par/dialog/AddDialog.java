/*
 * Adds bundles to the par by reusing the inherited bundle-selection dialog, built with this
 * plugin's stored dialog settings, plus one extra ParRefPanel. createContents builds the inherited
 * contents and attaches a context help id, and createExtentions sets the shell text, title and
 * message from NLS strings.
 */
package com.zalnoren.tools.par.dialog;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.editor.AddBundlesDialog;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 *
 * This dialog is used to add bundles to the par. It extends the bundles dialog
 * with a par reference panel.
 *
 */
public final class AddDialog extends AddBundlesDialog {

    public AddDialog(Shell aParentShell, ImageDescriptionModel aModel) {
        // The settings come from the Activator singleton, so getDefault() must return the running
        // plugin before this dialog is built.
        super(aParentShell, aModel, true, Activator.getDefault().getDialogSettings());
        // The panel is added once the parent constructor has returned, before JFace builds any
        // contents, which only happens when the dialog is opened.
        addPanel(new ParRefPanel());
    }

    protected void createExtentions(final Composite aParent) {
        getShell().setText(NLSMessages.AddDialog_Title);
        setTitle(NLSMessages.AddDialog_SubTitle);
        setMessage(NLSMessages.AddDialog_Description);
    }

    protected Control createContents(final Composite aParent) {
        Control control = super.createContents(aParent);
        // Help is bound to the parent composite rather than the returned control, so the context
        // id covers the whole area passed in.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(aParent, "com.zalnoren.tools.par.par_editor_add");
        return control;
    }
}
