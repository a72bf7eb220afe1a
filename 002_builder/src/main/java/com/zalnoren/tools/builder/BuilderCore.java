package com.zalnoren.tools.builder;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.core.internal.RuntimeClasspathVariableInitializer;
import com.zalnoren.tools.builder.core.internal.builder.ImageBuilderImpl;
import com.zalnoren.tools.builder.event.ImageBuilderEvent;
import com.zalnoren.tools.builder.event.ImageBuilderListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.ClasspathVariableInitializer;

/** 
 * Provides access to the Image Builder, capable to generate a platform image. 
 */
public final class BuilderCore {
	/*
	 * Job scheduling rule for image builder operations
	 */
	private final static ISchedulingRule		SINGLETON_RULE			= new ISchedulingRule() {
																			// Only the rule itself conflicts, so every switch
																			// and retrieval that uses SINGLETON_RULE runs one at
																			// a time, and no other rule is ever blocked by it.
																			public boolean isConflicting(ISchedulingRule rule) {
																				if (rule == this) {
																					return true;
																				}
																				return false;
																			}

																			// Identity containment lets a thread that already
																			// holds the rule begin it again.
																			// retrieveDefaultBuilderSync holds it while
																			// doSetDefaultBuilder calls beginRule on it a second
																			// time.
																			public boolean contains(ISchedulingRule rule) {
																				if (rule == this) {
																					return true;
																				}
																				return false;
																			}
																		};

    /** List of Image Builder listeners. */
    private static List<ImageBuilderListener>   listeners 				= new ArrayList<ImageBuilderListener>();

    /** The default Image Builder. */
    private static ImageBuilderImpl             defaultBuilder;
   
    /**
     * Previous failure during sync initialization if any.
     */
    private static volatile CoreException       initializationFailure;

    /**
     * Returns the default OSGi Runtime location. 
     * 
     * @return The default OSGi Runtime location or <code>null</code> if not found.
     */
    public static String getDefaultRuntimeLocation() {
    	return BuilderPlugin.getDefaultRuntimeLocation();
    }
    
    /**
     * Returns the current OSGi Runtime location. 
     * 
     * @return The current OSGi Runtime location or <code>null</code> if not found.
     */
    public static String getCurrentRuntimeLocation() {
    	return BuilderPlugin.getRuntimeLocation();
    }
    
    public static IPath getBaseDir() {
    	return BuilderPlugin.getBaseDir();
    }
    
    /**
     * Creates an instance of the OSGi image builder, associated with the provided runtime.
     * 
     * @param osgiRuntimeLocation the root location of OSGi runtime, or <code>null</code> to use the current one
     * @return an instance of the image builder, associated with the provided runtime
     * 
     * @throws CoreException if a fatal error occurred when creating the builder impl
     */
    public static ImageBuilder createBuilder(String osgiRuntimeLocation, IProgressMonitor monitor) throws CoreException {
    	if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
    	
    	// A null location falls back to the saved runtime location. If that is also null, creation
    	// fails with OSGI_RUNTIME_LOCATION_NOT_SET.
    	if (osgiRuntimeLocation == null) {
    		osgiRuntimeLocation = BuilderPlugin.getRuntimeLocation();
        	if (osgiRuntimeLocation == null) {
    			throw BuilderPlugin.newException(IStatus.ERROR, ErrorCodes.OSGI_RUNTIME_LOCATION_NOT_SET, "OSGi Runtime location is not set", null);
    		}
    	}
    	
		ImageBuilderImpl newBuilder = new ImageBuilderImpl(osgiRuntimeLocation);
		newBuilder.initialize(monitor);
		// A canceled initialization never returns a builder; the caller gets a CoreException with
		// CANCEL severity.
		if (monitor.isCanceled()) {
			throw BuilderPlugin.newException(IStatus.CANCEL, "Image Builder initialization has been canceled", null);
		}
        return newBuilder;
    }

	/**
	 * Sets the global Image Builder, saves its runtime location and notifies all listeners.
	 * The previous builder, if any, is disposed.
	 * 
	 * @param newBuilder The new Image Builder or <code>null</code> to reset the current one.
	 * @throws CoreException if something goes wrong.
	 */
	public static void setDefaultBuilder(ImageBuilder newBuilder) throws CoreException {
		doSetDefaultBuilder(newBuilder, true);
		
		// After a normal return from doSetDefaultBuilder this is always true, because a null
		// builder records a failure instead.
		if (isDefaultBuilderInitialized()) {
			ClasspathVariableInitializer initializer = new RuntimeClasspathVariableInitializer();
			initializer.initialize("MBS_ROOT");
		}
	}
	
