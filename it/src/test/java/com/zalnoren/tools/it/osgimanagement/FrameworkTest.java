/*
 * Connects a framework to an agent through StandIn and checks that the system bundle is among its
 * children with id 0. It then disconnects and checks that no bundle children remain. After StandIn
 * closes, it checks that the framework was removed from the frameworks root.
 */
package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Bundle;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: add a framework by address and port, connect, see its bundles, disconnect, remove. */
public class FrameworkTest {

  @Test
  public void addConnectListDisconnectRemove() throws Exception {
    Framework fw;
    try (StandIn device = new StandIn("job1")) { //$NON-NLS-1$
      fw = device.fw;
      assertTrue(fw.isConnected());
      // Bundle node names carry a version in parentheses, so the prefix "org.eclipse.osgi (" picks
      // the system bundle whatever its version.
      Bundle system = (Bundle) Arrays.stream(fw.getChildren()).filter(Bundle.class::isInstance)
          .filter(b -> b.getName().startsWith("org.eclipse.osgi (")).findFirst().orElse(null); //$NON-NLS-1$
      assertNotNull(system);
      assertEquals(0, system.getRemoteBundle().getBundleId());
      fw.disconnect();
      assertFalse(fw.isConnected());
      assertEquals(0, Arrays.stream(fw.getChildren()).filter(Bundle.class::isInstance).count());
    }
    // fw is kept outside the try so this check can run after close() has removed it.
    assertFalse(Arrays.asList(FrameworksRoot.getDefault().getChildren()).contains((Model) fw));
  }
}
