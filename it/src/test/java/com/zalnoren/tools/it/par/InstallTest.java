/*
 * Starts an agent, makes a PAR project with one file bundle and adds a framework for the agent to
 * the frameworks tree. InstallToAction receives the registered FrameworkProcessor, a target on
 * that framework, and a mapping from the project to the first provider that accepts it. install
 * then runs on the test thread. The application's service id on the device must equal the
 * project's content id, par.job5. The framework is removed in the finally block before the agent
 * closes.
 */
package com.zalnoren.tools.it.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.ui.installation.InstallToAction;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.osgimanagement.installation.FrameworkProcessor;
import com.zalnoren.tools.osgimanagement.installation.FrameworkTarget;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.par.model.ParBundle;

import java.net.InetAddress;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Job 5: "Install to" a framework takes the PAR project's item from its provider, exports it and hands it to the PAR
 * processor, which installs the application.
 */
public class InstallTest {

  @Test
  public void parProjectInstallsAsApplication() throws Exception {
    // The agent is closed last by the try-with-resources, after the inner finally has removed the
    // framework.
    try (Fixtures agent = Fixtures.startAgent()) {
      IProject project = Fixtures.parProject("par.job5", //$NON-NLS-1$
          new ParBundle(ParBundle.SCHEME_FILE, Fixtures.jar("par.job5.b").getPath())); //$NON-NLS-1$
      Framework fw = FrameworksRoot.getDefault().addFramework("par.job5", //$NON-NLS-1$
          InetAddress.getLoopbackAddress().getHostAddress(), agent.port);
      try {
        fw.connect(new NullProgressMonitor());
        FrameworkProcessor processor = (FrameworkProcessor) InstallationRegistry.getInstance().getProcessors().stream()
            .filter(FrameworkProcessor.class::isInstance).findFirst().get();
        // The first provider capable of handling the project is used; get() fails the test when
        // none accepts it.
        InstallationItemProvider provider = InstallationRegistry.getInstance().getProviders().stream()
            .filter(p -> p.isCapable(project)).findFirst().get();
        IStatus status = new InstallToAction(processor, new FrameworkTarget(fw),
            List.of(new InstallToAction.Mapping(project, provider, FrameworkProcessor.MIME_JAR)))
            .install(new NullProgressMonitor());
        assertTrue(status.toString(), status.isOK());
        MPRMAppManagementAgent mprm = (MPRMAppManagementAgent) fw.getConnector()
            .getManager(MPRMAppManagementAgent.class.getName());
        // Index 0 holds because only this application is installed on the fresh agent.
        assertEquals("par.job5", mprm.getInstalledApplications()[0].getServiceID()); //$NON-NLS-1$
      } finally {
        FrameworksRoot.getDefault().removeFramework(fw);
      }
    }
  }
}
