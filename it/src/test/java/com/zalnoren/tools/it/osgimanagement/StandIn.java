package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * The stand-in device agent (stubs/agent) as a subprocess on a free loopback port, with a framework of the frameworks
 * tree connected to it.
 */
final class StandIn implements AutoCloseable {

  final Framework fw;
  private final Process process;

  StandIn(String name) throws Exception {
    // the runtime is target/eclipse of the build's root
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File[] jars = new File(root, "stubs/agent/target").listFiles((dir, n) -> n.matches("agent-.*\\.jar")); //$NON-NLS-1$ //$NON-NLS-2$
    process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        jars[0].getPath(), "0").redirectErrorStream(true).start(); //$NON-NLS-1$
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    int port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
    fw = FrameworksRoot.getDefault().addFramework(name, InetAddress.getLoopbackAddress().getHostAddress(), port);
    fw.connect(new NullProgressMonitor());
  }

  public void close() throws Exception {
    FrameworksRoot.getDefault().removeFramework(fw);
    process.destroy();
    process.waitFor();
  }

  static Model child(Model parent, String name) {
    for (Model child : parent.getChildren()) {
      if (child.getName().trim().equals(name)) {
        return child;
      }
    }
    return null;
  }

  /** Remote events come in their own thread. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }
}