	/**
	 * Initialized means either a builder or a remembered failure is present. Both being null means
	 * nothing has been attempted yet.
	 */
	private static boolean isDefaultBuilderInitialized() {
		if (defaultBuilder != null || initializationFailure != null) {
			return true;
		}
		return false;
	}

	/**
	 * The last phase reached tells the finally block how much to roll back.
	 */
	private enum SwitchBuilderOperationPhase {
		BEGIN,
		LOCATION_SAVED,
		LOCATION_EVENT_FIRED,
		BUILDER_SAVED,
		EVENT_FIRED,
		END
	}

	private static void doSetDefaultBuilder(ImageBuilder newBuilder, boolean persistLocation) throws CoreException {
		// A null builder before any initialization still proceeds, so that a failure gets
		// recorded.
		if (isDefaultBuilderInitialized() && newBuilder == defaultBuilder) {
			return;
		}
        
		// Only ImageBuilderImpl is accepted, because it is stored in defaultBuilder.
		if (newBuilder != null && !(newBuilder instanceof ImageBuilderImpl)) {
			throw BuilderPlugin.newException(IStatus.ERROR, "Failed to set new global Image Builder, because its type was not recognized: " + newBuilder.getClass().toString(), null);
		}
		
		ImageBuilderImpl newBuilderImpl = (ImageBuilderImpl) newBuilder;
        
        SwitchBuilderOperationPhase phase = SwitchBuilderOperationPhase.BEGIN;
        String oldLocation = null;
        ImageBuilderImpl oldBuilder = null;
        // Snapshot of the failure, restored if the switch is rolled back.
        CoreException oldLocationException = initializationFailure;
        String newRuntimeLocation = newBuilder != null ? newBuilder.getLocation() : null;
        // The finally block runs on success too. Reaching END is what disposes the old builder.
        try {
			// switch operations must be synchronized
			Job.getJobManager().beginRule(SINGLETON_RULE, null);
			
			if (persistLocation) {
				oldLocation = BuilderPlugin.saveRuntimeLocation(newRuntimeLocation);
				phase = SwitchBuilderOperationPhase.LOCATION_SAVED;
				// 1: runtime location set
				fireEvent(new ImageBuilderEvent(1, newRuntimeLocation));
			}
			
			// This is set even without persisting, so a later failure reaches the location case,
			// which acts only when persistLocation is true.
			phase = SwitchBuilderOperationPhase.LOCATION_EVENT_FIRED;
			
	        oldBuilder = defaultBuilder;
	        defaultBuilder = newBuilderImpl;
			// Clearing the builder records OSGI_RUNTIME_LOCATION_NOT_SET, so
			// retrieveDefaultBuilderSync rethrows it instead of creating a builder.
			initializationFailure = newBuilderImpl != null ? null : BuilderPlugin.newException(IStatus.ERROR, ErrorCodes.OSGI_RUNTIME_LOCATION_NOT_SET, "OSGi Runtime location is not set", null);
			phase = SwitchBuilderOperationPhase.BUILDER_SAVED;
			
			// 2: default builder set
			fireEvent(new ImageBuilderEvent(2, newBuilderImpl));
			
			// Any exit before this point keeps the previous builder alive and undoes the switch.
			phase = SwitchBuilderOperationPhase.END;
        } finally {
			try {
				// Cases fall through on purpose: BUILDER_SAVED also restores the old location.
				switch (phase) {
				case BUILDER_SAVED:
					// restore last builder
					defaultBuilder = oldBuilder;
					initializationFailure = oldLocationException;
				case LOCATION_SAVED: 
				case LOCATION_EVENT_FIRED:
					if (persistLocation) {
						// restore last location key
						BuilderPlugin.saveRuntimeLocation(oldLocation);
						// notify listeners about the restored location
						if (phase == SwitchBuilderOperationPhase.LOCATION_EVENT_FIRED) {
							fireEvent(new ImageBuilderEvent(1, oldLocation));
						}
					}
					break;
				case END:
					// The old builder is disposed only after the new one is stored and announced.
					// The early return keeps the current builder from being disposed when it is
					// set again.
					if (oldBuilder != null) {
						oldBuilder.dispose();
					}
				case EVENT_FIRED: 
				case BEGIN: 
				default:
					break;
				}
			} finally {
				// The rule is released even if the rollback throws.
				Job.getJobManager().endRule(SINGLETON_RULE);
			}
		}
	}
    
