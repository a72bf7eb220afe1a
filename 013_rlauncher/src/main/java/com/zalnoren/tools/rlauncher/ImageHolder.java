package com.zalnoren.tools.rlauncher;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Static-only holder of icon names; images are cached in the plugin's image registry, keyed by the
 * name passed in.
 */
public final class ImageHolder {

	/**
	 * Images names
	 */		
	
	public static final String ICON_SITE_OBJ_NAME = "site_obj.gif"; //$NON-NLS-1$
	public static final String ICON_BUNDLES_TAB_NAME = "plugins_and_fragments.gif"; //$NON-NLS-1$
	public static final String ICON_SIGNING_TAB_NAME = "signed_yes_tbl.gif"; //$NON-NLS-1$
	public static final String ICON_ARGUMENTS_TAB_NAME = "variable_tab.gif"; //$NON-NLS-1$
	public static final String ICON_CONNECT_TAB_NAME = "osgi_on_device_runconfig.gif"; //$NON-NLS-1$
	
	/**
	 * Path to images - relative to the plugin location
	 */
	private static final String IMAGES_PATH = "/icons/"; //$NON-NLS-1$
	
	
	private ImageHolder() {
		
	}
	
	
	/**
	 * Returns the image for the given key, creating it and placing it in the
	 * image registry if it is not there yet.
	 * @param image the name of the image.
	 * @return an image associated with the specified key.
	 */
	public static Image getImage(String image) {
		// Only valid while the plugin is started, since getDefault() returns null otherwise.
		ImageRegistry imgRegistry = RLauncherPlugin.getDefault().getImageRegistry();
		
		Image returnImg = imgRegistry.get(image);
		
		
		if(returnImg == null) {
			createImage(image, imgRegistry);
		}
		
		// The registry builds the Image from the stored descriptor and keeps it, so callers must
		// not dispose it.
		return imgRegistry.get(image);
  }

	/**
	 * Places the image in the imageRegistry.  
	 * @param imgName name of the image to be created
	 * @param imgRegistry registry where the image will be placed
	 * @return the descriptor of the created image
	 */
  private static ImageDescriptor createImage(String imgName, ImageRegistry imgRegistry) {
  	// The name is first tried as a path within the plugin, then under /icons/, so both
  	// "site_obj.gif" and "/icons/site_obj.gif" resolve.
  	ImageDescriptor id = AbstractUIPlugin.imageDescriptorFromPlugin(RLauncherPlugin.PLUGIN_ID, imgName);
  	
  	if(id == null) {
  		id = AbstractUIPlugin.imageDescriptorFromPlugin(RLauncherPlugin.PLUGIN_ID, IMAGES_PATH + imgName);
  	}
  	
      imgRegistry.put(imgName, id);
      
      return id;  
  }	
}
