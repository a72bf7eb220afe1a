/*
 * Exercises the description model the way editors use it. One test runs a batch through execute(),
 * replays its composite event as undo and redo with executeOperation, then saves and loads again.
 * The other checks that the copy constructor builds a new model without touching the source's
 * dirty flag or listeners.
 */
package com.zalnoren.tools.builder.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ScriptModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The editors' contract with the description model: a batch operation is one composite event,
 * which can be undone and redone, and a saved description loads again.
 */
public class ImageDescriptionImplTest {

  @Test
  public void batchIsOneUndoableEvent() throws Exception {
    // The listener collects every event the model sends, so the test can count them.
    final ImageDescriptionModel image = ModelFactory.createDescription();
    final ScriptModel vm = ModelFactory.createScript(new ScriptModelImpl());
    final List<ModelChangedEvent> events = new ArrayList<ModelChangedEvent>();
    image.addModelListener(events::add);

    // All three changes inside one execute() call must reach listeners as a single event.
    image.execute(new ModelProcessor() {
      public void process(ImageDescriptionModel model) {
        model.addComponent(vm);
        vm.setAttribute("com.zalnoren.tools.builder.idAttribute", "jvm");
        model.setName("img");
      }
    });
    assertEquals(1, events.size());
    ModelChangedEvent batch = events.get(0);
    assertEquals(ModelChangedEvent.COMPOSITE, batch.getType());
    // The nested events are the add, the id attribute change and the name change.
    assertEquals(3, batch.getEvents().size());
    assertEquals(Boolean.TRUE, image.getAttribute("dirty"));

    // true replays the batch backwards as undo, leaving no components and no name.
    image.executeOperation(batch, true);
    assertTrue(image.listComponentModels().isEmpty());
    assertEquals(null, image.getName());
    // false replays it forwards again as redo, restoring the name.
    image.executeOperation(batch, false);
    assertEquals("img", image.getName());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Saving succeeds and clears the dirty flag.
    assertTrue(image.save(out).isOK());
    assertEquals(Boolean.FALSE, image.getAttribute("dirty"));
    // The saved bytes are loaded with a null base URI, and both the name and the script id come
    // back.
    ImageDescriptionModel loaded = new InternalModelFactory(new com.zalnoren.tools.builder.internal.processors.DefaultProcessor())
        .loadDescription(new ByteArrayInputStream(out.toByteArray()), null);
    assertEquals("img", loaded.getName());
    assertEquals("jvm", loaded.getComponents(ScriptModel.class).get(0).getId());
  }

  @Test
  public void editableCopyLeavesTheOriginalUnsaved() throws Exception {
    ImageDescriptionModel image = ModelFactory.createDescription();
    image.setName("img");
    image.addComponent(ModelFactory.createScript(new ScriptModelImpl()));
    List<ModelChangedEvent> events = new ArrayList<ModelChangedEvent>();
    image.addModelListener(events::add);
    // Copying the model must leave the source still dirty and send its listeners no event.
    ImageDescriptionModel copy = new ImageDescriptionImpl(image,
        new InternalModelFactory(new com.zalnoren.tools.builder.internal.processors.DefaultProcessor()));
    assertEquals("img", copy.getName());
    assertEquals(Boolean.TRUE, image.getAttribute("dirty"));
    assertTrue(events.isEmpty());
  }
}