	/**
	 * Returns the current global Image Builder.
	 * 
	 * @return the current global Image Builder or <code>null</code>
	 */
    public static ImageBuilder getDefaultBuilder() {
    	return defaultBuilder;
    }
    
    /**
     * Callback, used for handling the result of
     * {@link BuilderCore#retrieveDefaultBuilderAsync(com.zalnoren.tools.builder.BuilderCore.OperationCallback)}.
     */
    public static interface OperationCallback<T> {
    	/**
    	 * Handles the result of an operation
    	 */
    	void handleResult(final T result);
    	/**
    	 * Handles a possible error which occurred during the operation
    	 */
    	void handleError(CoreException error);
    }
    
	/**
	 * Used to initialize asynchronously the default image builder
	 * @param callback receives the builder or the initialization error
	 */
	public static void retrieveDefaultBuilderAsync(final OperationCallback<ImageBuilder> callback) {
		Job retrieveOp = new Job("Initializing Image Builder") {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ImageBuilder result = retrieveDefaultBuilderSync(monitor);
					callback.handleResult(result);
				} catch (CoreException e) {
					callback.handleError(e);
				}
				// Errors from the operation go through the callback. The done listener reports
				// only non-OK job results, such as a job canceled before it ran.
				return Status.OK_STATUS;
			}
		};
		// Sharing the rule makes the job wait for any switch in progress.
		retrieveOp.setRule(SINGLETON_RULE);
		retrieveOp.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				IStatus result = event.getResult();
				if (!result.isOK()) {
					callback.handleError(BuilderPlugin.newException(result));
				}
			}
		});
		retrieveOp.schedule();
	}
	
	/**
	 * Initializes the default image builder synchronously, blocking until other
	 * initialization finishes. Use only with caution!
	 * @param monitor progress monitor for the operation
	 * @return the default image builder
	 * @throws CoreException if the initialization fails
	 */
	public static ImageBuilder retrieveDefaultBuilderSync(IProgressMonitor monitor) throws CoreException {
		// The monitor must not be null here, unlike in createBuilder.
		monitor.setTaskName("Waiting for other initialization to finish...");
		IJobManager manager = Job.getJobManager();
		try {
			manager.beginRule(SINGLETON_RULE, monitor);
			// A remembered failure is rethrown without retrying. Only setDefaultBuilder with a
			// builder clears it.
			if (initializationFailure != null) {
				throw initializationFailure;
			}
				
			monitor.setTaskName("Initializing default OSGi Runtime");
			if (getDefaultBuilder() == null) {
				ImageBuilder newBuilder = createBuilder(null, monitor);
				// The location is not persisted again, since it was read from the saved location.
				doSetDefaultBuilder(newBuilder, false);
			}
			return getDefaultBuilder();
		} catch (CoreException e) {
			// remember the failure for subsequent calls, unless it was a cancellation
			if (e.getStatus().getSeverity() != IStatus.CANCEL) {
				initializationFailure = e;
			}
			throw e;
		} finally {
			manager.endRule(SINGLETON_RULE);
		}
	}

    /**
     * Adds an image builder listener.
     * 
     * @param listener The listener to be added.
     */
    public static void addImageBuilderListener(ImageBuilderListener listener) {
        synchronized (listeners) {
            // Duplicate listeners are ignored.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes an image builder listener.
     * 
     * @param listener The listener to be removed.
     */
    public static void removeImageBuilderListener(ImageBuilderListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Informs all listeners that the certificate can be refreshed. 
     */
	public static void fireRefreshCertificateInfo() {
		// 3: refresh certificate info
		fireEvent(new ImageBuilderEvent(3, null));
	}
    
    /**
     * Fires {@link ImageBuilderEvent} to the registered listeners.
     * 
     * @param event The event to be fired.
     */
    private static void fireEvent(ImageBuilderEvent event) {
    	ImageBuilderListener[] listeners;
        // The listeners are copied under the lock. Handlers then run without holding it, and may
        // add or remove listeners during dispatch.
        synchronized (BuilderCore.listeners) {
        	if (BuilderCore.listeners.size() == 0) {
        		return;
        	}
        	listeners = BuilderCore.listeners.toArray(new ImageBuilderListener[BuilderCore.listeners.size()]);
        }
        for (ImageBuilderListener listener : listeners) {
        	try {
        		// A failing listener is logged and does not stop the others or the caller.
        		listener.handle(event);
        	} catch (Throwable t) {
        		BuilderPlugin.error("Failed to notify " + listener + " for event " + event, t);
        	}
        }
    }

    private BuilderCore() {
    	// not for instantiation
    }
}
