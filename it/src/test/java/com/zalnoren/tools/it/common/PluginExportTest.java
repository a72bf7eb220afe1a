/*
 * Builds a throwaway Java plug-in project in the workspace, exports it through the export manager,
 * and checks the jar's contents, its timestamped qualifier and that dispose removes it. It then
 * exports twenty more times while another thread keeps cleaning and fully rebuilding the project,
 * and expects every jar to still hold the compiled class. Last, it breaks the source and expects
 * the export to fail with the build-errors message that names the bundle. The finally block
 * deletes the project and the temporary destination whether or not an assertion fails.
 */
package com.zalnoren.tools.it.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.export.PluginExportManager;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.plugin.IMatchRules;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.junit.Test;

public class PluginExportTest {

  /**
   * Writes the text as UTF-8, creating the file or replacing its contents (force true, no local
   * history).
   */
  private static void write(IProject project, String path, String text) throws CoreException {
    IFile file = project.getFile(path);
    // The update step sets parent to null, so the body runs at most once, for the file's direct
    // parent folder. mkdirs also creates any missing directories above it on disk, and the
    // depth-zero refresh makes the new folder known to the workspace before the file is created.
    for (IFolder parent = file.getParent() instanceof IFolder ? (IFolder) file.getParent() : null; parent != null
        && !parent.exists(); parent = null) {
      new File(parent.getLocation().toOSString()).mkdirs();
      parent.refreshLocal(0, null);
    }
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    if (file.exists()) {
      file.setContents(in, true, false, null);
    } else {
      file.create(in, true, null);
    }
  }

  @Test
  public void exportsBuiltProjectAndRefusesBuildErrors() throws Exception {
    // A project left over from an earlier run is deleted first, so that create does not fail on an
    // existing project.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("zl.export.test"); //$NON-NLS-1$
    if (project.exists()) {
      project.delete(true, true, null);
    }
    project.create(null);
    project.open(null);
    File dest = Files.createTempDirectory("export").toFile(); //$NON-NLS-1$
    try {
      IProjectDescription description = project.getDescription();
      // Gives the project the Java and PDE plug-in natures, with the Java builder as the only
      // entry in its build spec.
      description.setNatureIds(new String[] { JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature" }); //$NON-NLS-1$
      ICommand javaBuilder = description.newCommand();
      javaBuilder.setBuilderName(JavaCore.BUILDER_ID);
      description.setBuildSpec(new ICommand[] { javaBuilder });
      project.setDescription(description, null);
      // The ".qualifier" version segment is expected to become a twelve-digit timestamp in the
      // exported manifest; the regex at the version check tests for this.
      write(project, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$ //$NON-NLS-2$
          + "Bundle-SymbolicName: zl.export.test;singleton:=true\nBundle-Version: 1.0.0.qualifier\n"); //$NON-NLS-1$
      // Compiles src into the jar root "." and includes META-INF and res, so the jar should
      // contain p/A.class and res/r.txt.
      write(project, "build.properties", "source.. = src/\nbin.includes = META-INF/,.,res/\n"); //$NON-NLS-1$ //$NON-NLS-2$
      write(project, "src/p/A.java", "package p; public class A {}\n"); //$NON-NLS-1$ //$NON-NLS-2$
      write(project, "res/r.txt", "r"); //$NON-NLS-1$ //$NON-NLS-2$
      JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
          JavaCore.newSourceEntry(project.getFullPath().append("src")), //$NON-NLS-1$
          JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()) },
          project.getFullPath().append("bin"), null); //$NON-NLS-1$

      IPluginModelBase model = PluginRegistry.findModel(project);
      assertNotNull(model);
      // The two-argument lookup with version 2.0.0 is expected to find the 1.0.0.qualifier model,
      // while the lookup with the PERFECT match rule is expected to find nothing.
      assertEquals(model, PDEUtils.findWorkspaceBundle("zl.export.test", "2.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
      assertEquals(null, PDEUtils.findWorkspaceBundle("zl.export.test", "2.0.0", true, IMatchRules.PERFECT)); //$NON-NLS-1$ //$NON-NLS-2$

      PluginExportManager manager = PluginExportManager.create();
      manager.addBundle(model);
      IStatus status = manager.export(dest.getAbsolutePath(), null);
      assertTrue(status.toString(), status.isOK());
      File jar = new File(manager.getLocation(model));
      try (JarFile jarFile = new JarFile(jar)) {
        String version = jarFile.getManifest().getMainAttributes().getValue("Bundle-Version"); //$NON-NLS-1$
        assertTrue(version, version.matches("1\\.0\\.0\\.\\d{12}")); //$NON-NLS-1$
        assertNotNull(jarFile.getEntry("p/A.class")); //$NON-NLS-1$
        assertNotNull(jarFile.getEntry("res/r.txt")); //$NON-NLS-1$
      }
      // dispose(true) is expected to delete the exported jar, which the next assertion checks.
      manager.dispose(true);
      assertFalse(jar.exists());

      // another build (as the auto-build after a class path change) cleans and rebuilds the output folder meanwhile
      AtomicBoolean stop = new AtomicBoolean();
      // Races the exports: clean builds empty the output folder while they run, and each export
      // must still pick up p/A.class.
      Thread rebuilds = new Thread(() -> {
        while (!stop.get()) {
          try {
            project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
          } catch (CoreException e) {
            throw new IllegalStateException(e);
          }
        }
      });
      rebuilds.start();
      try {
        // Each of the 20 rounds adds the model, exports, checks the class entry and disposes, so
        // every round starts from the same manager state.
        for (int i = 0; i < 20; i++) {
          manager.addBundle(model);
          assertTrue(manager.export(dest.getAbsolutePath(), null).isOK());
          try (JarFile jarFile = new JarFile(manager.getLocation(model))) {
            assertNotNull(jarFile.getEntry("p/A.class")); //$NON-NLS-1$
          }
          manager.dispose(true);
        }
      } finally {
        // Sets the flag and joins, so the rebuild thread has stopped before the source is changed
        // and the project is deleted.
        stop.set(true);
        rebuilds.join();
      }

      // The bare word "broken" in the class body is a syntax error, so the next build has compile
      // errors.
      write(project, "src/p/A.java", "package p; public class A { broken }\n"); //$NON-NLS-1$ //$NON-NLS-2$
      manager.addBundle(model);
      status = manager.export(dest.getAbsolutePath(), null);
      // The expected message is PluginExporter_ant_errors with the bundle's symbolic name bound
      // in.
      assertEquals(NLS.bind(NLSMessages.PluginExporter_ant_errors, "zl.export.test"), status.getMessage()); //$NON-NLS-1$
    } finally {
      project.delete(true, true, null);
      com.zalnoren.tools.common.FileUtils.delete(dest);
    }
  }
}
