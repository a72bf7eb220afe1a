package com.zalnoren.tools.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the in-runtime tests (the *Test classes of this bundle) inside the assembled Eclipse; the system property
 * it.filter keeps only the classes whose name contains it.
 */
public class InRuntimeIT {

  @Test
  public void inRuntimeTestsPass() throws Exception {
    // the secure storage of the tests, with a master password from a file instead of the prompt
    File keyring = Files.createTempDirectory("keyring").toFile(); //$NON-NLS-1$
    File password = new File(keyring, "password"); //$NON-NLS-1$
    Files.writeString(password.toPath(), "tests"); //$NON-NLS-1$
    Runtime.Run run = Runtime.run("com.zalnoren.tools.it.runner", System.getProperty("it.filter", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "-eclipse.keyring", new File(keyring, "secure_storage").getPath(), "-eclipse.password", password.getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertTrue(run.output, run.output.contains(" 0 failed")); //$NON-NLS-1$
    assertEquals(run.output, 0, run.exitCode);
  }
}
