package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.ui.internal.CommonUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the installation item providers and processors that plug-ins register on the extension points
 * <code>com.zalnoren.tools.common.ui.installationItemProviders</code> (element <code>provider</code>) and
 * <code>com.zalnoren.tools.common.ui.installationItemProcessors</code> (element <code>processor</code>).
 */
public final class InstallationRegistry {

  /** Extension point of the {@link InstallationItemProvider}s. */
  public static final String PROVIDERS_POINT = CommonUI.PLUGIN_ID + ".installationItemProviders"; //$NON-NLS-1$
  /** Extension point of the {@link InstallationItemProcessor}s. */
  public static final String PROCESSORS_POINT = CommonUI.PLUGIN_ID + ".installationItemProcessors"; //$NON-NLS-1$

  private static final InstallationRegistry INSTANCE = new InstallationRegistry();

  /** One instance per configuration element, created on first use. */
  private final Map<IConfigurationElement, Object> instances = new HashMap<IConfigurationElement, Object>();

  private InstallationRegistry() {
  }

  public static InstallationRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * @return the registered providers, in the order of the extension registry
   */
  public List<InstallationItemProvider> getProviders() {
    return getInstances(PROVIDERS_POINT, InstallationItemProvider.class);
  }

  /**
   * @return the registered processors, in the order of the extension registry
   */
  public List<InstallationItemProcessor> getProcessors() {
    return getInstances(PROCESSORS_POINT, InstallationItemProcessor.class);
  }

  /**
   * Asks the providers capable of the object for its item, and returns the first item of the given MIME type.
   * 
   * @param resource
   *          the object, e.g. a project
   * @param mimeType
   *          the MIME type the item must have, or <code>null</code> for any
   * @return the item or <code>null</code> if no provider gives one of that type
   */
  public InstallationItem getItem(Object resource, String mimeType) {
    for (InstallationItemProvider provider : getProviders()) {
      if (!provider.isCapable(resource)) {
        continue;
      }
      InstallationItem item = provider.getInstallationItem(resource);
      if (item == null) {
        continue;
      }
      if (mimeType == null || mimeType.equals(item.getMimeType())) {
        return item;
      }
      item.dispose();
    }
    return null;
  }

  private synchronized <T> List<T> getInstances(String point, Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
      Object instance = instances.get(element);
      if (instance == null) {
        try {
          instance = element.createExecutableExtension("class"); //$NON-NLS-1$
          if (instance instanceof InstallationItemProvider) {
            ((InstallationItemProvider) instance).init(element);
          }
        } catch (CoreException e) {
          CommonUI.log(e.getStatus());
          continue;
        }
        instances.put(element, instance);
      }
      if (type.isInstance(instance)) {
        result.add(type.cast(instance));
      }
    }
    return result;
  }
}
