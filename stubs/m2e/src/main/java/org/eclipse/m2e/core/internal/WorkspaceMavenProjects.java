/*
 * Part of the m2e stand-in: a workspace project with a pom.xml at its root is a Maven project; its POM is read with
 * Maven's own model reader each time it is asked for, so that edits to the POM are seen.
 */
package org.eclipse.m2e.core.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.m2e.core.embedder.ArtifactKey;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;

public final class WorkspaceMavenProjects implements IMavenProjectRegistry, IMaven {

  private static final String POM = "pom.xml";

  public MavenProject readProject(File pomFile, IProgressMonitor monitor) throws CoreException {
    try (InputStream in = new FileInputStream(pomFile)) {
      // Reads only the raw POM, without parent inheritance or interpolation, unlike m2e, which
      // builds the effective model; a groupId or version set only in the parent stays null.
      Model model = new MavenXpp3Reader().read(in);
      model.setPomFile(pomFile);
      MavenProject project = new MavenProject(model);
      project.setFile(pomFile);
      return project;
    } catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.m2e.core", //$NON-NLS-1$
          "Cannot read " + pomFile + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public IMavenProjectFacade[] getProjects() {
    List<IMavenProjectFacade> result = new ArrayList<IMavenProjectFacade>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      IMavenProjectFacade facade = getProject(project);
      if (facade != null) {
        result.add(facade);
      }
    }
    return result.toArray(new IMavenProjectFacade[result.size()]);
  }

  public IMavenProjectFacade getProject(IProject project) {
    if (project == null || !project.isOpen() || !project.getFile(POM).exists()) {
      return null;
    }
    return new Facade(project);
  }

  public IMavenProjectFacade getMavenProject(String groupId, String artifactId, String version) {
    ArtifactKey key = new ArtifactKey(groupId, artifactId, version, null);
    for (IMavenProjectFacade facade : getProjects()) {
      if (key.equals(facade.getArtifactKey())) {
        return facade;
      }
    }
    return null;
  }

  private final class Facade implements IMavenProjectFacade {

    private final IProject project;

    Facade(IProject project) {
      this.project = project;
    }

    public IProject getProject() {
      return project;
    }

    public File getPomFile() {
      return project.getFile(POM).getLocation().toFile();
    }

    public String getPackaging() {
      MavenProject mavenProject = read();
      return mavenProject == null ? "jar" : mavenProject.getPackaging(); //$NON-NLS-1$
    }

    public ArtifactKey getArtifactKey() {
      MavenProject p = read();
      // So an inherited groupId or version is null in this key, and getMavenProject cannot match
      // that project by those coordinates.
      return p == null ? null : new ArtifactKey(p.getGroupId(), p.getArtifactId(), p.getVersion(), null);
    }

    public MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException {
      return readProject(getPomFile(), monitor);
    }

    private MavenProject read() {
      try {
        return getMavenProject(null);
      } catch (CoreException e) {
        return null;
      }
    }

    @Override
    public String toString() {
      return project.getName();
    }
  }
}
