package com.zalnoren.tools.maven.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the Maven core plug-in: statuses, the log and the image registry of
 * {@link com.zalnoren.tools.maven.ImageHolder}.
 */
public final class MavenCorePlugin extends AbstractUIPlugin {

  /** The plug-in ID. */
  public static final String PLUGIN_ID = "com.zalnoren.tools.maven"; //$NON-NLS-1$

  private static MavenCorePlugin plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /**
   * @return the started plug-in, or <code>null</code>
   */
  public static MavenCorePlugin getDefault() {
    return plugin;
  }

  /**
   * @param severity
   *          the severity, one of the {@link IStatus} constants
   * @param message
   *          the message
   * @param e
   *          the cause, or <code>null</code>
   * @return a status of this plug-in
   */
  public static IStatus newStatus(int severity, String message, Throwable e) {
    return new Status(severity, PLUGIN_ID, message, e);
  }

  /**
   * @param status
   *          the status to write to the log of this plug-in
   */
  public static void log(IStatus status) {
    Platform.getLog(MavenCorePlugin.class).log(status);
  }
}
