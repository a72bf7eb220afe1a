/*
 * Imports the subsystem project and then runs a build file calling both tasks, as two separate
 * runtime starts that share the workspace folder ws. The import must succeed first, since
 * subsystemExport refers to the project only by its name subsys.
 */
package com.zalnoren.tools.it.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Runtime;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 3, the Ant tasks imageGenerator and subsystemExport in a build file run by
 * org.eclipse.ant.core.antRunner. The runtime location comes from a plug-in customization; the
 * subsystem project is imported into the same workspace first.
 */
public class AntTasksIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildFileRunsBothTasks() throws Exception {
    File rt = BuilderData.runtime(tmp.newFolder("rt"), "testtp");
    File project = BuilderData.project(tmp.newFolder("subsys"), rt);
    String ws = tmp.newFolder("ws").getPath();
    File image = new File(tmp.getRoot(), "image.zip");
    File esa = new File(tmp.getRoot(), "out.esa");
    // A backslash starts an escape in a properties value, so a Windows path is written with
    // forward slashes.
    BuilderData.write(tmp.getRoot(), "custom.ini", "com.zalnoren.tools.builder.core/osgi.runtime.location="
        + rt.getPath().replace('\\', '/') + "\n");
    BuilderData.write(tmp.getRoot(), "build.xml", "<project name=\"b\" default=\"all\"><target name=\"all\">\n"
        + "<subsystemExport project=\"subsys\" output=\"" + esa + "\"/>\n"
        + "<imageGenerator desc=\"" + new File(rt, "test.img") + "\" output=\"" + image + "\"/>\n</target></project>\n");

    Runtime.Run imported = Runtime.run("com.zalnoren.tools.builder.core.subsystem", "-data", ws, "-import",
        project.getPath());
    assertEquals(imported.output, 0, imported.exitCode);
    Runtime.Run run = Runtime.run("org.eclipse.ant.core.antRunner", "-data", ws, "-pluginCustomization",
        new File(tmp.getRoot(), "custom.ini").getPath(), "-buildfile", new File(tmp.getRoot(), "build.xml").getPath());
    assertEquals(run.output, 0, run.exitCode);
    assertTrue(run.output, run.output.contains("BUILD SUCCESSFUL"));
    // The generated image must hold exactly the entries that ImageGeneratorIT expects from the
    // same runtime data.
    assertEquals(ImageGeneratorIT.IMAGE, BuilderData.zipEntries(image));
    assertTrue(BuilderData.zipEntries(esa).contains("test.a_1.0.0.jar")); // of the target platform
  }
}
