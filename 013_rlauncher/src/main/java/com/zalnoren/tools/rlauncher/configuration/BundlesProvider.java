package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * The registry of the {@link IBundlesListProvider}s, read from the extension point {@link #EXTENSION_POINT}: element
 * <code>provider</code> with the key prefix (<code>prefix</code>, e.g. <code>pdetarget</code>) and the class. A bundle
 * key is handed to the provider of the text before its first ':'.
 */
public final class BundlesProvider {

  /** The extension point of the bundle-list providers. */
  public static final String EXTENSION_POINT = RLauncherPlugin.PLUGIN_ID + ".bundlesListProviders"; //$NON-NLS-1$

  private static BundlesProvider instance;

  /** The providers by prefix, in the order of the extension registry. */
  private final Map<String, IBundlesListProvider> providers = new LinkedHashMap<String, IBundlesListProvider>();

  private BundlesProvider() {
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
      try {
        providers.put(element.getAttribute("prefix"), //$NON-NLS-1$
            (IBundlesListProvider) element.createExecutableExtension("class")); //$NON-NLS-1$
      } catch (CoreException e) {
        RLauncherPlugin.error("Invalid bundles list provider " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * @return the single instance
   */
  public static synchronized BundlesProvider getInstance() {
    if (instance == null) {
      instance = new BundlesProvider();
    }
    return instance;
  }

  /**
   * @return the providers by their key prefix
   */
  public Map<String, IBundlesListProvider> getBundlesListProviders() {
    return Collections.unmodifiableMap(providers);
  }

  /**
   * @param key
   *          a bundle key, e.g. <code>file:file:/tmp/a.jar</code>
   * @return the bundle of the key, or <code>null</code> if no provider knows it
   */
  public IBundle getBundle(String key) {
    int index = key.indexOf(':');
    IBundlesListProvider provider = index == -1 ? null : providers.get(key.substring(0, index));
    return provider == null ? null : provider.getBundle(key);
  }

  /**
   * @param keys
   *          bundle keys
   * @return the installation items of the bundles by key, in the order of the keys
   * @throws CoreException
   *           if a key names no bundle, or its bundle has no installation item
   */
  public static Map<String, InstallationItem> getInstallationItems(List<String> keys) throws CoreException {
    Map<String, InstallationItem> items = new LinkedHashMap<String, InstallationItem>();
    for (String key : keys) {
      IBundle bundle = getInstance().getBundle(key);
      InstallationItem item = bundle != null ? bundle.getInstallationItem() : null;
      if (item == null) {
        for (InstallationItem done : items.values()) {
          done.dispose();
        }
        throw RLauncherPlugin.newException(IStatus.ERROR, (bundle == null ? "Bundle not found: " //$NON-NLS-1$
            : "Bundle cannot be installed: ") + key, null); //$NON-NLS-1$
      }
      items.put(key, item);
    }
    return items;
  }
}
