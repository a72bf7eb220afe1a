package com.zalnoren.tools.iagent.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The README example: connects to an iAgent (the stand-in in stubs/agent) on a loopback port,
 * lists its bundles, installs a jar, starts and stops it, reads a system property and closes the
 * connection. Arguments: port, jar.
 */
public final class AgentExample {

  public static void main(String[] args) throws Exception {
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    props.put("pmp-port", Integer.valueOf(args[0]));
    DeviceConnector connector = DeviceConnector.connect("socket", "127.0.0.1", props, null);
    DeploymentManager deployment = connector.getDeploymentManager();
    for (RemoteBundle bundle : deployment.listBundles()) {
      System.out.println(bundle.getBundleId() + " " + bundle.getSymbolicName() + " " + bundle.getVersion());
    }
    RemoteBundle bundle;
    try (InputStream jar = new FileInputStream(args[1])) {
      bundle = deployment.installBundle("example:" + args[1], jar);
    }
    bundle.start(0);
    System.out.println("installed " + bundle.getSymbolicName() + ", state after start: " + bundle.getState());
    bundle.stop(0);
    System.out.println("state after stop: " + bundle.getState());
    System.out.println("java.version = " + connector.getVMManager().getSystemProperty("java.version"));
    bundle.uninstall(null);
    connector.closeConnection();
  }

}
