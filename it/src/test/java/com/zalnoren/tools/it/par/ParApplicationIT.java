package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * Job 3, headless: ParApplication imports a PAR project and exports it into a .par that holds its bundle, its
 * descriptors (references turned into the packed entries) and its META-INF resources.
 */
public class ParApplicationIT {

  @Test
  public void exportsParFromCommandLine() throws Exception {
    Path dir = Files.createTempDirectory("par"); //$NON-NLS-1$
    File bundle = dir.resolve("b.jar").toFile(); //$NON-NLS-1$
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "demo.b"); //$NON-NLS-1$ //$NON-NLS-2$
    new JarOutputStream(new FileOutputStream(bundle), manifest).close();
    Path project = Files.createDirectories(dir.resolve("demo/META-INF")).getParent(); //$NON-NLS-1$
    write(project.resolve(".project"), "<projectDescription><name>demo</name><natures>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<nature>com.zalnoren.tools.par.ParNature</nature></natures></projectDescription>"); //$NON-NLS-1$
    String clientBundle = "<client-bundle><content-id>demo.app</content-id><version>1.0.0</version>" //$NON-NLS-1$
        + "<bundle-type>APPLICATION</bundle-type><descriptor-file mime-type=\"{0}\">/META-INF/demo.{1}</descriptor-file>" //$NON-NLS-1$
        + "</client-bundle>"; //$NON-NLS-1$
    write(project.resolve("META-INF/provisioning.xml"), "<provisioning-archive>" //$NON-NLS-1$ //$NON-NLS-2$
        + clientBundle.replace("{0}", "application/x-tgt-descriptor").replace("{1}", "tgt") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        + clientBundle.replace("{0}", "mprm/service-descriptor").replace("{1}", "mprm") + "</provisioning-archive>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    write(project.resolve("META-INF/demo.tgt"), "<bundle-tgt-descriptor name=\"demo\" version=\"1.0.0\">" //$NON-NLS-1$ //$NON-NLS-2$
        + "<resource mime-type=\"application/x-osgi-bundle\" href=\"file:" + bundle + "\"/></bundle-tgt-descriptor>"); //$NON-NLS-1$ //$NON-NLS-2$
    write(project.resolve("META-INF/demo.mprm"), "<service-mprm-descriptor><variant><id>/META-INF/demo.tgt</id>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<bundles><bundle><name>file:" + bundle + "</name><order>0</order></bundle></bundles>" //$NON-NLS-1$ //$NON-NLS-2$
        + "</variant></service-mprm-descriptor>"); //$NON-NLS-1$
    write(project.resolve("META-INF/readme.txt"), "about demo"); //$NON-NLS-1$ //$NON-NLS-2$
    File par = dir.resolve("demo.par").toFile(); //$NON-NLS-1$

    Runtime.Run run = Runtime.run("com.zalnoren.tools.par.ParApplication", "-import", project.toString(), //$NON-NLS-1$ //$NON-NLS-2$
        "-input", "demo", "-output", par.getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertEquals(run.output, 0, run.exitCode);
    try (ZipFile zip = new ZipFile(par)) {
      List<String> entries = Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().toList();
      assertEquals(List.of("META-INF/demo.mprm", "META-INF/demo.tgt", "META-INF/provisioning.xml", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          "META-INF/readme.txt", "b.jar"), entries); //$NON-NLS-1$ //$NON-NLS-2$
      assertTrue(read(zip, "META-INF/demo.tgt").contains("href=\"b.jar\"")); //$NON-NLS-1$ //$NON-NLS-2$
      assertTrue(read(zip, "META-INF/demo.mprm").contains("<name>demo.b</name>")); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  private static void write(Path file, String text) throws Exception {
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(ZipFile zip, String entry) throws Exception {
    return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
  }
}
