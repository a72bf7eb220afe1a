package com.zalnoren.tools.rlauncher.configuration;

/**
 * A group of bundles of one {@link IBundlesListProvider}, shown as a node of the bundles tree.
 */
public interface IBundleGroup {

  /**
   * @return the name of the group
   */
  public String getName();

  /**
   * @return the provider the group belongs to
   */
  public IBundlesListProvider getBundlesProvider();
}
