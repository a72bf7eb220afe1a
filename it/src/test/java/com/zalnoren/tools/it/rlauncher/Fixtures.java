package com.zalnoren.tools.it.rlauncher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;

/**
 * Workspace plug-in projects, launch configurations of the remote type and the stand-in device agent (stubs/agent) as
 * a subprocess on a free loopback port; the shared workbench the launch UI needs.
 */
final class Fixtures implements AutoCloseable {

  final int port;
  private final Process process;

  private Fixtures(Process process, int port) {
    this.process = process;
    this.port = port;
  }

  /** Starts the shared workbench once; returns its display. */
  static Display workbench() throws Exception {
    return com.zalnoren.tools.it.Workbench.start();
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

  /** A plug-in project without code, with the given extra manifest headers. */
  static IProject plugin(String id, String headers) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(id);
    if (project.exists()) {
      project.delete(true, true, null);
    }
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[] { "org.eclipse.pde.PluginNature" }); //$NON-NLS-1$
    project.setDescription(description, null);
    project.getFolder("META-INF").create(true, true, null); //$NON-NLS-1$
    write(project.getFile("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$ //$NON-NLS-2$
        + "Bundle-SymbolicName: " + id + "\nBundle-Version: 1.0.0\n" + headers); //$NON-NLS-1$ //$NON-NLS-2$
    write(project.getFile("build.properties"), "bin.includes = META-INF/\n"); //$NON-NLS-1$ //$NON-NLS-2$
    return project;
  }

  private static void write(IFile file, String text) throws Exception {
    file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
  }

  /** A new configuration of the remote OSGi type. */
  static ILaunchConfigurationWorkingCopy configuration(String name) throws Exception {
    return DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi").newInstance(null, name); //$NON-NLS-1$
  }
}
