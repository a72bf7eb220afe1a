/*
 * Stand-in for m2e's org.eclipse.m2e.core.MavenPlugin (m2e is not served by Maven Central): the entry point through
 * which the project's Maven plug-ins reach the workspace's Maven projects and read POM files.
 */
package org.eclipse.m2e.core;

import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.internal.WorkspaceMavenProjects;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public final class MavenPlugin {

  private static final WorkspaceMavenProjects PROJECTS = new WorkspaceMavenProjects();

  private MavenPlugin() {
  }

  /** The registry of the workspace's Maven projects. */
  public static IMavenProjectRegistry getMavenProjectRegistry() {
    return PROJECTS;
  }

  /** Reads POM files. */
  public static IMaven getMaven() {
    return PROJECTS;
  }
}
