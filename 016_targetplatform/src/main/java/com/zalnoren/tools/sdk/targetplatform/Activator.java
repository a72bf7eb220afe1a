package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.osgi.framework.BundleContext;

/**
 * This is the activator of the target platform plug-in. {@link Activator} provides access to the
 * {@link TPManager} instance.
 */
public final class Activator extends Plugin {

    /** The base directory inside the runtime. */
    public static final String BASE_DIR = "machine";

    /** The directory inside the runtime with platform definitions. */
    public static final String METADATA_DIR = BASE_DIR + "/metadata/tp-defs";

    /** The extension of the TP definition files. */
    private static final String TPD_EXT = ".xml";

    /** The plug-in instance. */
    private static Activator plugin;

    /** The target platform manager. */
    private static TPManager tpProv;


    @Override
    public void start(final BundleContext context) throws Exception {
        // Assigned before super.start so the static logging helpers, which read this field,
        // already work during start, e.g. when the class load below fails.
        Activator.plugin = this;
        super.start(context);

        TPManager tpm;
        // Only the headless applications select the manager without UI; any other value, or no
        // property at all, loads the UI manager.
        String app = System.getProperty("eclipse.application");
        final boolean headless = Arrays.asList("com.zalnoren.tools.builder.core.generator",
                "com.zalnoren.tools.builder.core.subsystem", "com.zalnoren.tools.par.ParApplication",
                "org.eclipse.ant.core.antRunner").contains(app);
        final String className;

        // the image generator, subsystem export, PAR export and Ant applications use the manager without UI
        if (headless) {
            className = "com.zalnoren.tools.sdk.targetplatform.TargetPlatformsManager";
        } else {
            className = "com.zalnoren.tools.sdk.targetplatform.TargetPlatformsManagerUI";
        }

        // The manager is loaded by name through this bundle's class loader. A missing class is
        // logged and rethrown so start fails; other failures from newInstance propagate without
        // being logged.
        try {
            @SuppressWarnings("unchecked")
            Class<TPManager> RealProvider = (Class<TPManager>) getClass().getClassLoader().loadClass(className);
            tpm = (TPManager) RealProvider.newInstance();
        } catch (final ClassNotFoundException e) {
            error("Failed to load TP Manager class!", e);
            throw e;
        }

        // enter critical section
        synchronized (Activator.plugin) {
            // Published under the lock on the plug-in instance, the same lock stop takes; init
            // then runs after publishing and outside the lock.
            tpProv = tpm;
        }

        // initialize the provider
        tpProv.init(context);
    }

    /**
     * The manager is disposed and cleared before super.stop, and plugin is left set, so logging
     * still works while disposing. After this, getPlatformsManager returns null.
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // enter critical section
        synchronized (Activator.plugin) {
            // dispose the provider
            if (tpProv != null) {
                tpProv.dispose();
                tpProv = null;
            }
        }

        super.stop(context);
    }

    /**
     * Returns the instance of target platform manager.
     *
     * @return the instance of target platform manager
     */
    public static TPManager getPlatformsManager() {
        // Read without the lock; null before start and after stop, so callers must check for null.
        return tpProv;
    }

    /**
     * Logs error with descriptive message and exception.
     *
     * @param msg
     *            - error message to be logged
     * @param e
     *            - exception to be logged with the message
     */
    public static void error(final String msg, final Throwable e) {
        Activator.log(Activator.newStatus(IStatus.ERROR, msg, e));
    }

    /**
     * Logs warning with descriptive message.
     *
     * @param msg
     *            - warning message to be logged
     * @param e
     *            - exception to be logged with the message
     */
    public static void warning(final String msg, final Throwable e) {
        Activator.log(Activator.newStatus(IStatus.WARNING, msg, e));
    }

    /**
     * Logs the passed status.
     *
     * @param status
     *            - status to be logged
     */
    public static void log(final IStatus status) {
        // Requires start to have run, because plugin is only assigned there.
        Activator.plugin.getLog().log(status);
    }

    /**
     * Logs informative message.
     *
     * @param msg
     *            - informative message to be logged
     */
    public static void info(final String msg) {
        Activator.log(Activator.newStatus(IStatus.INFO, msg, null));
    }

