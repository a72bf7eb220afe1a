package com.zalnoren.tools.it.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TestsRegistry;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Job 3: a Maven project with a junit dependency is offered as a TEE test project, with its Maven bundle; one without
 * is not.
 */
public class TestProjectTest {

  @Test
  public void mavenProjectWithJunitIsTestProject() throws Exception {
    IProject tests = Fixtures.project("zl.mvn.tests", "<dependency><groupId>junit</groupId><artifactId>junit</artifactId>" //$NON-NLS-1$ //$NON-NLS-2$
        + "<version>4.13.2</version><scope>test</scope></dependency>"); //$NON-NLS-1$
    IProject plain = Fixtures.project("zl.mvn.plain", ""); //$NON-NLS-1$ //$NON-NLS-2$
    List<IProject> offered = TestsRegistry.getInstance().getAllTestcaseProjects();
    assertTrue(offered.contains(tests));
    assertFalse(offered.contains(plain));
    assertEquals("maven:zl.mvn.tests", ProjectUtility.getBundle(tests).getKey()); //$NON-NLS-1$
  }
}
