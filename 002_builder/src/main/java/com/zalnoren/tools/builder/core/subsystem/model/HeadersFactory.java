package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Constants;

/**
 * A helper to create different types of manifest headers.
 */
public final class HeadersFactory {
  private HeadersFactory() {
  }

  /**
   * Creates a single <code>SimpleManifestHeader</code> for the given arguments. Supported arguments are
   * <code>headerName != null</code>.
   * @param headerName The header name.
   * @return <code>SimpleManifestHeader</code> created with the specified parameters.
   * @see SimpleManifestHeader#SimpleManifestHeader(String)
   */
  public static SimpleManifestHeader createSimpleHeader(final String headerName) {
    Assert.isNotNull(headerName);
    return new SimpleManifestHeader(headerName);
  }

  /**
   * Wraps (embeds) the given <code>SimpleManifestHeader</code> in a
   * <code>CompositeManifestHeader</code>.
   *
   * <p><b>Note: </b>The header is not copied.</p>
   * @param header The header to embed. Will be used as component of the newly created header.
   * @return CompositeManifestHeader The composite header with the specified component.
   */
  public static CompositeManifestHeader wrap(final SimpleManifestHeader header) {
    // The given header object becomes the only component and is shared, not copied. The composite
    // takes its name from it.
    Assert.isNotNull(header);
    final Collection<SimpleManifestHeader> h = Collections.singletonList(header);
    return new CompositeManifestHeader(header.getName(), h);
  }

  /**
   * Creates a header from the given <code>ManifestElement</code>s. A single element of an
   * unknown header results in a <code>SimpleManifestHeader</code>, otherwise a
   * <code>CompositeManifestHeader</code> is returned.
   * @param headerName The header name. Can not be null.
   * @param elements One or more elements to embed.
   * @return SimpleManifestHeader or CompositeManifestHeader depending on the header name and
   * the number of elements.
   * @see #wrap(SimpleManifestHeader)
   * @see #createSimpleHeader(String)
   */
  public static ManifestHeader createHeader(final String headerName, final ManifestElement[] elements) {
    Assert.isNotNull(headerName);
    Assert.isNotNull(elements);
    // An empty array is rejected, so at least one element is always present.
    Assert.isTrue(elements.length > 0);

    // Known header names are wrapped even for a single element, so callers get a
    // CompositeManifestHeader for them. For example, one Import-Package entry gives a composite
    // holding one ImportPackageElement. Only unknown names with one element return a plain
    // SimpleManifestHeader.
    if (elements.length == 1) {
      final ManifestElement element = elements[0];
      // known headers get their specific element type
      if("Subsystem-Content".equals(headerName)) {
        return wrap(new SubsystemContentElement(element));
      } else if ("Deployed-Content".equals(headerName)) {
        return wrap(new DeployedContentElement(element));
      } else if ("Subsystem-ImportService".equals(headerName)) {
        // Both service headers use the same element type and keep the header name given.
        return wrap(new OSGiServiceElement(headerName, element));
      } else if ("Subsystem-ExportService".equals(headerName)) {
        return wrap(new OSGiServiceElement(headerName, element));
      } else if (Constants.IMPORT_PACKAGE.equals(headerName)) {
        return wrap(new ImportPackageElement(element));
      } else if (Constants.EXPORT_PACKAGE.equals(headerName)) {
        return wrap(new ExportPackageElement(element));
      } else if (Constants.REQUIRE_BUNDLE.equals(headerName)) {
        return wrap(new RequiredBundleElement(element));
      }
      // others not pre-known to us
      return new SimpleManifestHeader(headerName, element);
    }

    // composite
    final List<SimpleManifestHeader> contents = new ArrayList<>(elements.length);
    // Each element becomes one component, in array order. The name checks mirror the
    // single-element branch so element types match whatever the count.
    if ("Subsystem-Content".equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new SubsystemContentElement(elements[i]));
      }
    } else if ("Deployed-Content".equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new DeployedContentElement(elements[i]));
      }
    } else if ("Subsystem-ImportService".equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new OSGiServiceElement(headerName, elements[i]));
      }
    } else if ("Subsystem-ExportService".equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new OSGiServiceElement(headerName, elements[i]));
      }
    } else if (Constants.IMPORT_PACKAGE.equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new ImportPackageElement(elements[i]));
      }
    } else if (Constants.EXPORT_PACKAGE.equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new ExportPackageElement(elements[i]));
      }
    } else if (Constants.REQUIRE_BUNDLE.equals(headerName)) {
      for (int i = 0; i < elements.length; i++) {
        contents.add(new RequiredBundleElement(elements[i]));
      }
    } else {
      // undetermined
      for (int i = 0; i < elements.length; i++) {
        // Unknown headers with several elements still become a composite of plain
        // SimpleManifestHeader components.
        contents.add(new SimpleManifestHeader(headerName, elements[i]));
      }
    }
    return new CompositeManifestHeader(headerName, contents);
  }
}
