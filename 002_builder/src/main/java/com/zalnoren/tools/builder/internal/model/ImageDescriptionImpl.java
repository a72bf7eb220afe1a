/*
 * Holds a description's components as an ordered child list and reports each add, remove, swap and
 * attribute change to listeners as a ModelChangedEvent. Every event passes through
 * fireModelChanged, which drops dirty-flag changes of this element and either queues the event
 * while execute runs or sends it at once after validating. executeOperation replays or reverses
 * recorded events, which gives undo and redo. save and the copy constructor both go through the
 * same XML text, and the DIRTY_ATTR flag is kept out of that text.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.XMLSerializer;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelChangedEvent;
import com.zalnoren.tools.builder.model.ModelListener;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The image description model: the root element of a description document, holding the
 * components in order. Changes of the components reach the registered {@link ModelListener}s;
 * those made inside {@link #execute(ModelProcessor)} reach them as one composite event.
 */
public final class ImageDescriptionImpl extends ComponentBase implements ImageDescriptionModel {

  /** The component type of descriptions. */
  public static final String TYPE = "com.zalnoren.tools.builder.description"; //$NON-NLS-1$

  // created in initialize(), which the super constructor calls before it moves any child here
  private List<ComponentBase> children;

  /**
   * A copy-on-write list lets a listener add or remove listeners while it is being notified
   * without breaking the loop in notifyListeners.
   */
  private List<ModelListener> listeners;

  /** The events of the running batch operation, <code>null</code> outside one. */
  private List<ModelChangedEvent> batch;

  /**
   * Replaced by validate, which notifyListeners runs only when listeners are registered.
   */
  private List<ValidationStatus> status = Collections.emptyList();

  /**
   * Creates an empty description.
   */
  public ImageDescriptionImpl() {
    super(TYPE, null);
  }

  /**
   * Creates the description from a loaded element; its attributes and children move here.
   */
  public ImageDescriptionImpl(ComponentBase element) {
    super(element);
  }

