/*
 * Represents an Export-Package entry. Its exported version is kept as text in the standard
 * "version" attribute and exposed as an OSGi Version. Passing null to the setter removes that
 * attribute.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

public final class ExportPackageElement extends SimpleManifestHeader {
  public ExportPackageElement(final ManifestElement element) {
    super(Constants.EXPORT_PACKAGE, element);
  }

  public ExportPackageElement() {
    super(Constants.EXPORT_PACKAGE);
  }

  public ExportPackageElement(final String value, final String version) {
    super(Constants.EXPORT_PACKAGE, value);
    // A null version leaves the attribute unset, so getVersion later returns null.
    if (version != null) {
      setAttribute0(Constants.VERSION_ATTRIBUTE, version);
    }
  }

  /**
   * The text is parsed on each call, and malformed text makes Version.parseVersion throw
   * IllegalArgumentException.
   */
  public Version getVersion() throws IllegalArgumentException {
    final String ver = getAttribute(Constants.VERSION_ATTRIBUTE);
    return ver != null ? Version.parseVersion(ver) : null;
  }

  public void setVersion(final Version version) {
    if (version == null) {
      removeAttribute(Constants.VERSION_ATTRIBUTE);
    } else {
      setAttribute(Constants.VERSION_ATTRIBUTE, version.toString());
    }
  }

  /**
   * @return The textual representation of this element.
   * @see com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader#toString()
   */
  @Override
  public String toString() {
    final String name = getValue();
    final String version = SubsystemUtil.formatVersion(getAttribute(Constants.VERSION_ATTRIBUTE));
    // When the formatted version is empty, the result is just the package name, with no trailing
    // space.
    return version.length() > 0 ? name + ' ' + version.toString() : name;
  }
}
