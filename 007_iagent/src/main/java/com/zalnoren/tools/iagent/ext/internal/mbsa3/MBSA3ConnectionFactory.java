/*
 * Supplies mBSA v3 connections to the agent's connection framework: it decides whether a device
 * speaks this protocol by reading a system property from the device's VM, and builds
 * MBSA3ConnectionImpl instances that do the actual connecting.
 */
package com.zalnoren.tools.iagent.ext.internal.mbsa3;

import com.zalnoren.tools.iagent.IAProgressMonitor;
import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.VMManager;
import com.zalnoren.tools.iagent.spi.AbstractConnection;
import com.zalnoren.tools.iagent.spi.ConnectionManager;
import com.zalnoren.tools.iagent.spi.DeviceConnectorSpi;
import com.zalnoren.tools.iagent.spi.ExtConnectionFactory;
import com.zalnoren.tools.iagent.transport.Transport;

import java.util.Dictionary;

public final class MBSA3ConnectionFactory implements ExtConnectionFactory {

  private static final String MBS_COMMS_PROP = "mbs.comms";
  private static final String MBS_COMMS_V3   = "comms3";

  // ExtConnectionFactory implementation

  public AbstractConnection createConnection(Transport transport, Dictionary connProperties,
                                             ConnectionManager connManager,
                                             IAProgressMonitor monitor) throws IAgentException {
    return new MBSA3ConnectionImpl(transport, connProperties, connManager, monitor);
  } // createConnection()

  /**
   * Returns the same type code that MBSA3ConnectionImpl.getType() reports, so connections built
   * here match this factory.
   */
  public int getConnectionType() {
    return 2;
  } // getConnectionType()

  public boolean isControllerType(DeviceConnectorSpi connector) throws IAgentException {
    // Calling equals on the constant means a missing property (null) simply yields false instead
    // of throwing.
    VMManager vm = connector.getDeviceConnector().getVMManager();
    return MBS_COMMS_V3.equals(vm.getSystemProperty(MBS_COMMS_PROP));
  } // isControllerType()

} // MBSA3ConnectionFactory
