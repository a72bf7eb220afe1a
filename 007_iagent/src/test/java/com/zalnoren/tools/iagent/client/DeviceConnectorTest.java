/*
 * All tests share one agent and one connector, created once before the class and closed after it.
 * Each test that changes the device undoes it: bundles are uninstalled, servers removed and the
 * output redirect cleared. The test on a lost connection starts its own agent and connector so the
 * shared one stays open. Bundles are built in memory by jar, as jars holding only a manifest.
 */
package com.zalnoren.tools.iagent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.tools.agent.Agent;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.iagent.client.remoteconfig.internal.ServerImpl;
import com.zalnoren.tools.iagent.client.spi.ConnectionEvent;
import com.zalnoren.tools.iagent.client.spi.ConnectionListener;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.iagent.client.spi.PMPConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of DeviceConnector against the stand-in agent (an embedded OSGi framework) on a free
 * loopback port.
 */
public class DeviceConnectorTest {

  private static Agent agent;
  private static DeviceConnector connector;

  @BeforeClass
  public static void connect() throws Exception {
    // Port 0 lets the agent pick a free port, read back with getPort.
    agent = Agent.start(0);
    connector = connect(agent.getPort());
  }

  @AfterClass
  public static void close() throws Exception {
    connector.closeConnection();
    agent.close();
  }

  @Test
  public void connectsAndListsTheBundles() throws Exception {
    // The connector gives back its connect properties, so the port put in by connect is found
    // under pmp-port.
    assertEquals(Integer.valueOf(agent.getPort()), connector.getProperties().get("pmp-port"));
    // The first listed bundle is expected to be the system bundle, id 0, of the embedded
    // framework.
    RemoteBundle system = connector.getDeploymentManager().listBundles()[0];
    assertEquals(0, system.getBundleId());
    assertEquals("org.eclipse.osgi", system.getSymbolicName());
  }

  @Test
  public void installsStartsStopsAndUninstallsABundle() throws Exception {
    DeploymentManager deployment = connector.getDeploymentManager();
    // The jar holds only a manifest, so starting it only moves its state.
    RemoteBundle bundle = deployment.installBundle("test:lifecycle", new ByteArrayInputStream(jar("test.lifecycle")));
    assertEquals(RemoteBundle.INSTALLED, bundle.getState());
    bundle.start(0);
    assertEquals(RemoteBundle.ACTIVE, bundle.getState());
    bundle.stop(0);
    assertEquals(RemoteBundle.RESOLVED, bundle.getState());
    // The range [1.0,2) takes in version 1.0.0 set by jar; after uninstall the lookup gives null,
    // not an empty array.
    assertEquals(bundle, deployment.getBundles("test.lifecycle", "[1.0,2)")[0]);
    bundle.uninstall(null);
    assertNull(deployment.getBundles("test.lifecycle", null));
  }

  @Test
  public void setsAndReadsASystemProperty() throws Exception {
    VMManager vm = connector.getVMManager();
    vm.setSystemProperty("iagent.test.property", "set remotely");
    assertEquals("set remotely", vm.getSystemProperty("iagent.test.property"));
  }

