package com.zalnoren.tools.builder.ui.internal.subsystem;

import com.zalnoren.tools.builder.ui.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Images of the subsystem UI, loaded on first use into the plug-in's image registry. The key is
 * the path of the image inside the plug-in, e.g. "/icons/obj16/esa_obj.gif".
 */
public final class ImageHolder {

  private ImageHolder() {
  }

  /**
   * The registry owns the returned image; callers must not dispose it.
   */
  public static Image getImage(String path) {
    return getRegistry(path).get(path);
  }

  public static ImageDescriptor getImageDescriptor(String path) {
    return getRegistry(path).getDescriptor(path);
  }

  private static ImageRegistry getRegistry(String path) {
    ImageRegistry registry = Activator.getDefault().getImageRegistry();
    if (registry.getDescriptor(path) == null) {
      registry.put(path, Activator.getImageDescriptor(path));
    }
    return registry;
  }
}
