package com.zalnoren.tools.builder.core.internal.subsystem;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of subsystem projects (<code>com.zalnoren.tools.builder.core.SubsystemNature</code>):
 * a project holding subsystem.xml and the OSGI-INF subsystem manifests. It adds no builder.
 */
public final class SubsystemNature implements IProjectNature {

  private IProject project;

  public void configure() {
    // nothing to configure
  }

  public void deconfigure() {
    // nothing to deconfigure
  }

  public IProject getProject() {
    return project;
  }

  public void setProject(IProject project) {
    this.project = project;
  }
}
