package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;

import java.util.List;

/**
 * Extension that initializes component models for an image and adds extra boot.ini file names,
 * without paths, like those returned by getBootIni.
 */
public interface ComponentModelCustomizer extends ImageBuilderExtension {
	
	/**
	 * Initialize the given model.
	 * 
	 * @param component to initialize
	 * @param description image description
	 */
	void initializeComponent(ComponentModel component, ImageDescriptionModel description);
	
	/**
	 * Returns optional runtime defined <code>boot.ini</code> files that should
	 * be used in addition to destination provided ones.
	 * 
	 * @return list of available <code>boot.ini</code> files names (no paths)
	 */
	List<String> getBootInis();
}
