/*
 * Installs bundle jars on a connected framework through FrameworkProcessor. The first test takes
 * the processor registered in InstallationRegistry and the target for the StandIn framework,
 * installs one jar, and checks both the device and the framework's children. The second test
 * builds its own processor and target and passes two jars, importer first, with auto start on. It
 * then checks that both end active. The static jar helper is also used by ConsoleTest.
 */
package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.osgimanagement.installation.FrameworkProcessor;
import com.zalnoren.tools.osgimanagement.installation.FrameworkTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/** Job 4: install a bundle jar on a framework through "Install to". */
public class InstallTest {

  @Test
  public void installBundleOnFramework() throws Exception {
    try (StandIn device = new StandIn("job4")) { //$NON-NLS-1$
      // The registry may hold other processors, so the first FrameworkProcessor is taken; get()
      // fails the test if none is registered.
      FrameworkProcessor processor = (FrameworkProcessor) InstallationRegistry.getInstance().getProcessors().stream()
          .filter(FrameworkProcessor.class::isInstance).findFirst().get();
      // Targets are matched by identity with the framework StandIn connected, so other frameworks
      // in the tree are skipped.
      InstallationTarget target = Arrays.stream(processor.getInstallationTargets())
          .filter(t -> ((FrameworkTarget) t).getFramework() == device.fw).findFirst().get();
      IStatus status = processor.processInstallationItems(
          new InstallationItem[] { new BaseFileItem(jar("it.sample"), FrameworkProcessor.MIME_JAR) }, //$NON-NLS-1$
          new HashMap<String, Object>(), target, new NullProgressMonitor());
      assertTrue(status.toString(), status.isOK());
      // This asks the device directly, so it holds once the install call returns. The tree node
      // appears later through a remote event, which is why waitFor follows.
      assertEquals(1, device.fw.getConnector().getDeploymentManager().getBundles("it.sample", null).length); //$NON-NLS-1$
      StandIn.waitFor(() -> StandIn.child(device.fw, "it.sample (1.0.0)") != null); //$NON-NLS-1$
    }
  }

  /** Items handed over together are all installed before any is started: here the importer comes first. */
  @Test
  public void importerBeforeExporterStarts() throws Exception {
    try (StandIn device = new StandIn("job4.order")) { //$NON-NLS-1$
      FrameworkProcessor processor = new FrameworkProcessor();
      Map<String, Object> args = new HashMap<String, Object>();
      // With auto start set, both items are started. If it.moon were started before it.sun was
      // installed, its import of it.sun.api could not be resolved and it would not reach ACTIVE.
      args.put("auto_start_items", Boolean.TRUE); //$NON-NLS-1$
      IStatus status = processor.processInstallationItems(new InstallationItem[] {
          new BaseFileItem(jar("it.moon", "Import-Package", "it.sun.api"), FrameworkProcessor.MIME_JAR), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          new BaseFileItem(jar("it.sun", "Export-Package", "it.sun.api"), FrameworkProcessor.MIME_JAR) }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          args, new FrameworkTarget(device.fw), new NullProgressMonitor());
      assertTrue(status.toString(), status.isOK());
      for (String name : new String[] { "it.moon", "it.sun" }) { //$NON-NLS-1$ //$NON-NLS-2$
        // The bundle name serves as the assertion message. Index 0 is the only bundle with that
        // symbolic name, because each jar has a single version.
        assertEquals(name, RemoteBundle.ACTIVE,
            device.fw.getConnector().getDeploymentManager().getBundles(name, null)[0].getState());
      }
    }
  }

  /**
   * Builds a jar that holds only a manifest. Extra headers come in name/value pairs, so an odd
   * count throws ArrayIndexOutOfBoundsException on the last name. For example, ("it.moon",
   * "Import-Package", "it.sun.api") adds Import-Package: it.sun.api. The four fixed attributes are
   * written after the extra headers, so an extra header with one of those names is overwritten.
   */
  static File jar(String symbolicName, String... headers) throws Exception {
    Manifest manifest = new Manifest();
    for (int i = 0; i < headers.length; i += 2) {
      manifest.getMainAttributes().putValue(headers[i], headers[i + 1]);
    }
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName); //$NON-NLS-1$
    manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
    // createTempFile adds a random part to the name, so two calls with the same symbolic name get
    // different files; deleteOnExit removes them when the JVM ends.
    File jar = File.createTempFile(symbolicName, ".jar"); //$NON-NLS-1$
    jar.deleteOnExit();
    // Closing the stream at once writes the manifest entry and nothing else.
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    return jar;
  }
}
