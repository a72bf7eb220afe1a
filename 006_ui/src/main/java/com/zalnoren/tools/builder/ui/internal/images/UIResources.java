/*
 * Maps icon paths inside the plug-in to images held in the Activator's JFace ImageRegistry.
 * initializeImageRegistry registers a descriptor for each constant with the path itself as key,
 * and getImage and getImageDescriptor later look entries up by that same key. Both lookups go
 * through getImageRegistry, which throws IllegalStateException when the plug-in instance or its
 * registry is unavailable.
 */
package com.zalnoren.tools.builder.ui.internal.images;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public final class UIResources {

  /**
   * Folder prefixes; each key below is prefix plus file name, e.g. OBJECT_PATH plus "img_desc.gif"
   * gives "/icons/obj16/img_desc.gif".
   */
  private static final String OBJECT_PATH = "/icons/obj16/";

  private static final String OVERLAY_PATH = "/icons/ovr16/";

  private static final String WIZBAN_PATH = "/icons/wizban/";

  public static final String IMAGE_DESCRIPTION_ICON = OBJECT_PATH + "img_desc.gif";

  public static final String BUNDLE_ICON = OBJECT_PATH + "plugin_obj.gif";

  public static final String FRAGMENT_ICON = OBJECT_PATH + "fragment_obj.gif";

  public static final String NEW_DESCRIPTION_BANNER = WIZBAN_PATH + "wb_new_img_desc.gif";

  public static final String EXPORT_TARGET_IMG_BANNER = WIZBAN_PATH + "wb_target_img_export.gif";

  public static final String EXPORT_TARGET_IMG = OBJECT_PATH + "target_img_export.gif";

  public static final String RUN_TARGET_IMG = OBJECT_PATH + "run_exc.gif";

  public static final String DEBUG_TARGET_IMG = OBJECT_PATH + "debug_exc.gif";

  public static final String PROFILE_TARGET_IMG = OBJECT_PATH + "profile_exc.gif";

  /**
   * Overlay icons, kept in the ovr16 folder.
   */
  public static final String OVR_WARNING_ICON = OVERLAY_PATH + "warning_co.gif";

  public static final String OVR_ERROR_ICON = OVERLAY_PATH + "error_co.gif";

  public static final String OVR_EXTERNAL_ICON = OVERLAY_PATH + "external_co.gif";

  /**
   * Must run before getImage or getImageDescriptor, since the registry returns null for a key with
   * no entry; a new constant needs its own put here to be found.
   */
  public static void initializeImageRegistry(ImageRegistry registry) {
    registry.put(IMAGE_DESCRIPTION_ICON, Activator.getImageDescriptor(IMAGE_DESCRIPTION_ICON));
    registry.put(BUNDLE_ICON, Activator.getImageDescriptor(BUNDLE_ICON));
    registry.put(FRAGMENT_ICON, Activator.getImageDescriptor(FRAGMENT_ICON));
    registry.put(NEW_DESCRIPTION_BANNER, Activator.getImageDescriptor(NEW_DESCRIPTION_BANNER));
    registry.put(EXPORT_TARGET_IMG_BANNER, Activator.getImageDescriptor(EXPORT_TARGET_IMG_BANNER));
    registry.put(EXPORT_TARGET_IMG, Activator.getImageDescriptor(EXPORT_TARGET_IMG));
    registry.put(RUN_TARGET_IMG, Activator.getImageDescriptor(RUN_TARGET_IMG));
    registry.put(DEBUG_TARGET_IMG, Activator.getImageDescriptor(DEBUG_TARGET_IMG));
    registry.put(PROFILE_TARGET_IMG, Activator.getImageDescriptor(PROFILE_TARGET_IMG));
    registry.put(OVR_WARNING_ICON, Activator.getImageDescriptor(OVR_WARNING_ICON));
    registry.put(OVR_ERROR_ICON, Activator.getImageDescriptor(OVR_ERROR_ICON));
    registry.put(OVR_EXTERNAL_ICON, Activator.getImageDescriptor(OVR_EXTERNAL_ICON));
  }

  public static Image getImage(String id) {
    // The registry creates the Image from its descriptor on first request and keeps ownership of
    // it, so callers must not dispose it.
    return getImageRegistry().get(id);
  }

  public static ImageDescriptor getImageDescriptor(String id) {
    return getImageRegistry().getDescriptor(id);
  }

  private static ImageRegistry getImageRegistry() {
    Activator plugin = Activator.getDefault();
    if (plugin != null) {
      ImageRegistry registry = plugin.getImageRegistry();
      if (registry != null) {
        return registry;
      }
    }

    // Reached when Activator.getDefault() is null or gives no registry.
    throw new IllegalStateException(NLSMessages.UIResources_Image_Registry_Failed);
  }

  private UIResources() {
    // prevent instantiation
  }
}
