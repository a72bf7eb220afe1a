package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * A header that has name and value. The name is fixed and must not
 * be <code>null</code>.
 */
public abstract class ManifestHeader implements Cloneable {
  /**
   * Fixed at construction and never null. hashCode and equality rely on it.
   */
  private String name;
  private boolean isDirty;
  private Map<String, Object> attachments;

  /**
   * The constructor.
   * @param name The header's name. Never <code>null</code>.
   */
  public ManifestHeader(final String name) {
    Assert.isNotNull(name);
    this.name = name;
  }

  /**
   * @return The header's name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return <code>true</code> for dirty and <code>false</code> for in full sync
   */
  public boolean isDirty() {
    return this.isDirty;
  }

  public void setDirty(final boolean isDirty) {
    this.isDirty = isDirty;
  }

  /**
   * Appends the serialized value of this header.
   * @param sb The target <code>StringBuilder</code> to append to.
   * @param nextLinesSymbol The delimiter to use where a new line is needed.
   */
  public abstract void serializeValue(StringBuilder sb, String nextLinesSymbol);

  /**
   * Stores the given <code>value</code> under the specified key <code>key</code>.
   * @param key The key to access the attachment
   * @param value The attachment to store
   *
   * @see #getAttachment(String)
   * @see #removeAttachment(String)
   */
  public void putAttachment(final String key, final Object value) {
    // Null keys and values are refused, so a null from getAttachment always means absent.
    Assert.isNotNull(key);
    Assert.isNotNull(value);

    if (this.attachments == null) {
      // Created lazily, so headers without attachments carry no map. A capacity of 3 with load
      // factor 1.0 holds three entries before resizing.
      this.attachments = new HashMap<>(3, 1.0f);
    }
    this.attachments.put(key, value);
  }

  /**
   * Finds the attachment associated with the specified <code>key</code>. If missing, returns <code>
   * null</code>
   * @param key The key that is used to access the attachment.
   * @return the attachment stored under the specified key or <code>null</code> if not found
   * @see #putAttachment(String, Object)
   * @see #removeAttachment(String)
   */
  public Object getAttachment(final String key) {
    Assert.isNotNull(key);
    if (this.attachments == null) {
      return null;
    }

    return this.attachments.get(key);
  }

  /**
   * Removes the associated attachment (if any).
   * @param key The key that is used to access the attachment.
   * @return The removed attachment value or <code>null</code> if nothing was removed
   * @see #putAttachment(String, Object)
   * @see #getAttachment(String)
   */
  public Object removeAttachment(final String key) {
    Assert.isNotNull(key);
    if (this.attachments == null) {
      return null;
    }

    return this.attachments.remove(key);
  }

  /**
   * @return The header's hashcode, based on the header's {@link #name}.
   */
  @Override
  public int hashCode() {
    // The hash uses the name only. For this to stay consistent with equals, equal headers must
    // share a name.
    return getName().hashCode();
  }

  /**
   * Creates a shallow clone of this header.
   * <p>
   * <b>Note: </b>The attachments are shallow copied thus modification on them will
   * affect both objects.
   * </p>
   */
  @Override
  public ManifestHeader clone() {
    try {
      ManifestHeader cloned = (ManifestHeader) super.clone();

      // The map is copied, so adding or removing on one header does not affect the other, but the
      // values are shared. An empty map becomes null, matching the lazy state.
      if (this.attachments != null && !this.attachments.isEmpty()) {
        cloned.attachments = new HashMap<String, Object>(this.attachments);
      } else {
        cloned.attachments = null;
      }

      return cloned;
    } catch(CloneNotSupportedException e) {
      // Not expected, since the class implements Cloneable. The checked exception is wrapped so
      // clone() declares none.
      throw new RuntimeException(e);
    }
  }
}
