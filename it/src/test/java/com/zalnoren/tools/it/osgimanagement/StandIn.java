package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.it.Agent;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The stand-in device agent (stubs/agent) as a subprocess on a free loopback port, with a framework of the frameworks
 * tree connected to it.
 */
final class StandIn implements AutoCloseable {

  final Framework fw;
  private final Agent agent;

  StandIn(String name) throws Exception {
    agent = new Agent();
    fw = FrameworksRoot.getDefault().addFramework(name, InetAddress.getLoopbackAddress().getHostAddress(), agent.port);
    fw.connect(new NullProgressMonitor());
  }

  public void close() throws Exception {
    FrameworksRoot.getDefault().removeFramework(fw);
    agent.close();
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
