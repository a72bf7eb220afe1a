package com.zalnoren.tools.mbs.internal;

import com.zalnoren.tools.common.FileUtils;

import java.io.File;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Listens to launch configuration changes so that images stored for removed configurations are
 * deleted.
 */
public final class MBSPlugin extends AbstractUIPlugin implements
        ILaunchConfigurationListener {

    /**
     * The plug-in unique identifier.
     */
    public static final String PLUGIN_ID = "com.zalnoren.tools.mbsemulator";
    
    /**
     * Registry key of the image registered in initializeImageRegistry.
     */
    public static final String TAB_IMAGE = "target_image_tab_icon";

    /**
     * Enables/disables debug messages using 'debug' method definition
     */
    private static final boolean DEBUG = "true".equals(Platform
            .getDebugOption(PLUGIN_ID + "/debug"));
    
    /**
     * The shared instance.
     */
    private static MBSPlugin plugin;

    /**
     * Called when the plug-in is started.
     * 
     * @param context
     *            the bundle context
     * @throws Exception
     *             if any problem occurred on starting the bundle
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start, so getDefault and log work as soon as the listener is added
        // below.
        plugin = this;

        // This local name hides the static field, which is why stop clears it as MBSPlugin.plugin.
        DebugPlugin plugin = DebugPlugin.getDefault();
        if (plugin != null) {
            ILaunchManager manager = plugin.getLaunchManager();
            if (manager != null) {
                manager.addLaunchConfigurationListener(this);
            }
        }        
    }

    /**
     * Called when the plug-in is stopped.
     * 
     * @param context
     *            the bundle context
     * @throws Exception
     *             if any problem occurred on stopping the bundle
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {

        DebugPlugin plugin = DebugPlugin.getDefault();
        if (plugin != null) {
            ILaunchManager manager = plugin.getLaunchManager();
            if (manager != null) {
                // Removed before the shared instance is cleared, so no removal callback runs when
                // getDefault already returns null.
                manager.removeLaunchConfigurationListener(this);
            }
        }

        MBSPlugin.plugin = null;

        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static MBSPlugin getDefault() {
        return plugin;
    }

    public static void error(String message, Throwable t) {
        log(newStatus(IStatus.ERROR, message, t));
    }

    public static void warning(String message, Throwable t) {
        log(newStatus(IStatus.WARNING, message, t));
    }

    /**
     * Statuses are dropped while the plug-in is not started.
     */
    public static void log(IStatus status) {
        Plugin p = getDefault();
        if (p != null) {
            p.getLog().log(status);
        }
    }

    /**
     * Print out debug information, if debug mode is enabled
     * 
     * @param msg
     */
    public static void debug(String msg) {
        if (DEBUG)
            System.out.println("[MBS Plugin] ".concat(msg));
    }
    
    
    public static IStatus newStatus(int severity, String message, Throwable t) {
        return new Status(severity, PLUGIN_ID, message, t);
    }

    public static IStatus newStatus(int severity, int code, String message,
            Throwable t) {
        return new Status(severity, PLUGIN_ID, code, message, t);
    }

    /**
     * @return The path to the directory where all adapter's related data is
     *         stored.
     */
    public static IPath getMetadataLocation() {
        // Valid only while the plug-in is active, since getDefault is null before start and after
        // stop.
        return MBSPlugin.getDefault().getStateLocation();
    }
    
    /**
     * @return The path to the folder where local MBS images are stored.
     */
    public static IPath getImagesBase() {
        // Each configuration's image lives in a subfolder named after the configuration: state
        // location, then "images", then the name.
        return getMetadataLocation().append("images");
    }

    /**
     * Registers the images used by this plug-in.
     */
    protected void initializeImageRegistry(ImageRegistry reg) {
        super.initializeImageRegistry(reg);
        reg.put(TAB_IMAGE, imageDescriptorFromPlugin(PLUGIN_ID,
                "/icons/obj16/target_img.gif"));
    }


    /**
     * {@inheritDoc}
     * 
     * This method is not used
     */
    public void launchConfigurationAdded(ILaunchConfiguration configuration) {        
    }
    
    /**
     * {@inheritDoc}
     * 
     * This method is not used
     */
    public void launchConfigurationChanged(ILaunchConfiguration configuration) {   
    }
    
    /**
     * {@inheritDoc}
     * 
     * Launch configuration removal listener. 
     * 
     * Removes the MBS image stored in the 'metadata' space for the
     * removed run configuration.
     */
    public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
        // The folder is found by name alone, so it must match the name used when the image was
        // stored.
        String imageBase = getImagesBase().append(configuration.getName()).toString();
        final File imageFolder = new File(imageBase);
        if (imageFolder.isDirectory() && imageFolder.exists()) {
            // clean up image only when the job starts. 
            Job cleanupOldImages = new WorkspaceJob("Cleaning old OSGI Runtime image") {
                
                public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                    // Runs later in a workspace job, off the thread that delivered the removal
                    // notification.
                    FileUtils.delete(imageFolder);
                    return Status.OK_STATUS;
                }
            };
            
            cleanupOldImages.schedule();
        }
    }    
    
}
