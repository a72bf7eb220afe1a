// Stand-in for com.zalnoren.mbsa.comms.Comms of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.transport.Address;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

/**
 * Stand-in for mBSA COMMS ("com.zalnoren.mbsa.comms"): a message reaches a target when its address
 * accepts connections, and is answered by the module registered under the message's module id
 * (command in, int reply out). A module id nobody registered here is asked of the target itself,
 * at its address: one line "&lt;module id&gt; &lt;command&gt;" out, one line with the int reply
 * back (so the iAgent module of the framework an mBS image started answers with its port).
 */
public class Comms {

  private final Map<String, IntUnaryOperator> modules = new ConcurrentHashMap<String, IntUnaryOperator>();
  private volatile boolean disposed;

  /**
   * Registers the module that answers messages sent to <code>moduleId</code>.
   */
  public void register(String moduleId, IntUnaryOperator module) {
    modules.put(moduleId, module);
  }

  /**
   * @return 0 and the reply in <code>result</code>, or TargetManager.ERR_TARGET_NOT_FOUND
   */
  public int sendMessage(TargetInfo target, CommsMessage msg, long timeout, CommsMessage result) {
    IntUnaryOperator module = modules.get(String.valueOf(msg.getModuleId()));
    int wait = (int) Math.max(1, Math.min(timeout, Integer.MAX_VALUE));
    if (disposed || target == null || target.getAddress() == null) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    if (module == null) {
      return ask(target.getAddress(), msg, wait, result);
    }
    if (!target.getAddress().isReachable(wait)) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    result.setReply(msg.getModuleId(), msg.getCommand(), module.applyAsInt(msg.getCommand()));
    return 0;
  }

  private static int ask(Address address, CommsMessage msg, int timeout, CommsMessage result) {
    String hostPort = address.getAddress();
    int colon = hostPort.lastIndexOf(':');
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))),
          timeout);
      socket.setSoTimeout(timeout);
      socket.getOutputStream().write((msg.getModuleId() + ' ' + msg.getCommand() + '\n').getBytes(StandardCharsets.UTF_8));
      String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      if (reply == null) {
        return TargetManager.ERR_TARGET_NOT_FOUND;
      }
      result.setReply(msg.getModuleId(), msg.getCommand(), Integer.parseInt(reply.trim()));
      return 0;
    } catch (IOException | RuntimeException e) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
  }

  public void dispose() {
    disposed = true;
    modules.clear();
  }

}
