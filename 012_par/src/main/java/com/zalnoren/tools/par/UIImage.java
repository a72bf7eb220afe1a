/*
 * Defines icon path constants and registers them in the plug-in's image registry.
 * initializeImageRegistry uses reflection to find each public String constant whose name starts
 * with ICON_, DIALOG_ or WIZBAN_, and registers a descriptor under the path string itself.
 * getImage and getImageDescriptor therefore take one of these constant values as their key.
 */
package com.zalnoren.tools.par;

import java.lang.reflect.Field;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public final class UIImage {

  // Object pool
  public final static String ICON_PAR_OBJ = "icons/obj16/par_obj.gif"; //$NON-NLS-1$

  public final static String ICON_PAR_EXPORT = "icons/obj16/par_export.gif"; //$NON-NLS-1$

  /**
   * Object pool icon for Maven
   */
  public final static String ICON_MAVEN = "icons/obj16/pom.gif"; //$NON-NLS-1$

  // Dialog
  public final static String DIALOG_ICON = "icons/wizban/par_wiz.png"; //$NON-NLS-1$

  // Wizard
  public final static String WIZBAN_PAR_NEW = "icons/wizban/par_wiz.png"; //$NON-NLS-1$

  public final static String WIZBAN_PAR_EXPORT = "icons/wizban/par_wiz.png"; //$NON-NLS-1$

  public final static String WIZBAN_PAR_IMPORT = "icons/wizban/par_wiz.png"; //$NON-NLS-1$

  private UIImage() {
    // Empty
  }

  /**
   * Returns null for a key that is not registered. The image is created on first request and is
   * owned by the registry, so callers must not dispose it.
   */
  public static Image getImage(String aKey) {
    return Activator.getDefault().getImageRegistry().get(aKey);
  }

  public static ImageDescriptor getImageDescriptor(String aKey) {
    return Activator.getDefault().getImageRegistry().getDescriptor(aKey);
  }

  static void initializeImageRegistry(ImageRegistry aImageReg) {
    Bundle bundle = Activator.getDefault().getBundle();
    if (bundle == null) {
      return;
    }

    URL baseUrl = bundle.getEntry("/"); //$NON-NLS-1$
    // getFields returns only public fields, so a private or package-private constant is never
    // registered.
    Field[] fields = UIImage.class.getFields();
    for (int i = 0; i < fields.length; i++) {

      String fieldName = fields[i].getName();
      if (!fieldName.startsWith("ICON_") && !fieldName.startsWith("DIALOG_") && !fieldName.startsWith("WIZBAN_")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        continue;
      }
      if (fields[i].getType() != String.class) {
        continue;
      }
      try {
        // A null receiver works because the constants are static.
        String key = (String) fields[i].get(null);

        URL iconUrl = baseUrl;
        String value = key;

        // "<bundle-id>#<path>" refers to an icon of another bundle
        int index = value.indexOf('#', 1);
        if (index != -1) {
          iconUrl = Platform.getBundle(value.substring(0, index)).getEntry("/"); //$NON-NLS-1$
          value = value.substring(index + 1);
        }

        // This resolves value against the base entry URL. createFromURL does not read the file
        // yet, so a missing file is not detected at this point.
        ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(new URL(iconUrl, value));
        aImageReg.put(key, imageDescriptor);
      } catch (Throwable t) {
        Activator.error("Could not create image for: " + fieldName, t); //$NON-NLS-1$
      }
    }

  }

}
