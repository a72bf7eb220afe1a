package com.zalnoren.tools.builder.core.internal;

import com.zalnoren.tools.common.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The plugin class.
 */
public final class BuilderPlugin extends Plugin {
    /**
     * Bundle symbolic name; also used as the preference node, the status plug-in id and the debug
     * option prefix.
     */
    public static final String PLUGIN_ID = "com.zalnoren.tools.builder.core";

    /**
     * Subdirectory appended to the runtime location by getBaseDir. For a runtime at /opt/rt the
     * base dir is /opt/rt/machine.
     */
    private static final String BASE_DIR = "machine"; //$NON-NLS-1$

    /**
     * Read once when the class loads, so toggling the debug option takes effect only after a
     * restart.
     */
    private static final boolean DEBUG = "true".equals(Platform.getDebugOption(PLUGIN_ID + "/debug")); //$NON-NLS-1$ //$NON-NLS-2$

    private static final String DEBUG_TAG = "[Builder] "; //$NON-NLS-1$

    /**
     * Set in start and cleared in stop. Every static helper that goes through getDefault() needs
     * the bundle to be started.
     */
    private static BuilderPlugin plugin;

    /**
     * Per-instance guard so the missing-file warning is logged once per activation. Accessed only
     * under the BuilderPlugin class lock.
     */
    private boolean runtimeLocationNotSet;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Published only after super.start succeeds, so getDefault never returns a half-started
        // instance.
        plugin = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop so callers stop reaching the instance while it shuts down.
        plugin = null;
        super.stop(context);
    }

    /**
     * Gets the plug-in instance.
     * 
     * @return the plug-in instance
     */
    public static BuilderPlugin getDefault() {
        return plugin;
    }

    /**
     * Gets the absolute path to the base directory, where all builders should
     * configure their temporary directories.
     * 
     * @return the absolute path to the base directory
     */
    public static IPath getBaseDir() {
        // May read the file in the user's home and write a preference on first use. Null means no
        // location is known.
        String currentRuntimeLocation = getRuntimeLocation();
        if (currentRuntimeLocation != null) {
            return new Path(currentRuntimeLocation).append(BASE_DIR);
        } else {
            return null;
        }
    }

    /**
     * Gets the absolute path to the metadata area where preferences and
     * properties are obtained from metadata area.
     * 
     * @return the absolute path to the metadata area
     */
    public static IPath getMetadataLocation() {
        // Requires a started plug-in; getDefault() is null otherwise.
        return getDefault().getStateLocation();
    }

    /**
     * Logs error.
     * 
     * @param message the error message
     * @param throwable the exception
     */
    public static void error(String message, Throwable throwable) {
        IStatus status = newStatus(IStatus.ERROR, message, throwable);
        log(status);
    }

    /**
     * Logs warning.
     * 
     * @param message the warning message
     * @param throwable the exception
     */
    public static void warning(String message, Throwable throwable) {
        IStatus status = newStatus(IStatus.WARNING, message, throwable);
        log(status);
    }

    /**
     * Logs message.
     * 
     * @param status the status
     */
    public static void log(IStatus status) {
        // Like getMetadataLocation, this needs the plug-in started. Before start or after stop,
        // getDefault() returns null.
        getDefault().getLog().log(status);
    }

    /**
     * Create new builder exception for reporting to the user the occurred
     * error.
     * 
     * @param severity the exception severity which can be one of the
     *            severities from the {@link IStatus} interface
     * @param message the error message
     * @param throwable the exception cause
     * @return the new builder exception from the given severity, message and
     *         exception
     */
    public static CoreException newException(int severity, String message, Throwable throwable) {
        return new CoreException(newStatus(severity, message, throwable));
    }

    /**
     * Create new builder exception from a status
     * 
     * @param status the status
     * @return the new builder exception from the given status
     */
    public static CoreException newException(IStatus status) {
        return new CoreException(status);
    }

    /**
     * Logs debug message. Make sure you check for debug messages enabling with
     * {@link #DEBUG} constant, if you want to stop logging (including message
     * calculation) if debugging is disabled..
     * 
     * @param message the debug message
     */
    public static void debug(String message) {
        debug(message, null);
    }

    /**
     * Logs debug message and exception. Make sure you check for debug messages
     * enabling with {@link #DEBUG} constant, if you want to stop logging
     * (including message calculation) if debugging is disabled..
     * 
     * @param message the debug message
     * @param throwable the exception
     */
    public static void debug(String message, Throwable throwable) {
        if (!DEBUG) {
            return;
        }
        // Goes to standard output rather than the platform log, so debug lines never appear in the
        // error log.
        System.out.println(DEBUG_TAG.concat(message));
        if (throwable != null) {
            throwable.printStackTrace(System.out);
        }
    }

    /**
     * Create new status with builder plug-in id and the specified severity,
     * message and exception.
     * 
     * @param severity the status severity
     * @param message the status message
     * @param throwable the throwable
     * @return the new status specified by severity, message and exception
     */
    public static IStatus newStatus(int severity, String message, Throwable throwable) {
        return new Status(severity, PLUGIN_ID, message, throwable);
    }

    /**
     * Create new status with builder plug-in id and the specified severity,
     * message and exception.
     * 
     * @param severity the status severity
     * @param code extension code
     * @param message the status message
     * @param throwable the throwable
     * @return the new status specified by severity, message and exception
     */
    public static IStatus newStatus(int severity, int code, String message, Throwable throwable) {
        return new Status(severity, PLUGIN_ID, code, message, throwable);
    }

    /**
     * Creates new "MultiStatus".
     * 
     * @param message the message
     * @param throwable the exception
     * @param children the list with "MulstiStatus" children
     * @return new instance of "MultiStatus"
     */
    public static IStatus newStatus(String message, Throwable throwable, List<IStatus> children) {
        IStatus[] childrenStatus = children.toArray(new IStatus[children.size()]);
        // IStatus.OK is passed as the code, not the severity. MultiStatus takes its severity from
        // the most severe child, so an empty list yields OK.
        return new MultiStatus(PLUGIN_ID, IStatus.OK, childrenStatus, message, throwable);
    }

    /**
     * Create new builder exception for reporting to the user the occurred
     * error.
     * 
     * @param severity the exception severity which can be one of the
     *            severities from the {@link IStatus} interface
     * @param code the exception code
     * @param message the error message
     * @param throwable the exception cause
     * @return the new builder exception from the given severity, code, message
     *         and exception
     */
    public static CoreException newException(int severity, int code, String message,
        Throwable throwable) {
        return newException(newStatus(severity, code, message, throwable));
    }

    /**
     * Gets the current OSGi Runtime location. If the runtime location is not
     * explicitly set by the user, this method tries to determine the OSGi
     * Runtime location from a predefined file (.mbsruntime) in the user's home
     * directory.
     * 
     * @return the OSGi Runtime location or <code>null</code> if the location is
     *         not set
     */
    public static String getRuntimeLocation() {
        // Look up the preference value.
        IPreferencesService preferencesService = Platform.getPreferencesService();
        // A null default lets an unset preference be told apart from a stored one. Only an unset
        // one falls back to the home-directory file.
        String runtimeLocation = preferencesService.getString(PLUGIN_ID, "osgi.runtime.location",
            null, null);
        if (runtimeLocation == null) {
            // Try to get OSGi Runtime location from a preference file.
            runtimeLocation = getDefaultRuntimeLocation();
            if (runtimeLocation != null) {
                // Save predefined runtime location persistently.
                try {
                    // Copies the file value into the instance preference, so later calls read the
                    // preference and no longer consult the file.
                    saveRuntimeLocation(runtimeLocation);
                } catch (CoreException e) {
                    // A failed save is only logged; the location read from the file is still
                    // returned.
                    error(e.getMessage(), e);
                }
            }
        }
        return runtimeLocation;
    }

    /**
     * Saves the OSGi Runtime location persistently. If <code>location</code> is
     * null the preference is removed.
     * 
     * @param location the OSGi Runtime location or <code>null</code>
     * @return the old runtime location or <code>null</code> if the runtime
     *         location is not set
     * @throws CoreException if saving of preference fails
     */
    public static String saveRuntimeLocation(String location) throws CoreException {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
        // Read before the change so the previous value can be returned.
        String oldRuntimeLocation = prefs.get("osgi.runtime.location", null);
        if (location != null) {
            prefs.put("osgi.runtime.location", location);
        } else {
            prefs.remove("osgi.runtime.location");
        }
        // Flush the preferences.
        try {
            // put or remove has already changed the in-memory node. If flush fails, the new value
            // stays in effect for this session but is not persisted.
            prefs.flush();
        } catch (BackingStoreException e) {
            throw newException(IStatus.ERROR, "Failed to save OSGi Runtime location preference", e); //$NON-NLS-1$
        }
        return oldRuntimeLocation;
    }

    /**
     * Gets the default OSGi Runtime location from a predefined file (.mbsruntime) 
     * in user's home directory.
     * 
     * @return the OSGi Runtime location or <code>null</code> if it is not set
     */
    public static String getDefaultRuntimeLocation() {
        String runtimeLocation;

        FileInputStream inStream = null;
        try {
            // Read as a Java properties file; only the install.location key is used.
            File installFile = new File(System.getProperty("user.home"), ".mbsruntime");
            if (!installFile.exists()) {
                BuilderPlugin plugin = getDefault();
                if (plugin != null) {
                    boolean logWarning = false;
                    // The class lock makes check-and-set atomic, so concurrent callers log the
                    // warning at most once per activation. The warning itself is logged outside
                    // the lock.
                    synchronized (BuilderPlugin.class) {
                        if (!plugin.runtimeLocationNotSet) {
                            // Set this flag to avoid printing this warning
                            // message multiple times.
                            logWarning = true;
                            plugin.runtimeLocationNotSet = true;
                        }
                    }
                    if (logWarning) {
                        warning("Unable to find OSGi runtime installation. The OSGi Runtime location needs to be manually set.", null);
                    }
                }
                // Cannot determine the OSGi runtime location
                // since there is no installation file.
                return null;
            }
            // Read properties from the installation file.
            inStream = new FileInputStream(installFile);
            Properties props = new Properties();
            props.load(inStream);
            // Null when the file lacks the key; nothing is saved in that case.
            runtimeLocation = props.getProperty("install.location");
        } catch (IOException e) {
            warning(
                "Unable to load OSGi Runtime settings file. The OSGi Runtime location needs to be manually set.",
                e);
            // Unlike the missing-file case, read failures are logged on every call.
            return null;
        } finally {
            // Runs on every exit path, including the early returns.
            FileUtils.close(new Closeable[] {inStream});
        }
        return runtimeLocation;
    }
}