  /**
   * Creates an editable copy of a description, by saving it and loading it again. A description of
   * this class is only serialized, so it keeps its dirty flag and its listeners hear of no save.
   */
  public ImageDescriptionImpl(ImageDescription description, InternalModelFactory factory) {
    super(TYPE, description.getLocation());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IStatus saved = null;
    if (description instanceof ImageDescriptionImpl) {
      // Only the foreign-save branch sets saved, so the error check below applies only to other
      // description classes.
      out.writeBytes(((ImageDescriptionImpl) description).toXml().getBytes(StandardCharsets.UTF_8));
    } else {
      saved = description.save(out);
    }
    if (saved != null && saved.matches(IStatus.ERROR)) {
      throw new IllegalStateException(saved.getMessage(), saved.getException());
    }
    ImageDescriptionImpl copy;
    try {
      // The cast holds because loadDescription throws unless the loaded root is an
      // ImageDescriptionImpl.
      copy = (ImageDescriptionImpl) factory.loadDescription(new ByteArrayInputStream(out.toByteArray()),
          description.getLocation());
    } catch (CoreException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    for (java.util.Map.Entry<String, Object> e : copy.getAttributes().entrySet()) {
      setAttribute(e.getKey(), e.getValue());
    }
    // Iterates over a snapshot because removeChild changes the copy's list; removing first clears
    // the child's old parent, and index -1 appends, so the order is kept.
    for (ComponentBase child : new ArrayList<ComponentBase>(copy.getChildren())) {
      copy.removeChild(child);
      addChild(child, -1);
    }
  }

  /**
   * The super constructor calls this before this class's field initializers run, so children and
   * listeners must keep no initializer or they would overwrite these lists.
   */
  @Override
  protected void initialize() {
    children = new ArrayList<ComponentBase>();
    listeners = new CopyOnWriteArrayList<ModelListener>();
  }

  public ImageDescription getImageDescription() {
    return this;
  }

  public String getName() {
    return getAttribute(ImageDescription.NAME_ATTR);
  }

  public void setName(String name) {
    setAttribute(ImageDescription.NAME_ATTR, name);
  }

  // children

  @Override
  public void addChild(ComponentBase element, int index) {
    checkModelParameter(element);
    // Out-of-range indexes append: with 3 children, index -1 or 7 gives position 3, index 1
    // inserts at 1. The actual position goes into the event so undo can restore it.
    int pos = index < 0 || index > children.size() ? children.size() : index;
    children.add(pos, element);
    element.setParent(this);
    fireElementAdded(element, this, pos);
  }

  @Override
  public void removeChild(ComponentBase element) {
    int pos = children.indexOf(element);
    // An unknown element is ignored and fires no event.
    if (pos == -1) {
      return;
    }
    children.remove(pos);
    element.setParent(null);
    // The old position is recorded so reversing the removal reinserts the child in the same place.
    fireElementRemoved(element, this, pos);
  }

  @Override
  public void swapChildren(ComponentBase element1, ComponentBase element2) {
    int pos1 = children.indexOf(element1);
    int pos2 = children.indexOf(element2);
    if (pos1 == -1 || pos2 == -1) {
      throw new IllegalArgumentException("Can not swap missing component"); //$NON-NLS-1$
    }
    Collections.swap(children, pos1, pos2);
    fireElementsSwapped(element1, element2, this);
  }

  @Override
  public List<? extends ComponentBase> getChildren() {
    // A read-only view that still shows later changes to the list.
    return Collections.unmodifiableList(children);
  }

  public void addComponent(ComponentModel model) {
    addComponent(model, -1);
  }

  public void addComponent(ComponentModel model, int index) {
    checkModelParameter(model);
    addChild((ComponentBase) model, index);
    // The dirty-flag change this causes is filtered out in fireModelChanged, so listeners see only
    // the add.
    setDirty();
  }

  public void swapComponents(ComponentModel component1, ComponentModel component2) {
    swapChildren((ComponentBase) component1, (ComponentBase) component2);
  }

  public void removeComponent(ComponentModel model) {
    checkModelParameter(model);
    removeChild((ComponentBase) model);
    setDirty();
  }

  public List<ComponentModel> listComponentModels() {
    // Returns a copy, so callers may change it without touching the model.
    return new ArrayList<ComponentModel>(children);
  }

  public List<Component> getComponents() {
    return new ArrayList<Component>(children);
  }

  public <T extends Component> List<T> getComponents(Class<T> clazz) {
    List<T> result = new ArrayList<T>();
    for (ComponentBase child : children) {
      if (clazz.isInstance(child)) {
        result.add(clazz.cast(child));
      }
    }
    return result;
  }

  private void setDirty() {
    // Writes only when the flag is not already TRUE, which avoids repeated attribute writes.
    if (!Boolean.TRUE.equals(getAttribute(DIRTY_ATTR))) {
      setAttribute(DIRTY_ATTR, Boolean.TRUE);
    }
  }

  @Override
  protected boolean shouldSerializeAttribute(String attr) {
    // The dirty flag never reaches the XML, so a reloaded description starts without it.
    return !DIRTY_ATTR.equals(attr);
  }

  // events

  public void addModelListener(ModelListener listener) {
    // A listener registered twice still hears each event once.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeModelListener(ModelListener listener) {
    listeners.remove(listener);
  }

  @Override
  protected void fireModelChanged(ModelChangedEvent e) {
    // the dirty flag is bookkeeping, not an edit of the description
    if (DIRTY_ATTR.equals(e.getChangedAttribute()) && e.getChangedElement() == this) {
      return;
    }
    // Inside execute the event is queued and sent later as part of one composite event.
    if (batch != null) {
      batch.add(e);
    } else {
      notifyListeners(e);
    }
  }

  private void notifyListeners(ModelChangedEvent e) {
    // Validation runs only when someone listens, so with no listeners the status can be older than
    // the model.
    if (!listeners.isEmpty()) {
      validate(); // the listeners (the editor's pages) show the status of the description as it is now
    }
    for (ModelListener listener : listeners) {
      listener.modelChanged(e);
    }
  }

  public void execute(final ModelProcessor processor) {
    // A nested call runs inline, so its events join the outer batch and only the outermost execute
    // notifies.
    if (batch != null) {
      processor.process(this);
      return;
    }
    batch = new ArrayList<ModelChangedEvent>();
    List<ModelChangedEvent> events;
    try {
      processor.process(this);
    } finally {
      events = batch;
      batch = null;
    }
    if (!events.isEmpty()) {
      notifyListeners(new ModelChangedEvent(this, events));
    }
  }

  /**
   * Applies a change again, or its reverse (undo).
   */
  public void executeOperation(final ModelChangedEvent operation, final boolean reverse) {
    switch (operation.getType()) {
      case ModelChangedEvent.COMPOSITE:
        // The replay runs inside execute so it reaches listeners as one composite event. Undo
        // walks the events backwards: after "add A, then set A's name", the name is reset before A
        // is removed.
        execute(new ModelProcessor() {
          public void process(ImageDescriptionModel image) {
            List<ModelChangedEvent> events = new ArrayList<ModelChangedEvent>(operation.getEvents());
            if (reverse) {
              Collections.reverse(events);
            }
            for (ModelChangedEvent event : events) {
              executeOperation(event, reverse);
            }
          }
        });
        break;
      case ModelChangedEvent.ADD:
      case ModelChangedEvent.REMOVE:
        ComponentBase parent = (ComponentBase) operation.getParent();
        ComponentBase child = (ComponentBase) operation.getChangedElement();
        // ADD replayed or REMOVE undone re-adds the child at its recorded position; ADD undone or
        // REMOVE replayed removes it.
        if ((operation.getType() == ModelChangedEvent.ADD) == reverse) {
          parent.removeChild(child);
        } else {
          parent.addChild(child, operation.getPosition());
        }
        break;
      case ModelChangedEvent.CHANGE:
        // A change without an attribute is a swap of the new value and the second child, and
        // swapping again is its own inverse, so reverse is not needed here.
        if (operation.getChangedAttribute() == null) {
          ((ComponentBase) operation.getParent()).swapChildren((ComponentBase) operation.getNewValue(),
              (ComponentBase) operation.getSecondChild());
        } else {
          ((ComponentBase) operation.getChangedElement()).setAttribute(operation.getChangedAttribute(),
              reverse ? operation.getOldValue() : operation.getNewValue());
        }
        break;
      default:
        break;
    }
  }

  // validation and persistence

  /**
   * Validates the description against the runtime of the default image builder; without an
   * initialized builder the status stays empty.
   */
  public void validate() {
    // Stays empty when there is no default builder or the builder throws IllegalStateException.
    List<ValidationStatus> result = Collections.emptyList();
    ImageBuilder builder = BuilderCore.getDefaultBuilder();
    if (builder != null) {
      try {
        result = builder.validateDescription(this, getAttributes());
      } catch (IllegalStateException e) {
        // the builder is still being initialized
      }
    }
    status = result;
  }

  public List<ValidationStatus> getStatus() {
    return status;
  }

  public IStatus save(OutputStream os) {
    try {
      os.write(toXml().getBytes(StandardCharsets.UTF_8));
      os.flush();
    } catch (IOException e) {
      // On a write failure the dirty flag stays set and no SAVE event is sent.
      return BuilderPlugin.newStatus(IStatus.ERROR, "Failed to save image description: " + e.getMessage(), e); //$NON-NLS-1$
    }
    // The flag is cleared only after a successful write; the change event itself is filtered out.
    if (Boolean.TRUE.equals(getAttribute(DIRTY_ATTR))) {
      setAttribute(DIRTY_ATTR, Boolean.FALSE);
    }
    // Sent directly rather than through fireModelChanged, so even inside execute the SAVE event is
    // not batched.
    notifyListeners(new ModelChangedEvent(ModelChangedEvent.SAVE, this, this, -1));
    return Status.OK_STATUS;
  }

  /**
   * The description as save writes it.
   */
  private String toXml() {
    XMLSerializer serializer = new XMLSerializer();
    // The description is written under an "elements" root, with attributes filtered through
    // shouldSerializeAttribute.
    XMLSerializer.Node<XMLSerializer> root = serializer.startDocument("elements"); //$NON-NLS-1$
    serialize(root);
    // The root node is closed before the serializer is closed to produce the text.
    root.close();
    return serializer.close();
  }
}
