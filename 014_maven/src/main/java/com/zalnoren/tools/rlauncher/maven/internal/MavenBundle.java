/*
 * Represents one m2e Maven project as a launcher bundle. The key and display name are derived from
 * the facade once, at construction, and the facade itself is handed out as the bundle object,
 * which the provider casts back to read dependencies and artifact keys. Source lookup and IProject
 * adaptation both go through the facade's workspace project.
 */
package com.zalnoren.tools.rlauncher.maven.internal;

import com.zalnoren.tools.common.SourceLookupUtils;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;
import com.zalnoren.tools.rlauncher.maven.MavenHelper;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.m2e.core.embedder.ArtifactKey;
import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * {@link com.zalnoren.tools.rlauncher.configuration.IBundle} implementation that
 * represents Maven project.
 * 
 */
public final class MavenBundle extends AbstractBundle {
  /** The represented by this bundle maven project facade */
  private final IMavenProjectFacade facade;
  
  /** The cached key, name */
  private final String cachedName, cachedKey;

  /**
   * A null facade is rejected at once, because the key, the name and every later call read from
   * it.
   */
  public MavenBundle(BundlesListProvider provider, IMavenProjectFacade facade) {
    super(provider);
    if (facade == null) {
      throw new NullPointerException("facade"); //$NON-NLS-1$
    }
    this.facade = facade;
    this.cachedKey = MavenHelper.getBundleKey(facade);
    ArtifactKey artifactKey = facade.getArtifactKey();
    // String.valueOf turns a missing groupId into "null" instead of failing; the name reads like
    // "org.x - util (1.0)".
    this.cachedName = new StringBuilder(String.valueOf(artifactKey.getGroupId()))
      .append(" - ").append(artifactKey.getArtifactId())
      .append(" (").append(artifactKey.getVersion()).append(")").toString();
  }

  public String getKey() {
    return cachedKey;
  }

  public String getName() {
    return cachedName;
  }

  public Object getBundleObject() {
    return facade;
  }

  public String getSymbolicName() {
    throw new UnsupportedOperationException();
  }

  public String getVersion() {
    // TODO Unimplemented
    throw new UnsupportedOperationException();
  }

  /**
   * Converts the project's runtime classpath entries into source containers for the debugger.
   */
  public ISourceContainer[] getSourceContainers() throws CoreException {
    List<IRuntimeClasspathEntry> result = SourceLookupUtils
        .getProjectSourceContainers(facade.getProject());
    IRuntimeClasspathEntry[] entries = result
        .toArray(new IRuntimeClasspathEntry[result.size()]);
    return JavaRuntime.getSourceContainers(entries);
  }
  
  @Override
  public Object getAdapter(Class adapter) {
    if (IProject.class == adapter) 
      return facade.getProject();
    return super.getAdapter(adapter);
  }
  
  @Override
  public String toString() {
    String bundleName = getName();
    if (bundleName == null) {
      return null;
    }
    int index = bundleName.indexOf("-"); //$NON-NLS-1$
    // Drops the text up to the first hyphen, so "org.x - util (1.0)" shows as "util (1.0)"; a
    // hyphen at the very end keeps the whole name.
    return index == bundleName.length() - 1 ? bundleName : bundleName.substring(index + 1).trim();
  }
}
