// Stand-in for com.zalnoren.mbsa.comms.Comms of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

/**
 * Stand-in for mBSA COMMS ("com.zalnoren.mbsa.comms"): a message reaches a target when its address
 * accepts connections, and is answered by the module registered under the message's module id
 * (command in, int reply out). A module id nobody registered is not found.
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
    if (disposed || module == null || target == null || target.getAddress() == null
        || !target.getAddress().isReachable((int) Math.min(timeout, Integer.MAX_VALUE))) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    result.setReply(msg.getModuleId(), msg.getCommand(), module.applyAsInt(msg.getCommand()));
    return 0;
  }

  public void dispose() {
    disposed = true;
    modules.clear();
  }

}
