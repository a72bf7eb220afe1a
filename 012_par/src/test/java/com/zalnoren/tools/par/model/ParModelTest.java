/*
 * Builds a small PAR directory in a temporary folder and loads it with ParModel from its
 * provisioning.xml. The folder holds a provisioning.xml naming two client bundles, a tgt
 * descriptor and an mprm descriptor. One test writes the model's three contents back to the paths
 * it reports and loads again, checking that the edits survive. One expects a CoreException when
 * the two client bundles carry different content ids. One swaps and removes bundles when the mprm
 * variant has no bundles element.
 */
package com.zalnoren.tools.par.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model's read and write rules on a PAR directory: bundles in the order of the mprm descriptor with the PAR
 * references last, edits written into the three descriptors, one content id for all client bundles.
 */
public class ParModelTest {

  /**
   * The format takes, in order, the content id, the descriptor MIME type and the file extension.
   * So the tgt entry points at /META-INF/a.tgt and the mprm entry at /META-INF/a.mprm, the files
   * the tests write.
   */
  private static final String CLIENT_BUNDLE = "<client-bundle><content-id>%s</content-id><version>1.0.0</version>" //$NON-NLS-1$
      + "<bundle-type>APPLICATION</bundle-type><descriptor-file mime-type=\"%s\">/META-INF/a.%s</descriptor-file>" //$NON-NLS-1$
      + "</client-bundle>"; //$NON-NLS-1$

