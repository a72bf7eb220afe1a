package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;
import org.osgi.framework.VersionRange;

/**
 * One resource of the Subsystem-Content header: a symbolic name with version range, type and
 * resolution.
 */
public final class SubsystemContentElement extends SimpleManifestHeader {
  public SubsystemContentElement(final ManifestElement element) {
    super("Subsystem-Content", element); //$NON-NLS-1$
  }

  /**
   * A null version or type leaves that attribute out.
   */
  public SubsystemContentElement(final String value, final String version, final String type) {
    super("Subsystem-Content", value); //$NON-NLS-1$
    if (version != null) {
      setAttribute0(Constants.VERSION_ATTRIBUTE, version);
    }
    if (type != null) {
      setAttribute0("type", type); //$NON-NLS-1$
    }
  }

  /**
   * @return the type attribute, "osgi.bundle" when absent (the default of the subsystem spec)
   */
  public String getType() {
    final String type = getAttribute("type"); //$NON-NLS-1$
    return type != null ? type : "osgi.bundle"; //$NON-NLS-1$
  }

  /**
   * @return the version range, <code>null</code> when absent
   * @throws IllegalArgumentException for a malformed range
   */
  public VersionRange getVersion() throws IllegalArgumentException {
    final String ver = getAttribute(Constants.VERSION_ATTRIBUTE);
    return ver != null ? new VersionRange(ver) : null;
  }

  public boolean isOptional() {
    return Constants.RESOLUTION_OPTIONAL.equals(getDirective(Constants.RESOLUTION_DIRECTIVE));
  }

  @Override
  public String toString() {
    final String version = SubsystemUtil.formatVersion(getAttribute(Constants.VERSION_ATTRIBUTE));
    return version.length() > 0 ? getValue() + ' ' + version : getValue();
  }
}
