package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.common.ui.installation.InstallationItem;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

/**
 * A bundle that can be selected in a remote launch configuration. Its key, stored in the configuration, starts with
 * the prefix of its {@link IBundlesListProvider} followed by ':'.
 */
public interface IBundle extends IAdaptable {

  /**
   * @return the key of the bundle, e.g. <code>pdetarget:ws:org.example</code>
   */
  public String getKey();

  /**
   * @return the name shown to the user
   */
  public String getName();

  /**
   * @return the bundle symbolic name
   */
  public String getSymbolicName();

  /**
   * @return the bundle version, or <code>null</code>
   */
  public String getVersion();

  /**
   * @return the object the bundle stands for: a plug-in model, a project, a file ...
   */
  public Object getBundleObject();

  /**
   * @return the provider of the bundle
   */
  public IBundlesListProvider getBundlesProvider();

  /**
   * @return the source containers for the source lookup of a launch with this bundle
   * @throws CoreException
   *           if they cannot be computed
   */
  public ISourceContainer[] getSourceContainers() throws CoreException;

  /**
   * @return the item that installs this bundle on a framework, or <code>null</code> if there is none
   */
  public InstallationItem getInstallationItem();
}