  /**
   * The rule gives each test a fresh root, so every test can write the same relative paths.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void editsAreWrittenAndReadAgain() throws Exception {
    File root = tmp.getRoot();
    write(root, "META-INF/provisioning.xml", provisioning("a.app", "a.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // The tgt lists x before y; x is a workspace resource with a version, y a target resource.
    write(root, "META-INF/a.tgt", "<bundle-tgt-descriptor name=\"a\" version=\"1.0.0\">" //$NON-NLS-1$ //$NON-NLS-2$
        + "<resource mime-type=\"application/x-osgi-bundle\" href=\"workspace:x 1.0\"/>" //$NON-NLS-1$
        + "<resource mime-type=\"application/x-osgi-bundle\" href=\"target:y\"/></bundle-tgt-descriptor>"); //$NON-NLS-1$
    // The mprm gives y order 0 and x order 1, the reverse of the tgt order, and adds a reference
    // to another content id. The expected names show that the order elements decide the sequence
    // and that the reference comes last, as par:other.app.
    write(root, "META-INF/a.mprm", "<service-mprm-descriptor><variant><id>/META-INF/a.tgt</id><bundles>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<bundle-ref><content-Id>other.app</content-Id></bundle-ref>" //$NON-NLS-1$
        + "<bundle><name>workspace:x 1.0</name><order>1</order></bundle>" //$NON-NLS-1$
        + "<bundle><name>target:y</name><order>0</order></bundle></bundles></variant></service-mprm-descriptor>"); //$NON-NLS-1$
    ParModel model = new ParModel(new File(root, "META-INF/provisioning.xml")); //$NON-NLS-1$
    assertArrayEquals(new String[] { "target:y", "workspace:x 1.0", "par:other.app" }, names(model)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    model.setVersion("2.0.0"); //$NON-NLS-1$
    // The value holds an ampersand and angle brackets; the check after the reload expects it back
    // unchanged.
    model.addCatalogProperty(new NameValuePair("category", "Tools & <more>"), -1); //$NON-NLS-1$ //$NON-NLS-2$
    model.addDeviceRequirement(new NameValuePair("os", "Linux"), -1); //$NON-NLS-1$ //$NON-NLS-2$
    // Index 0 is the requirement just added, so the reload expects one requirement, with the value
    // Windows.
    model.editDeviceRequirement(new NameValuePair("os", "Windows"), 0); //$NON-NLS-1$ //$NON-NLS-2$
    model.removeBundle("workspace:x 1.0"); //$NON-NLS-1$
    // Index -1 adds the file bundle. The expected names after the reload show it after target:y
    // but still before the par reference.
    model.addBundle(new ParBundle(ParBundle.SCHEME_FILE, "lib/z.jar"), -1); //$NON-NLS-1$
    // All three descriptors are rewritten under the temporary root before the reload, so the
    // second model reads only what the first one produced.
    write(root, model.getProvPath(), model.getProvContents());
    write(root, model.getTgtPath(), model.getTgtContents());
    write(root, model.getMprmPath(), model.getMprmContents());

    ParModel again = new ParModel(new File(root, "META-INF/provisioning.xml")); //$NON-NLS-1$
    assertEquals("2.0.0", again.getVersion()); //$NON-NLS-1$
    assertEquals("Tools & <more>", again.getCatalogProperties()[0].getValue()); //$NON-NLS-1$
    assertEquals(1, again.getDeviceRequirements().length);
    assertEquals("Windows", again.getDeviceRequirements()[0].getValue()); //$NON-NLS-1$
    assertArrayEquals(new String[] { "target:y", "file:lib/z.jar", "par:other.app" }, names(again)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * The test passes only if the constructor throws.
   */
  @Test(expected = CoreException.class)
  public void clientBundlesOfOtherContentIdsAreRejected() throws Exception {
    File root = tmp.getRoot();
    // The tgt client bundle gets a.app and the mprm one b.app, which is the only thing wrong with
    // this directory.
    write(root, "META-INF/provisioning.xml", provisioning("a.app", "b.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    write(root, "META-INF/a.tgt", "<bundle-tgt-descriptor name=\"a\" version=\"1.0.0\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
    write(root, "META-INF/a.mprm", "<service-mprm-descriptor><variant><id>/META-INF/a.tgt</id></variant>" //$NON-NLS-1$ //$NON-NLS-2$
        + "</service-mprm-descriptor>"); //$NON-NLS-1$
    new ParModel(new File(root, "META-INF/provisioning.xml")); //$NON-NLS-1$
  }

  @Test
  public void bundlesAreSwappedAndRemovedWithoutABundlesElement() throws Exception {
    File root = tmp.getRoot();
    write(root, "META-INF/provisioning.xml", provisioning("a.app", "a.app")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    write(root, "META-INF/a.tgt", "<bundle-tgt-descriptor name=\"a\" version=\"1.0.0\">" //$NON-NLS-1$ //$NON-NLS-2$
        + "<resource mime-type=\"application/x-osgi-bundle\" href=\"target:x\"/>" //$NON-NLS-1$
        + "<resource mime-type=\"application/x-osgi-bundle\" href=\"target:y\"/></bundle-tgt-descriptor>"); //$NON-NLS-1$
    // With no bundles element in the variant, the tgt order x, y is the starting order, which the
    // swap turns into y, x.
    write(root, "META-INF/a.mprm", "<service-mprm-descriptor><variant><id>/META-INF/a.tgt</id></variant>" //$NON-NLS-1$ //$NON-NLS-2$
        + "</service-mprm-descriptor>"); //$NON-NLS-1$
    ParModel model = new ParModel(new File(root, "META-INF/provisioning.xml")); //$NON-NLS-1$
    model.swapBundles(0, 1);
    assertArrayEquals(new String[] { "target:y", "target:x" }, names(model)); //$NON-NLS-1$ //$NON-NLS-2$
    model.removeBundle("target:x"); //$NON-NLS-1$
    // The removal must reach the tgt text the model writes, not only its list of bundles.
    assertFalse(model.getTgtContents().contains("target:x")); //$NON-NLS-1$
  }

  /**
   * The ids are passed separately so that a test can make the two client bundles disagree.
   */
  private static String provisioning(String tgtId, String mprmId) {
    return "<provisioning-archive>" + String.format(CLIENT_BUNDLE, tgtId, "application/x-tgt-descriptor", "tgt") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + String.format(CLIENT_BUNDLE, mprmId, "mprm/service-descriptor", "mprm") + "</provisioning-archive>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  private static void write(File root, String path, String text) throws Exception {
    File file = new File(root, path);
    // META-INF does not exist in a fresh temporary folder, so the parent directories are made
    // first.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static Object[] names(ParModel model) {
    // Gives the bundle names in model order as Object[], which assertArrayEquals compares element
    // by element with the expected String arrays.
    return Arrays.stream(model.getBundles()).map(ParBundle::getName).toArray();
  }
}
