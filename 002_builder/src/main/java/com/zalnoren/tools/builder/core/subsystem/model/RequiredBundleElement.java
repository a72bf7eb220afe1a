package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;
import org.osgi.framework.VersionRange;

/**
 * One bundle of the Require-Bundle header.
 */
public final class RequiredBundleElement extends SimpleManifestHeader {
  public RequiredBundleElement(final ManifestElement element) {
    super(Constants.REQUIRE_BUNDLE, element);
  }

  /**
   * A null version leaves the bundle-version attribute out.
   */
  public RequiredBundleElement(final String symbolicName, final String version) {
    super(Constants.REQUIRE_BUNDLE, symbolicName);
    if (version != null) {
      setAttribute0(Constants.BUNDLE_VERSION_ATTRIBUTE, version);
    }
  }

  /**
   * @return the bundle-version range, <code>null</code> when absent
   * @throws IllegalArgumentException for a malformed range
   */
  public VersionRange getVersion() throws IllegalArgumentException {
    final String ver = getAttribute(Constants.BUNDLE_VERSION_ATTRIBUTE);
    return ver != null ? new VersionRange(ver) : null;
  }

  public boolean isOptional() {
    return Constants.RESOLUTION_OPTIONAL.equals(getDirective(Constants.RESOLUTION_DIRECTIVE));
  }

  @Override
  public String toString() {
    final String version = SubsystemUtil.formatVersion(getAttribute(Constants.BUNDLE_VERSION_ATTRIBUTE));
    return version.length() > 0 ? getValue() + ' ' + version : getValue();
  }
}
