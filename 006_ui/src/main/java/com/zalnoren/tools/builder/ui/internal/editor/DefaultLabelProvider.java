/*
 * Labels model components using providers contributed to the labelProviders extension point, and
 * falls back to the inherited OSGi labels when none applies. Contributions are loaded once into a
 * static list shared by all instances. Each instance maps every supported class to its provider
 * and, for each element class, picks the most specific registered class the element is assignable
 * to. That choice is cached per element class, including a miss.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.spi.ComponentLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;

/**
 * Represents the default label provider for model components.
 */
public final class DefaultLabelProvider extends OSGILabelProvider {

	/** Cache */
	private static List<ComponentLabelProvider> extensions;
	
	/** Map of class to provider */
	private final Map<Class, ComponentLabelProvider> providers;
	/**
	 * Maps an element's concrete class to its resolved provider; a null value records that none
	 * matched, and containsKey tells that apart from a class not yet looked up.
	 */
	private final Map<Class, ComponentLabelProvider> cache;
	
	/**
	 * Creates a new DefaultLabelProvider object.
	 */
	public DefaultLabelProvider() {
		List<ComponentLabelProvider> extensions = getExtLabelProviders();
		providers = new HashMap<Class, ComponentLabelProvider>();
		for (ComponentLabelProvider provider : extensions) {
			Class[] classes = provider.getSupportedClasses();
			for (Class c: classes) {
				// When two providers claim the same class, the one later in the extension list
				// wins.
				providers.put(c, provider);
			}
		}
		cache = new HashMap<Class, ComponentLabelProvider>();
	}

	@Override
	public Image getImage(Object element) {
		ComponentLabelProvider provider = findProvider(element);
		if (provider != null) {
			return provider.getImage(element);
		}
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		ComponentLabelProvider provider = findProvider(element);
		if (provider != null) {
			return provider.getText(element);
		}
		return super.getText(element);
	}
	
	private ComponentLabelProvider findProvider(Object element) {
		Class clazz = element.getClass();
		if (cache.containsKey(clazz)) {
			return cache.get(clazz);
		}
		Set<Class> keys = providers.keySet();
		Class matchClass = null;
		for (Class key : keys) {
			// A key replaces the current match only when it is a subtype of it. Example: for an
			// element of class C extends B extends A, with keys A and B, either order ends on B.
			// Between two unrelated matching keys, the first one iterated is kept.
			if(key.isAssignableFrom(clazz) && (matchClass == null || matchClass.isAssignableFrom(key))) {
				matchClass = key;
			}
		}
		ComponentLabelProvider provider = null;
		if (matchClass != null) {
			provider = providers.get(matchClass);
		}
		cache.put(clazz, provider);
		return provider;
	}

	/**
	 * Gets the label providers contributed through the extension point; the result is cached.
	 * 
	 * @return list of the contributed label providers
	 */
	private static synchronized List<ComponentLabelProvider> getExtLabelProviders() {
		// Synchronized so concurrent first callers build the list only once.
		if (extensions != null) {
			return extensions;
		}

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint("com.zalnoren.tools.builder.ui.labelProviders"); //$NON-NLS-1$
		
		// Only elements named labelProvider are considered.
		IConfigurationElement[] elements = extensionPoint.getConfigurationElements();
		extensions = new ArrayList<ComponentLabelProvider>();

		for (IConfigurationElement element : elements) {
			if (element.getName().equals("labelProvider")) { //$NON-NLS-1$
				try {
					String clazz = element.getAttribute("class");
					// A missing class attribute is raised as a CoreException, so it is logged like
					// a creation failure; that element is skipped and the remaining ones still
					// load.
					if (clazz == null) {
						throw Activator.newException(IStatus.ERROR, NLSMessages.DefaultLabelProvider_Missing_Class_Attribute, null);
					}
					ComponentLabelProvider extension = (ComponentLabelProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
					extensions.add(extension);
				} catch (CoreException e) {
					Activator.error(NLSMessages.DefaultLabelProvider_Initializing_Label_Provider_Exception, e);
				}
			}
		}
		return extensions;
	}
}
