// Stand-in for com.zalnoren.mbsa.targetmanager.TargetManager of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.transport.Address;

import java.util.Collections;

/**
 * Stand-in for the mBSA target manager ("com.zalnoren.mbsa.targetmanager.comms"): the targets are
 * reached through the remote mBSA core, so a target is found while that core accepts connections.
 */
public class TargetManager {

  /** Result: no such target (0xffffec12). */
  public static final int ERR_TARGET_NOT_FOUND = -5102;
  /** Result: the remote core address is not set. */
  public static final int ERR_NO_CORE = -5101;

  private static final int PROBE_TIMEOUT = 2000;

  private volatile Address remoteCore;

  public int setRemoteCoreAddress(Address address) {
    if (address == null || address.getAddress() == null) {
      return ERR_NO_CORE;
    }
    remoteCore = address;
    return 0;
  }

  public int findTarget(TargetID id, TargetInfo out) {
    Address core = remoteCore;
    if (core == null || !core.isReachable(PROBE_TIMEOUT)) {
      return ERR_TARGET_NOT_FOUND;
    }
    out.setTargetID(new TargetID(id.getTargetType(), id.getVersion()));
    out.setAddress(core);
    return 0;
  }

  public int findTarget(String targetType, TargetIterator[] out) {
    TargetInfo info = new TargetInfo();
    int res = findTarget(new TargetID(targetType, 0), info);
    if (res == 0) {
      out[0] = new TargetIterator(Collections.singletonList(info));
    }
    return res;
  }

  public void dispose() {
    remoteCore = null;
  }

}
