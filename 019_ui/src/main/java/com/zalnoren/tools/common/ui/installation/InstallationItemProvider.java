package com.zalnoren.tools.common.ui.installation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Gives the {@link InstallationItem}s of the objects it supports (projects, files, ...). Providers are registered on the
 * extension point <code>com.zalnoren.tools.common.ui.installationItemProviders</code>.
 */
public interface InstallationItemProvider {

  /**
   * @param resource
   *          a selected object
   * @return <code>true</code> if this provider gives an item for the object
   */
  boolean isCapable(Object resource);

  /**
   * @param resource
   *          a selected object
   * @return the item of the object, or <code>null</code>
   */
  InstallationItem getInstallationItem(Object resource);

  /**
   * Called once after the provider is created from its extension.
   * 
   * @param element
   *          the configuration element of the provider
   * @throws CoreException
   *           if the provider cannot be initialized
   */
  void init(IConfigurationElement element) throws CoreException;

  /**
   * @return the name of the provider
   */
  String getName();

  /**
   * @return the image of the provider's items
   */
  ImageDescriptor getImageDescriptor();
}
