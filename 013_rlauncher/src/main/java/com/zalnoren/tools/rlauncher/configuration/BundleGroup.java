package com.zalnoren.tools.rlauncher.configuration;

/**
 * A named {@link IBundleGroup}. Groups are equal only to themselves.
 */
public class BundleGroup implements IBundleGroup {

  private final IBundlesListProvider provider;
  private final String name;

  /**
   * @param provider
   *          the provider of the group's bundles
   * @param name
   *          the name of the group
   */
  public BundleGroup(IBundlesListProvider provider, String name) {
    this.provider = provider;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public IBundlesListProvider getBundlesProvider() {
    return provider;
  }

  public String toString() {
    return name;
  }
}
