package com.zalnoren.tools.tee.internal;

import java.lang.reflect.Field;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Stores the images used by the plugin.
 */
public final class UIImage {
	// paths to images
	private static final String WIZBAN_PATH = "/icons/wizban/"; //$NON-NLS-1$

	private static final String ICONS_PATH = "/icons/obj16/"; //$NON-NLS-1$

	// wizard images
	public static final String WIZBAN_NEW_PROJ = WIZBAN_PATH
		+ "new_proj_wiz.png"; //$NON-NLS-1$

	public static final String WIZBAN_NEW_SUITE = WIZBAN_PATH
		+ "newsuite_wiz.png"; //$NON-NLS-1$

	public static final String WIZBAN_NEW_TC = WIZBAN_PATH
		+ "newtest_wiz.png"; //$NON-NLS-1$

	// icons
	public static final String ICON_TEST_PATH = ICONS_PATH
		+ "test.gif"; //$NON-NLS-1$

	public static final String ICON_JUNIT_PATH = ICONS_PATH
		+ "junit.gif"; //$NON-NLS-1$

	public static final String ICON_NEW_TEST_PATH = ICONS_PATH
		+ "add_test.gif"; //$NON-NLS-1$

	public static final String ICON_SELECT_TEST_PATH = ICONS_PATH
		+ "select_test.gif"; //$NON-NLS-1$

	/**
	 * No instantiation.
	 */
	private UIImage() {
		// intentionally left blank
	}

	/**
	 * Keys are the path constants below; JFace returns null for a key that was never registered,
	 * e.g. when the bundle was missing at initialization.
	 */
	public static Image getImage(String aKey) {
		return Activator.getDefault().getImageRegistry().get(aKey);
	}

	public static ImageDescriptor getImageDescriptor(String aKey) {
		return Activator.getDefault().getImageRegistry()
			.getDescriptor(aKey);
	}

	/**
	 * Creates a new image descriptor from the URL and puts it in the image
	 * registry. The location string may be an absolute path relative to the
	 * bundle (starting with "/") or may be a path relative to another plugin,
	 * given as the plugin's id followed by "#" and the path.
	 * 
	 * @param aImageReg
	 *            the image registry to add the image to.
	 */
	static void initializeImageRegistry(ImageRegistry aImageReg) {
		// create image descriptors for each of the image constants
		Bundle bundle = Activator.getDefault().getBundle();
		// Without a bundle nothing is registered, and getImage then returns null for every key.
		if (bundle == null) {
			return;
		}
		URL baseUrl = bundle.getEntry("/"); //$NON-NLS-1$
		// getFields sees only public fields, so the private path prefixes are skipped; a new image
		// constant must be a public String named ICON_, DIALOG_ or WIZBAN_ to be loaded.
		Field[] fields = UIImage.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getName();
			if ((fieldName.startsWith("ICON_")
					|| fieldName.startsWith("DIALOG_") || fieldName
					.startsWith("WIZBAN_")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& fields[i].getType() == String.class) {
				try {
					String key = (String) fields[i].get(null);
					URL iconUrl = baseUrl;
					String value = key;
					// The search starts at 1, so a leading '#' is kept as part of the path;
					// "some.plugin#/icons/a.gif" loads /icons/a.gif from bundle some.plugin.
					int index = value.indexOf('#', 1);
					if (index != -1) {
						iconUrl = Platform.getBundle(
							value.substring(0, index)).getEntry(
							"/"); //$NON-NLS-1$
						value = value.substring(index + 1);
					}
					ImageDescriptor imageDescriptor = ImageDescriptor
						.createFromURL(new URL(iconUrl, value));
					// The registry key is the full constant, plugin prefix included, so lookups
					// use the same constant.
					aImageReg.put(key, imageDescriptor);
				} catch (Throwable t) {
					// Any failure, including an unknown plugin id whose bundle lookup yields null,
					// is logged and the next field is still processed.
					Activator
						.error(
							"Could not create image for: " + fieldName, t); //$NON-NLS-1$
				}
			}
		}
	}

}
