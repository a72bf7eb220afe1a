package com.zalnoren.tools.builder.model;

import java.util.Collections;
import java.util.List;

/**
 * A change of an image description model, sent to its {@link ModelListener}s and kept by the
 * editors' undo history. Types: {@link #ADD} and {@link #REMOVE} of a child (the changed element
 * is the child), {@link #CHANGE} of an attribute (the changed element is the component and the
 * attribute is set) or a swap of two children (the changed element is the parent, the attribute
 * is <code>null</code>), {@link #COMPOSITE} for the changes of one batch operation (see
 * {@link #getEvents()}), {@link #SAVE} when the model was written (not recorded for undo) and
 * {@link #RELOAD} when the model was loaded again (the undo history restarts).
 */
public final class ModelChangedEvent {

  public static final int ADD = 1;

  public static final int REMOVE = 2;

  public static final int CHANGE = 4;

  public static final int COMPOSITE = 16384;

  public static final int SAVE = 32768;

  public static final int RELOAD = 65536;

  private final int type;

  private final Object changedElement;

  private final Object parent;

  private final int position;

  private final String changedAttribute;

  private final Object oldValue;

  private final Object newValue;

  private final Object secondChild;

  private final List<ModelChangedEvent> events;

  private ModelChangedEvent(int type, Object changed, Object parent, int position, String attribute, Object oldValue,
      Object newValue, Object secondChild, List<ModelChangedEvent> events) {
    this.type = type;
    this.changedElement = changed;
    this.parent = parent;
    this.position = position;
    this.changedAttribute = attribute;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.secondChild = secondChild;
    this.events = events;
  }

  /**
   * An element added to ({@link #ADD}) or removed from ({@link #REMOVE}) its parent at the given
   * position; also {@link #SAVE} and {@link #RELOAD} of a model (child and parent are the model).
   */
  public ModelChangedEvent(int type, Object child, Object parent, int position) {
    this(type, child, parent, position, null, null, null, null, null);
  }

  /**
   * An attribute change ({@link #CHANGE}).
   */
  public ModelChangedEvent(Object element, String attribute, Object oldValue, Object newValue) {
    this(CHANGE, element, null, -1, attribute, oldValue, newValue, null, null);
  }

  /**
   * Two children of the parent have been swapped ({@link #CHANGE} without attribute).
   */
  public ModelChangedEvent(Object parent, Object child1, Object child2) {
    this(CHANGE, parent, parent, -1, null, null, child1, child2, null);
  }

  /**
   * The changes of one batch operation ({@link #COMPOSITE}), in the order they were made.
   */
  public ModelChangedEvent(Object element, List<ModelChangedEvent> events) {
    this(COMPOSITE, element, null, -1, null, null, null, null, Collections.unmodifiableList(events));
  }

  public int getType() {
    return type;
  }

  /**
   * @return the nested events of a {@link #COMPOSITE} event, an empty list for other types
   */
  public List<ModelChangedEvent> getEvents() {
    return events != null ? events : Collections.<ModelChangedEvent>emptyList();
  }

  /**
   * @return the added or removed child, the changed component, or the parent of swapped children
   */
  public Object getChangedElement() {
    return changedElement;
  }

  /**
   * @return the changed attribute, <code>null</code> for anything but an attribute change
   */
  public String getChangedAttribute() {
    return changedAttribute;
  }

  /**
   * @return the parent of an added or removed child, or of swapped children
   */
  public Object getParent() {
    return parent;
  }

  /**
   * @return the position of an added or removed child
   */
  public int getPosition() {
    return position;
  }

  public Object getOldValue() {
    return oldValue;
  }

  /**
   * @return the new attribute value, or the first of two swapped children
   */
  public Object getNewValue() {
    return newValue;
  }

  /**
   * @return the second of two swapped children
   */
  public Object getSecondChild() {
    return secondChild;
  }

  @Override
  public String toString() {
    return "ModelChangedEvent[" + type + ", " + changedElement + ", " + changedAttribute + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
