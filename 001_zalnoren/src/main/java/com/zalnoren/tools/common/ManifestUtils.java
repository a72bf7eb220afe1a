package com.zalnoren.tools.common;

import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * Reads bundle manifests and the identity headers in them.
 */
public final class ManifestUtils {

  private ManifestUtils() {
  }

  /**
   * Parses a manifest (continuation lines joined) into its main headers. The stream is closed.
   * 
   * @param in
   *          the <code>META-INF/MANIFEST.MF</code> content
   * @return header name to value
   * @throws IOException
   *           when the stream cannot be read or is no valid manifest
   */
  public static Map<String, String> getManifestHeaders(InputStream in) throws IOException {
    try {
      return ManifestElement.parseBundleManifest(in, null);
    } catch (BundleException e) {
      throw new IOException(NLS.bind(NLSMessages.ManifestUtils_Invalid_JAR_Manifest, e.getMessage()), e);
    }
  }

  /**
   * Returns the symbolic name without its attributes and directives, e.g. <code>a.b</code> for
   * <code>a.b;singleton:=true</code>.
   * 
   * @param headers
   *          the manifest headers
   * @return the symbolic name, or <code>null</code> if the header is missing or cannot be parsed
   */
  public static String getBundleSymbolicName(Map<String, String> headers) {
    return getFirstValue(headers, Constants.BUNDLE_SYMBOLICNAME);
  }

  /**
   * @param headers
   *          the manifest headers
   * @return the <code>Bundle-Version</code> value, or <code>null</code> if the header is missing or
   *         cannot be parsed
   */
  public static String getBundleVersion(Map<String, String> headers) {
    return getFirstValue(headers, Constants.BUNDLE_VERSION);
  }

  private static String getFirstValue(Map<String, String> headers, String name) {
    try {
      ManifestElement[] elements = ManifestElement.parseHeader(name, headers.get(name));
      return elements != null && elements.length > 0 ? elements[0].getValue() : null;
    } catch (BundleException e) {
      return null;
    }
  }
}
