/*
 * Lists the workspace's Maven projects as launchable bundles under a single group and works out
 * which other workspace projects the selected ones depend on. The key-to-bundle map is rebuilt
 * from the m2e project registry by getGroups, getBundle and every list request, so each answer
 * reflects the registry at call time. MavenBundle wraps each project facade, and
 * getRequiredBundles matches declared dependencies against those wrappers by artifact key.
 */
package com.zalnoren.tools.rlauncher.maven.internal;

import com.zalnoren.tools.maven.ImageHolder;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.BundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.ArtifactKey;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.m2e.core.project.IMavenProjectRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * {@link com.zalnoren.tools.rlauncher.configuration.AbstractBundlesListProvider}
 * implementation that enlists all non-pom Maven projects in the workspace
 * 
 */
public final class BundlesListProvider extends AbstractBundlesListProvider {
  /**
   * The maven bundles group
   */
  private final BundleGroup bundleGroup = new BundleGroup(this,
      NLSMessages.BundlesListProvider_Title);

  /**
   * The available Maven bundles 
   */
  private Map<String, IBundle> availableBundles;

  /**
   * The group is offered only when at least one non-pom project exists, so an empty workspace
   * yields an empty list rather than an empty group.
   */
  public List<IBundleGroup> getGroups() {
    initializeAvailableBundles();
    List<IBundleGroup> rootElements = new ArrayList<IBundleGroup>(1);
    if (availableBundles.size() > 0) {
      rootElements.add(bundleGroup);
    }
    return rootElements;
  }

  public List<IBundle> getAllBundles() {
    return getAvailableBundlesAsList();
  }

  /**
   * Only the provider's own group has members; any other group, including null, gets an empty
   * list.
   */
  public List<IBundle> getBundles(IBundleGroup group) {
    if (group != bundleGroup) {
      return Collections.emptyList();
    }
    return getAvailableBundlesAsList();
  }

  public IBundleGroup getGroup(IBundle bundle) {
    return bundle instanceof MavenBundle ? bundleGroup : null;
  }

  /**
   * Keys have the form "maven:" plus the project name, e.g. "maven:core"; an unknown key or a
   * project that has since been removed returns null.
   */
  public IBundle getBundle(String bundleKey) {
    initializeAvailableBundles();
    return availableBundles.get(bundleKey);
  }
  
  /**
   * Only the dependencies each selected project itself declares are checked; the dependencies of
   * matched bundles are not followed in turn. Selected entries that are not MavenBundles are
   * ignored.
   */
  public List<IBundle> getRequiredBundles(
      Object[] selectedBundles, boolean includeOptional) {
    List<IBundle> result = new ArrayList<IBundle>();
    List<IBundle> available = getAvailableBundlesAsList();
    for (Object bundle : selectedBundles) {
      if (bundle instanceof MavenBundle) {
        MavenBundle mBundle = (MavenBundle)bundle;
        try {
          IMavenProjectFacade f = (IMavenProjectFacade)mBundle.getBundleObject();
          MavenProject prj = f.getMavenProject(new NullProgressMonitor());
          @SuppressWarnings("unchecked")
          List<Dependency> dependencies = prj.getDependencies();
          for (Dependency dependency : dependencies) {
            if (!includeOptional && dependency.isOptional()) {
              continue;
            }
            MavenBundle required = findMatch(dependency, available);
            // Skipping bundles already selected or already found keeps each required bundle once
            // and out of the selection.
            if (required != null && !result.contains(required) 
                && !contains(selectedBundles, required)) {
              result.add(required);
            }
          }
        } catch (CoreException e) {
          // A project whose model cannot be loaded is logged and skipped, so the remaining
          // selections still contribute.
          RLauncherPlugin.warning(
              NLSMessages.BundlesListProvider_ErrCannotDeterminateDependencies + bundle, e);
        }
      }
    }
    return result;
  }

  @Override
  protected Image getImage(Object element) {
    // Every element gets the same pom icon.
    return ImageHolder.getImage("/icons/obj16/pom.gif");
  }
  
  /**
   * @return a list containing all available maven bundles
   */
  private List<IBundle> getAvailableBundlesAsList() {
    initializeAvailableBundles();
    List<IBundle> result = new ArrayList<IBundle>(availableBundles.size());
    for (IBundle bundle : availableBundles.values()) {
      result.add(bundle);
    }
    return result;
  }

  /**
   * Replaces the map on each call instead of clearing it, so lists built earlier keep their
   * contents.
   */
  private void initializeAvailableBundles() {
    availableBundles = new HashMap<String, IBundle>();
    IMavenProjectRegistry projectMng = MavenPlugin.getMavenProjectRegistry();
    IMavenProjectFacade[] facades = projectMng.getProjects();
    populateBundlesMap(availableBundles, facades);
  }

  private void populateBundlesMap(Map<String, IBundle> map,
      IMavenProjectFacade[] facades) {
    for (IMavenProjectFacade facade : facades) {
      // Aggregator projects with "pom" packaging are left out; two facades with the same project
      // name would share a key, and the later one would replace the earlier.
      if (!"pom".equals(facade.getPackaging())) {
        MavenBundle bundle = new MavenBundle(this, facade);
        map.put(bundle.getKey(), bundle);
      }
    }
  }

  /**
   * Builds a key from groupId, artifactId, version and classifier and returns the first workspace
   * project with an equal key, so e.g. a dependency on org.x:util:1.0 matches only a project whose
   * key is org.x:util:1.0 with the same classifier; a version mismatch gives null.
   */
  private static MavenBundle findMatch(Dependency d, List<IBundle> bundles) {
    ArtifactKey key = new ArtifactKey(d.getGroupId(), 
        d.getArtifactId(), d.getVersion(), d.getClassifier());
    for (IBundle bundle : bundles) {
      if (bundle instanceof MavenBundle) {
        IMavenProjectFacade f = (IMavenProjectFacade)((MavenBundle)bundle).getBundleObject();
        ArtifactKey k2 = f.getArtifactKey();
        if (k2.equals(key)) {
          return (MavenBundle)bundle;
        }
      }
    }
    return null;
  }
  
  private static boolean contains(Object[] arr, Object element) {
    for (Object element2 : arr) {
      if (element2.equals(element)) {
        return true;
      }
    }
    return false;
  }
}
