package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.wizard.ParNewProjectInformationPage;
import com.zalnoren.tools.par.wizard.ParNewProjectSettingsPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * PAR projects made by the plug-in's own operations, bundle jars, the stand-in device agent (stubs/agent) on a free
 * loopback port, and one workbench on its own thread for the UI jobs.
 */
final class Fixtures implements AutoCloseable {

  final int port;
  private final Process process;

  private Fixtures(Process process, int port) {
    this.process = process;
    this.port = port;
  }

  /** Starts the stand-in agent; the runtime is target/eclipse of the build's root. */
  static Fixtures startAgent() throws Exception {
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File[] jars = new File(root, "stubs/agent/target").listFiles((dir, n) -> n.matches("agent-.*\\.jar")); //$NON-NLS-1$ //$NON-NLS-2$
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        jars[0].getPath(), "0").redirectErrorStream(true).start(); //$NON-NLS-1$
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    return new Fixtures(process, Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()));
  }

  public void close() throws Exception {
    process.destroy();
    process.waitFor();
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
    Display display = com.zalnoren.tools.it.Workbench.start();
    Object[] result = new Object[2];
    display.syncExec(() -> {
      try {
        result[0] = code.call();
      } catch (Throwable t) {
        result[1] = t;
      }
    });
    if (result[1] instanceof Exception) {
      throw (Exception) result[1];
    }
    if (result[1] instanceof Error) {
      throw (Error) result[1];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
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
