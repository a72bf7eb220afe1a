package com.zalnoren.tools.common.model;

/**
 * Identity of a bundle: its symbolic name and version.
 */
public interface BundleInfo {

  /**
   * @return the bundle symbolic name, or <code>null</code> if it is not known
   */
  String getSymbolicName();

  /**
   * @return the bundle version, or <code>null</code> if it is not known
   */
  String getVersion();
}
