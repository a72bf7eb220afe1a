package com.zalnoren.tools.rlauncher.configuration;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Provides the bundles whose keys start with one prefix. Providers are registered on the extension point
 * {@link BundlesProvider#EXTENSION_POINT} with that prefix.
 */
public interface IBundlesListProvider {

  /**
   * @return the label provider for the bundles of this provider
   */
  public ILabelProvider getLabelProvider();

  /**
   * @param group
   *          a group of this provider
   * @return the bundles of the group
   */
  public List<IBundle> getBundles(IBundleGroup group);

  /**
   * @return all bundles of this provider
   */
  public List<IBundle> getAllBundles();

  /**
   * @param bundle
   *          a bundle of this provider
   * @return the group of the bundle, or <code>null</code>
   */
  public IBundleGroup getGroup(IBundle bundle);

  /**
   * @return the groups shown in the bundles tree
   */
  public List<IBundleGroup> getGroups();

  /**
   * @param key
   *          the key of a bundle
   * @return the bundle, or <code>null</code> if this provider does not know the key
   */
  public IBundle getBundle(String key);

  /**
   * @param object
   *          an object, e.g. a project
   * @return the key of the bundle of this provider that stands for the object, or <code>null</code>
   */
  public String getKey(Object object);

  /**
   * @param selectedBundles
   *          the selected bundles
   * @param includeOptional
   *          whether optional requirements count
   * @return the bundles of this provider that the selected ones require
   */
  public List<IBundle> getRequiredBundles(Object[] selectedBundles, boolean includeOptional);
}
