// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the iAgent that runs inside the OSGi framework of a device. It starts an embedded
 * OSGi framework (Equinox) in a temporary storage folder and answers the iAgent client over
 * loopback TCP: the core admins from that real framework, the ext admins from plain in-memory
 * state. The wire format is the one PMPConnectionImpl of 007_iagent describes.
 * <p>
 * Usage: <code>java -jar agent-1.0.0-SNAPSHOT.jar &lt;port&gt; [&lt;mBSA port&gt; [&lt;bundle jar&gt; ...]]</code>;
 * with an mBSA port, as the framework of an mBS image (the mBSA of the stand-in OSGi runtime
 * installation starts it so), it installs and starts the given bundles and then tells the mBSA at
 * that port, if not 0 (DeviceMbsa of stubs/mbsa), that the iAgent module answers command 1000
 * with the port it listens on.
 */
public final class Agent implements Closeable {

  /**
   * A failure of an admin method, sent to the client as an Error result with this code.
   */
  static final class Failure extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }

  }

  private final File storage;
  private final Framework framework;
  private final ServerSocket server;
  private final Map<String, Object> admins = new HashMap<String, Object>();
  private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
  private final Hashtable<String, Object> deviceProperties = new Hashtable<String, Object>();

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java -jar agent.jar <port> [<mBSA port> [<bundle jar> ...]]"); //$NON-NLS-1$
      System.exit(2);
    }
    Agent agent = start(Integer.parseInt(args[0]));
    Runtime.getRuntime().addShutdownHook(new Thread(agent::close));
    BundleContext context = agent.framework.getBundleContext();
    System.out.println("iAgent stand-in: " + context.getProperty(Constants.FRAMEWORK_VENDOR) + " OSGi framework " //$NON-NLS-1$ //$NON-NLS-2$
        + agent.framework.getVersion() + " in " + agent.storage + ", listening on 127.0.0.1:" + agent.getPort()); //$NON-NLS-1$ //$NON-NLS-2$
    if (args.length > 1) {
      List<Bundle> installed = new ArrayList<Bundle>();
      for (int i = 2; i < args.length; i++) {
        installed.add(context.installBundle(new File(args[i]).toURI().toString()));
      }
      for (Bundle bundle : installed) {
        try {
          if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
            bundle.start();
          }
        } catch (BundleException e) {
          System.err.println("iAgent stand-in: " + e.getMessage()); //$NON-NLS-1$
        }
      }
      if (Integer.parseInt(args[1]) > 0) {
        try (Socket mbsa = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]))) {
          mbsa.getOutputStream().write(("register com.zalnoren.tools.iagent.ext 1000 " + agent.getPort() + '\n') //$NON-NLS-1$
              .getBytes(StandardCharsets.UTF_8));
          mbsa.getInputStream().read();
        }
      }
    }
  }

  /**
   * Starts the framework and listens on the loopback port (0 picks a free one).
   */
  public static Agent start(int port) throws Exception {
    return new Agent(port);
  }

  private Agent(int port) throws Exception {
    storage = Files.createTempDirectory("iagent-stand-in").toFile(); //$NON-NLS-1$
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, new File(storage, "framework").getPath()); //$NON-NLS-1$
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    framework = ServiceLoader.load(FrameworkFactory.class, Agent.class.getClassLoader()).iterator().next()
        .newFramework(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    deviceProperties.put("remote.configuration.server.support", Boolean.TRUE); //$NON-NLS-1$
    deviceProperties.put(Constants.FRAMEWORK_UUID, context.getProperty(Constants.FRAMEWORK_UUID));
    deviceProperties.put(Constants.FRAMEWORK_VENDOR, context.getProperty(Constants.FRAMEWORK_VENDOR));

    CoreAdmin core = new CoreAdmin(this, framework);
    admins.put("com.zalnoren.tools.iagent.rpc.RemoteBundleAdmin", core); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.rpc.RemoteServiceAdmin", core); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.rpc.RemoteFrameworkAdmin", core); //$NON-NLS-1$
    EventAdmin events = new EventAdmin(this);
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteEventAdmin", events); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteVMAdmin", new ExtVMAdmin(new File(storage, "configurables"))); //$NON-NLS-1$ //$NON-NLS-2$
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin", new TeeAdmin(this, events, new File(storage, "tee"))); //$NON-NLS-1$ //$NON-NLS-2$
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin", new MprmAdmin()); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteSubsystemAdmin", new SubsystemAdmin(context)); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin", new SoftwareAdmin(this)); //$NON-NLS-1$
    admins.put("com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin", //$NON-NLS-1$
        new ServerAdmin(this, context.getProperty(Constants.FRAMEWORK_UUID)));

    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "iAgent stand-in on " + server.getLocalPort()); //$NON-NLS-1$
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /**
   * Stops listening, drops the clients, stops the framework and deletes the storage.
   */
  public void close() {
    try {
      server.close();
      for (Session session : sessions) {
        session.close();
      }
      framework.stop();
      framework.waitForStop(10000);
      try (Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
        files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    } catch (Exception e) {
      System.err.println("iAgent stand-in: failed to stop: " + e); //$NON-NLS-1$
    }
  }

  Object admin(String className) {
    return admins.get(className);
  }

  Hashtable<String, Object> getDeviceProperties() {
    return deviceProperties;
  }

  /**
   * Sends an event to the clients subscribed to its type.
   */
  void post(String type, Object event) {
    for (Session session : sessions) {
      session.event(type, event);
    }
  }

  void ended(Session session) {
    sessions.remove(session);
  }

  private void accept() {
    try {
      while (true) {
        Socket socket = server.accept();
        Session session = new Session(this, socket);
        sessions.add(session);
        new Thread(session, "iAgent stand-in session " + socket.getPort()).start(); //$NON-NLS-1$
      }
    } catch (IOException e) {
      // closed
    }
  }

  /**
   * @return a Hashtable of the key, value pairs (a null value is left out)
   */
  static Hashtable<String, Object> table(Object... pairs) {
    Hashtable<String, Object> table = new Hashtable<String, Object>();
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i + 1] != null) {
        table.put((String) pairs[i], pairs[i + 1]);
      }
    }
    return table;
  }

}
