/*
 * Represents an Import-Package entry. Its "version" attribute is read and written as an OSGi
 * VersionRange, and its resolution directive decides whether the import is optional.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;
import org.osgi.framework.VersionRange;

public final class ImportPackageElement extends SimpleManifestHeader {
  public ImportPackageElement(final ManifestElement element) {
    super(Constants.IMPORT_PACKAGE, element);
  }

  public ImportPackageElement() {
    super(Constants.IMPORT_PACKAGE);
  }

  public ImportPackageElement(final String value, final String version) {
    super(Constants.IMPORT_PACKAGE, value);
    if (version != null) {
      setAttribute0(Constants.VERSION_ATTRIBUTE, version);
    }
  }

  public VersionRange getVersion() throws IllegalArgumentException {
    final String ver = getAttribute(Constants.VERSION_ATTRIBUTE);
    // Range text such as "[1.0,2.0)" parses to 1.0 inclusive up to 2.0 exclusive. Malformed text
    // makes the VersionRange constructor throw IllegalArgumentException.
    return ver != null ? new VersionRange(ver) : null;
  }

  public void setVersion(final VersionRange version) {
    if (version == null) {
      removeAttribute(Constants.VERSION_ATTRIBUTE);
    } else {
      setAttribute(Constants.VERSION_ATTRIBUTE, version.toString());
    }
  }

  /**
   * Returns true only when the directive equals "optional"; a missing directive or "mandatory"
   * gives false.
   */
  public boolean isOptional() {
    final String resolution = getDirective(Constants.RESOLUTION_DIRECTIVE);
    return Constants.RESOLUTION_OPTIONAL.equals(resolution);
  }

  /**
   * @return The textual representation of this element.
   * @see com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader#toString()
   */
  @Override
  public String toString() {
    final String name = getValue();
    final String version = SubsystemUtil.formatVersion(getAttribute(Constants.VERSION_ATTRIBUTE));
    // An empty formatted version leaves just the package name; otherwise one space separates the
    // name and the version.
    return version.length() > 0 ? name + ' ' + version : name;
  }
}
