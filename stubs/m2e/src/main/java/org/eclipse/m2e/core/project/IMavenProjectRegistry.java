/*
 * Stand-in for m2e's org.eclipse.m2e.core.project.IMavenProjectRegistry: the workspace's Maven projects.
 */
package org.eclipse.m2e.core.project;

import org.eclipse.core.resources.IProject;

public interface IMavenProjectRegistry {

  /** Every open workspace project with a pom.xml at its root. */
  IMavenProjectFacade[] getProjects();

  /** The Maven project of a workspace project, or <code>null</code> when it is none. */
  IMavenProjectFacade getProject(IProject project);

  /** The workspace Maven project with these coordinates, or <code>null</code>. */
  IMavenProjectFacade getMavenProject(String groupId, String artifactId, String version);
}
