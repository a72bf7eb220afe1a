package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.internal.processors.DefaultProcessor;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.builder.spi.ComponentProcessor;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Manages the installed component processors. <p>
 * 
 * In addition it returns the described default processors if iteration through installed 
 * processors has no results.
 * 
 */
public final class ProcessorsManager extends
		ExtensionsManager<ComponentProcessor, ProcessorsManager.ComponentProcessorWrapper> 
			implements ComponentProcessor {

	/** Implements the component processor wrapper */
	public final class ComponentProcessorWrapper extends ImageBuilderExtensionWrapper<ComponentProcessor> implements ComponentProcessor {		
		/** The type of the supported components */
		public final String componentType;		
		/** The supported schemes from the location */
		public final Set<String> locationSchemes;

		/** Creates new wrapper instance */
		protected ComponentProcessorWrapper(IConfigurationElement element, 
				Map<String, Object> parameters, ImageBuilderSpi spi) throws CoreException {			
			super(element, parameters, spi);			
			
			// Without a type, the wrapper could never be matched by findProcessor, so the
			// extension is rejected here.
			if(element.getAttribute(TYPE_ATTR) == null) { 
				throw BuilderPlugin.newException(IStatus.ERROR, "Component processor extension " +
						"must specify 'type' attribute", null);
			}
			this.componentType = element.getAttribute(TYPE_ATTR);
			
			this.locationSchemes = new HashSet<String>();
			// A comma-separated attribute such as "file,http" gives {file, http}; StringTokenizer
			// drops empty tokens, so "file,,http" gives the same set. A missing or empty attribute
			// leaves the set empty, and an empty set accepts every scheme.
			String schemes = element.getAttribute(SCHEMES_ELEMENT);
			if (schemes != null && schemes.length() > 0) {
				StringTokenizer tokenizer = new StringTokenizer(schemes, SCHEMES_SEPARATOR, false);
				while (tokenizer.hasMoreTokens()) {
					locationSchemes.add(tokenizer.nextToken());
				}				
			}					
		}

		/** Creates new wrapper instance from existing one */
		protected ComponentProcessorWrapper(ImageBuilderExtensionWrapper<ComponentProcessor> wrapper,
				Map<String, Object> parameters) throws CoreException {
			super(wrapper, parameters);
			// The cast assumes the source was built by this class. The copy shares the same
			// locationSchemes set object instead of getting its own set.
			this.componentType = ((ComponentProcessorWrapper) wrapper).componentType;
			this.locationSchemes = ((ComponentProcessorWrapper) wrapper).locationSchemes;
		}

		@Override
		protected ImageBuilderExtensionWrapper<ComponentProcessor> copy(
				Map<String, Object> parameters) throws CoreException {								
			return new ComponentProcessorWrapper(this, parameters);
		}

		public IStatus begin(ImageDescription description,
				Map<String, Object> parameters, IProgressMonitor monitor) {
			// The ComponentProcessor methods here declare no checked exception, so a CoreException
			// from getDelegate is rethrown unchecked.
			try {
				return this.getDelegate().begin(description, parameters, monitor);
			} catch (CoreException e) {
				// should never happen - delegate should be loaded successfully
				throw new IllegalStateException(e);
			}
		}

		public Map<String, Object> prepareComponent(Component component, Map<String, Object> parameters, IProgressMonitor monitor) {
			try {
				return this.getDelegate().prepareComponent(component, parameters, monitor);
			} catch (CoreException e) {
				// should never happen - delegate should be loaded successfully
				throw new IllegalStateException(e);
			}
		}

		public IStatus end(ImageDescription description, Map<String, Object> parameters,
				IProgressMonitor monitor) {
			try {
				return this.getDelegate().end(description, parameters, monitor);
			} catch (CoreException e) {
				// should never happen - delegate should be loaded successfully
				throw new IllegalStateException(e);
			}
		}
		
		public ComponentBase loadComponent(ComponentBase data) {
			try {
				return this.getDelegate().loadComponent(data);
			} catch (CoreException e) {
				// should never happen - delegate should be loaded successfully
				throw new IllegalStateException(e);
			}
		}						
	}

	private static final String TYPE_ATTR                     = "type";
	private static final String SCHEMES_ELEMENT               = "schemes";	
	private static final String SCHEMES_SEPARATOR             = ",";	
	
	/** Component processors extension point name. */
	private static final String PROCESSORS_EXT_POINT = 
		"com.zalnoren.tools.builder.core.processors";
	/** The default successful status for component processors. */
	private static final Map<String, Object> RESULT_OK;
	static {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS);			
		RESULT_OK = Collections.unmodifiableMap(map);
	}
	
	/** List with the installed component processors. */
	private List<ProcessorsManager.ComponentProcessorWrapper> processors;
	/** The component processors used by default. */	
	private ComponentProcessor defaultProcessor;
	/** The managers of the image builders that are not disposed, the newest last. */
	private static final List<ProcessorsManager> live = new ArrayList<ProcessorsManager>();
	
	/**
	 * Creates new component processor manager.
	 * 
	 * @param pluginRegistry the registry to search for extensions
	 * @param spi the ImageBuilderSPI delegate used by the builders
	 * @param platformLocation the location of the installed platform
	 */
	public ProcessorsManager(IExtensionRegistry pluginRegistry, ImageBuilderSpi spi, String platformLocation) {
		super(pluginRegistry, PROCESSORS_EXT_POINT, "processor", spi, platformLocation);		
		synchronized (live) {
			live.add(this);
		}
	}

	/**
	 * Returns the installed processors of the current image builder, without those of subsystems
	 * (which delegate to these), or an empty list when no builder exists.
	 */
	public static List<ComponentProcessorWrapper> getProcessors() {
		ProcessorsManager manager;
		synchronized (live) {
			manager = live.isEmpty() ? null : live.get(live.size() - 1);
		}
		List<ComponentProcessorWrapper> result = new ArrayList<ComponentProcessorWrapper>();
		if (manager != null) {
			for (ComponentProcessorWrapper wrapper : manager.listExtensionWrappers()) {
				if (!"com.zalnoren.tools.builder.subsystem".equals(wrapper.componentType)) { //$NON-NLS-1$
					result.add(wrapper);
				}
			}
		}
		return result;
	}

	@Override
	public void dispose() {
		synchronized (live) {
			live.remove(this);
		}
		super.dispose();
	}

	public void initialize(ImageBuilderSpi builderSpi, 
			Map<String, Object> parameters, IProgressMonitor monitor)
			throws CoreException {
		// nothing to do
	}

	/**
	 * Stops at the first ERROR status and returns it as is, so later processors, including the
	 * default one, get no begin call. A null status counts as OK. Other non-OK statuses are
	 * combined into one status; if there are none, OK_STATUS is returned.
	 */
	public IStatus begin(ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor) {											
		List<ComponentProcessor> processors = listExtensions();
		List<IStatus> statuses = new ArrayList<IStatus>();
		for( ComponentProcessor processor : processors ) {
			IStatus status = processor.begin(description, parameters, monitor);
			if( status == null ) {
				status = Status.OK_STATUS;
			}
			if (status.matches(IStatus.ERROR)) {
				return status;
			}
			if( !status.isOK() ) {
				statuses.add(status);
			}
		}
		if (statuses.size() > 0) {
			return BuilderPlugin.newStatus(null, null, statuses);
		}
		return Status.OK_STATUS;
	}

	public Map<String, Object> prepareComponent(Component component,
			Map<String, Object> parameters, IProgressMonitor monitor) {
		ComponentProcessor processor = findProcessor(component);
		
		Map<String, Object> result = processor.prepareComponent(
			component, parameters, monitor);
		
		// A null result is replaced by the shared RESULT_OK map, which is unmodifiable, so callers
		// must not write into what this method returns.
		if( result == null ) {
			result = RESULT_OK;
		}		
		return result;
	}

	public ComponentBase loadComponent(ComponentBase data) {
		String locationScheme = null;
		String componentLocation = data.getLocation();
		// A scheme is looked up only when the location contains ':'. Otherwise the scheme stays
		// null, and any processor of the matching type qualifies.
		if (componentLocation != null && componentLocation.indexOf(':') != -1) {
			locationScheme = ModelHelper.getScheme(componentLocation);			
		}
		ComponentProcessor processor = findProcessor(data.getType(), locationScheme);
		return processor.loadComponent(data);
	}
	
	/**
	 * Same status rules as begin: the first ERROR ends the loop, null counts as OK, and other
	 * non-OK statuses are combined.
	 */
	public IStatus end(ImageDescription description, Map<String, Object> parameters,
				IProgressMonitor monitor) {										
		List<ComponentProcessor> processors = listExtensions();
		List<IStatus> statuses = new ArrayList<IStatus>();
		for( ComponentProcessor processor : processors ) {
			IStatus status = processor.end(description, parameters, monitor);
			if( status == null ) {
				status = Status.OK_STATUS;
			}
			if (status.matches(IStatus.ERROR)) {
				return status;
			}
			if( !status.isOK() ) {
				statuses.add(status);
			}
		}
		if (statuses.size() > 0) {
			return BuilderPlugin.newStatus(null, null, statuses);
		}
		return Status.OK_STATUS;
	} 	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Initializes the list of service providers and the default component processors.
	 */
	@Override
	protected void initializeExtensionCollection() {
		// processors is also the lock object for every synchronized block, so it must be assigned
		// before any of those blocks runs.
		this.processors = new ArrayList<ComponentProcessorWrapper>();
		this.defaultProcessor = new DefaultProcessor();
	}

	/** {@inheritDoc} */
	@Override
	protected  ComponentProcessorWrapper wrapExtension(
			IConfigurationElement element, Map<String, Object> parameters, ImageBuilderSpi spi) 
				throws CoreException {	
		return new ComponentProcessorWrapper(element, parameters, spi);
	}	
	
	/** {@inheritDoc} */
	@Override
	protected ComponentProcessor getDefault() {				
		// The default processor is kept in defaultProcessor and added by listExtensions and
		// findProcessor, not through this method.
		throw new UnsupportedOperationException("Component processors doesn't have default");
	}
	
	/** {@inheritDoc} */
	@Override
	protected List<ComponentProcessorWrapper> listExtensionWrappers() {
		List<ComponentProcessorWrapper> copy = new ArrayList<ComponentProcessorWrapper>();
		// Copies under the lock so callers can iterate without holding it while addExtension runs.
		synchronized (this.processors) {			
			copy.addAll(this.processors);
		}
		return copy;
	}	
	
	/** {@inheritDoc} */
	@Override
	protected List<ComponentProcessor> listExtensions(Class<ComponentProcessor> clazz) {				
		List<ComponentProcessor> copy = new ArrayList<ComponentProcessor>();
		synchronized (this.processors) {					
			copy.addAll(this.processors);
		}						
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	protected void addExtension(ComponentProcessorWrapper wrappedExtension) {
		synchronized (this.processors) {
			this.processors.add(wrappedExtension);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void removeExtension(IConfigurationElement element)
			throws CoreException {
		// TODO: to implement 
	}
	
	/**
	 * The default processor is appended last, so begin and end always reach it after every
	 * installed processor, unless an earlier one returned an ERROR status.
	 */
	private List<ComponentProcessor> listExtensions() {
		List<ComponentProcessor> extensions = listExtensions(ComponentProcessor.class);
		extensions.add(this.defaultProcessor);
		return extensions;
	}
	
	/**
	 * Selects component processor by component type.
	 * 
	 * @param component The component to select component processor for.
	 * 
	 * @return The component processor that supports given component type or the component 
	 * processor that supports unknown type components.
	 */
	private ComponentProcessor findProcessor(Component component){
		String locationScheme = null;
		String componentLocation = component.getLocation();
		if (componentLocation != null && componentLocation.indexOf(':') != -1) {
			locationScheme = ModelHelper.getScheme(componentLocation);			
		}
		return findProcessor(component.getType(), locationScheme);
	}
	
	/**
	 * Returns the first registered wrapper whose type equals componentType and that accepts the
	 * scheme, so registration order decides ties. A null scheme, or a wrapper with no schemes,
	 * matches any scheme. Without a match the default processor is returned, even though it may
	 * not handle this type.
	 */
	private ComponentProcessor findProcessor(String componentType, String locationScheme) {
		/* NOTE: The default component processor may not respond to given component type  */		
		synchronized (this.processors) {			
			for (int i = 0, size = this.processors.size(); i < size; i++) {
				ComponentProcessorWrapper wrapper = this.processors.get(i); 
				if (	wrapper.componentType.equals(componentType) &&
						(   locationScheme == null || 
							wrapper.locationSchemes.size() == 0 ||
							wrapper.locationSchemes.contains(locationScheme) )){					
					return wrapper; // processor supports the type of the component
				}
			}
		}		
		return this.defaultProcessor;
	}	
}
