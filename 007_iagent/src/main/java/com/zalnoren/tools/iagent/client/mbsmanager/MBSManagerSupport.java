package com.zalnoren.tools.iagent.client.mbsmanager;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.internal.mbsmanager.MBSCompatibleManager;
import com.zalnoren.tools.iagent.client.internal.mbsmanager.MBSManagerImpl;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;

/**
 * Holds only the static factory below; no instances are created.
 */
public final class MBSManagerSupport {

    /**
     * Not instantiable.
     */
    private MBSManagerSupport() {
    }

    /**
     * Creates new <code>MBSManager</code>
     * for controlling of external MBS applications running on managed device
     * and connected with the Agent. The strategy to determine if the target is
     * compatible MBS Server or MBS Server is as follows:
     * <ol>
     * <li>use MBS Server started as service</li>
     * <li>if the needed remote objects are not found, use the manager
     * compatible to MBS Server started as application. There will be no
     * possibility to start another runtimes and no eventing for
     * started/stopped runtimes.</li>
     * <li>else throw an exception</li>
     * </ol>
     * 
     * @param deviceConnector active <code>DeviceConnector</code> to the
     *            managed device.
     * @return <code>MBSManager</code> instance or throw an exception.
     * @throws IAgentException if necessary remote objects are not available.
     */
    public static MBSManager getMBSManager(DeviceConnector deviceConnector)
        throws IAgentException {
        try {
            // The connector must also implement DeviceConnectorSpi; otherwise the
            // ClassCastException is thrown and is not caught here.
            MBSManager mbsManager = new MBSManagerImpl((DeviceConnectorSpi)deviceConnector);
            // A remote call is made here so that a missing service-based manager shows up now
            // rather than on first use.
            mbsManager.getRunningRuntime();
            return mbsManager;
        }
        catch (IAgentException e) {
            // Only codes -5006 and -5007 fall back to MBSCompatibleManager. Every other error code
            // is rethrown unchanged.
            switch (e.getErrorCode()) {
                case -5006:
                case -5007:
                    return new MBSCompatibleManager();
                default:
                    throw e;
            }
        }
    }
}
