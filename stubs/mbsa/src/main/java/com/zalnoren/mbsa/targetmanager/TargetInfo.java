// Stand-in for com.zalnoren.mbsa.targetmanager.TargetInfo of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.transport.Address;

/**
 * Stand-in for the mBSA target info: where a target (an id) can be reached (an address).
 */
public class TargetInfo {

  private TargetID targetID;
  private Address address;

  public TargetInfo() {
  }

  public TargetID getTargetID() {
    return targetID;
  }

  public void setTargetID(TargetID targetID) {
    this.targetID = targetID;
  }

  public Address getAddress() {
    return address;
  }

  public void setAddress(Address address) {
    this.address = address;
  }

}
