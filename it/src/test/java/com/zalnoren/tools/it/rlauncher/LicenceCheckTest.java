/*
 * Launches a remote OSGi configuration whose only selected bundle is a new workspace plug-in, and
 * expects the licence check to stop it. A self-rescheduling UI runnable watches for the licence
 * dialog and closes it while the launch runs on the test thread. The test then checks the status
 * of the CoreException, that the dialog was seen and that the number of launches is unchanged.
 */
package com.zalnoren.tools.it.rlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.common.lm.LM;
import com.zalnoren.tools.common.ui.internal.Messages;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.RRConnectionTab;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import java.util.Arrays;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Job 2: a launch of the remote OSGi type with a selected workspace plug-in goes through the delegate, which stops at
 * the licence check: the licence message is shown, the launch fails with the licence status and leaves no launch behind.
 */
public class LicenceCheckTest {

  @Test
  public void launchStopsWithLicenceMessage() throws Exception {
    Display display = Fixtures.workbench();
    ILaunchConfigurationWorkingCopy wc = Fixtures.configuration("job2"); //$NON-NLS-1$
    new RRConnectionTab().setDefaults(wc);
    wc.setAttribute(RRTabConstants.ATTR_SELECTED_BUNDLES, Arrays.asList(BundlesProvider.getInstance()
        .getBundlesListProviders().get("pdetarget").getKey(Fixtures.plugin("zl.rl.job2", "")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // Counted before the launch, so a launch left behind after the failure would show up as a
    // higher count.
    int launches = DebugPlugin.getDefault().getLaunchManager().getLaunches().length;
    AtomicBoolean shown = new AtomicBoolean();
    // Looks for a shell titled Messages.LMUI_Title every 100 ms; once found, it records that it
    // was shown, closes it and stops rescheduling.
    Runnable closer = new Runnable() {
      public void run() {
        for (Shell shell : display.getShells()) {
          if (Messages.LMUI_Title.equals(shell.getText())) {
            shown.set(true);
            shell.close();
            return;
          }
        }
        display.timerExec(100, this);
      }
    };
    display.asyncExec(closer);
    try {
      wc.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
      fail("the licence check let the launch pass"); //$NON-NLS-1$
    } catch (CoreException e) {
      // The failure must carry the LM.E code from the com.zalnoren.tools.common plug-in, so any
      // other launch error fails the test.
      assertEquals(LM.E, e.getStatus().getCode());
      assertEquals("com.zalnoren.tools.common", e.getStatus().getPlugin()); //$NON-NLS-1$
    } finally {
      // timerExec with -1 cancels the pending run of closer, and it goes through asyncExec because
      // SWT allows timerExec only on the UI thread.
      display.asyncExec(() -> display.timerExec(-1, closer));
    }
    assertTrue(shown.get());
    assertEquals(launches, DebugPlugin.getDefault().getLaunchManager().getLaunches().length);
  }
}
