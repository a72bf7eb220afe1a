package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.spi.ComponentModelCustomizer;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;

/**
 * Container for model customizer extensions.
 */
public final class CustomizersManager extends
    ExtensionsManager<ComponentModelCustomizer, CustomizersManager.ComponentModelCustomizerWrapper> {
    /**
     * Only "customizer" elements of this extension point are wrapped. Other element names are
     * skipped by ExtensionsManager.
     */
    private static final String CUSTOMIZERS_EXT_POINT = "com.zalnoren.tools.builder.core.customizers"; //$NON-NLS-1$

    /**
     * Construct a model customizers manager instance.
     * 
     * @param extensionRegistry the extension registry
     * @param spi the builder SPI which manages resources and delegates logging
     * @param runtime the OSGi Runtime path
     */
    public CustomizersManager(IExtensionRegistry extensionRegistry, ImageBuilderSpi spi,
        String runtime) {
        super(extensionRegistry, CUSTOMIZERS_EXT_POINT, "customizer", spi, runtime);
    }

    /**
     * Give a opportunity of adjusting the component model
     * 
     * @param component the model of the component
     * @param description the image description model associated with the
     *            component model
     */
    public void initializeComponent(
        ComponentModel component,
        ImageDescriptionModel description) {
        // Works on a snapshot, so extensions added or removed meanwhile do not disturb the loop.
        // Customizers run in registration order, and an IllegalStateException from one stops the
        // rest.
        List<ComponentModelCustomizerWrapper> customizers = listExtensionWrappers();
        for (ComponentModelCustomizerWrapper wrapper : customizers) {
            wrapper.initializeComponent(component, description);
        }
    }

    /**
     * Contribute a list of boot.ini options, if supported.
     * 
     * @return list of boot.ini options bestowed by all customizers or an empty
     *         list
     */
    public List<String> getBootInis() {
        List<String> bootInis = new ArrayList<String>();
        List<ComponentModelCustomizerWrapper> customizers = listExtensionWrappers();
        for (ComponentModelCustomizerWrapper wrapper : customizers) {
            // Null means this customizer contributes nothing. Duplicates across customizers are
            // kept, in customizer order.
            List<String> wrapperBootInis = wrapper.getBootInis();
            if (wrapperBootInis != null) {
                bootInis.addAll(wrapperBootInis);
            }
        }
        return bootInis;
    }

    /**
     * {@inheritDoc}
     */
    protected ComponentModelCustomizerWrapper wrapExtension(
        IConfigurationElement ce,
        Map<String, Object> params,
        ImageBuilderSpi spi) throws CoreException {
        // Never returns null, so every matching element becomes a wrapper. A missing class
        // attribute throws instead.
        return new ComponentModelCustomizerWrapper(ce, params, spi);
    }

    /**
     * Wrapper for model customizer extensions.
     */
    public class ComponentModelCustomizerWrapper extends
        ImageBuilderExtensionWrapper<ComponentModelCustomizer> implements ComponentModelCustomizer {

        /**
         * Constructs a model customizer wrapper instance.
         * 
         * @param element of the extension point from the plug-in manifest file
         * @param params the parameters (builder and template generation
         *            information)
         * @param spi the builder SPI which manages resources and delegates
         *            logging
         * @throws CoreException if a failure occurs
         */
        public ComponentModelCustomizerWrapper(
            IConfigurationElement element,
            Map<String, Object> params,
            ImageBuilderSpi spi) throws CoreException {
            // The delegate customizer is created lazily on first use, not here.
            super(element, params, spi);
        }

        /**
         * Constructs a model customizer wrapper instance by copying all
         * information from another model customizer wrapper.
         * 
         * @param ecmcw the model customizer wrapper containing the important
         *            information
         * @param params the parameters (builder and template generation
         *            information)
         * @throws CoreException if a failure occurs
         */
        protected ComponentModelCustomizerWrapper(ComponentModelCustomizerWrapper ecmcw,
            Map<String, Object> params) throws CoreException {
            // Shares the element and SPI but not the delegate or recorded error, so the copy
            // instantiates its own customizer.
            super(ecmcw, params);
        }

        /**
         * Give a opportunity of adjusting the component model
         * 
         * @param model the model of the component
         * @param image the image description model associated with the
         *            component model
         */
        public void initializeComponent(ComponentModel model, ImageDescriptionModel image) {
            try {
                // These methods declare no checked exception, so a failed or disposed delegate
                // surfaces as IllegalStateException. The recorded error is rethrown on every later
                // call.
                getDelegate().initializeComponent(model, image);
            } catch (CoreException e) {
                throw new IllegalStateException("Model customizer is not initialized properly", e); //$NON-NLS-1$
            }
        }

        /**
         * {@inheritDoc}
         */
        protected ImageBuilderExtensionWrapper<ComponentModelCustomizer> copy(
            Map<String, Object> params) throws CoreException {
            return new ComponentModelCustomizerWrapper(this, params);
        }

        /**
         * Contribute a list of boot.ini options, if supported.
         * 
         * @return list of boot.ini options bestowed by the customizer or an
         *         empty list
         */
        public List<String> getBootInis() {
            try {
                return getDelegate().getBootInis();
            } catch (CoreException e) {
                throw new IllegalStateException("Model customizer is not initialized properly", e); //$NON-NLS-1$
            }
        }
    }
}
