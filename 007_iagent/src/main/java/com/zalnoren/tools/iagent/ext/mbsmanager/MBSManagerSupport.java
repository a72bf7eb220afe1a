package com.zalnoren.tools.iagent.ext.mbsmanager;

import com.zalnoren.tools.iagent.DeviceConnector;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.internal.mbsmanager.MBSCompatibleManager;
import com.zalnoren.tools.iagent.ext.internal.mbsmanager.MBSManagerImpl;
import com.zalnoren.tools.iagent.spi.DeviceConnectorSpi;

/**
 * Helper used to obtain <code>MBSManager</code> instances.
 */
public final class MBSManagerSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private MBSManagerSupport() {

    }

    /**
     * Returns an instance of <code>MBSManager</code> corresponding to the specified <code>DeviceConnector</code>.
     *
     * @param connector the DeviceConnector to be used to resolve the MBSManager
     * @return the MBSManager instance
     * @throws IAgentException if the specified <code>DeviceConnector</code> is not supported or
     *                         an agent with specified feature type is not registered
     */
    public static MBSManager getMBSManager(DeviceConnector connector) throws IAgentException {
        try {
            // The connector must implement DeviceConnectorSpi. Otherwise a ClassCastException
            // escapes, not an IAgentException.
            MBSManager mbsManager = new MBSManagerImpl((DeviceConnectorSpi) connector);
            // Probe the target: only the error codes -5006 and -5007 make the
            // compatible manager be returned, any other error is forwarded to the client.
            mbsManager.getRunningRuntime();
            return mbsManager;
        } catch (IAgentException e) {
            // The compatible manager is returned without any probe of its own.
            if(e.getErrorCode() == -5006 ||
                    e.getErrorCode() == -5007)
                return new MBSCompatibleManager();
            else
                throw e;
        }
    }
}
