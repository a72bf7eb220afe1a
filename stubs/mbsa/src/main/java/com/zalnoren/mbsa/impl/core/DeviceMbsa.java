// Stand-in for the mBSA process of a device, which is not available: plain Java, started by mbsa_start.sh of the stand-in OSGi runtime installation (stubs/osgi-runtime).
package com.zalnoren.mbsa.impl.core;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.mbsa.runtimecontroller.RuntimeEntry;
import com.zalnoren.mbsa.targetmanager.TargetID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the mBSA of a device: it listens on loopback at the COMMS port of
 * <code>mbsap.comms.prs</code> and keeps the mBS Manager's runtime table, filled from
 * <code>mbsap.mbsmanager.prs</code>: runtime <code>rtc.N</code> is the script
 * <code>executable</code> in <code>working_dir</code>, of target type <code>target_type</code>,
 * in the standard mode "" and in the named <code>modes</code>. It answers the requests of the
 * MbsManager of this library, and starting a runtime runs its script with the entry's environment
 * ("NAME=value|...") and MBSA_PORT, its output going to the mBSA's own. A started runtime tells
 * which answers its modules give with the line "register &lt;module id&gt; &lt;command&gt;
 * &lt;reply&gt;" (the stand-in agent so names the port of its iAgent module); other messages get
 * those answers while it runs.
 * <p>
 * Usage: <code>java -cp mbsa.jar com.zalnoren.mbsa.impl.core.DeviceMbsa &lt;configs folder&gt;</code>
 */
public final class DeviceMbsa {

  /** Result of starting: the runtime ended, or did not register in time. */
  private static final int ERR_START_FAILED = -8005;

  private static final long DEFAULT_TIMEOUT = 30000;

  private final MbsManager table = new MbsManager();
  private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
  private final Object lifecycle = new Object();
  private Process runtime;

