/*
 * Declares operations on the remote framework's VM: redirecting console output, running framework
 * commands, reading the start level, checking liveness, and getting or setting system properties.
 */
package com.zalnoren.tools.iagent.client;

import java.io.OutputStream;

public interface VMManager {

    /**
     * executeFrameworkCommand returns nothing, so any command output can only be seen through the
     * stream given here.
     */
    public void redirectFrameworkOutput(OutputStream outputStream) throws IAgentException;

    public void executeFrameworkCommand(String command) throws IAgentException;

    /**
     * Compare with RemoteBundle.getBundleStartLevel() to see whether a bundle's start level is
     * reached.
     */
    public int getFrameworkStartLevel() throws IAgentException;

    public boolean isVMActive() throws IAgentException;

    public String getSystemProperty(String key) throws IAgentException;

    public void setSystemProperty(String key, String value) throws IAgentException;

}
