/*
 * Client side of a remote TEE: it uploads a stream into a destination directory, runs a callback
 * with a configuration dictionary, and keeps listeners that receive RemoteTeeEvent objects.
 */
package com.zalnoren.tools.iagent.client.tee.management;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;
import java.util.Dictionary;

public interface TEEManager {

  /**
   * These are the same numeric values as the subsystems manager's error codes.
   */
  int ERROR_MGMT_AGENT_NOT_AVAILABLE = -20000;
  int ERROR_TEE_GENERAL_ERR = -20001;
  
	public String REPORT_FORMAT = "report.format";
	public String OUTPUT_ZALNOREN_HTML = "zalnoren.html";
	public String OUTPUT_JUNIT_XML = "junit.xml";
	public String OUTPUT_JUNIT_ECLIPSE = "junit.eclipse";

	public String ECLIPSE_REPORT_SERVER_HOST = "eclipse.server.host";
	public String ECLIPSE_REPORT_SERVER_PORT = "eclipse.server.port";

	public String sendFile(InputStream content, String destDir) throws IAgentException;
	
	public void execute(String callback, Dictionary configuration) throws IAgentException; 

	/**
	 * Registering or removing a listener is itself a remote call and can fail with
	 * IAgentException.
	 */
	public void addTeeListener(RemoteTeeListener listener) throws IAgentException;

	public void removeTeeListener(RemoteTeeListener listener) throws IAgentException;
	
}
