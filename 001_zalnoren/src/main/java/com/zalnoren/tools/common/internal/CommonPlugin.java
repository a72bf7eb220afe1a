package com.zalnoren.tools.common.internal;

import com.zalnoren.tools.common.certificates.ICertificateProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is the representation of the plug-in <code>&quot;com.zalnoren.tools.common&quot;</code>. The main purpose of this
 * class is to show plug-in's life-cycle. The state changes of this plug-in are recognized in {@link #start(BundleContext)} and
 * {@link #stop(BundleContext)} methods.
 * <p>
 * This class contains some helper methods - intended for internal use only.
 * </p>
 * Because this plug-in is intended for internal use only as well, these usually should not be called directly in a plug-in.
 */
public class CommonPlugin extends Plugin {

  /** Unique plug-in identifier. */
  public static final String PLUGIN_ID = "com.zalnoren.tools.common";
  
  /** Unique plug-in instance. */
  private static CommonPlugin instance;

  /** Filter manager enabler, initialized by DSR. */
  private static TargetPlatformFilterEnabler filterManagerEnabler;

  /** Plug-in's context. */
  private BundleContext context;
  
  /** Tracker tracking certificates provider service. */
  private ServiceTracker certProviderTracker;

  /** Plug-in's global state lock. */
  private static final Object LOCK = new Object();

  /** Constructor. */
  public CommonPlugin() {
  }

  // Plug-in methods ////////////////////////////////////////////////////////////////////////////////
  @Override
  public void start(BundleContext context) throws Exception {
    // The superclass starts first so the plug-in is initialized before the static instance is
    // published.
    super.start(context);
    // Context and instance are set together under LOCK, because log and getCertificateProvider
    // read them under the same lock from other threads.
    synchronized (LOCK) {
      this.context = context;
      instance = this;
    }
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
    synchronized (LOCK) {
      // The tracker is created lazily by getCertificateProvider, so it may be absent; closing it
      // releases the tracked service.
      if (certProviderTracker != null) {
        certProviderTracker.close();
        certProviderTracker = null;
      }
      // After stop, getDefault returns null, log drops statuses and getCertificateProvider returns
      // null.
      instance = null;
      this.context = null;
    }
  }

  /**
   * Returns plug-in's static <em>instance</em> (singleton). If there is no running instance <code>null</code> is
   * returned.
   * 
   * @return plug-in's static instance or <code>null</code> if there is no running instance.
   */
  public static CommonPlugin getDefault() {
    return instance;
  }
  
  /**
   * Callback called by the {@link TargetPlatformFilterEnabler} upon activation. Used as last resort solution to pass a
   * reference to initialized filter managers.
   * 
   * @param enabler
   */
  public static void filterManagerEnablerActivated(TargetPlatformFilterEnabler enabler) {
    // Static hand-off: the enabler is a separate component, and this field is how
    // getFilterManagerEnabler reaches it; null until the enabler activates.
    filterManagerEnabler = enabler;
  }

  /**
   * Callback called by the {@link TargetPlatformFilterEnabler} upon deactivation. Used as last resort solution to pass a
   * reference to initialized filter managers.
   * 
   * @param enabler
   */
  public static void filterManagerEnablerDeactivated(TargetPlatformFilterEnabler enabler) {
    // Cleared regardless of which enabler is passed.
    filterManagerEnabler = null;
  }

  /**
   * Return the singleton instance of the filter manager initializer.
   */
  public static TargetPlatformFilterEnabler getFilterManagerEnabler() {
    return filterManagerEnabler;
  }

  /**
   * Used for creating <code>IStatus</code> instances which describe the current status of plug-in's operations.
   * 
   * @param severity
   *          the severity; one of <code> <ul> <li>{@link IStatus#OK}</li> <li>{@link IStatus#ERROR} </li> <li>{@link IStatus#WARNING} </li>
   *          <li> {@link IStatus#INFO} </li> </ul> </code>
   * @param message
   *          a human-readable message, localized to the current locale.
   * @return status object that must be added to the {@link ILog}.
   * @see #log(IStatus)
   */
  public static IStatus newStatus(int severity, String message) {
    return new Status(severity, PLUGIN_ID, message, null);
  }

  /**
   * Used for creating <code>IStatus</code> instances which describe the current status of plug-in's operations.
   * 
   * @param severity
   *          the severity; one of <code> <ul> <li>{@link IStatus#OK}</li> <li>{@link IStatus#ERROR} </li> <li>{@link IStatus#WARNING} </li>
   *          <li> {@link IStatus#INFO} </li> </ul> </code>
   * @param message
   *          a human-readable message, localized to the current locale.
   * @param t
   *          a low-level exception, or <code>null</code> if not applicable.
   * @return {@link IStatus} object that must be added to the {@link ILog}.
   * @see #log(IStatus)
   */
  public static IStatus newStatus(int severity, String message, Throwable t) {
    return new Status(severity, PLUGIN_ID, message, t);
  }

  /**
   * Used for creating <code>IStatus</code> instances which describe the current status of plug-in's operations.
   * 
   * @param severity
   *          the severity; one of <code> <ul> <li>{@link IStatus#OK}</li> <li>{@link IStatus#ERROR} </li> <li>{@link IStatus#WARNING} </li>
   *          <li> {@link IStatus#INFO} </li> </ul> </code>
   * @param code
   *          plug-in-specific status code, or {@link IStatus#OK}.
   * @param message
   *          a human-readable message, localized to the current locale.
   * @param t
   *          a low-level exception, or <code>null</code> if not applicable.
   * @return status object that must be added to the {@link ILog}.
   * @see #log(IStatus)
   */
  public static IStatus newStatus(int severity, int code, String message, Throwable t) {
    // The code lets callers tell statuses apart; LM, for example, uses 1000 for an expired
    // version.
    return new Status(severity, PLUGIN_ID, code, message, t);
  }

  /**
   * Used for creating <code>CoreException</code> instances which describe the current status of plug-in's operations.
   * 
   * @param severity
   *          the severity; one of <code> <ul> <li>{@link IStatus#OK}</li> <li>{@link IStatus#ERROR} </li> <li>{@link IStatus#WARNING} </li>
   *          <li> {@link IStatus#INFO} </li> </ul> </code>
   * @param message
   *          a human-readable message, localized to the current locale.
   * @param t
   *          a low-level exception, or <code>null</code> if not applicable.
   * @return exception object that must be thrown or logged.
   * @see #log(IStatus)
   */
  public static CoreException newException(int severity, String message, Throwable t) {
    // Wraps a status that carries no plug-in-specific code.
    return new CoreException(newStatus(severity, message, t));
  }

  /**
   * Logs the specified status with this plug-in's log.
   * 
   * @param status
   *          status to log
   */
  public static void log(IStatus status) {
    Bundle bundle = null;
    // Only the bundle lookup happens under the lock; the log call itself runs outside it.
    synchronized (LOCK) {
      if (instance != null) {
        bundle = instance.context.getBundle();
      }
    }
    // When the plug-in is not started the status is silently dropped.
    if (bundle != null) {
      Platform.getLog(bundle).log(status);
    }
  }

  /**
   * Creates and logs an error status with the specified <code>message</code> and <code>throwable</code>.
   */
  public static void error(String message, Throwable t) {
    log(newStatus(IStatus.ERROR, message, t));
  }

  /**
   * Creates and logs a warning status with the specified <code>message</code> and <code>throwable</code>.
   */
  public static void warning(String message, Throwable t) {
    log(newStatus(IStatus.WARNING, message, t));
  }


  /**
   * Returns registered certificate provider.
   * @return registered certificate provider.
   */
  public static ICertificateProvider getCertificateProvider() {
    ServiceTracker tracker = null;
    // The tracker is created and opened at most once per started instance, under LOCK, so
    // concurrent callers share one tracker.
    synchronized(LOCK) {
      if (instance != null) {
        // initialize on demand
        if (instance.certProviderTracker == null) {
          instance.certProviderTracker = new ServiceTracker(instance.context, ICertificateProvider.class.getName(), null);
          instance.certProviderTracker.open();
        }
        tracker = instance.certProviderTracker;
      }
    }
    // getService runs outside the lock; null when the plug-in is stopped or no provider is
    // registered.
    return tracker == null ? null : (ICertificateProvider) tracker.getService();
  }


}
