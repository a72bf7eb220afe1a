/*
 * Takes a remote configuration server through its life on a framework connected by StandIn. It
 * first checks the "Management Servers" node and its device node, then creates a server through
 * ServerManager. Each later change runs one server operation as a job, and the test waits for the
 * tree to follow. Every operation must end with an OK status. Tree checks poll because nodes
 * change on remote events.
 */
package com.zalnoren.tools.it.osgimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.ConnectServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.DisconnectServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.RemoveServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.UpdateServerOperation;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.DeviceNode;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.model.Model;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

/** Job 2: remote configuration servers on a connected framework: add, edit, connect, disconnect, remove, device id. */
public class RemoteConfigTest {

  @Test
  public void addEditConnectDisconnectRemove() throws Exception {
    try (StandIn device = new StandIn("job2")) { //$NON-NLS-1$
      Model servers = StandIn.child(device.fw, "Management Servers"); //$NON-NLS-1$
      assertNotNull(servers);
      // If the device lacks this property, uuid is null, no child name equals it, and the
      // assertion fails.
      Object uuid = device.fw.getRemoteDeviceProperties().get("org.osgi.framework.uuid"); //$NON-NLS-1$
      assertTrue(StandIn.child(servers, (String) uuid) instanceof DeviceNode);

      Server server = ((ServerManager) device.fw.getConnector().getManager(ServerManager.class.getName())).createServer();
      server.setName("s1"); //$NON-NLS-1$
      server.setTargetURI("http://localhost/dm"); //$NON-NLS-1$
      server.setServerId("id1"); //$NON-NLS-1$
      // as the server dialog commits it: every field set
      server.setUsername(""); //$NON-NLS-1$
      server.setPassword(""); //$NON-NLS-1$
      server.setServerPass(""); //$NON-NLS-1$
      server.setAuthType("syncml:auth-basic"); //$NON-NLS-1$
      run(new UpdateServerOperation(server));
      StandIn.waitFor(() -> StandIn.child(servers, "s1") != null); //$NON-NLS-1$
      ServerNode node = (ServerNode) StandIn.child(servers, "s1"); //$NON-NLS-1$

      // The Server held by the node is renamed and sent back, so the update must keep the server
      // id, as the assertion after the wait checks.
      node.getServer().setName("s2"); //$NON-NLS-1$
      run(new UpdateServerOperation(node.getServer()));
      StandIn.waitFor(() -> "s2".equals(node.getName())); //$NON-NLS-1$
      assertEquals("id1", node.getServer().getServerId()); //$NON-NLS-1$

      run(new ConnectServerOperation(node));
      StandIn.waitFor(node::isConnected);
      run(new DisconnectServerOperation(node));
      StandIn.waitFor(() -> !node.isConnected());
      run(new RemoveServerOperation(node));
      // Removal shows as the node losing its parent, not as its lookup by name failing.
      StandIn.waitFor(() -> node.getParent() == null);
    }
  }

  /**
   * join blocks until the job is done, so getResult is set when checked; the status text becomes
   * the failure message.
   */
  private static void run(Job job) throws InterruptedException {
    job.schedule();
    job.join();
    assertTrue(job.getResult().toString(), job.getResult().isOK());
  }
}
