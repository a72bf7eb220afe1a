package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Represents Manifest header's value composed of several parts delimited
 * with the ',' character.
 * @see ManifestHeader
 */
public final class CompositeManifestHeader extends ManifestHeader implements Iterable<SimpleManifestHeader> {
  /**
   * List with the header's components.
   */
  private List<SimpleManifestHeader> components = new ArrayList<>(3);

  /**
   * Creates new instance with the given name.
   * @param name The header's name.
   */
  public CompositeManifestHeader(final String name) {
    super(name);
  }

  /**
   * Creates new instance with the specified name and components.
   * @param name The header's name.
   * @param components The components to initialize with. Can not be null.
   */
  public CompositeManifestHeader(final String name,
      final Collection<SimpleManifestHeader> components) {
    this(name);
    Assert.isNotNull(components);
    // Copies the collection, not its elements, so later changes to the caller's collection do not
    // alter this header.
    this.components = new ArrayList<>(components);
  }

  /**
   * The view is read-only, so the iterator's remove() throws UnsupportedOperationException.
   * Changes must go through the methods below so the dirty flag is set.
   */
  public Iterator<SimpleManifestHeader> iterator() {
    return Collections.unmodifiableList(this.components).iterator();
  }

  /**
   * Looks for the given value.
   * @param value The value to search for.
   * @return boolean True for match, false otherwise.
   */
  public boolean containsValue(final String value) {
    // Matches against each component's value only, ignoring attributes and directives. A component
    // with a null value never matches.
    Assert.isNotNull(value);
    for (SimpleManifestHeader component : this.components) {
      if (value.equals(component.getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes all components from this header. If the maintained list of components is empty
   * does nothing.
   * @see #removeComponent(SimpleManifestHeader)
   */
  public void clearComponents() {
    if (!this.components.isEmpty()) {
      this.components.clear();
      setDirty(true);
    }
  }

  /**
   * Adds new component to this header. If already present does nothing.
   * @param component The component to add.
   * @return boolean Has effect.
   */
  public boolean addComponent(final SimpleManifestHeader component) {
    // Components are compared with equals, so an equal component is refused and insertion order is
    // kept. setDirty(true) also marks every existing component dirty.
    if (!this.components.contains(component)) {
      this.components.add(component);
      setDirty(true);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes an equal component from this header.
   * @param component The component to remove.
   * @return <code>true</code> for successful removal and <code>false</code> for component that is missing.
   */
  public boolean removeComponent(final SimpleManifestHeader component) {
    boolean hasChanges = this.components.remove(component);
    if (hasChanges) {
      setDirty(true);
    }
    return hasChanges;
  }

  /**
   * Gets the component at the given index.
   * @param index The index of the component to return.
   * @return The component at the specified position.
   * @throws IndexOutOfBoundsException If the index is out of range.
   * @see #getComponentsCount()
   */
  public SimpleManifestHeader getComponent(final int index) {
    return this.components.get(index);
  }

  /**
   * @return Number of components this header consists of.
   */
  public int getComponentsCount() {
    return this.components.size();
  }

  /**
   * If missing returns an empty array.
   * @return All components in a newly created array.
   */
  public SimpleManifestHeader[] getComponents() {
    return this.components.toArray(new SimpleManifestHeader[this.components.size()]);
  }

  public void swapComponents(final SimpleManifestHeader component1, final SimpleManifestHeader component2) {
    final int index1 = this.components.indexOf(component1);
    final int index2 = this.components.indexOf(component2);

    // Both components must be present, found by equals. Equal indexes are a no-op and leave the
    // dirty flag untouched.
    if (index1 == -1 || index2 == -1) {
      throw new IllegalArgumentException("Can not swap missing component");
    }

    if (index1 != index2) {
      Collections.swap(components, index1, index2);
      setDirty(true);
    }
  }

  /**
   * Appends the serialized components, separated by ',' and the given delimiter.
   * @param sb The target <code>StringBuilder</code> to append to.
   * @param nextLinesSymbol The delimiter appended after each ','.
   * @see ManifestHeader#serializeValue(StringBuilder, String)
   */
  @Override
  public void serializeValue(final StringBuilder sb, final String nextLinesSymbol) {
    // Components A and B with delimiter "\n" give "A,\n B". The space opens each later component,
    // as a manifest continuation line needs when the delimiter is a line break.
    for (int i = 0; i < this.components.size(); i++) {
      if (i > 0) {
        sb.append(' ');
      }
      this.components.get(i).serializeValue(sb, nextLinesSymbol);
      if (i < this.components.size() -1) {
        sb.append(',');
        sb.append(nextLinesSymbol);
      }
    }
  }

  /**
   * @return <code>true</code> for dirty and <code>false</code> for in full sync
   */
  @Override
  public boolean isDirty() {
    // The header is dirty if it or any component is. The loop stops at the first dirty one.
    boolean isDirty = super.isDirty();
    for (SimpleManifestHeader component : this.components) {
      isDirty |= component.isDirty();
      if (isDirty) {
        return true;
      }
    }
    return isDirty;
  }

  @Override
  public void setDirty(final boolean isDirty) {
    // Propagates the flag to every component, so setDirty(false) after saving clears the
    // components too.
    super.setDirty(isDirty);
    for (SimpleManifestHeader component : this.components) {
      component.setDirty(isDirty);
    }
  }

  @Override
  public boolean equals(final Object obj) {
    // The instanceof test also rejects null. Equality compares the name and the ordered components
    // and ignores dirty flags and attachments.
    if (!(obj instanceof CompositeManifestHeader)) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    final CompositeManifestHeader header = (CompositeManifestHeader) obj;
    if (!getName().equals(header.getName())) {
      return false;
    }
    return this.components.equals(header.components);
  }

  /**
   * @return Textual representation of the value, without headers name. <code>Header: value</code> will be
   * <code>value</code>
   */
  @Override
  public String toString() {
    // Joins the bare values with ',' and no spaces or attributes, e.g. "a,b". An empty header
    // gives "".
    final StringBuilder result = new StringBuilder(64);
    if (!this.components.isEmpty()) {
      for (int i = 0; i < this.components.size() - 1; i++) {
        result.append(this.components.get(i).getValue());
        result.append(',');
      }

      result.append(this.components.get(this.components.size() - 1).getValue());
    }

    return result.toString();
  }

  @Override
  public CompositeManifestHeader clone() {
    // super.clone copies the name, flag and attachments. The components are cloned one by one so
    // edits to the copy leave this header unchanged.
    CompositeManifestHeader cloned = (CompositeManifestHeader) super.clone();
    // fill in the cloned components with cloned items
    cloned.components = new ArrayList<>(components.size());
    for (SimpleManifestHeader component : components) {
      cloned.components.add(component.clone());
    }
    return cloned;
  }
}
