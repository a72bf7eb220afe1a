package com.zalnoren.tools.common;

import com.zalnoren.tools.common.internal.CommonPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.osgi.service.component.ComponentContext;

/**
 * Class that holds list of filters provided by service registrations. Filters are called for every target platform
 * bundle and upon return of <code>false</code> make the device implementation plug-in skip the bundle.
 * <p>
 * Instances of this class are enabled in component context by <code>TargetPlatformFilterEnabler</code>.
 * </p>
 */
public class TargetPlatformFilterManager {

  /** Unique instance of {@link TargetPlatformFilterManager}. */
  private static TargetPlatformFilterManager instance;

  /**
   * Used on every select call to look up the currently bound filters, so filters that come or go
   * after activation are taken into account.
   */
  private ComponentContext context;

  /**
   * OSGI declarative service activator.
   * 
   * @param context
   *          component context containing service instances implementing TargetPlatformFilter interface.
   */
  protected void activate(ComponentContext context) {
    this.context = context;
    // Only the first activated manager becomes the static instance; a second activation still
    // stores its context but is not registered.
    if (instance != null) {
      CommonPlugin.warning("Activating target platform filter manager twice. Ignoring.", null); //$NON-NLS-1$
    } else {
      TargetPlatformFilterManager.instance = this;
    }
  }

  /**
   * OSGI declarative service deactivator.
   * 
   * @param context
   *          component context.
   */
  protected void deactivate(ComponentContext context) {
    // Cleared only if this is the registered manager, so deactivating an ignored duplicate leaves
    // the first instance in place.
    if (instance == this) {
      instance = null;
    }
  }

  /**
   * Executes the registered filter implementations for this model and return <code>true</code> if they all return
   * <code>true</code>.
   * 
   * @param model
   *          that is being checked.
   */
  public boolean select(IPluginModelBase model) {
    // Models outside the target platform are never filtered out.
    if (!PDEUtils.isTargetPlatformBundle(model)) {
      return true;
    }
    return select(model.getBundleDescription());
  }

  /**
   * Executes the registered filter implementations for this BundleDescription and return <code>true</code> if they all
   * return <code>true</code>.
   * 
   * @param description
   *          that is being checked.
   */
  public boolean select(BundleDescription description) {
    // Filters come from the component's "filters" reference; the first false rejects the bundle
    // and the remaining filters are not called.
    Object[] services = context.locateServices("filters"); //$NON-NLS-1$
    for (int i = 0; i < services.length; i++) {
      if (!((TargetPlatformFilter) services[i]).select(description)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Executes the registered filter implementations for the given list of models and filters out the models that do not
   * match the registered filter criteria.
   * 
   * @param models
   *          the list of models to be filtered.
   * @return the filtered list.
   */
  public List<IPluginModelBase> filter(List<IPluginModelBase> models) {
    // Works on a copy, so the caller's list, which may be fixed-size from Arrays.asList, is never
    // modified.
    List<IPluginModelBase> ret = new ArrayList<IPluginModelBase>(models.size());
    ret.addAll(models);
    // execute filters for every model
    Iterator<IPluginModelBase> iter = ret.iterator();
    while (iter.hasNext()) {
      IPluginModelBase model = iter.next();
      if (!select(model)) {
        iter.remove();
      }
    }
    // When nothing was removed the caller's own list is returned, so the result may be the same
    // instance as the argument.
    return ret.size() == models.size() ? models : ret;
  }

  /**
   * Executes the registered filter implementations for the given list of models and filters out the models that do not
   * match the registered filter criteria.
   * 
   * @param models
   *          list of models to be filtered.
   * @return the filtered list.
   */
  public IPluginModelBase[] filter(IPluginModelBase[] models) {
    List<IPluginModelBase> list = filter(Arrays.asList(models));
    // Same array back when no model was removed; otherwise a new, shorter array.
    return models.length == list.size() ? models : (IPluginModelBase[]) list.toArray(new IPluginModelBase[list.size()]);
  }

  /**
   * Executes the registered filter implementations for the given list of BundleDescriptions and filters out the models
   * that do not match the registered filter criteria.
   * 
   * @param descriptions
   *          BundleDescriptions to be filtered.
   * @return the filtered list.
   */
  public List<BundleDescription> filterBundleDescriptions(List<BundleDescription> descriptions) {
    List<BundleDescription> ret = new ArrayList<BundleDescription>(descriptions.size());
    ret.addAll(descriptions);
    // execute filters for every model
    Iterator<BundleDescription> iter = ret.iterator();
    while (iter.hasNext()) {
      BundleDescription description = iter.next();
      if (!select(description)) {
        iter.remove();
      }
    }
    // When nothing was removed the caller's own list is returned, so the result may be the same
    // instance as the argument.
    return ret.size() == descriptions.size() ? descriptions : ret;
  }

  /**
   * Executes the registered filter implementations for the given list of BundleDescriptions and filters out the models
   * that do not match the registered filter criteria.
   * 
   * @param descriptions
   *          BundleDescriptions to be filtered.
   * @return the filtered list.
   */
  public BundleDescription[] filterBundleDescriptions(BundleDescription[] descriptions) {
    List<BundleDescription> list = filterBundleDescriptions(Arrays.asList(descriptions));
    return descriptions.length == list.size() ? descriptions : list.toArray(new BundleDescription[list.size()]);
  }

  /**
   * Return the singleton instance of the filter manager.
   */
  public static TargetPlatformFilterManager getInstance() {
    // Goes through the enabler registered in CommonPlugin, which enables the manager component and
    // blocks until it is bound.
    return (TargetPlatformFilterManager) CommonPlugin.getFilterManagerEnabler().getFilterManager();
  }
}
