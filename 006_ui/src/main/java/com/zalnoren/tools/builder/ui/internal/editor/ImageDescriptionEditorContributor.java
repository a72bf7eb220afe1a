/*
 * Installs undo and redo handlers whenever the active editor changes and forwards their runs to
 * that editor through IGlobalActionHandler. It also gives the editor the fresh handler actions so
 * it can connect them to its undo manager.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

public final class ImageDescriptionEditorContributor extends EditorActionBarContributor {

    private IEditorPart fEditor;

    public void setActivePage(IEditorPart activeEditor) {
    	fEditor = activeEditor;
	}
    
	/**
	 * The cast requires targetEditor to be an ImageDescriptionEditor. The handlers are cleared and
	 * registered anew on each switch.
	 */
	public void setActiveEditor(IEditorPart targetEditor) {
        super.setActiveEditor(targetEditor);

        IActionBars rootBars = getActionBars();
        rootBars.clearGlobalActionHandlers();
        registerMainGlobalActions(rootBars);

        fEditor = targetEditor;

        ((ImageDescriptionEditor)fEditor).updateUndoRedo(getGlobalAction(ActionFactory.UNDO.getId()), getGlobalAction(ActionFactory.REDO.getId()));
    }

    private void registerMainGlobalActions(IActionBars bars) {
		registerGlobalAction(bars, ActionFactory.UNDO.getId());
        registerGlobalAction(bars, ActionFactory.REDO.getId());
	}

    private void registerGlobalAction(IActionBars bars, String id) {
        bars.setGlobalActionHandler(id, new GlobalAction(id));		
	}

    private IAction getGlobalAction(String id) {
        return getActionBars().getGlobalActionHandler(id);
    }

    private class GlobalAction extends Action {
		
		public GlobalAction(String id) {
			setId(id);
		}
		
		 public void run() {
	        // Does nothing when the current editor does not implement IGlobalActionHandler.
	        if (fEditor instanceof IGlobalActionHandler) {
	        	((IGlobalActionHandler)fEditor).handleGlobalAction(getId());
	        }
		 }

	}
    
    public static interface IGlobalActionHandler {
    	
    	void handleGlobalAction(String actionId);
    	
    }
    
    
    
}
