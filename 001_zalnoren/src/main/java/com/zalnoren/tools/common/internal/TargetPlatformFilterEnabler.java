package com.zalnoren.tools.common.internal;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Initializer for the filter manager.
 * <p>
 * This component is registered as a declarative service and made available when DSR is started. It is responsible for
 * enabling the filter manager and to register it instance in the common plug-in for later reference.
 * </p>
 */
public class TargetPlatformFilterEnabler {

  /** Filter manager component name as defined in component .xml. */
  private static final String FILTER_MANAGER_COMP_NAME = "com.zalnoren.tools.common.filterManager"; //$NON-NLS-1$

  /** Initializer component context. */
  private ComponentContext context;

  /** This initializer manager service reference. */
  private ServiceReference filterManagerRef;

  /**
   * Called by DSR after initialization is done.
   * 
   * @param context
   *          component service context.
   */
  public void activate(ComponentContext context) {
    // The context is stored before the plug-in is notified, since getFilterManager may be called
    // as soon as the enabler is published.
    this.context = context;
    // notify plug-in that the initializer is available
    CommonPlugin.filterManagerEnablerActivated(this);
  }

  /**
   * Called by DSR when the initializer should stop.
   */
  public void deactivate(ComponentContext context) {
    CommonPlugin.filterManagerEnablerDeactivated(this);
    this.context = null;
  }

  /**
   * Enables or disables the filter manager.
   * 
   * @param enable
   *          <code>true</code> for enable, false for disable
   */
  public void setFilterManagerEnabled(boolean enable) {
    if (enable) {
      context.enableComponent(FILTER_MANAGER_COMP_NAME);
    } else {
      context.disableComponent(FILTER_MANAGER_COMP_NAME);
    }
  }

  /**
   * Return the singleton instance of the target platform filter.
   * 
   * @return singleton filter managers instance.
   */
  public Object getFilterManager() {
    // The first call enables the manager component, then waits until declarative services binds
    // its reference through setManager.
    ServiceReference ref;
    synchronized (this) {
      ref = filterManagerRef;
    }
    if (ref == null) {
      // activate the manager
      setFilterManagerEnabled(true);
      // wait for registration of the manager
      synchronized (this) {
        // The loop guards against spurious wakeups; interruption ends the wait and returns null
        // with the interrupt status kept.
        while (filterManagerRef == null) {
          try {
            wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
          }
        }
        ref = filterManagerRef;
      }
    }
    return context.locateService("filterManager", ref); //$NON-NLS-1$
  }

  /**
   * Set method of the service interface used by component service dependency. Called by declarative services.
   * 
   * @param ref
   *          component context service reference.
   */
  public synchronized void setManager(ServiceReference ref) {
    this.filterManagerRef = ref;
    // Wakes every thread waiting in getFilterManager.
    notifyAll();
  }

  /**
   * Unset method for the service interface used by component service dependency. Called by declarative services.
   */
  public synchronized void unsetManager(ServiceReference ref) {
    // Cleared on unbind, so the next getFilterManager call enables the component and waits again.
    this.filterManagerRef = null;
  }
}
