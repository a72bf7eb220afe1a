/*
 * Exports a workspace subsystem project with the Android DEX option twice. The first export uses
 * an SDK location that holds no dex tool, and it must fail with a CoreException while the bundle
 * jar stays in place. The second export uses an SDK laid out by AndroidData.sdk, and the bundle
 * inside the .esa must then hold classes.dex in place of its class files. The finally block
 * removes the preference, the project and the temporary folder, so later in-runtime tests start
 * from the same state.
 */
package com.zalnoren.tools.it.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;

/**
 * Job 3: a subsystem project exported with the exporter's DEX option holds its bundle converted
 * to DEX.
 */
public class SubsystemDexTest {

  @Test
  public void subsystemBundlesAreDex() throws Exception {
    File dir = Files.createTempDirectory("subdex").toFile();
    // Instance-scope preferences are shared by every test in the runtime, which is why the key set
    // here is removed in finally.
    IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.android.ide.eclipse.adt");
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // Stays null until creation is reached, so finally deletes only a project this test made.
    IProject project = null;
    try {
      File bundle = AndroidData.bundle(new File(dir, "test.a.jar"), "test.a");
      File prj = new File(dir, "subdex");
      AndroidData.write(prj, ".project", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription>"
          + "<name>subdex</name><natures><nature>com.zalnoren.tools.builder.core.SubsystemNature</nature></natures>"
          + "</projectDescription>\n");
      // The bundle is referenced by the file URI of the jar written just above.
      AndroidData.write(prj, "subsystem.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\">"
          + "<element type=\"com.zalnoren.tools.builder.description\"><element type=\"com.zalnoren.tools.builder."
          + "osgiBundle\" location=\"" + bundle.toURI() + "\"/></element></elements>\n");
      AndroidData.write(prj, "OSGI-INF/SUBSYSTEM.MF", "Subsystem-ManifestVersion: 1\nSubsystem-SymbolicName: subdex\n"
          + "Subsystem-Version: 1.0.0\nSubsystem-Content: test.a;version=\"[1.0.0,1.0.0]\"\n");
      IProjectDescription description = workspace.loadProjectDescription(new Path(prj.getPath()).append(".project"));
      project = workspace.getRoot().getProject("subdex");
      project.create(description, null);
      project.open(null);

      File esa = new File(dir, "out.esa");
      // without a dex tool the export fails and leaves the bundle where it was
      prefs.put("com.android.ide.eclipse.adt.sdk", new File(dir, "nosdk").getPath());
      try {
        new SubsystemExporter().export(new SubsystemModel(project), esa,
            new HashMap<String, Object>(Collections.singletonMap("com.zalnoren.tools.builder.core.android", Boolean.TRUE)),
            null);
        fail("exported without a dex tool");
      } catch (CoreException e) {
        assertTrue(bundle.exists());
      }
      // The d8 wrapper of this SDK layout lets the export succeed, and it writes over the same esa
      // file.
      prefs.put("com.android.ide.eclipse.adt.sdk", AndroidData.sdk(new File(dir, "sdk")).getPath());
      new SubsystemExporter().export(new SubsystemModel(project), esa,
          new HashMap<String, Object>(Collections.singletonMap("com.zalnoren.tools.builder.core.android", Boolean.TRUE)),
          null);
      // Inside the .esa the bundle is named symbolic name_version.jar, here test.a_1.0.0.jar.
      Set<String> names = AndroidData.names(AndroidData.entry(Files.readAllBytes(esa.toPath()), "test.a_1.0.0.jar"));
      // Folder entries end with a slash and are dropped, so only files are compared.
      names.removeIf(n -> n.endsWith("/"));
      assertEquals(new TreeSet<String>(Arrays.asList("META-INF/MANIFEST.MF", "classes.dex")), names);
    } finally {
      prefs.remove("com.android.ide.eclipse.adt.sdk");
      if (project != null) {
        // Removes only the workspace entry, forced, and leaves the files on disk for the next line
        // to delete with the rest of the folder.
        project.delete(false, true, null);
      }
      FileUtils.delete(dir);
    }
  }
}
