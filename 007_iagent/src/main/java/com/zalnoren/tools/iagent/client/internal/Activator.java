package com.zalnoren.tools.iagent.client.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The plug-in class of com.zalnoren.tools.iagent: tracks the mBSA Core service (registered by
 * com.zalnoren.tools.mbsalib) that the controller connections need.
 */
public final class Activator implements BundleActivator {

  private static volatile ServiceTracker<Object, Object> coreTracker;

  public void start(BundleContext context) throws Exception {
    ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context,
        "com.zalnoren.mbsa.core.Core", null); //$NON-NLS-1$
    tracker.open();
    coreTracker = tracker;
  }

  public void stop(BundleContext context) throws Exception {
    ServiceTracker<Object, Object> tracker = coreTracker;
    coreTracker = null;
    if (tracker != null) {
      tracker.close();
    }
  }

  /**
   * @return the mBSA Core service, or <code>null</code> if there is none (or no OSGi framework)
   */
  public static Object getCore() {
    ServiceTracker<Object, Object> tracker = coreTracker;
    return tracker != null ? tracker.getService() : null;
  }

}
