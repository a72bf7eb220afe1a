package com.zalnoren.tools.it.mbs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbsa.core.Core;
import com.zalnoren.tools.iagent.client.internal.Activator;

import java.io.File;

import org.junit.Test;

/**
 * Job 5: com.zalnoren.tools.mbsalib is started with the runtime, has prepared the mBSA configs and
 * registered the Core service that iagent's mBSA3 connection takes.
 */
public class MbsaLibTest {

  @Test
  public void coreServiceIsThereForIagent() {
    Core core = (Core) Activator.getCore();
    assertNotNull("no mBSA Core service", core);
    assertNotNull(core.getInstance("com.zalnoren.mbsa.comms")); //$NON-NLS-1$
    assertTrue(new File(System.getProperty("mbsa.lib.core.prs")).isFile()); //$NON-NLS-1$
  }
}
