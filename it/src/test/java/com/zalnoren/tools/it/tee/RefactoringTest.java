/*
 * Checks that renaming a TEE project through JDT's rename-project refactoring also rewrites a
 * saved TEE launch configuration. The test makes the project with Fixtures.teeProject and saves a
 * configuration that names the project twice, once in the selected-bundle list and once as the
 * Java project attribute. It then runs the rename and reads both attributes back from the saved
 * configuration. The finally block deletes the configuration whether or not the assertions pass.
 */
package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.refactoring.IJavaRefactorings;
import org.eclipse.jdt.core.refactoring.descriptors.RenameJavaElementDescriptor;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.Test;

/**
 * Job 3: renaming a TEE project (JDT's rename refactoring with its participants) updates the TEE launch configurations
 * that test it.
 */
public class RefactoringTest {

  @Test
  public void projectRenameUpdatesLaunchConfiguration() throws Exception {
    Fixtures.display();
    IProject project = Fixtures.teeProject("zl.tee.job3", Fixtures.TEE_HEADERS); //$NON-NLS-1$
    IProject renamed = ResourcesPlugin.getWorkspace().getRoot().getProject("zl.tee.job3b"); //$NON-NLS-1$
    // Any project already named zl.tee.job3b is removed first, so the rename does not collide with
    // a leftover from an earlier run.
    if (renamed.exists()) {
      renamed.delete(true, true, null);
    }
    ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi.JUnit").newInstance(null, "job3"); //$NON-NLS-1$ //$NON-NLS-2$
    // The bundle entry has the form pdetarget:pdeproject:<project name>; after the rename the test
    // expects the same form with the new name.
    wc.setAttribute("com.zalnoren.tools.tee.selectedTestBundles", List.of("pdetarget:pdeproject:zl.tee.job3")); //$NON-NLS-1$ //$NON-NLS-2$
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
    // doSave returns the stored configuration; its attributes are read after the rename, so the
    // assertions only pass if the stored file itself was rewritten.
    ILaunchConfiguration config = wc.doSave();
    try {
      RenameJavaElementDescriptor descriptor = (RenameJavaElementDescriptor) RefactoringCore
          .getRefactoringContribution(IJavaRefactorings.RENAME_JAVA_PROJECT).createDescriptor();
      descriptor.setJavaElement(JavaCore.create(project));
      descriptor.setNewName(renamed.getName());
      // Reference updating is switched on so that rename participants take part; the launch
      // configuration is changed through them.
      descriptor.setUpdateReferences(true);
      RefactoringStatus status = new RefactoringStatus();
      // ALL_CONDITIONS makes the operation check initial and final conditions before it performs
      // the change, and the result of that check is in getValidationStatus.
      PerformRefactoringOperation rename = new PerformRefactoringOperation(descriptor.createRefactoring(status),
          CheckConditionsOperation.ALL_CONDITIONS);
      // Running the operation inside workspace.run batches its resource changes into one workspace
      // operation.
      ResourcesPlugin.getWorkspace().run(rename, null);
      assertTrue(rename.getValidationStatus().toString(), rename.getValidationStatus().isOK());

      assertTrue(renamed.exists());
      assertEquals(List.of("pdetarget:pdeproject:zl.tee.job3b"), //$NON-NLS-1$
          config.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", List.of())); //$NON-NLS-1$
      assertEquals(renamed.getName(), config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
    } finally {
      // Deleted in finally so a failed run does not leave a job3 configuration behind for later
      // tests.
      config.delete();
    }
  }
}
