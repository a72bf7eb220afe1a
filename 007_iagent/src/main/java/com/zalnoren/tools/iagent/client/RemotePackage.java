package com.zalnoren.tools.iagent.client;

import java.util.Dictionary;

/**
 * RemotePackage interface allows remote removal of an installed package.
 */
public interface RemotePackage {

    /**
     * Uninstalls the package.
     *
     * @param options the uninstall options.
     * @throws com.zalnoren.tools.iagent.IAgentException
     */
    public void uninstall(Dictionary options) throws IAgentException;

}
