/*
 * Lists subsystems that are still installing and installs new content from a stream under a parent
 * subsystem.
 */
package com.zalnoren.tools.iagent.client.subsystems;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;

public interface SubsystemsManager {

  /**
   * These codes have the same numeric values as the TEE manager's error codes, so a code alone
   * does not show which manager raised it.
   */
  int ERROR_SUBSYSTEMS_AGENT_NOT_AVAILABLE = -20000;
  int ERROR_APPLICATION_EXCEPTION = -20001;
  
	public Subsystem[] listInstallingSubsystems() throws IAgentException;

	public Subsystem install(Subsystem parent, String type, InputStream content) throws IAgentException; 
}
