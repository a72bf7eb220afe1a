/*
 * Action that runs the text operation with code 513 on the attached manifest source page, if that
 * page's operation target allows it.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.ITextOperationTarget;

final class QuickOutline extends Action {

    private ManifestSourcePage editor;

    public QuickOutline() {
        setText(NLSMessages.QuickOutline_Text);
    }

    @Override
    public void run() {
        // The field is copied to a local, so the null check and the later calls see the same page.
        ManifestSourcePage editor = this.editor;
        if (editor == null || editor.getEditorInput() == null) {
            return;
        }
        ITextOperationTarget target = (ITextOperationTarget) editor.getAdapter(ITextOperationTarget.class);
        if (target != null) {
            // quick outline operation code
            if (target.canDoOperation(513)) {
                target.doOperation(513);
            }
        }
    }

    /**
     * A null page disables the action; any other page enables it.
     */
    public void setTextEditor(ManifestSourcePage textEditor) {
        setEnabled(textEditor != null);
        this.editor = textEditor;
    }
}
