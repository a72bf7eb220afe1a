package com.zalnoren.tools.builder.ui.spi;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Extensible interface for a component label provider. This component label provider provides a template for displaying components in
 * component selection dialogs.
 */
public interface ComponentLabelProvider extends ILabelProvider {
	/**
	 * Returns the classes of components supported by this label provider.
	 * 
	 * @return array of all supported component classes
	 */
	Class[] getSupportedClasses();
}
