/*
 * Checks that LMUI.verify refuses with a CoreException whose status code is LM.E when the runtime
 * has no /domain.crp licence file.
 */
package com.zalnoren.tools.common.ui.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.tools.common.lm.LM;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class LMUITest {

  @Test
  public void verifyRefusesWithoutLicenceFile() {
    try {
      LMUI.verify(new NullProgressMonitor());
      fail("verified without /domain.crp"); //$NON-NLS-1$
    } catch (CoreException e) {
      assertEquals(LM.E, e.getStatus().getCode());
    }
  }
}
