package com.zalnoren.tools.rlauncher;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Plugin for the Remote Launcher
 */
public final class RLauncherPlugin extends AbstractUIPlugin implements ILaunchListener {

	/**
	 * The plugin id
	 */
	public static final String PLUGIN_ID = "com.zalnoren.tools.rlauncher"; //$NON-NLS-1$
	
	/**
	 * Indicates whether the RLauncherPlugin is to log info or not
	 */
	private static final boolean DEBUG = "true".equals( //$NON-NLS-1$
		Platform.getDebugOption(PLUGIN_ID + "/debug")); //$NON-NLS-1$
	
	/**
	 * The singleton instance of the RLauncherPlugin
	 */
	private static RLauncherPlugin plugin;
	
	/**
	 * The TargetPlatformService service tracker
	 */
	private ServiceTracker tpServiceTracker;
	
    /**
     * The constructor of the  Remote Launcher plugin
     */
    public RLauncherPlugin () {
    }

    /**
     * Order matters: the launch listener is registered before the singleton is published, and the
     * tracker is opened last. Until line 289 runs, getDefault() is null, log() drops statuses and
     * getTargetPlatformService() returns null.
     */
    @Override
    public void start (BundleContext context) throws Exception {
        super.start(context);
		tpServiceTracker = new ServiceTracker(context, ITargetPlatformService.class.getName(), null);
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
    	plugin = this;
        // Passing true tracks every registered ITargetPlatformService, not only those whose class
        // matches this bundle's import.
        tpServiceTracker.open(true);
    }
    
    /**
     * The listener is removed first so launches removed during shutdown schedule no terminate
     * jobs. Remaining remote launches are then terminated synchronously while plugin is still set,
     * so their failures still reach the log.
     */
    @Override
    public void stop (BundleContext context) throws Exception {
        DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
        terminateLaunches();
        tpServiceTracker.close();
    	plugin = null;
        super.stop(context);
    }
    
    /**
     * Returns the Remote Launcher plugin unique instance
     * 
     * @return the Remote Launcher plugin unique instance
     */
    public static RLauncherPlugin getDefault () {
    	return plugin;
    }
        
    /**
     * Logs an error message and an exception
     * 
     * @param message
     *            any custom info msg
     * @param ex
     *            occurred exception
     */
    public static void error (String message, Throwable ex) {
    	log(newStatus(IStatus.ERROR, message, ex));
    }
    
    /**
     * Logs a warning message and an exception
     * 
     * @param message
     *            any custom warning msg
     * @param ex
     *            occurred exception
     */
    public static void warning (String message, Throwable ex) {
    	log(newStatus(IStatus.WARNING, message, ex));
    }

    /**
     * Logs an IStatus object
     * 
     * @param status
     */
    public static void log (IStatus status) {
		// Statuses are silently dropped when the plugin is not started.
		RLauncherPlugin p = getDefault();
		if (p != null) {
			p.getLog().log(status);
		}
    }
    
    /**
	 * Prints a "debug" message if the plug-in debug mode is enabled and prints
	 * the passed prefix at the message start.
	 * 
	 * @param message
	 *            the "debug" message. 
	 */
	public static void debug (String message) {
		// DEBUG is read once at class load and is true only when the "<PLUGIN_ID>/debug" option is
		// exactly "true".
		if (DEBUG) {		
			System.out.println("[RLauncher] " + message); //$NON-NLS-1$
		}
	}
	
	/**
	 * Prints in the console an exception trace if the plug-in debug mode is
	 * enabled.
	 * 
	 * @param ex
	 *            an exception object holding the trace.
	 */
	public static void debug (Exception ex) {
		if (DEBUG) {
			System.out.println("[RLauncher] Exception trace:"); //$NON-NLS-1$
			ex.printStackTrace(System.out);
		}
	}	    
    
