package com.zalnoren.tools.iagent.client;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Extended VM Manager interface containing additional operations, which can be used
 * by VM aware external applications for the further handling of the remote VM.
 */

public interface ExtVMManager {

    /**
     * Returns list of pids of the configurables available on target VM.
     *
     * @param options the filtering hints for the content of the list.
     *
     * @return list of pids.
     * @throws IAgentException
     */
    public List listConfigurables(Map options) throws IAgentException;

    /**
     * Reads management data, represented through an InputStream.
     *
     * @param pid the pid of the configurable.
     * @param options the hints for reading
     *
     * @return InputStream, representing the VM configurable.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public InputStream readConfigurable(String pid, Map options) throws IAgentException;

    /**
     * Writes management data to the configurable.
     *
     * @param pid the pid of the configurable.
     * @param dataStream represented through an InputStream.
     * @param options the hints for writing
     *
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public void writeConfigurable(String pid, InputStream dataStream, Map options) throws IAgentException;
    
    /**
     * Checks whether the specified addon is enabled.
     *
     * @param addonName the symbolic name of the addon
     * @param options the hints for the check
     *
     * @return true if the addon is enabled, otherwise false
     * 
     * @throws IAgentException
     */
	public boolean isAddonEnabled(String addonName, Map options) 
		throws IAgentException;

    /**
     * Enables/disables the specified addon.
     *
     * @param addonName the symbolic name of the addon
     * @param enabled <code>true</code> if the addon should be enabled, otherwise - <code>false</code>
     * @param options the hints for the change
     *                          
     * @throws IAgentException
     */
	public void setAddonEnabled(String addonName, boolean enabled, Map options) 
		throws IAgentException;
}
