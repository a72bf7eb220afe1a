package com.zalnoren.tools.osgimanagement;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * 
 * Provides custom icon for specific device types.
 * 
 */
public interface IconProvider {

	/**
	 * Returns the icon image.
	 * 
	 * @return the icon image
	 */
	public Image getIcon();

	/**
	 * Retrieve the icon image data.
	 * 
	 * @return the icon data
	 */
	public ImageData fetchIconData();

}
