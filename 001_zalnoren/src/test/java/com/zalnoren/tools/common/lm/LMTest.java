/*
 * Checks that LM.verify fails when no licence file is present: it must throw a CoreException whose
 * status has code LM.E and severity WARNING.
 */
package com.zalnoren.tools.common.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class LMTest {

  @Test
  public void verifyWithoutLicenceFileFailsAsExpired() {
    try {
      LM.verify(new NullProgressMonitor());
      // Getting here means verify returned normally.
      fail("verified without /domain.crp"); //$NON-NLS-1$
    } catch (CoreException e) {
      assertEquals(LM.E, e.getStatus().getCode());
      assertEquals(IStatus.WARNING, e.getStatus().getSeverity());
    }
  }
}
