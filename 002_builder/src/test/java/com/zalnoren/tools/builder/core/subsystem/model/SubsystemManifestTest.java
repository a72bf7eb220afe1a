/*
 * Parses manifests from strings, then checks typed header elements, defaults for headers that are
 * missing, dirty tracking and output that loads again. Each test follows the same order: load,
 * change an element or header, call updateHeader, then call format and compare the result.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.osgi.framework.VersionRange;

/**
 * Subsystem manifest headers: parsed into their element types, edited and written back.
 */
public class SubsystemManifestTest {

  /**
   * The manifest is built with a null argument and read from UTF-8 bytes, so no workspace file is
   * involved.
   */
  private static SubsystemManifest load(String text) throws Exception {
    SubsystemManifest man = new SubsystemManifest(null);
    man.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    return man;
  }

  @Test
  public void headersRoundTrip() throws Exception {
    // No Subsystem-Type header is given, and element b has neither version nor resolution, so the
    // defaults below are what the parser supplies.
    SubsystemManifest man = load("Subsystem-SymbolicName: s.app;visibility:=public\nSubsystem-Version: 1.0.0\n"
        + "Subsystem-Content: a;version=\"[1.0,2.0)\";resolution:=optional, b;type=osgi.fragment\n"
        + "Require-Bundle: c;bundle-version=\"[1,2)\"\n");
    assertEquals("s.app", man.getSymbolicName());
    // With no Subsystem-Type header, the type falls back to application.
    assertEquals("osgi.subsystem.application", man.getType());

    CompositeManifestHeader content = man.getCompositeHeader("Subsystem-Content");
    SubsystemContentElement a = (SubsystemContentElement) content.getComponent(0);
    SubsystemContentElement b = (SubsystemContentElement) content.getComponent(1);
    assertTrue(a.isOptional());
    assertEquals(new VersionRange("[1.0,2.0)"), a.getVersion());
    // Element a has no type attribute, so it reports osgi.bundle; b gives its own type.
    assertEquals("osgi.bundle", a.getType());
    assertEquals("osgi.fragment", b.getType());
    // With no resolution:=optional directive, b counts as mandatory.
    assertFalse(b.isOptional());
    assertEquals(new VersionRange("[1,2)"),
        ((RequiredBundleElement) man.getCompositeHeader("Require-Bundle").getComponent(0)).getVersion());

    // A freshly loaded manifest is clean. Changing one attribute of an element must mark the whole
    // manifest dirty.
    assertFalse(man.isDirty());
    a.setAttribute("version", "[1.0.0,1.0.0]");
    assertTrue(man.isDirty());
    // The new element d has a null version and the feature type.
    content.addComponent(new SubsystemContentElement("d", null, "osgi.subsystem.feature"));
    // "\n " is a newline plus a leading space, the manifest continuation that folds long values.
    man.updateHeader(content, "\n ");

    StringBuilder text = new StringBuilder();
    man.format(text);
    SubsystemManifest reloaded = load(text.toString());
    // The edited header must survive format and a reload unchanged, including d and the new
    // version of a.
    assertEquals(content, reloaded.getCompositeHeader("Subsystem-Content"));
    // Attributes print before directives, with the range quoted because it contains a comma.
    assertEquals("a;version=\"[1.0.0,1.0.0]\";resolution:=optional", serialize(a));
  }

  @Test
  public void removingAllElementsRemovesTheHeader() throws Exception {
    SubsystemManifest man = load("Subsystem-SymbolicName: s\nDeployed-Content: a;deployed-version=1.0.0\n");
    CompositeManifestHeader deployed = man.getCompositeHeader("Deployed-Content");
    assertEquals("1.0.0", ((DeployedContentElement) deployed.getComponent(0)).getVersion().toString());
    deployed.clearComponents();
    man.updateHeader(deployed, "\n ");
    // Once the header has no elements, updateHeader drops it, so only Subsystem-SymbolicName
    // remains.
    assertEquals(1, man.getHeaderCount());
  }

  @Test
  public void editingATextWithCommasKeepsAllOfIt() throws Exception {
    // The description contains commas, yet it must stay one plain value rather than be split into
    // elements.
    SubsystemManifest man = load("Subsystem-SymbolicName: s\nSubsystem-Description: Tools, utilities and more\n");
    SimpleManifestHeader description = man.getHeader("Subsystem-Description");
    assertEquals("Tools, utilities and more", description.getValue());
    description.setValue(description.getValue() + " v2");
    man.updateHeader(description, "\n ");
    StringBuilder text = new StringBuilder();
    man.format(text);
    // The edited header is the last line written, so the whole value with " v2" ends the output.
    assertTrue(text.toString(), text.toString().endsWith("Subsystem-Description: Tools, utilities and more v2"));
  }

  private static String serialize(SimpleManifestHeader header) {
    StringBuilder sb = new StringBuilder();
    header.serializeValue(sb, "\n ");
    return sb.toString();
  }
}