  @Test
  public void redirectsTheOutputOfAConsoleCommand() throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    VMManager vm = connector.getVMManager();
    // Console output comes back asynchronously, so the loop below polls it every 20 ms for up to 5
    // s; the finally block clears the redirect so it does not outlive this test.
    vm.redirectFrameworkOutput(output);
    try {
      vm.executeFrameworkCommand("ss");
      long end = System.currentTimeMillis() + 5000;
      while (!output.toString("UTF-8").contains("0\tACTIVE\torg.eclipse.osgi_") && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains("0\tACTIVE\torg.eclipse.osgi_"));
    } finally {
      vm.redirectFrameworkOutput(null);
    }
  }

  @Test
  public void aRemoteErrorBecomesAnIAgentExceptionWithItsCode() throws Exception {
    // The Import-Package header names a package nothing exports, so the bundle installs but cannot
    // be resolved when started.
    RemoteBundle bundle = connector.getDeploymentManager().installBundle("test:unresolved",
        new ByteArrayInputStream(jar("test.unresolved", "Import-Package", "no.such.pkg")));
    try {
      bundle.start(0);
      fail("started an unresolvable bundle");
    } catch (IAgentException e) {
      // -3000 - BundleException.RESOLVE_ERROR
      assertEquals(-3004, e.getErrorCode());
    } finally {
      // Uninstalled in finally so the unresolved bundle never stays on the shared agent.
      bundle.uninstall(null);
    }
  }

  @Test
  public void aMissingAdminIsReportedAsNotAvailable() throws Exception {
    // Type 1 is the PMP connection; getActiveConnection only returns the open one and never opens
    // a new one.
    PMPConnection pmp = (PMPConnection) ((DeviceConnectorSpi) connector).getConnectionManager().getActiveConnection(1);
    try {
      pmp.getRemoteAdmin("com.zalnoren.mbs.services.iagent.rpc.RemoteConfigAdmin");
      fail("got an admin the device does not have");
    } catch (IAgentException e) {
      assertEquals(-5010, e.getErrorCode());
    }
  }

  @Test
  public void addsListsAndRemovesRemoteConfigServers() throws Exception {
    ServerManager servers = (ServerManager) connector.getManager(ServerManager.class.getName());
    Server server = servers.createServer();
    server.setName("dm");
    server.setServerId("dm-id");
    server.setTargetURI("http://127.0.0.1/dm");
    server.setUsername("user");
    server.setPassword("secret");
    server.setServerPass("server secret");
    server.setAuthType("BASIC");
    server.commit();
    Server[] listed = servers.listServers();
    // Exactly one server is expected, so the device must start with none and the test removes each
    // server it adds.
    assertEquals(1, listed.length);
    assertEquals("dm", listed[0].getName());
    assertEquals("http://127.0.0.1/dm", servers.getServer("dm-id").getTargetURI());
    listed[0].remove();
    assertEquals(0, servers.listServers().length);

    // only the fields the user filled in
    Server bare = servers.createServer();
    bare.setName("bare");
    bare.setServerId("bare-id");
    bare.setTargetURI("http://127.0.0.1/bare");
    bare.commit();
    // A field left unset comes back as null.
    assertNull(servers.getServer("bare-id").getUsername());
    // asking whether the device is connected to the server leaves the connection alone
    assertFalse(((ServerImpl) bare).isConnected());
    assertNull(servers.getConnectedServer());
    bare.connect();
    assertTrue(((ServerImpl) bare).isConnected());
    bare.remove();
  }

  @Test
  public void losingTheConnectionFiresTheListeners() throws Exception {
    // A second agent, so closing it loses only lostConnector and leaves the shared connector open.
    Agent lost = Agent.start(0);
    // Capacity 4 is more than the two events expected; add throws if it ever fills.
    final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(4);
    final DeviceConnector lostConnector = connect(lost.getPort());
    DeviceConnectionListener deviceListener = new DeviceConnectionListener() {
      public void deviceConnectionEvent(DeviceConnectionEvent e) {
        // Device listeners are registered on the DeviceConnector class, so events of other
        // connectors are filtered out here.
        if (e.getConnector() == lostConnector) {
          events.add("device " + e.getType());
        }
      }
    };
    DeviceConnector.addDeviceConnectionListener(deviceListener);
    ((DeviceConnectorSpi) lostConnector).getConnectionManager().addConnectionListener(new ConnectionListener() {
      public void connectionChanged(ConnectionEvent e) {
        events.add("connection " + e.getType());
      }
    });
    try {
      lost.close();
      // The connection event, type 2 DISCONNECTED, must come before the device event; each is
      // awaited up to 10 s, and poll gives null on timeout, failing the assertion.
      assertEquals("connection 2", events.poll(10, TimeUnit.SECONDS));
      assertEquals("device 2", events.poll(10, TimeUnit.SECONDS));
      assertFalse(lostConnector.isActive());
    } finally {
      // Removed so the class-wide listener does not outlive this test.
      DeviceConnector.removeDeviceConnectionListener(deviceListener);
    }
  }

  private static DeviceConnector connect(int port) throws IAgentException {
    Hashtable props = new Hashtable();
    props.put("pmp-port", Integer.valueOf(port));
    return DeviceConnector.connect("socket", "127.0.0.1", props, null);
  }

  private static byte[] jar(String symbolicName, String... headers) throws IOException {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.putValue("Bundle-ManifestVersion", "2");
    main.putValue("Bundle-SymbolicName", symbolicName);
    main.putValue("Bundle-Version", "1.0.0");
    // Extra headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last name.
    for (int i = 0; i < headers.length; i += 2) {
      main.putValue(headers[i], headers[i + 1]);
    }
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // Closing right away writes a jar whose only entry is the manifest.
    new JarOutputStream(jar, manifest).close();
    return jar.toByteArray();
  }

}
