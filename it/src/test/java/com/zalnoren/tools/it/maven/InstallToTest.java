/*
 * Registers a framework on the agent's loopback port, connects it, and builds the Install to menu
 * through an anonymous InstallToMenu whose selection is always the project. The
 * getContributionItems override only calls super, which makes the protected method callable here.
 * The test walks from the first item's Frameworks submenu to the action labelled job4, installs
 * synchronously and checks the device's bundles. The framework is removed in finally, before
 * try-with-resources closes the agent.
 */
package com.zalnoren.tools.it.maven;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.common.ui.installation.InstallToAction;
import com.zalnoren.tools.common.ui.installation.InstallToMenu;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.net.InetAddress;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * Job 4: "Install to" on a selected Maven project offers the frameworks; installing builds the project and installs its
 * jar on the framework.
 */
public class InstallToTest {

  @Test
  public void mavenProjectJarInstalledOnFramework() throws Exception {
    IProject project = Fixtures.project("zl.mvn.job4", ""); //$NON-NLS-1$ //$NON-NLS-2$
    try (Fixtures agent = Fixtures.startAgent()) {
      // Host and port come from the loopback address and the agent's port, so the framework
      // reaches the agent started above.
      Framework fw = FrameworksRoot.getDefault().addFramework("job4", //$NON-NLS-1$
          InetAddress.getLoopbackAddress().getHostAddress(), agent.port);
      fw.connect(new NullProgressMonitor());
      try {
        IContributionItem[] items = new InstallToMenu() {
          @Override
          protected IStructuredSelection getSelection() {
            return new StructuredSelection(project);
          }

          @Override
          protected IContributionItem[] getContributionItems() {
            return super.getContributionItems();
          }
        }.getContributionItems();
        // Items are assumed to be MenuManagers down to the Frameworks submenu; get throws if it is
        // missing.
        MenuManager frameworks = (MenuManager) Arrays.stream(((MenuManager) items[0]).getItems())
            .filter(i -> "Frameworks".equals(((MenuManager) i).getMenuText())).findFirst().get(); //$NON-NLS-1$
        InstallToAction action = (InstallToAction) Arrays.stream(frameworks.getItems())
            .map(i -> ((ActionContributionItem) i).getAction()).filter(a -> "job4".equals(a.getText())).findFirst().get(); //$NON-NLS-1$
        // Runs the install directly with a null monitor, so the test does not depend on a job.
        IStatus status = action.install(new NullProgressMonitor());
        assertEquals(status.toString(), IStatus.OK, status.getSeverity());
        // One bundle with the project's symbolic name must now be installed on the device.
        assertEquals(1, fw.getConnector().getDeploymentManager().getBundles("zl.mvn.job4", null).length); //$NON-NLS-1$
      } finally {
        FrameworksRoot.getDefault().removeFramework(fw);
      }
    }
  }
}
