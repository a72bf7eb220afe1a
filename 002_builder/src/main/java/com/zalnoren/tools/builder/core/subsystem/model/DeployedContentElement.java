/*
 * Represents a Deployed-Content header entry. Its version is kept as text in the
 * "deployed-version" attribute and its kind in "type". The getters return null when an attribute
 * is absent, and the setters remove the attribute when given null.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Version;

public final class DeployedContentElement extends SimpleManifestHeader {
  public DeployedContentElement(final ManifestElement element) {
    super("Deployed-Content", element);
  }

  public DeployedContentElement() {
    super("Deployed-Content");
  }

  public DeployedContentElement(final String value, final String version, final String type) {
    super("Deployed-Content", value);
    // A null version or type leaves that attribute unset rather than storing null.
    if (version != null) {
      setAttribute0("deployed-version", version);
    }
    if (type != null) {
      setAttribute0("type", type);
    }
  }

  /**
   * The stored text is parsed on every call. A malformed value makes Version.parseVersion throw
   * IllegalArgumentException, and an absent one yields null.
   */
  public Version getVersion() throws IllegalArgumentException {
    final String ver = getAttribute("deployed-version");
    return ver != null ? Version.parseVersion(ver) : null;
  }

  public void setVersion(final Version version) {
    if (version == null) {
      removeAttribute("deployed-version");
    } else {
      setAttribute("deployed-version", version.toString());
    }
  }

  public String getType() {
    return getAttribute("type");
  }

  public void setType(final String type) {
    if (type == null) {
      removeAttribute("type");
    } else {
      setAttribute("type", type);
    }
  }

  /**
   * @return The textual representation of this element.
   * @see com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader#toString()
   */
  @Override
  public String toString() {
    final String name = getValue();
    final String version = SubsystemUtil.formatVersion(getAttribute("deployed-version"));
    // When the formatted version is non-empty, it is appended after one space, for example name
    // "x" and formatted version v give "x v". Otherwise only the name is returned.
    return version.length() > 0 ? name + ' ' + version.toString() : name;
  }
}
