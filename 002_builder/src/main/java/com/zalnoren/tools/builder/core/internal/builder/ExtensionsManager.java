package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.spi.ImageBuilderExtension;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IRegistryEventListener;

/**
 * Container for image builder extensions.
 * 
 * @param <T> the type of image builder extension
 * @param <W> the type of image builder wrapper
 */
public abstract class ExtensionsManager<T extends ImageBuilderExtension, W extends ImageBuilderExtensionWrapper<T>>
    implements IRegistryEventListener {

    private final IExtensionRegistry registry;

    private final ImageBuilderSpi spi;

    private final String runtimeLocation;

    private final String extensionPoint;

    private final String elementsName;

    /**
     * Every access locks this list. Readers take a copy via listExtensionWrappers.
     */
    private List<W> extensions;

    /**
     * Construct an extensions manager instance.
     * 
     * @param extensionRegistry the extension registry
     * @param extensionPoint the extension location for creating the extension
     * @param elementsName the name of the extension element
     * @param spi the builder SPI which manages resources and delegates logging
     * @param runtimeLocation the OSGi Runtime path
     */
    public ExtensionsManager(IExtensionRegistry extensionRegistry, String extensionPoint,
        String elementsName, ImageBuilderSpi spi, String runtimeLocation) {
        // runtimeLocation must be non-null because it is handed to every extension as a generator
        // parameter.
        Assert.isNotNull(extensionRegistry);
        Assert.isNotNull(spi);
        Assert.isNotNull(runtimeLocation);
        Assert.isNotNull(extensionPoint);
        Assert.isNotNull(elementsName);
        this.registry = extensionRegistry;
        this.spi = spi;
        this.runtimeLocation = runtimeLocation;
        this.extensionPoint = extensionPoint;
        this.elementsName = elementsName;

        // The list must exist before the listener is registered, because registry callbacks may
        // arrive at once. The listener goes in before the initial scan so an extension added in
        // between is not missed. An element seen by both paths is added only once, since
        // addExtension rejects equal wrappers.
        initializeExtensionCollection();
        this.registry.addListener(this, extensionPoint);
        initializeExtensionsList();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Do nothing, because removing extension point does not requires any
     * action.
     */
    public void removed(IExtensionPoint[] extensionPoints) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void removed(IExtension[] extensions) {
        for (int extIdx = 0; extIdx < extensions.length; extIdx++) {
            IExtension ext = extensions[extIdx];
            // Only extensions of this point are handled. Their elements are further filtered by
            // element name.
            if (extensionPoint.equals(ext.getExtensionPointUniqueIdentifier())) {
                removeExtensions(ext.getConfigurationElements());
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Do nothing, because on adding a extension point, there is no associated
     * extension.
     */
    public void added(IExtensionPoint[] extensionPoints) {
        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    public void added(IExtension[] extensions) {
        for (int extIdx = 0; extIdx < extensions.length; extIdx++) {
            IExtension ext = extensions[extIdx];
            if (extensionPoint.equals(ext.getExtensionPointUniqueIdentifier())) {
                addExtensions(ext.getConfigurationElements());
            }
        }
    }

    /**
     * Gets the first registered builder extension or <code>null</code> if no
     * extension is registered.
     * 
     * @return the first registered builder extension or <code>null</code> if
     *         no extension is registered
     */
    @SuppressWarnings("unchecked")
    protected T getDefault() {
        ImageBuilderExtensionWrapper defaultExtension;
        synchronized (extensions) {
            // Index 0 is the earliest added wrapper. The cast to T relies on the wrapper type
            // implementing T, as the customizer wrapper does.
            defaultExtension = extensions.size() > 0 ? extensions.get(0) : null;
        }
        return (T) defaultExtension;
    }

    /**
     * Copies and returns all the builder extension extensions registered in
     * this container.
     * 
     * @return a new list containing all the builder extension extensions
     *         registered in this container
     */
    protected List<W> listExtensionWrappers() {
        // Copy taken under the lock so callers iterate without holding it and without concurrent
        // modification.
        List<W> c = new ArrayList<W>();
        synchronized (extensions) {
            c.addAll(extensions);
        }
        return c;
    }

    /**
     * Copies and returns all the builder extension extensions registered in
     * this container.
     * 
     * @param extensionClass the class of the builder extension
     * @return a new list containing all the builder extension extensions
     *         registered in this container
     */
    protected List<T> listExtensions(Class<T> extensionClass) {
        List<W> extensionWrappers = listExtensionWrappers();
        List<T> c = new ArrayList<T>();
        for (W w : extensionWrappers) {
            // Throws ClassCastException for a wrapper that does not implement extensionClass.
            c.add(extensionClass.cast(w));
        }
        return c;
    }

    /**
     * Initializes the extension collection.
     */
    protected void initializeExtensionCollection() {
        // Called from the constructor before subclass fields are assigned. An override must not
        // rely on them and must leave a non-null list.
        extensions = new ArrayList<W>();
    }

    /**
     * Initializes the newly registered builder extension extension.
     * 
     * @param toBeInitialized the extension to initialize
     * @param monitor the progress monitor
     * @throws CoreException on failure
     */
    public void initializeExtension(ImageBuilderExtension toBeInitialized, IProgressMonitor monitor)
        throws CoreException {
        // Only wrappers can be initialized here; any other ImageBuilderExtension is rejected.
        if (toBeInitialized instanceof ImageBuilderExtensionWrapper<?>) {
            ((ImageBuilderExtensionWrapper<?>) toBeInitialized).initializeExtension(monitor);
        } else {
            throw new IllegalArgumentException("Unsupported image builder extension type: " //$NON-NLS-1$
                + toBeInitialized.getClass());
        }
    }

    /**
     * Initialize all image builder extensions.
     * 
     * @param monitor the progress monitor
     * @throws CoreException on failure
     */
    public void initializeExtensions(IProgressMonitor monitor) throws CoreException {
        List<W> extensionsList = listExtensionWrappers();
        for (W wrapper : extensionsList) {
            // The first failure propagates and leaves later wrappers uninitialized. A wrapper that
            // failed keeps rethrowing its recorded error.
            initializeExtension(wrapper, monitor);
        }
    }

    /**
     * Disposes the manager removing the register listener and disposing all
     * image builder extensions.
     */
    public void dispose() {
        // The listener is removed first so no extension is added while wrappers are disposed.
        // Wrappers stay in the list, and using one afterwards throws.
        registry.removeListener(this);

        List<W> extensionsList = listExtensionWrappers();
        for (W wrapper : extensionsList) {
            wrapper.dispose();
        }
    }

    /**
     * Initializes the builder extension extension list.
     */
    private void initializeExtensionsList() {
        addExtensions(registry.getConfigurationElementsFor(extensionPoint));
    }

    /**
     * Adds new extensions for the provided configuration elements.
     * 
     * @param configs the configurations of the extensions to add
     */
    protected void addExtensions(IConfigurationElement[] configs) {
        for (int j = 0; j < configs.length; j++) {
            IConfigurationElement ce = configs[j];
            if (elementsName.equals(ce.getName())) {
                try {
                    // Failures are logged per element so one bad extension does not block the
                    // others.
                    addExtension(ce);
                } catch (CoreException e) {
                    BuilderPlugin.error("Failed to process image builder extension", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Removes extensions for the provided configuration elements.
     * 
     * @param configs the configurations of the extensions to remove
     */
    protected void removeExtensions(IConfigurationElement[] configs) {
        // Find image builder extension to remove
        for (int j = 0; j < configs.length; j++) {
            IConfigurationElement ce = configs[j];
            if (elementsName.equals(ce.getName())) {
                try {
                    removeExtension(ce);
                } catch (CoreException e) {
                    BuilderPlugin.error("Failed to process image builder extension", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Adds new extension for the provided configuration element.
     * 
     * @param ce the configuration of the extension to add
     * @throws CoreException if a failure occurs
     */
    protected void addExtension(IConfigurationElement ce) throws CoreException {
        W toAdd = wrapExtension(ce, getGeneratorParameters(), spi);
        // A subclass may return null to skip an element.
        if (toAdd == null) {
            return;
        }
        addExtension(toAdd);
    }

    /**
     * Adds new extensions for the provided extension wrapper.
     * 
     * @param toAdd extension wrapper
     */
    protected void addExtension(W toAdd) {
        synchronized (extensions) {
            // Equality is by configuration element, so the same element is never wrapped twice.
            if (!extensions.contains(toAdd)) {
                extensions.add(toAdd);
            }
        }
    }

    /**
     * Wraps the instance with the corresponding creator/wrapper instance
     * 
     * @param ce the configuration element
     * @param params generator configuration parameters
     * @param theSpi current image builder SPI
     * @return new instance of extension
     * @throws CoreException if a failure occurs
     */
    protected abstract W wrapExtension(
        IConfigurationElement ce,
        Map<String, Object> params,
        ImageBuilderSpi theSpi) throws CoreException;

    /**
     * Removes an extension for the provided configuration element.
     *
     * @param ce the configuration of the extensions to remove
     * @throws CoreException if a failure occurs
     */
    protected void removeExtension(IConfigurationElement ce) throws CoreException {
        W removed = null;
        synchronized (extensions) {
            // The wrapper's equals accepts configuration elements, so compare from the wrapper side
            int idx = -1;
            for (int i = 0; i < extensions.size(); i++) {
                if (extensions.get(i).equals(ce)) {
                    idx = i;
                    break;
                }
            }
            // At most one wrapper per element exists, so removing the first match is enough.
            if (idx != -1) {
                removed = extensions.remove(idx);
            }
        }
        if (removed != null) {
            removed.dispose();
        }
    }

    /**
     * Builds a map of parameters that are needed by the builder and template
     * generation.
     * 
     * @return the generator parameters
     */
    private Map<String, Object> getGeneratorParameters() {
        // A fresh map per wrapper, so changes made by one extension never reach another's
        // parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        // OSGi Runtime location
        params.put("com.zalnoren.tools.builder.runtimeLocation", runtimeLocation);
        return params;
    }
}
