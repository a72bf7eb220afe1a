/*
 * Passes the workbench's global undo and redo actions to an UndoManager built over the model's
 * image description and ignores any other action id. connectUndoRedo links the actions to the
 * manager, and dispose releases it.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;

final class EditorGlobalActionHandler {
  private final UndoManager manager;
  
  public EditorGlobalActionHandler(ISubsystemModel model) {
    manager = new UndoManager(model.getImageDescription());
  }

  public void handleGlobalAction(String id) {
    if (ActionFactory.UNDO.getId().equals(id)) {
      manager.undo();
    } else if (ActionFactory.REDO.getId().equals(id)) {
      manager.redo();
    }
  }
  
  public void connectUndoRedo(IAction undo, IAction redo) {
    manager.connectActions(undo, redo);
  }
  
  public void dispose() {
    manager.dispose();
  }
}