    /**
     * Creates a status object
     * 
     * @param severity
     *            the severity of the object 
     * @param message
     *            the message of the status
     * @param ex
     *            occurred exception
     * @return a new status object
     */
    public static IStatus newStatus (int severity, String message, Throwable ex) {
    	return new Status(severity, PLUGIN_ID, message, ex);
    }
    
    /**
     * Creates a CoreException object
     * 
     * @param severity
     *            the severity of the object
     * @param message
     *            the message of the status
     * @param ex
     *            occurred exception
     * @return a new CoreException object
     */
    public static CoreException newException (int severity, String message, Throwable ex) {
    	String errorMessage = null;
    	if (ex instanceof IAgentException) {
    		IAgentException cw = (IAgentException)ex;

    		// transform error code to message key: -3001 -> _3001 
    		String code = String.valueOf(cw.getErrorCode()).replace('-', '_');
    		errorMessage = NLSMessages.get(code);
    	}
    	
    	// The code's text is appended only when both parts are non-empty, e.g. "Install failed" +
    	// ". " + text; otherwise the plain message is used.
    	if (errorMessage != null && message != null && message.length() != 0) {
    		return new CoreException(newStatus(severity, 
				message + ". " + errorMessage, ex)); //$NON-NLS-1$
    	}
    	
    	// default
		return new CoreException(newStatus(severity, message, ex));
    }
    
    /**
     * Returns the current instance of the Target Platform Service
     * 
     * @return the service object of the Target Platform Service
     * @throws CoreException
     *             if there's any problem getting the service
     */
    public static ITargetPlatformService getTargetPlatformService () throws CoreException {
    	// Null is returned both when the plugin is stopped and when no service is tracked, so
    	// callers must check for null.
    	RLauncherPlugin plugin = getDefault();
    	if (plugin == null) {
    		return null;
    	}
    	
    	return (ITargetPlatformService)plugin.tpServiceTracker.getService();
    }
    
    /**
     * {@inheritDoc}
     */
    public void launchRemoved(final ILaunch launch) {
        // Only remote launches are terminated. This runs in a system Job so the launch manager's
        // callback does not block on the remote side.
        if (launch instanceof RemoteLaunch) {
            Job job = new Job ("Terminate System Job") { //$NON-NLS-1$
                protected IStatus run(IProgressMonitor monitor) {
                    monitor.beginTask ("Terminate System Job", 1);     //$NON-NLS-1$
                    try {     
                        launch.terminate();
                    } catch (DebugException e) {
                    	// A cancelled termination is reported as cancelled and is not logged as an
                    	// error.
                    	if (Status.CANCEL_STATUS.equals(e.getStatus())){
                    		return Status.CANCEL_STATUS;
                    	}
                    	RLauncherPlugin.error("Failed to terminate launch.", e); //$NON-NLS-1$ 
                    }
                    monitor.done();
                    return Status.OK_STATUS;
                }
            };     
            
            job.setSystem (true);
            job.schedule ();        
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void launchAdded(ILaunch launch) { }

	/**
     * {@inheritDoc}
     */
    public void launchChanged(ILaunch launch) { }
    
	/**
	 * Terminates all the connected Remote Launches
	 */
	private static void terminateLaunches () {
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		// Returns without action if the debug plugin instance is no longer available.
		if (debugPlugin == null) {
			return;
		}
		ILaunch[] launches = debugPlugin.getLaunchManager().getLaunches();
        for (int i = 0; i < launches.length; i++) {
            if (launches[i] instanceof RemoteLaunch) {
                try {
                    // Launches that are already terminated or cannot be terminated are skipped;
                    // cancellations are not logged.
                    if (launches[i].canTerminate() && !launches[i].isTerminated()) {
                    	launches[i].terminate();
                    }
                } catch (DebugException e) {
                    if (!Status.CANCEL_STATUS.equals(e.getStatus())){
                        error("Failed to terminate launch.", e); //$NON-NLS-1$    
                    }	                        
                }
            }
        }
    }
}
