package com.zalnoren.tools.builder.spi;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base class for component processors. Implementations may extend this class.
 */
public abstract class AbstractComponentProcessor implements ComponentProcessor {
	/**
	 * A single shared, unmodifiable result holding only PREP_STATUS = OK. The default
	 * prepareComponent returns this same instance, so callers must not put into it.
	 */
	protected static final Map<String, Object> RESULT_OK;

	static {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ImageBuilderSpi.PREP_STATUS, Status.OK_STATUS);
		RESULT_OK = Collections.unmodifiableMap(map);
	}

	public void initialize(ImageBuilderSpi builderSpi, Map<String, Object> parameters, IProgressMonitor monitor) throws CoreException {
		// nothing to do
	}

	public void dispose() {
		// nothing to do
	}

	public IStatus begin(ImageDescription imageDesc, Map<String, Object> parameters, IProgressMonitor monitor) {
		// if this processor doesn't need to process pre/post actions.
		return Status.OK_STATUS;
	}

	public Map<String, Object> prepareComponent(Component component, Map<String, Object> parameters, IProgressMonitor monitor) {
		// if this processor doesn't support components directly.
		return RESULT_OK;
	}

	public IStatus end(ImageDescription imageDesc, Map<String, Object> parameters, IProgressMonitor monitor) {
		// if this processor doesn't need to process pre/post actions.
		return Status.OK_STATUS;
	}

	/**
	 * Must return null for component types this processor does not handle.
	 */
	public abstract ComponentBase loadComponent(ComponentBase parent);
}
