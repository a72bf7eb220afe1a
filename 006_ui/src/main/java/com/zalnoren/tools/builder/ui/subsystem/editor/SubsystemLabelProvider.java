package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemBundleModel;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.spi.ComponentLabelProvider;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * An implementation of {@link ComponentLabelProvider} interface for the Subsystem model.
 */
public final class SubsystemLabelProvider extends LabelProvider implements ComponentLabelProvider {

  /**
   * The classes which this label provider supports.
   */
  private final Class[] SUPPORTED_CLASSES = {SubsystemBundleModel.class};

  @Override
  public Class[] getSupportedClasses() {
    // Returns the field array itself, not a copy.
    return SUPPORTED_CLASSES;
  }

  @Override
  public Image getImage(Object element) {
    // Only SubsystemBundleModel elements get the archive icon; any other element yields null,
    // meaning no image.
    if (element instanceof SubsystemBundleModel) {
      return ImageHolder.getImage("/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
    }
    return null;
  }
}
