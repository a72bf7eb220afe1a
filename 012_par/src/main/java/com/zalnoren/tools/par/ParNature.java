package com.zalnoren.tools.par;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The <code>Par</code> project nature (id <code>com.zalnoren.tools.par.ParNature</code>). It marks
 * the projects that hold a "META-INF/provisioning.xml"; it adds no builders.
 */
public final class ParNature implements IProjectNature {

  private IProject project;

  public void configure() {
    // Nothing to configure
  }

  public void deconfigure() {
    // Nothing to deconfigure
  }

  public IProject getProject() {
    return project;
  }

  public void setProject(IProject aProject) {
    project = aProject;
  }

}
