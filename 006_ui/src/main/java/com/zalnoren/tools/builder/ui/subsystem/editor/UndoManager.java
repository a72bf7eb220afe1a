package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.ui.NLSMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

/**
 * Caches the performed model changes so they can be undone later on user request.
 */
final class UndoManager implements ModelListener {
    
    /**
     * Operations in the order they were applied. The cursor is the index of the last applied one,
     * or -1 when nothing can be undone; entries above the cursor are redoable.
     */
    private final List<ModelChangedEvent> opStack;
    private int cursor;
    /**
     * Net count of applied changes: it rises on add and redo, and falls on undo and on each
     * dropped redo entry.
     */
    private int dirtyCursor;
    
    private final ImageDescriptionModel model;
    private IAction undoAction;
    private IAction redoAction;
    private boolean ignoreRequests;
    
    public UndoManager(ImageDescriptionModel model) {
        opStack = new ArrayList<ModelChangedEvent>();
        this.model = model;
        this.model.addModelListener(this);
        initialize();
    }

    public void dispose() {
        model.removeModelListener(this);
    }

    private void initialize() {
        opStack.clear();
        // The stack was just cleared, so the cursor becomes -1 and both undo and redo are
        // disabled.
        cursor = opStack.size() - 1;
        dirtyCursor = 0;
        updateActions();
    }
    
    public void modelChanged(ModelChangedEvent e) {
        int type = e.getType();
        if (type == ModelChangedEvent.SAVE) {
            // save event: do nothing
        } else if (type == ModelChangedEvent.RELOAD) {
            //reload event: throw all stored operations, so the undo stack is empty (the model is always clean)
            initialize();
        } else {
            //cache the new event for future undoing
            addOperation(e);
        }
    }
    
    private void addOperation(ModelChangedEvent e) {
        // Set while execute replays an event, so events the model fires during undo or redo are
        // not recorded as new operations.
        if (ignoreRequests) {
            return;
        }

        // A new operation after some undos drops the redo tail. For example, with 5 entries and
        // the cursor at 2, indices 4 and 3 are removed and the dirty count falls by 2.
        for (int i = opStack.size() - 1; i > cursor; i--) {
            opStack.remove(i);
            updateDirtyCursor(-1);
        }
        //adding new operation means the model remain dirty forever
        dirtyCursor = Math.max(dirtyCursor, 0);
        
        opStack.add(e);
        updateDirtyCursor(1);
        // The cursor now points at the new top entry.
        cursor = opStack.size() - 1;
        updateActions();
    }
    
    /**
     * Returns the next topmost undo operation, if any.
     */
    private ModelChangedEvent getNextUndoElement(boolean advance) {
        if (isUndoable()) {
            ModelChangedEvent event = opStack.get(cursor);
            if (advance) {
                cursor--;
            }
            return event;
        }
        return null;
    }
    
    /**
     * Returns the next redo operation, if any.
     */
    private ModelChangedEvent getNextRedoElement(boolean advance) {
        if (isRedoable()) {
            ModelChangedEvent event;
            if (advance) {
                // Pre-increment returns the entry just above the old cursor and moves the cursor
                // onto it.
                event = opStack.get(++cursor);
            } else {
                event = opStack.get(cursor + 1);
            }
            return event;
        }
        return null;
    }
    
    /**
     * @return <code>true</code> if there are available undo operations
     */
    public boolean isUndoable() {
        if (cursor >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * @return <code>true</code> if there are available redo operations
     */
    public boolean isRedoable() {
        if (cursor < opStack.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Undoes the next operation. Caches it so a later redo can be executed.
     */
    public void undo() {
        if (isUndoable()) {
            execute(getNextUndoElement(true), true);
            updateActions();
        }
    }
    
    /**
     * Performs next previously undone operation.
     */
    public void redo() {
        if (isRedoable()) {
            execute(getNextRedoElement(true), false);
            updateActions();
        }
    }
    
    /**
     * Executes an undo or redo operation.
     */
    private void execute(ModelChangedEvent event, boolean undo) {
        // Recording is reset in finally, so an exception from the model does not leave it switched
        // off. The dirty count changes before the call, even if the call throws.
        ignoreRequests = true;
        updateDirtyCursor(undo ? -1 : 1);
        try {
            model.executeOperation(event, undo);
        } finally {
            ignoreRequests = false;
        }
    }

    public void connectActions(IAction undo, IAction redo) {
        undoAction = undo;
        redoAction = redo;
        updateActions();
    }
    
    /**
     * Either action may still be null before connectActions; when nothing is available, the label
     * is bound with an empty text.
     */
    private void updateActions() {
        if (undoAction != null) {
            ModelChangedEvent nextAction = getNextUndoElement(false);
            undoAction.setEnabled(nextAction != null);
            String actionText = getActionText(nextAction);
            undoAction.setText(NLS.bind(NLSMessages.UndoManager_Undo_Action, actionText));
        }
        if (redoAction != null) {
            ModelChangedEvent nextAction = getNextRedoElement(false);
            redoAction.setEnabled(nextAction != null);
            String actionText = getActionText(nextAction);
            redoAction.setText(NLS.bind(NLSMessages.UndoManager_Redo_Action, actionText));
        }
    }
    
    private static String getActionText(ModelChangedEvent event) {
        if (event == null) {
            return "";//$NON-NLS-1$
        } else {
            switch (event.getType()) {
            case ModelChangedEvent.ADD: // add
                return NLSMessages.UndoManager_Add_Element;
            case ModelChangedEvent.REMOVE: // remove
                return NLSMessages.UndoManager_Remove_Element;
            case ModelChangedEvent.CHANGE: // change
                // A change that has no attribute is labelled as a swap.
                if (event.getChangedAttribute() == null) {
                    return NLSMessages.UndoManager_Swap_Element;
                }
                return NLSMessages.UndoManager_Attribute_Change;
            default:
                return ""; //$NON-NLS-1$
            }
        }
    }
    
    /**
     * A direction of 0 resets the count to zero.
     */
    protected void updateDirtyCursor(int direction) {
        if (direction > 0) {
            dirtyCursor++;
        } else if (direction < 0) {
            dirtyCursor--;
        } else {
            dirtyCursor = 0;
        }
    }

}
