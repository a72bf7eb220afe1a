/*
 * Installs a subsystem project to a connected framework through InstallToAction. It picks the
 * first registered provider that can handle the project as a subsystem item, and a processor that
 * supports that type and offers a target named job6. Installation runs on this thread while a
 * second thread calls Ui.answer for the parent subsystem dialog. The test then looks for job6
 * among the framework's installing subsystems.
 */
package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.installation.InstallToAction;
import com.zalnoren.tools.common.ui.installation.InstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.iagent.client.subsystems.Subsystem;
import com.zalnoren.tools.iagent.client.subsystems.SubsystemsManager;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Job 6: "Install to" a connected framework installs a subsystem project as an .esa under the
 * chosen parent subsystem.
 */
public class InstallSubsystemTest {

  /**
   * The same type selects the provider and the processor and goes into the mapping.
   */
  private static final String MIME = "application/vnd.osgi.subsystem"; //$NON-NLS-1$

  @Test
  public void installToFramework() throws Exception {
    Framework framework = Ui.framework("job6"); //$NON-NLS-1$
    IProject project = Ui.subsystemProject("job6"); //$NON-NLS-1$
    // findFirst().get() throws NoSuchElementException when no provider matches.
    InstallationItemProvider provider = InstallationRegistry.getInstance().getProviders().stream()
        .filter(p -> p.isCapable(project) && MIME.equals(p.getInstallationItem(project).getMimeType()))
        .findFirst().get();
    InstallationItemProcessor processor = null;
    InstallationTarget target = null;
    // The loops never break, so with several matches the last one wins; with none, processor and
    // target stay null.
    for (InstallationItemProcessor candidate : InstallationRegistry.getInstance().getProcessors()) {
      for (InstallationTarget t : candidate.getInstallationTargets()) {
        if ("job6".equals(t.getName()) && Arrays.asList(candidate.getSupportedMimeTypes()).contains(MIME)) { //$NON-NLS-1$
          processor = candidate;
          target = t;
        }
      }
    }
    // the parent subsystem is chosen in a dialog: the root, the only one
    Thread answer = new Thread(() -> {
      try {
        Ui.answer(NLSMessages.SubsystemProcessor_Installation, "OK"); //$NON-NLS-1$
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Started before install so it runs alongside it; join waits for it once install returns.
    answer.start();
    IStatus status = new InstallToAction(processor, target, Collections.singletonList(
        new InstallToAction.Mapping(project, provider, MIME))).install(new NullProgressMonitor());
    answer.join();
    assertTrue(status.toString(), status.isOK());
    SubsystemsManager manager = (SubsystemsManager) framework.getConnector().getManager(SubsystemsManager.class.getName());
    boolean installed = false;
    // |= keeps true once any listed subsystem is named job6.
    for (Subsystem subsystem : manager.listInstallingSubsystems()) {
      installed |= "job6".equals(subsystem.getSymbolicName()); //$NON-NLS-1$
    }
    assertTrue(installed);
  }
}
