package com.zalnoren.tools.builder.spi;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base interface for all builder extensions.
 */
public interface ImageBuilderExtension {
	/** Builder runtime environment location. */
	String RUNTIME_LOCATION = "com.zalnoren.tools.builder.runtimeLocation";

	/**
	 * Initializes an instance of this builder extension.
	 * Throwing an exception from this method aborts the build process.
	 * Please note that this method should not perform any I/O, preparation or
	 * unlike operations, that can fail - use {@link ComponentProcessor#begin(ImageDescription, Map, IProgressMonitor)}
	 * for that purpose.
	 *
	 * @param builder associated image builder instance
	 * @param parameters custom parameters, may be <code>null</code>
	 * @param monitor progress monitor that may be used by initializator
	 * @throws CoreException on failed initialization
	 */
	void initialize(ImageBuilderSpi builder, Map<String, Object> parameters, IProgressMonitor monitor) throws CoreException;

	/**
	 * Disposes previously used instance resources. All of the underlying
	 * acquired by builder extension resources should be released at this moment,
	 * but any builder results shouldn't be modified.
	 */
	void dispose();
}
