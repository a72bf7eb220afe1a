package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.spi.ImageBuilderExtension;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The builder implementation from the extension point delegating all calls to
 * the builder extension point implementation.
 * 
 * @param <T> the subclass type
 */
public abstract class ImageBuilderExtensionWrapper<T extends ImageBuilderExtension> implements
    ImageBuilderExtension {

    /**
     * Attribute naming the implementation class. It is checked in the constructor and instantiated
     * in getDelegate.
     */
    private static final String CLASS_ATTR = "class"; //$NON-NLS-1$

    private final IConfigurationElement element;

    /**
     * Created lazily under the wrapper's lock; stays null until first use.
     */
    private T delegate;

    /**
     * Set on instantiation failure or by dispose. Once set, every getDelegate call rethrows this
     * same exception.
     */
    private CoreException error;

    private final Map<String, Object> parameters;

    private final ImageBuilderSpi spi;

    /**
     * Constructs an extension wrapper instance.
     * 
     * @param element of the extension point from the plug-in manifest file
     * @param parameters the parameters (builder and template generation
     *            information)
     * @param spi the builder SPI which manages resources and delegates logging
     * @throws CoreException if a failure occurs
     */
    protected ImageBuilderExtensionWrapper(
        IConfigurationElement element,
        Map<String, Object> parameters,
        ImageBuilderSpi spi) throws CoreException {
        // Rejecting here means no wrapper exists that could not at least attempt instantiation.
        if (element.getAttribute(CLASS_ATTR) == null) {
            throw BuilderPlugin.newException(IStatus.ERROR,
                "Image builder extensions must specify 'class' attribute", null); //$NON-NLS-1$
        }
        if (parameters == null) {
            // Null parameters become an immutable empty map, so the delegate never receives null.
            parameters = Collections.emptyMap();
        }

        this.spi = spi;
        this.element = element;
        this.parameters = parameters;
    }

    /**
     * Constructs an extension wrapper instance by copying all information from
     * another extension wrapper.
     * 
     * @param wrapper the extension wrapper containing the important information
     * @param parameters the parameters (builder and template generation
     *            information)
     * @throws CoreException if a failure occurs
     */
    protected ImageBuilderExtensionWrapper(
        ImageBuilderExtensionWrapper<T> wrapper,
        Map<String, Object> parameters) throws CoreException {
        // Delegate and error are not copied, so the copy starts uninitialized. Parameters are
        // taken as given, without the null check of the other constructor.
        this.element = wrapper.element;
        this.spi = wrapper.spi;
        this.parameters = parameters;
    }

    /**
     * Initializes an extension instance.
     * 
     * @param monitor the progress monitor
     * @throws CoreException if a failure occurs
     */
    public void initializeExtension(IProgressMonitor monitor) throws CoreException {
        // Just instantiates the delegate
        getDelegate(monitor);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Cannot call initialize method on a extension wrapper, because it should
     * be automatically initialized.
     */
    public void initialize(
        ImageBuilderSpi builderSpi,
        Map<String, Object> parameters,
        IProgressMonitor monitor) throws CoreException {
        // Initialization happens only through getDelegate, which supplies the SPI and parameters.
        throw new UnsupportedOperationException(
            "Calling initialize method is automatically done by the wrapper."); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void dispose() {
        try {
            // A delegate that was never created is not instantiated just to dispose it.
            if (this.delegate != null) {
                try {
                    this.delegate.dispose();
                } catch (Throwable t) {
                    BuilderPlugin.warning("Image Builder extension threw exception when disposed", t); //$NON-NLS-1$
                }
            }
        } finally {
            // Set in finally so the wrapper is unusable after dispose whatever the delegate did.
            // This also applies when no delegate was ever created.
            error = BuilderPlugin.newException(IStatus.ERROR,
                "Tried to use image builder extension, which was disposed", null); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        IConfigurationElement other;
        // Accepting a bare configuration element lets removeExtension find a wrapper by element.
        // Any other type throws ClassCastException rather than returning false.
        if (object instanceof ImageBuilderExtensionWrapper) {
            other = ((ImageBuilderExtensionWrapper<?>) object).element;
        } else if (object instanceof IConfigurationElement) {
            other = (IConfigurationElement) object;
        } else {
            throw new ClassCastException(object.getClass().getName());
        }
        return element.equals(other);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Consistent with equals between wrappers, which compare only elements.
        return element.hashCode();
    }

    /**
     * Gets a newly instantiated extension or a previously instantiated one.
     * 
     * @return a newly instantiated extension or a previously instantiated one
     * @throws CoreException if a failure occurs
     */
    protected T getDelegate() throws CoreException {
        return getDelegate(null);
    }

    /**
     * Gets a newly instantiated extension or a previously instantiated one
     * associated with the specified progress monitor.
     * 
     * @param monitor the progress monitor
     * @return a newly instantiated extension or a previously instantiated one
     *         associated with the specified progress monitor
     * @throws CoreException if a failure occurs
     */
    protected T getDelegate(IProgressMonitor monitor) throws CoreException {
        // Same monitor as dispose, so disposal cannot interleave with instantiation.
        synchronized (this) {
            try {
                if (delegate == null && error == null) {
                    try {
                        @SuppressWarnings("unchecked")
                        T initializedDelegate = (T) element.createExecutableExtension(CLASS_ATTR);
                        // Assigned before initialize. If initialize throws and no error is
                        // recorded, later calls return this instance without retrying.
                        delegate = initializedDelegate;
                        // Pass the progress monitor if present, or new
                        // NullProgressMonitor() otherwise.
                        delegate.initialize(spi, parameters, monitor != null ? monitor
                                                                             : new NullProgressMonitor());
                    } catch (Throwable e) {
                        // A null result records nothing. If instantiation itself failed, the next
                        // call tries again.
                        CoreException ce = handleInitializationFailure(e);
                        if (ce != null) {
                            error = ce;
                        }
                    }
                }
                if (error != null) {
                    throw error;
                }
                return delegate;
            } finally {
                if (monitor != null) {
                    // done is called on every call that passes a monitor, even when the delegate
                    // already existed.
                    monitor.done();
                }
            }
        }
    }

    /**
     * Called whenever the delegate implementation cannot be instantiated. May
     * be overridden by subclass to provide attempts to repeat or workaround the
     * error.
     * <p>
     * Returning <code>null</code> means no error is recorded for the failure.
     * 
     * @param t the throwable thrown during instantiation of the builder
     * @return a similar exception than the one given thrown on attempts to get
     *         the delegate.
     */
    protected CoreException handleInitializationFailure(Throwable t) {
        // Also wraps Errors such as a class that cannot be loaded, since getDelegate catches
        // Throwable.
        return new CoreException(BuilderPlugin.newStatus(IStatus.ERROR,
            "Failed to initialize image builder extension", t)); //$NON-NLS-1$
    }

    /**
     * Constructs a new instance of the extension which is similar with this
     * wrapper.
     * 
     * @param params generator parameters
     * @return new instance of the extension which is similar with this wrapper
     * @throws CoreException on failure
     */
    protected abstract ImageBuilderExtensionWrapper<T> copy(Map<String, Object> params)
        throws CoreException;

}
