// Stand-in for com.zalnoren.mbsa.targetmanager.TargetIterator of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.targetmanager;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the mBSA target iterator returned by TargetManager.findTarget(String, ...).
 */
public class TargetIterator {

  private final Iterator<TargetInfo> targets;

  TargetIterator(List<TargetInfo> targets) {
    this.targets = targets.iterator();
  }

  /**
   * Copies the next target into <code>out</code>.
   *
   * @return 0, or TargetManager.ERR_TARGET_NOT_FOUND when there are no more targets
   */
  public int next(TargetInfo out) {
    if (!targets.hasNext()) {
      return TargetManager.ERR_TARGET_NOT_FOUND;
    }
    TargetInfo next = targets.next();
    out.setTargetID(next.getTargetID());
    out.setAddress(next.getAddress());
    return 0;
  }

}
