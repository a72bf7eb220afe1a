package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Implementations of this interface provide component-specific behaviour.
 * All provided processors are used during the build process and can perform
 * different actions:
 * <ul><li>calculate model start/stop parameters</li>
 * <li>bundle/resource processing (copying, validation)</li>
 * <li>model file modification</li>
 * <li>model serialization</li>
 * </ul>
 */
public interface ComponentProcessor extends ImageBuilderExtension {
	/**
	 * Invoked <b>once</b> at the beginning of the build process.
	 * This method should perform any preparation tasks.
	 * 
	 * @param description the image that will be built
	 * @param parameters custom parameters, may be <code>null</code>
	 * @param monitor progress monitor that may be used by initializator
	 * @return preparation status object (error successful)
	 */
	IStatus begin(ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor);

	/**
	 * Invoked <b>once</b> at the end of the build process.
	 * This method should perform any post-processing or cleanup routines.
	 * 
	 * @param description the image that has been built
	 * @param parameters custom parameters, may be <code>null</code>
	 * @param monitor progress monitor that may be used by initializator
	 * @return resulting status (error, successful) 
	 */
	IStatus end(ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor);

	/**
	 * Invoked once per each supported component and allows processing the given component and
	 * calculating any partial execution properties. This method shouldn't do other
	 * updates to the builder environment besides storing calculated properties as the
	 * method may be invoked by several builder processor instances.
	 * 
	 * @param model component model to be processed
	 * @param parameters custom per-model parameters
	 * @param monitor progress monitor that may be used by initializator
	 * @return calculated properties (may be empty, unmodifiable, must be not <code>null</code>)
	 */
	@SuppressWarnings("unused")
	Map<String, Object> prepareComponent(Component model, Map<String, Object> parameters, IProgressMonitor monitor);

	/**
	 * Creates model instance from abstract component model.
	 * Depending on the component type, this method may return a strongly-typed
	 * instance or <code>null</code> if this processor doesn't support the given
	 * component type.
	 * 
	 * @param parent the original abstract component
	 * @return strong-typed model or <code>null</code> if component type is not supported
	 */
	ComponentBase loadComponent(ComponentBase parent);
}
