package com.zalnoren.tools.it.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Runtime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1 and 2 of the Android output, through the headless generator
 * (application com.zalnoren.tools.builder.core.generator) with the SDK location set by
 * -pluginCustomization.
 */
public class AndroidIT {

  private static final String APP = "com.zalnoren.tools.builder.core.generator";

  private static final String BUNDLE = "machine/bundles/test.a.jar";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Job 1: the apk holds the service's classes.dex and the image, whose bundles are DEX, and is signed. */
  @Test
  public void apkHoldsTheDexImageAndIsSigned() throws Exception {
    File rt = AndroidData.runtime(tmp.newFolder("rt"), "test", "dalvik");
    File apk = new File(tmp.getRoot(), "out.apk");
    Runtime.Run run = Runtime.run(APP, "-pluginCustomization", custom().getPath(), "-desc",
        new File(rt, "test.img").getPath(), "-runtime", rt.getPath(), "-output", apk.getPath(), "-outformat", "apk");
    assertEquals(run.output, 0, run.exitCode);
    byte[] data = Files.readAllBytes(apk.toPath());
    assertTrue(AndroidData.names(data).containsAll(Arrays.asList("AndroidManifest.xml", "resources.arsc",
        "classes.dex", "res/raw/mbs_image.zip", "META-INF/ANDROID.SF", "META-INF/ANDROID.RSA")));
    byte[] image = AndroidData.entry(data, "res/raw/mbs_image.zip");
    assertEquals(new TreeSet<String>(Arrays.asList("machine/bin/vms/boot.ini", "machine/bin/vms/dalvik/server.sh",
        BUNDLE)), AndroidData.names(image));
    assertEquals(new TreeSet<String>(Arrays.asList("META-INF/MANIFEST.MF", "classes.dex")),
        files(AndroidData.names(AndroidData.entry(image, BUNDLE))));
  }

  /** Job 1 without an SDK location: the exporter's own message. */
  @Test
  public void apkWithoutSdkFails() throws Exception {
    Assume.assumeTrue(System.getenv("ANDROID_SDK_ROOT") == null && System.getenv("ANDROID_HOME") == null);
    File rt = AndroidData.runtime(tmp.newFolder("rt"), "test", "dalvik");
    Runtime.Run run = Runtime.run(APP, "-desc", new File(rt, "test.img").getPath(), "-runtime", rt.getPath(),
        "-output", new File(tmp.getRoot(), "out.apk").getPath(), "-outformat", "apk");
    assertNotEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains(
        "Failed to export image! Reason: Unable to find Android lib. Check whether Android SDK location is set in preferences."));
  }

  /**
   * Job 2: an image for the Dalvik VM and a Java VM gets classes.dex in its bundles, beside the
   * class files that the Java VM needs.
   */
  @Test
  public void imageBundlesGetClassesDex() throws Exception {
    File rt = AndroidData.runtime(tmp.newFolder("rt"), "both", "dalvik", "jvm");
    File zip = new File(tmp.getRoot(), "out.zip");
    Runtime.Run run = Runtime.run(APP, "-pluginCustomization", custom().getPath(), "-desc",
        new File(rt, "both.img").getPath(), "-runtime", rt.getPath(), "-output", zip.getPath(), "-outformat", "zip");
    assertEquals(run.output, 0, run.exitCode);
    assertEquals(new TreeSet<String>(Arrays.asList("META-INF/MANIFEST.MF", "classes.dex", "p/A.class")),
        files(AndroidData.names(AndroidData.entry(Files.readAllBytes(zip.toPath()), BUNDLE))));
  }

  private File custom() throws Exception {
    return AndroidData.customization(AndroidData.sdk(tmp.newFolder("sdk")), new File(tmp.getRoot(), "custom.ini"));
  }

  /** The names without the folder entries. */
  private static Set<String> files(Set<String> names) {
    names.removeIf(n -> n.endsWith("/"));
    return names;
  }
}
