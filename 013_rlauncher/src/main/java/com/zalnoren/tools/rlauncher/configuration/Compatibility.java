package com.zalnoren.tools.rlauncher.configuration;

import com.zalnoren.tools.rlauncher.bundles.pde.PDEBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the bundle lists that configurations store. Older configurations stored a plug-in as its bare
 * <code>id[ version]</code> (see {@link com.zalnoren.tools.rlauncher.delegate.Helper#getBundleEntryKey(org.eclipse.pde.core.plugin.IPluginModelBase)});
 * such an entry becomes the PDE key of that plug-in, found wherever it is.
 */
public final class Compatibility {

  private Compatibility() {
  }

  /**
   * @param stored
   *          the entries of a stored bundle list
   * @return the bundle keys, in a new list: entries that start with the prefix of a registered provider unchanged, others
   *         as PDE keys
   */
  public static List<String> getBundleKeys(List<String> stored) {
    Set<String> prefixes = BundlesProvider.getInstance().getBundlesListProviders().keySet();
    List<String> keys = new ArrayList<String>(stored.size());
    for (String entry : stored) {
      int index = entry.indexOf(':');
      keys.add(index != -1 && prefixes.contains(entry.substring(0, index)) ? entry : PDEBundle.PROVIDER_PREFIX + entry);
    }
    return keys;
  }
}
