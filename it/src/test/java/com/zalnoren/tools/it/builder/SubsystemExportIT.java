package com.zalnoren.tools.it.builder;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.it.Runtime;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2, headless subsystem export (application com.zalnoren.tools.builder.core.subsystem): the
 * imported project becomes an .esa of its bundles (of the runtime's target platform too), its manifest and its
 * other files.
 */
public class SubsystemExportIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void projectIsExportedAsEsa() throws Exception {
    File rt = BuilderData.runtime(tmp.newFolder("rt"), "testtp");
    File project = BuilderData.project(tmp.newFolder("subsys"), rt);
    File esa = new File(tmp.getRoot(), "out.esa");
    // -input as the path of a file of the project
    Runtime.Run run = Runtime.run("com.zalnoren.tools.builder.core.subsystem", "-tp", rt.getPath(), "-import",
        project.getPath(), "-input", new File(project, "subsystem.xml").getPath(), "-output", esa.getPath());
    assertEquals(run.output, 0, run.exitCode);
    assertEquals(new TreeSet<String>(Arrays.asList("OSGI-INF/SUBSYSTEM.MF", "readme.txt", "test.a_1.0.0.jar",
        "test.b_2.0.0.jar", "test.x_1.0.0.jar")), BuilderData.zipEntries(esa));
  }
}
