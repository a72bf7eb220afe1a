/*
 * Describes a remote subsystem by symbolic name, version, type and numeric id, and lets a client
 * start it.
 */
package com.zalnoren.tools.iagent.client.subsystems;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemotePackage;

public interface Subsystem extends RemotePackage {

  public String getSymbolicName();

    
  public String getVersion();
    
  public String getType();
    
  public long getSubsystemId();
    
  /**
   * Starting can fail and reports this through IAgentException.
   */
  public void start() throws IAgentException;

}
