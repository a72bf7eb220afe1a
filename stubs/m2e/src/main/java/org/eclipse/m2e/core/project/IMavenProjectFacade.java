/*
 * Stand-in for m2e's org.eclipse.m2e.core.project.IMavenProjectFacade: one workspace Maven project.
 */
package org.eclipse.m2e.core.project;

import java.io.File;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.embedder.ArtifactKey;

public interface IMavenProjectFacade {

  IProject getProject();

  File getPomFile();

  String getPackaging();

  ArtifactKey getArtifactKey();

  MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException;
}