    /**
     * Constructs new status instance with the specified properties.
     *
     * @param severity
     *            - status severity
     * @param message
     *            - status message
     * @param t
     *            - exception to be attached to the status
     * @return new status instance
     */
    public static IStatus newStatus(final int severity, final String message, final Throwable t) {
        return new Status(severity, Activator.getPluginID(), message, t);
    }

    /**
     * Returns the ID of this bundle.
     *
     * @return plugin ID
     */
    public static String getPluginID() {
        return Activator.plugin.getBundle().getSymbolicName();
    }

    /**
     * Removes existing target handle.
     *
     * @param tpService
     *            - the target service
     * @param plat
     *            - info about the target
     * @return the target handle if such handle is actually found and no deletion errors have
     *         occurred, <code>null</code> otherwise
     */
    public static ITargetHandle unregisterTp(final ITargetPlatformService tpService, final TPInfo plat) {
        // findHandle already returns null for a null service, so calling it before the null check
        // is harmless.
        final ITargetHandle existingTarget = Activator.findHandle(tpService, plat);

        if (tpService == null || existingTarget == null) {
            return null;
        }

        try {
            tpService.deleteTarget(existingTarget);
            return existingTarget;
        } catch (final CoreException ce) {
            Activator.error(new StringBuilder("Failed to delete target platform ").append(plat).toString(), ce);
            return null;
        }
    }

    /**
     * Finds the existing handle corresponding to the provided target platform info.
     *
     * @param tpService
     *            - the target service
     * @param plat
     *            - info about the target
     * @return handle for the provided target platform info if such is found, <code>null</code> otherwise
     */
    public static ITargetHandle findHandle(final ITargetPlatformService tpService, final TPInfo plat) {
        if (tpService == null) {
            return null;
        }

        // The handle is only looked up when the target file exists on disk; plat must be non-null.
        final File tpFile = plat.getTargetFile();
        return tpFile.exists() ? tpService.getTarget(tpFile.toURI()) : null;
    }

    /**
     * Loads platform definitions from currently selected runtime (if such is available) into
     * {@link TPInfo} instances.
     *
     * @param runtime
     *            - the selected runtime
     * @return the platform definitions from the selected runtime if available, empty list otherwise
     */
    public static List<TPInfo> loadTpDefinitions(final String runtime) {
        // Never returns null: a null runtime or a missing directory gives an empty list.
        final List<TPInfo> tpInfos = new ArrayList<TPInfo>();
        if (runtime != null) {
            // E.g. runtime "/opt/rt" gives "/opt/rt/machine/metadata/tp-defs".
            final File dir = new File(runtime, METADATA_DIR);

            if (!dir.isDirectory()) {
                Activator.warning("Cannot find target platform definitions in currently selected runtime", null);
            } else {
                final TPParser parser = new TPParser();
                boolean extPlatforms = false;
                // Only names ending in ".xml" are parsed. A definition that fails to parse is
                // logged and skipped, and the others still load.
                for (final File tpFile : FileUtils.listFiles(dir)) {
                    if (tpFile.getName().endsWith(Activator.TPD_EXT)) {
                        try {
                            final TPInfo tpi = parser.parse(tpFile, runtime);
                            tpInfos.add(tpi);
                            extPlatforms |= tpi.getExtensions() != null;
                        } catch (final Exception e) {
                            Activator.error(new StringBuilder("Failed to parse TP definition ").append(tpFile)
                                    .toString(), e);
                        }
                    }
                }

                // The merge step runs only when at least one parsed definition declared
                // extensions.
                if (extPlatforms) {
                    // handle extensions
                    Activator.mergeExtensions(tpInfos);
                }
            }
        }

        return tpInfos;
    }

    /**
     * Processes TP extensions.
     *
     * @param tpInfos
     *            - the TP definitions in currently selected runtime
     */
    private static void mergeExtensions(final List<TPInfo> tpInfos) {
        // Extension definitions are taken out of the list first, so each extension is augmented
        // only from the remaining non-extension definitions, never from another extension.
        // Afterwards the list holds only definitions without extensions.
        final List<TPInfo> exts = new ArrayList<TPInfo>();
        for (final TPInfo tpi : tpInfos) {
            if (tpi.getExtensions() != null) {
                exts.add(tpi);
            }
        }

        tpInfos.removeAll(exts);
        for (final TPInfo ext : exts) {
            for (final TPInfo tpi : tpInfos) {
                ext.augment(tpi);
            }
        }
    }
}
