package com.zalnoren.tools.iagent.client.mbsa3;

import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.spi.AbstractConnection;

/**
 * Connection type 0x2. PROP_MBSA3_PORT and PROP_MBSA3_PORT_RANGE_END are property keys for the
 * start and the end of the port range used by MBSA3 sockets.
 */
public interface MBSA3Connection extends AbstractConnection {
    
    /**
     * Connection type ID.
     */
    int CONNECTION_TYPE = 0x2;

    /**
      * The start port where MBSA3 socket will try to open connection with P2P. 
      */
     String PROP_MBSA3_PORT = "mbsa3-port"; 
     
     /** 
      * The start port for the last MBSA3 client. 
      */
    String PROP_MBSA3_PORT_RANGE_END = "mbsa3-port-end"; 

    /**
     * Returns instance of <code>MbsManager</code>. This manager provides 
     * methods for control of running MBS Server on managed device.
     * 
     * @return instance of <code>MbsManager</code>. 
     * @throws IAgentException if some errors in MBSA socket or deserialization occur.
     */
    MbsManager getMbsManager() throws IAgentException;
}
