// Stand-in for com.zalnoren.mbsa.core.Core of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.core;

/**
 * Stand-in for the mBSA core of the native mBSA library: the entry point that hands out the
 * library's modules. 010_mbsalib registers one as an OSGi service; 007_iagent looks it up.
 */
public interface Core {

  /**
   * @param id a module id: "com.zalnoren.mbsa.comms", "com.zalnoren.mbsa.mbsmanager" or
   *          "com.zalnoren.mbsa.targetmanager.comms"
   * @return a new instance of the module, or <code>null</code> for an unknown id
   */
  Object getInstance(String id);

  /**
   * Releases every module handed out by this core.
   */
  void dispose();

}
