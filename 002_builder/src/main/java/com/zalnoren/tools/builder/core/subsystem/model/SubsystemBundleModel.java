package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.common.model.BundleInfo;

/**
 * A subsystem as a component of an image or of another subsystem (type
 * <code>com.zalnoren.tools.builder.subsystem</code>).
 */
public interface SubsystemBundleModel extends ComponentModel, BundleInfo {

  /**
   * @return the symbolic name of the subsystem this one is installed into,
   *         "org.osgi.service.subsystem.root" by default
   */
  String getParentSymbolicName();

  /**
   * @param parent the parent subsystem's symbolic name, <code>null</code> for the root
   */
  void setParentSymbolicName(String parent);

  /**
   * @return the subsystem type, e.g. "osgi.subsystem.application"
   */
  String getBundleType();
}
