// Stand-in for com.zalnoren.mbsa.targetmanager.TargetID of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.targetmanager;

/**
 * Stand-in for the mBSA target id: a target type and a version. Also used as an out-parameter,
 * so its type is never <code>null</code>.
 */
public class TargetID {

  private String targetType = ""; //$NON-NLS-1$
  private int version;

  public TargetID() {
  }

  public TargetID(String targetType, int version) {
    set(targetType, version);
  }

  public String getTargetType() {
    return targetType;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Fills this id, as the library does with out-parameters.
   */
  public void set(String targetType, int version) {
    this.targetType = targetType != null ? targetType : ""; //$NON-NLS-1$
    this.version = version;
  }

  public String toString() {
    return targetType + ' ' + version;
  }

}
