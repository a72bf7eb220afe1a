/*
 * Checks the TEE tab of a run configuration, and that launching such a configuration is stopped by
 * the licence check. A working copy gets the selected tests and the show-in value, and a copy of
 * it has the tests attribute removed. The tab is created, filled from the working copy, validated,
 * and applied to the copy through Fixtures.ui, so whatever the copy holds afterwards came from the
 * tab. The copy is then launched in run mode, and the test expects a CoreException from the common
 * plug-in with code LM.E and no registered launch of that configuration.
 */
package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.common.lm.LM;
import com.zalnoren.tools.tee.configuration.JUnitTab;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.Test;

/**
 * Job 4: the TEE tab of a run configuration keeps the selected tests and where their results are shown; launching the
 * configuration goes through the remote delegate, which answers with the licence check.
 */
public class RunConfigurationTest {

  /**
   * Launch attribute holding the selected test bundles, each entry in the form
   * pdetarget:pdeproject:<project name>.
   */
  private static final String TESTS = "com.zalnoren.tools.tee.selectedTestBundles"; //$NON-NLS-1$

  @Test
  public void tabKeepsValuesAndLaunchAnswersWithLicence() throws Exception {
    Fixtures.display();
    IProject project = Fixtures.teeProject("zl.tee.job4a", Fixtures.TEE_HEADERS); //$NON-NLS-1$
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi.JUnit") //$NON-NLS-1$
        .newInstance(null, "job4a"); //$NON-NLS-1$
    wc.setAttribute(TESTS, List.of("pdetarget:pdeproject:zl.tee.job4a")); //$NON-NLS-1$
    wc.setAttribute("com.zalnoren.tools.tee.results.showin", "ShowInWebBrowser"); //$NON-NLS-1$ //$NON-NLS-2$
    // The copy starts without the tests attribute, so finding it there after performApply shows
    // that the tab wrote back what initializeFrom read.
    ILaunchConfigurationWorkingCopy applied = wc.copy("job4a applied"); //$NON-NLS-1$
    applied.removeAttribute(TESTS);
    Fixtures.ui(() -> {
      JUnitTab tab = new JUnitTab();
      tab.createControl(Fixtures.shell());
      tab.initializeFrom(wc);
      // The tab's error message is the assertion message, so a failing check shows why the tab is
      // invalid.
      assertTrue(tab.getErrorMessage(), tab.isValid(wc));
      tab.performApply(applied);
      // Disposing the shell that holds the tab's control frees its widgets once the values are
      // applied.
      tab.getControl().getShell().dispose();
      return null;
    });
    assertEquals(wc.getAttribute(TESTS, List.of()), applied.getAttribute(TESTS, List.of()));
    assertEquals("ShowInWebBrowser", applied.getAttribute("com.zalnoren.tools.tee.results.showin", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // Neither copy had a project name set, so this name can only come from performApply, which
    // takes it from the selected bundle of zl.tee.job4a.
    assertEquals(project.getName(), applied.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
    assertFalse(applied.hasAttribute("org.eclipse.jdt.junit.TEST_KIND")); //$NON-NLS-1$

    // The dialog titles collected here go into the failure message in case the launch returns
    // normally.
    try (Fixtures.DialogCloser dialogs = new Fixtures.DialogCloser()) {
      applied.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
      // Reached only if launch returned without throwing, which means the licence check let it
      // through.
      fail("the licence check let the launch pass " + dialogs.titles); //$NON-NLS-1$
    } catch (CoreException e) {
      assertEquals(LM.E, e.getStatus().getCode());
      assertEquals("com.zalnoren.tools.common", e.getStatus().getPlugin()); //$NON-NLS-1$
    }
    // Checks that the failed launch left no launch of the applied configuration registered with
    // the manager.
    assertFalse(Arrays.stream(manager.getLaunches()).anyMatch(l -> l.getLaunchConfiguration().getName().equals("job4a applied"))); //$NON-NLS-1$
  }
}
