/*
 * Feeds manifest text to ManifestUtils.getManifestHeaders and checks the bundle name and version
 * read from the parsed headers, and the error a malformed line gives.
 */
package com.zalnoren.tools.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class ManifestUtilsTest {

  /**
   * The text is encoded as UTF-8 and read from a stream, as a manifest file would be.
   */
  private static Map<String, String> parse(String text) throws IOException {
    return ManifestUtils.getManifestHeaders(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void readsIdentityFromContinuedHeadersWithDirectives() throws IOException {
    // The name is split across two lines, and the continuation line starts with one space that is
    // dropped when joined, giving com.example.long.name;singleton:=true.
    Map<String, String> headers = parse("Manifest-Version: 1.0\r\n" //$NON-NLS-1$
        + "Bundle-SymbolicName: com.example.long.na\r\n me;singleton:=true\r\n" //$NON-NLS-1$
        + "Bundle-Version: 1.2.3.v20240101\r\n"); //$NON-NLS-1$
    // The expected name stops before the semicolon, without the singleton directive.
    assertEquals("com.example.long.name", ManifestUtils.getBundleSymbolicName(headers)); //$NON-NLS-1$
    assertEquals("1.2.3.v20240101", ManifestUtils.getBundleVersion(headers)); //$NON-NLS-1$
  }

  @Test
  public void headerWithoutColonIsInvalidManifest() {
    try {
      parse("Bundle-SymbolicName a.b\n"); //$NON-NLS-1$
      fail("parsed a line without a colon"); //$NON-NLS-1$
    } catch (IOException e) {
      // Only the message prefix is checked, so the text after it may vary.
      assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid JAR manifest: ")); //$NON-NLS-1$
    }
  }
}
