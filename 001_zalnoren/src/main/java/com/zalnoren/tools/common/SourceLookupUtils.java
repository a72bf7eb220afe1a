package com.zalnoren.tools.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ExternalArchiveSourceContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.pde.core.plugin.IMatchRules;
import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * Source lookup for bundles: the Java sources of workspace projects and the source bundles of the
 * target platform.
 */
public final class SourceLookupUtils {

  /** Suffix of the symbolic name of a source bundle, e.g. <code>org.foo.source</code>. */
  private static final String SOURCE_SUFFIX = ".source"; //$NON-NLS-1$

  private SourceLookupUtils() {
  }

  /**
   * Returns the source containers of a plug-in: those of its project for a workspace plug-in, else
   * its source bundle (<code>&lt;id&gt;.source</code> of the same version) in the target platform.
   * 
   * @param model
   *          the plug-in model
   * @return the containers, or <code>null</code> when no sources are known
   * @throws CoreException
   *           when the project's class path cannot be read
   */
  public static ISourceContainer[] getSourceContainers(IPluginModelBase model) throws CoreException {
    IResource resource = model.getUnderlyingResource();
    if (resource != null) {
      List<IRuntimeClasspathEntry> entries = getProjectSourceContainers(resource.getProject());
      return entries.isEmpty() ? null
          : JavaRuntime.getSourceContainers(entries.toArray(new IRuntimeClasspathEntry[entries.size()]));
    }
    String id = model.getPluginBase().getId();
    IPluginModelBase source = PDEUtils.findTargetPlatformBundle(id + SOURCE_SUFFIX,
        model.getPluginBase().getVersion(), true, IMatchRules.PERFECT);
    if (source == null || source.getInstallLocation() == null) {
      return null;
    }
    File location = new File(source.getInstallLocation());
    ISourceContainer container = location.isDirectory() ? new DirectorySourceContainer(location, true)
        : new ExternalArchiveSourceContainer(location.getAbsolutePath(), true);
    return new ISourceContainer[] { container };
  }

  /**
   * Returns the class path entries to look sources up in for a Java project: the project itself and
   * its libraries with their source attachments.
   * 
   * @param project
   *          the project
   * @return the entries; empty when the project is no open Java project
   * @throws CoreException
   *           when the class path cannot be read
   */
  public static List<IRuntimeClasspathEntry> getProjectSourceContainers(IProject project) throws CoreException {
    List<IRuntimeClasspathEntry> result = new ArrayList<IRuntimeClasspathEntry>();
    if (project == null || !project.isOpen() || !project.hasNature(JavaCore.NATURE_ID)) {
      return result;
    }
    IJavaProject javaProject = JavaCore.create(project);
    result.add(JavaRuntime.newProjectRuntimeClasspathEntry(javaProject));
    for (IClasspathEntry entry : javaProject.getRawClasspath()) {
      if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
        IRuntimeClasspathEntry library = JavaRuntime.newArchiveRuntimeClasspathEntry(entry.getPath());
        library.setSourceAttachmentPath(entry.getSourceAttachmentPath());
        library.setSourceAttachmentRootPath(entry.getSourceAttachmentRootPath());
        result.add(library);
      }
    }
    return result;
  }
}
