/*
 * Registers a TargetPlatformFilter as an OSGi service that rejects the org.eclipse.core.resources
 * description. The manager is then expected to drop that bundle from a two-element list, and to
 * return the very same list instance when nothing is removed. The registration is withdrawn in
 * finally, so the filter cannot affect later tests.
 */
package com.zalnoren.tools.it.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalnoren.tools.common.TargetPlatformFilter;
import com.zalnoren.tools.common.TargetPlatformFilterManager;

import java.util.Arrays;
import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

public class TargetPlatformFilterTest {

  @Test
  public void registeredFilterRemovesBundles() {
    BundleDescription runtime = PluginRegistry.findModel("org.eclipse.core.runtime").getBundleDescription(); //$NON-NLS-1$
    BundleDescription resources = PluginRegistry.findModel("org.eclipse.core.resources").getBundleDescription(); //$NON-NLS-1$
    List<BundleDescription> both = Arrays.asList(runtime, resources);
    TargetPlatformFilter filter = bundle -> !"org.eclipse.core.resources".equals(bundle.getSymbolicName()); //$NON-NLS-1$
    ServiceRegistration<TargetPlatformFilter> reg = FrameworkUtil.getBundle(getClass()).getBundleContext()
        .registerService(TargetPlatformFilter.class, filter, null);
    try {
      TargetPlatformFilterManager manager = TargetPlatformFilterManager.getInstance();
      assertEquals(Arrays.asList(runtime), manager.filterBundleDescriptions(both));
      List<BundleDescription> kept = Arrays.asList(runtime);
      // assertSame checks identity: when no bundle is removed, the manager gives back the list it
      // was passed, not an equal copy.
      assertSame(kept, manager.filterBundleDescriptions(kept));
    } finally {
      reg.unregister();
    }
  }
}
