package com.zalnoren.tools.osgimanagement;

import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers the system bundles of the {@link ISystemBundlesProvider}s registered on the extension point
 * <code>com.zalnoren.tools.osgimanagement.systemBundles</code>.
 */
public final class SystemBundlesProvider {

  private SystemBundlesProvider() {
  }

  /**
   * @return the symbolic names of the system bundles of all vendors
   */
  public static Set<String> getSystemBundlesIDs() {
    Set<String> ids = new HashSet<String>();
    for (ISystemBundlesProvider provider : FrameworkPlugin.createExtensions("systemBundles", "provider", null, //$NON-NLS-1$ //$NON-NLS-2$
        ISystemBundlesProvider.class)) {
      Set<String> vendorIds = provider.getSystemBundlesIDs();
      if (vendorIds != null) {
        ids.addAll(vendorIds);
      }
    }
    return ids;
  }
}
