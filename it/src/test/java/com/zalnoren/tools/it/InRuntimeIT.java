package com.zalnoren.tools.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs the in-runtime tests (the *Test classes of this bundle) inside the assembled Eclipse; the system property
 * it.filter keeps only the classes whose name contains it.
 */
public class InRuntimeIT {

  @Test
  public void inRuntimeTestsPass() throws Exception {
    Runtime.Run run = Runtime.run("com.zalnoren.tools.it.runner", System.getProperty("it.filter", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertTrue(run.output, run.output.contains(" 0 failed")); //$NON-NLS-1$
    assertEquals(run.output, 0, run.exitCode);
  }
}
