package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.osgi.util.ManifestElement;

/**
 * A header, or one comma-separated element of a header: a value with attributes
 * (<code>name=value</code>) and directives (<code>name:=value</code>), written as
 * <code>value;attr=x;dir:=y</code>. Changes through the public setters mark it dirty. Two headers
 * are equal when their names, values, attributes and directives are.
 */
public class SimpleManifestHeader extends ManifestHeader {

  private String value;

  private Map<String, String> attributes = new LinkedHashMap<>();

  private Map<String, String> directives = new LinkedHashMap<>();

  public SimpleManifestHeader(final String name) {
    super(name);
  }

  public SimpleManifestHeader(final String name, final String value) {
    super(name);
    this.value = value;
  }

  /**
   * Takes the value, attributes and directives of a parsed manifest element; an attribute given
   * several times keeps its last value.
   */
  public SimpleManifestHeader(final String name, final ManifestElement element) {
    super(name);
    this.value = element.getValue();
    Enumeration<String> keys = element.getKeys();
    while (keys != null && keys.hasMoreElements()) {
      String key = keys.nextElement();
      String[] values = element.getAttributes(key);
      attributes.put(key, values[values.length - 1]);
    }
    keys = element.getDirectiveKeys();
    while (keys != null && keys.hasMoreElements()) {
      String key = keys.nextElement();
      directives.put(key, element.getDirective(key));
    }
  }

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    if (!same(this.value, value)) {
      this.value = value;
      setDirty(true);
    }
  }

  public String getAttribute(final String name) {
    return attributes.get(name);
  }

  public String[] getAttributeNames() {
    return attributes.keySet().toArray(new String[attributes.size()]);
  }

  public void setAttribute(final String name, final String value) {
    if (!same(attributes.get(name), value)) {
      setAttribute0(name, value);
      setDirty(true);
    }
  }

  /**
   * Sets an attribute without marking the header dirty (for building a header).
   */
  protected void setAttribute0(final String name, final String value) {
    attributes.put(name, value);
  }

  public void removeAttribute(final String name) {
    if (attributes.remove(name) != null) {
      setDirty(true);
    }
  }

  public String getDirective(final String name) {
    return directives.get(name);
  }

  public String[] getDirectiveNames() {
    return directives.keySet().toArray(new String[directives.size()]);
  }

  public void setDirective(final String name, final String value) {
    if (!same(directives.get(name), value)) {
      directives.put(name, value);
      setDirty(true);
    }
  }

  public void removeDirective(final String name) {
    if (directives.remove(name) != null) {
      setDirty(true);
    }
  }

  @Override
  public void serializeValue(final StringBuilder sb, final String nextLinesSymbol) {
    if (value != null) {
      sb.append(value);
    }
    for (Map.Entry<String, String> attr : attributes.entrySet()) {
      sb.append(';').append(attr.getKey()).append('=');
      appendQuoted(sb, attr.getValue());
    }
    for (Map.Entry<String, String> dir : directives.entrySet()) {
      sb.append(';').append(dir.getKey()).append(":="); //$NON-NLS-1$
      appendQuoted(sb, dir.getValue());
    }
  }

  /**
   * Quotes values that hold characters with a meaning in headers, e.g. version ranges.
   */
  private static void appendQuoted(final StringBuilder sb, final String value) {
    String v = value == null ? "" : value; //$NON-NLS-1$
    boolean quote = v.isEmpty();
    for (int i = 0; i < v.length() && !quote; i++) {
      quote = ",;:=\" ".indexOf(v.charAt(i)) != -1; //$NON-NLS-1$
    }
    if (quote) {
      sb.append('"').append(v.replace("\"", "\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      sb.append(v);
    }
  }

  private static boolean same(final Object a, final Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public SimpleManifestHeader clone() {
    SimpleManifestHeader cloned = (SimpleManifestHeader) super.clone();
    cloned.attributes = new LinkedHashMap<>(attributes);
    cloned.directives = new LinkedHashMap<>(directives);
    return cloned;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SimpleManifestHeader)) {
      return false;
    }
    SimpleManifestHeader other = (SimpleManifestHeader) obj;
    return getName().equals(other.getName()) && same(value, other.value) && attributes.equals(other.attributes)
        && directives.equals(other.directives);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + (value == null ? 0 : value.hashCode());
  }

  /**
   * @return the value, without attributes and directives
   */
  @Override
  public String toString() {
    return value;
  }
}
