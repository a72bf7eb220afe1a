/*
 * Records model change events as a linear undo/redo history and replays them through the model.
 * The constructor registers it as a model listener, and each ordinary event is appended after the
 * cursor, which indexes the last applied event (-1 when none). undo and redo move the cursor and
 * call executeOperation with ignoreRequests set, so events the model fires in response are not
 * recorded again. dirtyCursor counts net steps from the clean state and feeds the editor's dirty
 * flag, and the connected actions are re-enabled and relabelled after each change.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.ui.NLSMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

final class UndoManager implements ModelListener {

  private final ImageDescriptionModel model;
  private final ImageDescriptionEditor editor;

  /**
   * Holds ModelChangedEvent entries; indices 0..cursor are applied, anything above is redoable.
   */
  private final List operationsStack = new ArrayList();
	private int cursor;

	private boolean ignoreRequests;

	private IAction undoAction;
  private IAction redoAction;
  private int dirtyCursor;

	public UndoManager(ImageDescriptionEditor editor) {
		this.editor = editor;
		this.model = editor.getModel();
		this.model.addModelListener(this);

		initialize();
	}

	public void dispose() {
		this.model.removeModelListener(this);
	}

	private void initialize() {
		operationsStack.clear();
		// Leaves cursor at -1, so nothing is undoable or redoable.
		cursor = operationsStack.size() - 1;
		dirtyCursor = 0;
		updateActions();
	}

	public void modelChanged(ModelChangedEvent e) {
		int type = e.getType();
		// Saves are not recorded and leave the history untouched.
		if (type == ModelChangedEvent.SAVE) {
			return;
		}

		if (type == ModelChangedEvent.RELOAD) {
			initialize();
		}
		else {
			addOperation(e);
		}
	}

	private void addOperation(ModelChangedEvent e) {
		// ignored requests are usually requests executed from UndoManager
		if (ignoreRequests) {
		  editor.setDirty(isDirtyCursor());
			return;
		}

		// remove redoable elements after current cursor
		for (int i = operationsStack.size() - 1; i > cursor; i--) {
			operationsStack.remove(i);
		}

		// A negative count is raised to 0 before the increment; e.g. -1 becomes 0, then 1 after
		// this edit.
		dirtyCursor = Math.max(dirtyCursor, 0);
		operationsStack.add(e);

		updateDirtyCursor(1);
		// Example: with [A,B,C] and cursor 1 after one undo, C is removed and D appended, giving
		// [A,B,D] with cursor 2.
		cursor = operationsStack.size() - 1;

		editor.setDirty(isDirtyCursor());
		updateActions();
	}

	private ModelChangedEvent getNextUndoElement(boolean advance) {
		if (isUndoable()) {
		  ModelChangedEvent nextEvent = (ModelChangedEvent) operationsStack.get(cursor);
		  if (advance) {
		    cursor--;
		  }
		  return nextEvent;
		}
		return null;
	}

	private ModelChangedEvent getNextRedoElement(boolean advance) {
		if (isRedoable()) {
		  ModelChangedEvent nextEvent;
		  if (advance) {
		    // Pre-increment moves to the first redoable event and returns it.
		    nextEvent = (ModelChangedEvent) operationsStack.get(++cursor);
		  }
		  else {
		    nextEvent = (ModelChangedEvent) operationsStack.get(cursor + 1);
		  }
		  return nextEvent;
		}
		return null;
	}

	public boolean isUndoable() {
		if (cursor >= 0) {
			return true;
		}
		return false;
	}

	public boolean isRedoable() {
		if (cursor < operationsStack.size() - 1) {
			return true;
		}
		return false;
	}

	public void undo() {
		if (isUndoable()) {
			execute(getNextUndoElement(true), true);
			updateActions();
		}
	}

	public void redo() {
		if (isRedoable()) {
			execute(getNextRedoElement(true), false);
			updateActions();
		}
	}

	private void execute(ModelChangedEvent event, boolean undo) {
		ignoreRequests = true;
		// The count changes before the model runs, so the setDirty call made from addOperation
		// while ignoreRequests is set sees the new value; e.g. one edit then an undo goes 1 to 0
		// and clears dirty. The finally block resets the flag even when the operation throws.
		updateDirtyCursor(undo ? -1 : 1);
		try {
			model.executeOperation(event, undo);
		}
		finally {
			ignoreRequests = false;
		}
	}

	public void connectActions(IAction undo, IAction redo) {
		this.undoAction = undo;
		this.redoAction = redo;

		updateActions();
	}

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
			return "";
		}

		switch (event.getType()) {
			case ModelChangedEvent.ADD: {
				return NLSMessages.UndoManager_Add_Element;
			}
			case ModelChangedEvent.REMOVE: {
				return NLSMessages.UndoManager_Remove_Element;
			}
			case ModelChangedEvent.CHANGE: {
				// A change with no attribute is labelled as a swap.
				if (event.getChangedAttribute() == null) {
					return NLSMessages.UndoManager_Swap_Element;
				}

				return NLSMessages.UndoManager_Attribute_Change;
			}
		}
		return "";
	}

  protected void updateDirtyCursor(int direction) {
    if (direction > 0) {
      this.dirtyCursor++;
    }
    else if (direction < 0) {
      this.dirtyCursor--;
    }
    else {
      this.dirtyCursor = 0;
    }
  }

  protected boolean isDirtyCursor() {
    if (dirtyCursor != 0) {
      return true;
    }
    return false;
  }
}
