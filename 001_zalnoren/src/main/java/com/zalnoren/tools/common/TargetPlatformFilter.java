package com.zalnoren.tools.common;

import org.eclipse.osgi.service.resolver.BundleDescription;

/**
 * This interface defines bundle filter extension point contract.
 * <p>
 * Instances can be dynamically registered in a bundle's service registration.
 * </p>
 * 
 */
public interface TargetPlatformFilter {

  /**
   * Method called for every filter implementation to check whether the specified <code>bundle</code> should be
   * referenced during the development of the host plug-in.
   * 
   * @param bundle
   *          the bundle to be checked.
   */
  boolean select(BundleDescription bundle);

}
