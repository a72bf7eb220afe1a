/*
 * Opens an image description in its editor and drives its model and undo history inside Ui.call.
 * It covers the status after the platform is removed, the dirty state across undo, redo and save,
 * and how a new edit after an undo replaces the undone one. It then parses the saved file with the
 * default builder to confirm the redone edits were written. Finally it rewrites the file from
 * another thread and waits for the editor's model to carry the new name.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.editor.ImageDescriptionEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * Job 2: edits in the image description editor and the status they give, undo/redo, save and reload on an external change.
 */
public class ImageEditorTest {

  @Test
  public void editUndoSaveAndReload() throws Exception {
    IFile file = Ui.image(Ui.project("job2"), "edit"); //$NON-NLS-1$ //$NON-NLS-2$
    ImageDescriptionEditor editor = Ui.call(() -> (ImageDescriptionEditor) IDE.openEditor(Ui.page(), file,
        ImageDescriptionEditor.EDITOR_ID));
    // Nothing touches the model until getModel stops returning null.
    Ui.waitFor("model loaded", () -> editor.getModel() != null); //$NON-NLS-1$
    Ui.call(() -> {
      ImageDescriptionModel model = editor.getModel();
      // the status the pages show follows each edit
      String noPlatform = "[ERROR] No platform selected in the image description"; //$NON-NLS-1$
      model.removeComponent(model.getComponents(PlatformModel.class).get(0));
      assertTrue(model.getStatus().toString(), model.getStatus().toString().contains(noPlatform));
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      assertFalse(model.getStatus().toString(), model.getStatus().toString().contains(noPlatform));
      model.setName("renamed"); //$NON-NLS-1$
      model.addComponent(ModelFactory.createBundle("org.example.bundle", "1.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
      assertTrue(editor.isDirty());
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      // This undo reverses the added bundle, leaving the one bundle the description started with.
      assertEquals(1, model.getComponents(BundleModel.class).size());
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      assertEquals("edit", model.getName()); //$NON-NLS-1$
      // Undoing back to the saved state clears the dirty flag.
      assertFalse(editor.isDirty());
      editor.handleGlobalAction(ActionFactory.REDO.getId());
      // Both edits are redone, so the save writes the new name and the added bundle.
      editor.handleGlobalAction(ActionFactory.REDO.getId());
      editor.doSave(new NullProgressMonitor());
      assertFalse(editor.isDirty());
      // an edit after an undo drops the undone one; undoing it leaves the first edit unsaved
      model.setName("first"); //$NON-NLS-1$
      model.setName("second"); //$NON-NLS-1$
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      model.setName("third"); //$NON-NLS-1$
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      // third replaced the undone second, so this undo leaves first, which is unsaved.
      assertTrue(editor.isDirty());
      editor.handleGlobalAction(ActionFactory.UNDO.getId());
      assertFalse(editor.isDirty());
      return null;
    });
    ImageDescriptionModel saved = BuilderCore.getDefaultBuilder().createDescription(file.getContents());
    assertEquals("renamed", saved.getName()); //$NON-NLS-1$
    // Index 1: the added bundle follows the one already in the description.
    assertEquals("org.example.bundle", saved.getComponents(BundleModel.class).get(1).getSymbolicName()); //$NON-NLS-1$

    // an external change is loaded once the user confirms it
    saved.setName("external"); //$NON-NLS-1$
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    saved.save(out);
    // setContents runs on its own thread so this thread goes on to Ui.answer without waiting for
    // it; join waits afterwards.
    Thread change = new Thread(() -> {
      try {
        // Arguments: force true, keep no history, no progress monitor.
        file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    change.start();
    Ui.answer(NLSMessages.ImageDescriptionEditor_File_Changed_Title, "OK"); //$NON-NLS-1$
    change.join();
    // Only a model named external shows that the file was read again.
    Ui.waitFor("reloaded", () -> editor.getModel() != null && "external".equals(editor.getModel().getName())); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
