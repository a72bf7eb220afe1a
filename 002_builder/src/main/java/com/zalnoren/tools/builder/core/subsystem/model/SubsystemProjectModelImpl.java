/*
 * Models a subsystem that is referenced as a workspace project, and takes its symbolic name,
 * version and type from a SubsystemModel of that project. getModel builds that model lazily from
 * the open project named by the location and caches it. A failed build returns null and is tried
 * again on the next call. toString combines these values and falls back to the project name or the
 * parsed location.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.spi.ComponentBase;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

final class SubsystemProjectModelImpl extends AbstractSubsystemModel implements SubsystemProjectModel {

  /**
   * A cache that the three-argument constructor may fill in advance; otherwise getModel fills it
   * on first success.
   */
  private ISubsystemModel model;

  public SubsystemProjectModelImpl(ComponentBase element) {
    super(element);
  }

  public SubsystemProjectModelImpl(String location) {
    this(location, null);
  }

  public SubsystemProjectModelImpl(String location, ISubsystemModel model) {
    super(location);
    this.model = model;
  }

  public String getSymbolicName() {
    ISubsystemModel model = getModel();
    if (model != null)
      return model.getSymbolicName();
    return null;
  }

  public String getVersion() {
    ISubsystemModel model = getModel();
    if (model != null)
      return SubsystemUtil.getVersion(model.getVersion());
    return null;
  }

  public String getBundleType() {
    // This default is returned only when no model can be built.
    String type = "osgi.subsystem.application";
    ISubsystemModel model = getModel();
    if (model != null) {
      type = model.getType();
    }
    return type;
  }

  public ISubsystemModel getModel() {
    if (model != null)
      return model;
    IProject project = getProject();
    if (project == null)
      return null;
    try {
      // The cache is filled only on success, so a CoreException leaves the field null and the next
      // call tries again.
      model = new SubsystemModel(project);
    } catch (CoreException e) {
      //nothing to do here
      return null;
    }
    return model;
  }

  public IProject getProject() {
    String location = SubsystemUtil.parseLocation(getLocation());
    // The workspace root gives a handle even for a project that does not exist, so the existence
    // and open checks decide the result.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(location);
    if (project.exists() && project.isOpen())
      return project;
    return null;
  }

  @Override
  public String toString() {
    String result = getSymbolicName();
    if (result == null) {
      //no symbolic name available
      if (model != null) {
        result = model.getProject().getName();
      } else {
        result = SubsystemUtil.parseLocation(getLocation());
      }
    }
    String version = getVersion();
    if (version != null)
      result = result + " (" + version + ")";
    return result;
  }

  @Override
  public boolean equals(Object aObj) {
    // Only locations are compared, and only against this same implementation class.
    if (!(aObj instanceof SubsystemProjectModelImpl))
      return false;
    String location = getLocation();
    return location.equals(((SubsystemProjectModelImpl) aObj).getLocation());
  }
}