  public static void main(String[] args) throws IOException {
    Properties comms = load(new File(args[0], "mbsap.comms.prs")); //$NON-NLS-1$
    Properties manager = load(new File(args[0], "mbsap.mbsmanager.prs")); //$NON-NLS-1$
    DeviceMbsa mbsa = new DeviceMbsa();
    for (int i = 1; manager.getProperty("mbs.manager.rtc." + i + ".working_dir") != null; i++) { //$NON-NLS-1$ //$NON-NLS-2$
      String rtc = "mbs.manager.rtc." + i + '.'; //$NON-NLS-1$
      List<String> modes = new ArrayList<String>(Arrays.asList(manager.getProperty(rtc + "modes", "").split(","))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      modes.add(""); //$NON-NLS-1$
      for (String mode : modes) {
        RuntimeEntry entry = new RuntimeEntry();
        entry.setTargetType(manager.getProperty(rtc + "target_type", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
        entry.setMode(mode.trim());
        entry.setExecutable(manager.getProperty(rtc + "executable", "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
        entry.setWorkingDir(manager.getProperty(rtc + "working_dir").trim()); //$NON-NLS-1$
        mbsa.table.addRuntime(entry);
      }
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> mbsa.stop(DEFAULT_TIMEOUT)));
    ServerSocket server = new ServerSocket(Integer.parseInt(comms.getProperty("comms.tcp.transport.server.port.range.start").trim()), //$NON-NLS-1$
        50, InetAddress.getLoopbackAddress());
    System.out.println("mBSA stand-in: listening on 127.0.0.1:" + server.getLocalPort()); //$NON-NLS-1$
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> mbsa.serve(socket, server.getLocalPort()), "mBSA stand-in request").start(); //$NON-NLS-1$
    }
  }

  private void serve(Socket socket, int port) {
    try (Socket closed = socket) {
      String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      String[] request = line != null ? Comms.decode(line) : new String[0];
      String[] reply = null;
      if (request.length >= 2 && MbsManager.MODULE_ID.equals(request[0])) {
        String[] args = Arrays.copyOfRange(request, 2, request.length);
        if ("start".equals(request[1]) && args.length == 3) { //$NON-NLS-1$
          reply = new String[] {String.valueOf(start(args[0], args[1], port, Long.parseLong(args[2])))};
        } else if ("stop".equals(request[1]) && args.length == 1) { //$NON-NLS-1$
          reply = new String[] {String.valueOf(stop(Long.parseLong(args[0])))};
        } else {
          reply = table.answer(request[1], args);
        }
      } else if (request.length == 4 && "register".equals(request[0])) { //$NON-NLS-1$
        answers.put(request[1] + ' ' + request[2], request[3]);
        reply = new String[] {"0"}; //$NON-NLS-1$
      } else if (request.length == 2 && answers.containsKey(request[0] + ' ' + request[1])) {
        reply = new String[] {answers.get(request[0] + ' ' + request[1])};
      }
      if (reply != null) {
        socket.getOutputStream().write((Comms.encode(reply) + '\n').getBytes(StandardCharsets.UTF_8));
      }
    } catch (IOException | RuntimeException e) {
      // the client went away, or sent what is no request
    }
  }

  /**
   * Stops what runs, then starts the runtime of the type and mode and waits until it registers.
   */
  private int start(String targetType, String mode, int port, long timeout) {
    synchronized (lifecycle) {
      stop(timeout);
      RuntimeEntry entry = new RuntimeEntry();
      int res = table.getRuntimeInfo(targetType, mode, entry);
      if (res == 0) {
        res = table.startRuntime(targetType, mode, new TargetID());
      }
      if (res != 0) {
        return res;
      }
      List<String> command = new ArrayList<String>(Arrays.asList("sh", entry.getExecutable())); //$NON-NLS-1$
      if (entry.getArguments().trim().length() > 0) {
        command.addAll(Arrays.asList(entry.getArguments().trim().split("\\s+"))); //$NON-NLS-1$
      }
      ProcessBuilder builder = new ProcessBuilder(command).directory(new File(entry.getWorkingDir()).getAbsoluteFile())
          .inheritIO();
      for (String variable : entry.getEnvironment().split("\\|")) { //$NON-NLS-1$
        int eq = variable.indexOf('=');
        if (eq > 0) {
          builder.environment().put(variable.substring(0, eq).trim(), variable.substring(eq + 1).trim());
        }
      }
      builder.environment().put("MBSA_PORT", String.valueOf(port)); //$NON-NLS-1$
      System.out.println("mBSA stand-in: starting " + targetType + " in mode \"" + mode + "\" with " + entry.getEnvironment()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      try {
        Process process = builder.start();
        runtime = process;
        new Thread(() -> ended(process), "mBSA stand-in runtime monitor").start(); //$NON-NLS-1$
        long end = System.currentTimeMillis() + (timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        while (answers.isEmpty() && process.isAlive() && System.currentTimeMillis() < end) {
          Thread.sleep(100);
        }
        return answers.isEmpty() ? ERR_START_FAILED : 0;
      } catch (IOException | InterruptedException e) {
        table.stopRuntime();
        return ERR_START_FAILED;
      }
    }
  }

  /**
   * Ends the running runtime, if any; its answers go with it.
   */
  private int stop(long timeout) {
    synchronized (lifecycle) {
      int res = table.stopRuntime();
      Process process = runtime;
      runtime = null;
      answers.clear();
      if (process != null) {
        process.destroy();
        try {
          if (!process.waitFor(timeout > 0 ? timeout : DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
          }
        } catch (InterruptedException e) {
          process.destroyForcibly();
        }
      }
      return res;
    }
  }

  /**
   * A runtime that ends by itself no longer runs.
   */
  private void ended(Process process) {
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      return;
    }
    synchronized (lifecycle) {
      if (runtime == process) {
        runtime = null;
        answers.clear();
        table.stopRuntime();
      }
    }
  }

  private static Properties load(File file) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    return properties;
  }

}
