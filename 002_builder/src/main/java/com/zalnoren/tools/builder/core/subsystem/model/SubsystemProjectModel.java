package com.zalnoren.tools.builder.core.subsystem.model;

import org.eclipse.core.resources.IProject;

/**
 * Represents a OSGi project model in a Subsystem project.
 */
public interface SubsystemProjectModel extends SubsystemBundleModel {

  /**
   * Returns the subsystem model.<br>
   * If the is no an associated model with this project the null will be returned.
   * 
   * @return ISubsystemModel
   */
  public ISubsystemModel getModel();

  /**
   * Returns opened bundle project.<br>
   * If a project does not exist or it is closed the null will be returned.
   * 
   * @return IProject
   */
  public IProject getProject();
}
