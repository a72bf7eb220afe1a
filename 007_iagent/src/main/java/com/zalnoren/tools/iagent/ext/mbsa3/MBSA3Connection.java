package com.zalnoren.tools.iagent.ext.mbsa3;

import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.spi.AbstractConnection;

/**
 * Represents a connection to the MBSA3 server port.
 */
public interface MBSA3Connection extends AbstractConnection {
    
    /**
     * Connection type constant.
     */
    public static final int CONNECTION_TYPE = 2;

    /**
     * Identifier for the start value of the available port range the server
     * will try to listen.
     * The value associated with this property is of <code>Integer</code> type or
     * it can be String representation of the integer value.
     */
    public static final String PROP_MBSA3_PORT = "mbsa3-port"; //$NON-NLS-1$

    /**
     * The property associated with the end value of the port range.
     * The value associated with this property is of <code>Integer</code> type or
     * it can be String representation of the integer value.
     */
    public static final String PROP_MBSA3_PORT_RANGE_END = "mbsa3-port-end"; //$NON-NLS-1$

    /**
     * Returns the MbsManager instance connected to the device with which this
     * connection is established.
     *
     * @return the MbsManager instance
     * @throws IAgentException if problem occurs
     */
    MbsManager getMbsManager() throws IAgentException;
}
