package com.zalnoren.tools.osgimanagement.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the OSGi management plug-in.
 */
public final class FrameworkPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "com.zalnoren.tools.osgimanagement"; //$NON-NLS-1$

  private static FrameworkPlugin plugin;

  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static FrameworkPlugin getDefault() {
    return plugin;
  }

  public static void log(IStatus status) {
    Platform.getLog(FrameworkPlugin.class).log(status);
  }

  /**
   * Opens a file of this plug-in, e.g. <code>resources/addon.ini</code>.
   */
  public static InputStream getResourceStream(IPath path) throws IOException {
    return FileLocator.openStream(Platform.getBundle(PLUGIN_ID), path, false);
  }

  /**
   * Creates the objects registered on an extension point of this plug-in.
   * 
   * @param point the simple id of the extension point, e.g. <code>contentTypeExtensions</code>
   * @param element the name of the elements to read
   * @param id the value the <code>id</code> attribute must have, or <code>null</code> for all elements
   * @param type the type the objects must have
   * @return a new object of the <code>class</code> attribute of each element
   */
  public static <T> List<T> createExtensions(String point, String element, String id, Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (IConfigurationElement config : Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, point)) {
      if (!element.equals(config.getName()) || (id != null && !id.equals(config.getAttribute("id")))) { //$NON-NLS-1$
        continue;
      }
      try {
        Object object = config.createExecutableExtension("class"); //$NON-NLS-1$
        if (type.isInstance(object)) {
          result.add(type.cast(object));
        }
      } catch (CoreException e) {
        log(e.getStatus());
      }
    }
    return result;
  }
}
