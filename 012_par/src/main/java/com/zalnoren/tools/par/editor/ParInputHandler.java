package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * Manages the models for the PAR file of a specified project.
 */
final class ParInputHandler implements IResourceChangeListener {

    private final ParEditor editor;
    private IEditorInput input;
    /**
     * This is always the project's PAR_PATH file, even when the editor was opened on another file
     * of the project, such as a .tgt.
     */
    private IFile parFile;
    private ParModel parModel;

    // set while saving so that the own save does not revert the model
    private boolean isSaving = false;

    /**
     * Creates a new handler for the specified editor.
     *
     * @param aEditor the editor.
     */
    ParInputHandler(ParEditor aEditor) {
        this.editor = aEditor;
    }

    /**
     * Reverts the editor when the PAR file is changed or closes the editor if
     * the PAR file has been removed.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent aEvent) {
        // Only POST_CHANGE deltas for the PAR file are handled; changes to other resources are
        // ignored.
        if (aEvent.getType() == IResourceChangeEvent.POST_CHANGE && parFile != null) {
            IResourceDelta delta = aEvent.getDelta().findMember(parFile.getFullPath());
            if (delta != null) {
                if (delta.getKind() == IResourceDelta.REMOVED) {
                    // A deleted PAR file closes the editor without saving.
                    getEditor().close(false);
                } else if (delta.getKind() == IResourceDelta.CHANGED || delta.getKind() == IResourceDelta.REPLACED) {
                    // Changes caused by this editor's own save must not revert the model it just
                    // wrote.
                    if (!isSaving) {
                        // revert asynchronously
                        Activator.async(new Runnable() {
                            @Override
                            public void run() {
                                getEditor().doRevert();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sets an editor input. The editor is closed if the PAR file of the project
     * does not exist.
     *
     * @param aInput the editor input.
     */
    void setInput(IEditorInput aInput) {
        input = aInput;
        // The cached model is cleared so that getModel reloads it lazily from the new input.
        parFile = null;
        parModel = null;
        if (input instanceof IFileEditorInput) {
            parFile = ((IFileEditorInput)input).getFile().getProject().getFile(IParConstants.PAR_PATH);
        }

        // A missing PAR file closes the editor; the listener below is still registered.
        if (parFile == null || !parFile.exists()) {
            getEditor().close(false);
        }
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    /**
     * Reverts the current model.
     */
    void reset() {
        setInput(input);
    }

    /**
     * Disposes the listener for changes of the PAR file of the current project.
     */
    void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }

    /**
     * Returns the model of the PAR file of the project specified by this input
     * handler.
     *
     * @return the model of the project PAR file.
     */
    IParModel getModel() {
        // The model is created on first use. On any failure the editor is closed and null is
        // returned.
        if (parModel == null) {
            try {
                parModel = new ParModel(parFile);
                getEditor().editorDirtyStateChanged();
            } catch (CoreException cex) {
                Activator.error(cex.getMessage(), cex);
                getEditor().close(false);
            } catch (Throwable t) {
                Activator.error(t.getMessage(), t);
                getEditor().close(false);
            }
        }
        return parModel;
    }

    /*
     * Saves the model.
     */
    void saveModel() throws CoreException {
        // The flag stays set for the whole save, and the finally block clears it even when saving
        // fails.
        isSaving = true;
        try {
            parModel.save(null);
            getEditor().editorDirtyStateChanged();
        } finally {
            isSaving = false;
        }
    }

    /**
     * Returns the project whose PAR file is modified by this input handler.
     *
     * @return the project.
     */
    IProject getProject() {
        // Depends on setInput having found a PAR file.
        return parFile.getProject();
    }

    private ParEditor getEditor() {
        return editor;
    }
}
