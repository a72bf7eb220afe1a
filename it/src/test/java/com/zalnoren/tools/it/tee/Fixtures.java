package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * TEE test projects, the stand-in device agent (stubs/agent) on a free loopback port, and a workbench for the UI parts
 * (the one already running, else one started on its own thread).
 */
final class Fixtures implements AutoCloseable {

  /** The headers of a JUnit 3 TEE test project whose root test is zl.tee.SampleTest. */
  static final String TEE_HEADERS = "TestCase-Name: sample\nTestCase-Version: 1.0.0\n" //$NON-NLS-1$
      + "TestCase-Class: zl.tee.SampleTest\nTFW-Name: JUnit\nTFW-Version: 3.8.2\n" //$NON-NLS-1$
      + "Target-Name: mBedded Server\nTarget-Version: 7.0.0\nImport-Package: junit.framework\n" //$NON-NLS-1$
      + "Export-Package: zl.tee\n"; //$NON-NLS-1$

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

  /**
   * A built Java plug-in project (source folder src, JRE and required plug-ins on its class path) with the given
   * manifest headers and a JUnit 3 test zl.tee.SampleTest: one test passes, one fails.
   */
  static IProject teeProject(String name, String headers) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    if (project.exists()) {
      project.delete(true, true, null);
    }
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature" }); //$NON-NLS-1$
    project.setDescription(description, null);
    write(project, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "Bundle-SymbolicName: " + name + "\nBundle-Version: 1.0.0\n" + headers); //$NON-NLS-1$ //$NON-NLS-2$
    write(project, "build.properties", "source.. = src/\nbin.includes = META-INF/,.\n"); //$NON-NLS-1$ //$NON-NLS-2$
    write(project, "src/zl/tee/SampleTest.java", "package zl.tee;\n\npublic class SampleTest extends " //$NON-NLS-1$ //$NON-NLS-2$
        + "junit.framework.TestCase {\n  public void testPasses() {\n  }\n\n" //$NON-NLS-1$
        + "  public void testFails() {\n    fail(\"on purpose\");\n  }\n}\n"); //$NON-NLS-1$
    JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
        JavaCore.newSourceEntry(project.getFullPath().append("src")), //$NON-NLS-1$
        JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()),
        JavaCore.newContainerEntry(new Path("org.eclipse.pde.core.requiredPlugins")) }, //$NON-NLS-1$
        project.getFullPath().append("bin"), null); //$NON-NLS-1$
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    return project;
  }

  static void write(IProject project, String path, String text) throws Exception {
    IFile file = project.getFile(path);
    if (file.getParent() instanceof IFolder && !file.getParent().exists()) {
      new File(file.getParent().getLocation().toOSString()).mkdirs();
      project.refreshLocal(IProject.DEPTH_INFINITE, null);
    }
    ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    if (file.exists()) {
      file.setContents(in, true, false, null);
    } else {
      file.create(in, true, null);
    }
  }

  /** Runs the code on the UI thread of the workbench and hands back its result or exception. */
  static <T> T ui(Callable<T> code) throws Exception {
    return com.zalnoren.tools.it.Workbench.ui(code);
  }

  /**
   * Closes the dialogs that open on the workbench (e.g. the licence warning) until it is closed; keeps their titles.
   * It saves the open editors first, so no launch asks to save them.
   */
  static final class DialogCloser implements AutoCloseable {
    final List<String> titles = new CopyOnWriteArrayList<String>();
    private volatile boolean closed;

    DialogCloser() throws Exception {
      ui(() -> {
        PlatformUI.getWorkbench().saveAllEditors(false);
        closeDialogs();
        return null;
      });
    }

    private void closeDialogs() {
      for (Shell shell : Display.getCurrent().getShells()) {
        if (shell.getData() instanceof Dialog && shell.isVisible()) {
          titles.add(shell.getText());
          shell.close();
        }
      }
      if (!closed) {
        Display.getCurrent().timerExec(200, this::closeDialogs);
      }
    }

    public void close() {
      closed = true;
    }
  }

  /** A new shell of the workbench window, for dialogs and tabs. */
  static Shell shell() {
    return new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
  }

  /** Waits up to a minute until the condition holds. */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean();) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * Starts the workbench unless it runs. Every test calls it first: the TEE plug-in's activation (its JUnit listener
   * activates JDT's UI) makes a display on its thread when no workbench runs, and SWT has one display a process.
   */
  static Display display() throws Exception {
    return com.zalnoren.tools.it.Workbench.start();
  }

}
