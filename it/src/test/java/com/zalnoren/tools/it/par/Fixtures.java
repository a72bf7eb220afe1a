package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Agent;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.wizard.ParNewProjectInformationPage;
import com.zalnoren.tools.par.wizard.ParNewProjectSettingsPage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * PAR projects made by the plug-in's own operations, bundle jars, the stand-in device agent (stubs/agent) on a free
 * loopback port, and one workbench on its own thread for the UI jobs.
 */
final class Fixtures implements AutoCloseable {

  final int port;
  private final Agent agent;

  private Fixtures(Agent agent) {
    this.agent = agent;
    this.port = agent.port;
  }

  /** Starts the stand-in agent. */
  static Fixtures startAgent() throws Exception {
    return new Fixtures(new Agent());
  }

  public void close() throws Exception {
    agent.close();
  }

  /** A bundle jar with this symbolic name. */
  static File jar(String symbolicName) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName); //$NON-NLS-1$
    manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
    File jar = new File(Files.createTempDirectory("par").toFile(), symbolicName + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    return jar;
  }

  /** A PAR project with the nature and a descriptor of content id = name, as the new-project wizard makes it. */
  static IProject parProject(String name, ParBundle... bundles) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    if (project.exists()) {
      project.delete(true, true, null);
    }
    project.create(null);
    project.open(null);
    ParNewProjectSettingsPage.newAddParNatureOperation(project).run(null);
    ParNewProjectInformationPage.newCreateParDescriptorOperation(project, name, "1.0.0", name, "", "", "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        Arrays.asList(bundles), null).run(null);
    return project;
  }

  /** Runs the code on the UI thread of the workbench (started at first use) and hands back its result. */
  static <T> T ui(Callable<T> code) throws Exception {
    return com.zalnoren.tools.it.Workbench.ui(code);
  }

  /** Waits until the condition, checked on the UI thread, holds. */
  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!ui(() -> condition.getAsBoolean())) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** The first text field under the control. */
  static Text text(Control control) {
    if (control instanceof Text) {
      return (Text) control;
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        Text text = text(child);
        if (text != null) {
          return text;
        }
      }
    }
    return null;
  }
}
