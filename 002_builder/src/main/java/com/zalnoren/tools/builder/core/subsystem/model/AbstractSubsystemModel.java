package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.core.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.spi.ComponentBase;

abstract class AbstractSubsystemModel extends ComponentBase implements SubsystemBundleModel {
  private static final String PARENT_SUBSYSTEM_SYMBOLIC_NAME_ATTR = "parentSubsystemSymbolicName";

  /**
   * Creates the subsystem model from the given <code>ComponentBase</code>.
   *
   * @param element <code>ComponentBase</code> to be copied
   */
  public AbstractSubsystemModel(ComponentBase element) {
    super(element);
  }

  /**
   * Creates new subsystem model at the specified image model location.
   *
   * @param location new model location
   * @throws IllegalArgumentException if the <code>location</code> is null.
   */
  public AbstractSubsystemModel(final String location) {
    // Java requires the super call first, so ComponentBase receives the location before the null
    // check below rejects it.
    super("com.zalnoren.tools.builder.subsystem", location);
    if (location == null) {
      throw new IllegalArgumentException(NLSMessages.AbstractSubsystemModel_ErrLocMotNull);
    }
  }

  @Override
  public String getParentSymbolicName() {
    // A missing attribute means the parent is the root subsystem, so this never returns null.
    String parentName = (String) getAttribute(PARENT_SUBSYSTEM_SYMBOLIC_NAME_ATTR);
    return parentName == null ? "org.osgi.service.subsystem.root" : parentName;
  }

  @Override
  public void setParentSymbolicName(String parent) {
    // Null, empty or the root name all clear the attribute. Only a real parent is stored, and the
    // root name comes solely from the getter's default.
    if ((parent != null && parent.length() != 0) && !"org.osgi.service.subsystem.root".equals(parent)) {
      setAttribute(PARENT_SUBSYSTEM_SYMBOLIC_NAME_ATTR, parent);
    } else {
      removeAttribute(PARENT_SUBSYSTEM_SYMBOLIC_NAME_ATTR);
    }
  }

  @Override
  public ImageDescription getImageDescription() {
    ComponentBase parent = getParent();
    return parent instanceof ImageDescription
        ? (ImageDescription) parent
        : null;
  }

  @Override
  public int hashCode() {
    // The hash depends on the location alone and needs getLocation to be non-null.
    return getLocation().hashCode();
  }
}
