package com.zalnoren.tools.maven;

import com.zalnoren.tools.maven.internal.MavenCorePlugin;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images of the Maven plug-ins, loaded on first use into the image registry of this plug-in. The
 * key is the path of the image inside this plug-in, e.g. "/icons/obj16/pom.gif".
 */
public final class ImageHolder {

  private ImageHolder() {
  }

  /**
   * @param path
   *          the path of the image inside this plug-in
   * @return the image, owned by the registry (callers must not dispose it), or <code>null</code>
   */
  public static Image getImage(String path) {
    ImageRegistry registry = MavenCorePlugin.getDefault().getImageRegistry();
    if (registry.getDescriptor(path) == null) {
      registry.put(path, AbstractUIPlugin.imageDescriptorFromPlugin(MavenCorePlugin.PLUGIN_ID, path));
    }
    return registry.get(path);
  }
}
