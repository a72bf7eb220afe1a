package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.model.IParModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.pde.internal.ui.PDEPlugin;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * The editor for editing PAR files.
 */
public final class ParEditor extends FormEditor {

    /**
     * The handler owns the PAR model and the file listener for this editor's lifetime.
     */
    private final ParInputHandler inputHandler = new ParInputHandler(this);

    /**
     * Creates a new editor instance.
     */
    public ParEditor() {
        // Paired with the disconnect in dispose.
        PDEPlugin.getDefault().getLabelProvider().connect(this);
    }

    @Override
    protected void addPages() {
        try {
            // Pages are added in tab order. If one page fails, the later ones are not added, and
            // the failure is only logged.
            addPage(new ParPageOverview(this));
            addPage(new ParPageDevReq(this));
            addPage(new ParPageCatProp(this));
            addPage(new ParPageDependencies(this));
        } catch (PartInitException piex) {
            Activator.error("Failed to create editor pages", piex); //$NON-NLS-1$
        }
    }

    @Override
    public void doSave(IProgressMonitor aMonitor) {
        // make sure that the data in the pages is up to date
        commitPages(true);

        try {
            // A save failure is logged, not rethrown, so the caller does not see it.
            inputHandler.saveModel();
        } catch (CoreException cex) {
            Activator.error(cex.getMessage(), cex);
        }
    }

    /**
     * Save As is not supported, in line with isSaveAsAllowed returning false.
     */
    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void dispose() {
        // Disconnects and removes the file listener before the parts are disposed.
        PDEPlugin.getDefault().getLabelProvider().disconnect(this);
        inputHandler.dispose();
        super.dispose();
    }

    @Override
    public void setFocus() {
        super.setFocus();

        IFormPage page = getActivePageInstance();
        // Only PAR pages get their form selection refreshed when the editor gains focus.
        if (page instanceof ParFormPage) {
            ((ParFormPage)page).updateFormSelection();
        }
    }

    /**
     * Sets the input.
     *
     * @param aInput the input of the editor.
     */
    @Override
    protected void setInput(IEditorInput aInput) {
        // super.setInput must run first so getEditorInput returns the new input for the part name.
        // The handler may then close the editor if the project has no PAR file.
        super.setInput(aInput);
        setPartName(getEditorInput().getName());
        inputHandler.setInput(aInput);
    }

    /**
     * Re-initializes the input.
     */
    void doRevert() {
        // reset drops the cached model. Reactivating the current page and firing a dirty-state
        // change make the UI reload it from the file.
        inputHandler.reset();
        setActivePage(getActivePage());
        editorDirtyStateChanged();
    }

    /**
     * Returns the project whose PAR file is being modified by this editor.
     *
     * @return the project being modified by this editor.
     */
    public IProject getProject() {
        return inputHandler.getProject();
    }

    /**
     * Returns the PAR model that this editor is modifying. If the input of the
     * editor cannot be accessed, then the editor is closed.
     *
     * @return the PAR model that this editor is modifying.
     */
    public IParModel getModel() {
        return inputHandler.getModel();
    }
}
