package com.zalnoren.tools.osgimanagement.internal.images;

import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The images of the plug-in's <code>icons</code> folder, by file name.
 */
public final class ImageHolder {

  private static final Map<String, ImageDescriptor> DESCRIPTORS = new HashMap<String, ImageDescriptor>();

  private ImageHolder() {
  }

  /**
   * Descriptors need no display, so they are kept apart from the images.
   */
  public static synchronized ImageDescriptor getImageDescriptor(String name) {
    ImageDescriptor descriptor = DESCRIPTORS.get(name);
    if (descriptor == null) {
      descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(FrameworkPlugin.PLUGIN_ID, "icons/" + name); //$NON-NLS-1$
      if (descriptor == null) {
        descriptor = ImageDescriptor.getMissingImageDescriptor();
      }
      DESCRIPTORS.put(name, descriptor);
    }
    return descriptor;
  }

  /**
   * Must be called in the display thread; the images are disposed with the plug-in.
   */
  public static Image getImage(String name) {
    ImageRegistry registry = FrameworkPlugin.getDefault().getImageRegistry();
    Image image = registry.get(name);
    if (image == null) {
      registry.put(name, getImageDescriptor(name));
      image = registry.get(name);
    }
    return image;
  }
}
