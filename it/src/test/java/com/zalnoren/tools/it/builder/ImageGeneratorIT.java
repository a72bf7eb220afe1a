/*
 * Runs the image generator application through Runtime.run and checks what it writes. The first
 * test generates an image in each output format from a runtime made by BuilderData.runtime,
 * compares each output's entry names with IMAGE through entries, then reads boot.ini from the
 * directory output and the PDE files the runs left in the shared workspace. The other tests edit
 * the description or leave out -desc.
 */
package com.zalnoren.tools.it.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1, headless image generation (application com.zalnoren.tools.builder.core.generator), in
 * each output format; the zip run also checks job 4 headless: the runtime's target platform
 * becomes PDE's workspace target.
 */
public class ImageGeneratorIT {

  private static final String APP = "com.zalnoren.tools.builder.core.generator"; //$NON-NLS-1$

  /** What the description and the runtime metadata ask for (not test.x, not server.bat). */
  static final Set<String> IMAGE = new TreeSet<String>(Arrays.asList("machine/bin/vms/boot.ini",
      "machine/bin/vms/jvm/server.sh", "machine/bundles/test.a.jar", "machine/bundles/test.b.jar",
      "machine/lib/libnat.so", "machine/lib/util.jar"));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void eachFormatHoldsTheImage() throws Exception {
    File rt = BuilderData.runtime(tmp.newFolder("rt"), "testtp");
    // One workspace serves all five runs; the PDE checks after the loop read what they wrote into
    // it.
    File ws = tmp.newFolder("ws");
    for (String format : new String[] { "zip", "tar", "tgz", "bz2", "directory" }) {
      // The directory run thus writes image.directory, the folder read after the loop.
      File out = new File(tmp.getRoot(), "image." + format);
      Runtime.Run run = Runtime.run(APP, "-data", ws.getPath(), "-desc", new File(rt, "test.img").getPath(),
          "-runtime", rt.getPath(), "-output", out.getPath(), "-outformat", format);
      assertEquals(format + ": " + run.output, 0, run.exitCode);
      // Set equality ignores order, and the TreeSet collapses duplicate names.
      assertEquals(format, IMAGE, entries(out, format));
    }
    File dir = new File(tmp.getRoot(), "image.directory");
    String bootIni = read(new File(dir, "machine/bin/vms/boot.ini"));
    // (?s) lets . cross line breaks; the level element must come somewhere before test.b.jar.
    assertTrue(bootIni, bootIni.matches("(?s).*<level>4</level>.*test\\.b\\.jar.*"));

    String prefs = read(new File(ws, ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.pde.core.prefs"));
    // testtp is the name given to BuilderData.runtime above.
    assertTrue(prefs, prefs.contains("testtp.target"));
    String plugins = read(new File(ws, ".metadata/.plugins/org.eclipse.pde.core/SavedExternalPluginList.txt"));
    assertTrue(plugins, plugins.contains("test.a.jar") && plugins.contains("test.b.jar") && !plugins.contains("test.x"));
  }

  @Test
  public void unknownActivationPolicyInstallsTheBundle() throws Exception {
    File rt = BuilderData.runtime(tmp.newFolder("rt"), "testtp");
    File desc = new File(rt, "eager.img");
    // The self-closing test.a element gains an activationPolicy attribute of eager; if the text is
    // not found, replace returns it unchanged.
    Files.writeString(desc.toPath(), read(new File(rt, "test.img")).replace("location=\"target:test.a:1.0.0\"/>",
        "location=\"target:test.a:1.0.0\"><attribute type=\"string\" name=\"activationPolicy\" value=\"eager\"/></element>"));
    File out = new File(tmp.getRoot(), "eager");
    Runtime.Run run = Runtime.run(APP, "-data", tmp.newFolder("ws").getPath(), "-desc", desc.getPath(),
        "-runtime", rt.getPath(), "-output", out.getPath(), "-outformat", "directory");
    assertEquals(run.output, 0, run.exitCode);
    String bootIni = read(new File(out, "machine/bin/vms/boot.ini"));
    // The strategy with this action must close right before the bundle element of test.a.jar, with
    // only whitespace between them.
    assertTrue(bootIni, bootIni.matches("(?s).*<action>i -f </action>\\s*</strategy>\\s*<bundle>\\s*<name>test\\.a\\.jar.*"));
  }

  @Test
  public void missingDescriptionPrintsUsage() throws Exception {
    // Only -output is given, so -desc is missing.
    Runtime.Run run = Runtime.run(APP, "-output", new File(tmp.getRoot(), "image.zip").getPath());
    assertNotEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("Usage: generator -desc <path-to-description>"));
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static Set<String> entries(File out, String format) throws Exception {
    if ("zip".equals(format)) {
      return BuilderData.zipEntries(out);
    }
    Set<String> names = new TreeSet<String>();
    if ("directory".equals(format)) {
      Path root = out.toPath();
      // Backslashes become slashes so that Windows paths match the forms in IMAGE.
      names.addAll(Files.walk(root).filter(Files::isRegularFile)
          .map(p -> root.relativize(p).toString().replace('\\', '/')).collect(Collectors.toList()));
    } else {
      // GNU tar detects the gzip and bzip2 compression itself
      Process tar = new ProcessBuilder("tar", "tf", out.getPath()).redirectErrorStream(true).start();
      // The output is read in full before waitFor, so tar cannot stall on a full pipe; split drops
      // the trailing empty string after the last newline.
      names.addAll(Arrays.asList(new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")));
      assertEquals(0, tar.waitFor());
    }
    return names;
  }
}
