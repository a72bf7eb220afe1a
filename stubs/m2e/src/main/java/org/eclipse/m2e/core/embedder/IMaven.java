/*
 * Stand-in for m2e's org.eclipse.m2e.core.embedder.IMaven: reads a POM file into a MavenProject.
 */
package org.eclipse.m2e.core.embedder;

import java.io.File;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMaven {

  MavenProject readProject(File pomFile, IProgressMonitor monitor) throws CoreException;
}
