package com.zalnoren.tools.it.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The installation item of a Maven project whose build fails: the error carries Maven's output, and there is no file to
 * install.
 */
public class InstallationItemTest {

  private static final String JAR = "application/java-archive"; //$NON-NLS-1$

  @Test
  public void failingBuildIsAnError() throws Exception {
    IProject project = Fixtures.project("zl.mvn.broken", "<dependency><groupId>zl.mvn</groupId><artifactId>zl.mvn.missing</artifactId>" //$NON-NLS-1$
        + "<version>1.0.0</version></dependency>"); //$NON-NLS-1$ //$NON-NLS-2$
    InstallationItem item = InstallationRegistry.getInstance().getItem(project, JAR);
    IStatus status = item.prepare(new NullProgressMonitor(), new HashMap<String, Object>());
    assertEquals(IStatus.ERROR, status.getSeverity());
    assertTrue(status.getException().getMessage(), status.getException().getMessage().contains("zl.mvn.missing")); //$NON-NLS-1$
    assertNull(item.getLocation());
  }
}
