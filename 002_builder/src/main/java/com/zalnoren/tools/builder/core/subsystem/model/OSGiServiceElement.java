/*
 * Holds one entry of a service header such as Subsystem-ImportService. Because the header name is
 * passed in, one class serves any header name.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.osgi.util.ManifestElement;

public final class OSGiServiceElement extends SimpleManifestHeader {
  public OSGiServiceElement(final String headerName, final ManifestElement element) {
    super(headerName, element);
  }

  public OSGiServiceElement(final String name) {
    super(name);
  }

  public OSGiServiceElement(final String name, final String value) {
    super(name, value);
  }
}
