package com.zalnoren.tools.it.rlauncher;

import com.zalnoren.tools.it.Agent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;

/**
 * Workspace plug-in projects, launch configurations of the remote type and the stand-in device agent (stubs/agent) as
 * a subprocess on a free loopback port; the shared workbench the launch UI needs.
 */
public final class Fixtures implements AutoCloseable {

  final int port;
  private final Agent agent;

  private Fixtures(Agent agent) {
    this.agent = agent;
    this.port = agent.port;
  }

  /** Starts the shared workbench once; returns its display. */
  static Display workbench() throws Exception {
    return com.zalnoren.tools.it.Workbench.start();
  }

  /** Starts the stand-in agent; the runtime is target/eclipse of the build's root. */
  static Fixtures startAgent() throws Exception {
    return new Fixtures(new Agent());
  }

  public void close() throws Exception {
    agent.close();
  }

  /** A plug-in project without code, with the given extra manifest headers. */
  public static IProject plugin(String id, String headers) throws Exception {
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
