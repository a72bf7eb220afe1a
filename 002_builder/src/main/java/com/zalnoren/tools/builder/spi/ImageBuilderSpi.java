package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageBuilder;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>Virtual image builder providing methods used for communicating to builder
 * extensions.
 */
public interface ImageBuilderSpi {
	/** Processor preparation result: current preparation status. */
	String PREP_STATUS = "com.zalnoren.tools.builder.preparationStatus";

	/** Runtime configuration parameter: destination folder. */
	String OUTPUT_LOCATION = "com.zalnoren.tools.builder.outputLocation";

	/** Runtime configuration parameter: list of extra runtime bundles. */
	String RUNTIME_BUNDLES_LIST = "com.zalnoren.tools.builder.runtimeBundles";

	/**
	 * Get the image builder associated with this processor.
	 * @return image builder instance
	 */
	ImageBuilder getBuilder();

	/**
	 * <p>Processes the specified component, e.g.:
	 * <ul><li>calculating model start/stop parameters</li>
	 * <li>bundle/resource processing (copying, validation)</li>
	 * <li>model file modification</li>
	 * </ul></p>
	 * 
	 * @param model the model to be processed
	 * @param parameters map that may contain running platform start parameters
	 * @param monitor progress monitor that may be used by component's processor
	 * @return calculated properties
	 */
	Map<String, Object> prepareComponent(Component model, Map<String, Object> parameters, IProgressMonitor monitor);
}
