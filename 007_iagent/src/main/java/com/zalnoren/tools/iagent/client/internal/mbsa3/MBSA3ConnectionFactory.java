/*
 * Plugs the mBSA v3 connection into the connection SPI. It builds MBSA3ConnectionImpl objects for
 * a transport, and it decides whether a device is a v3 controller by reading one system property
 * from the device's VM manager. isControllerType needs a working device connector, since it asks
 * the remote VM for the property. createConnection leaves all connecting work to the new object's
 * constructor.
 */
package com.zalnoren.tools.iagent.client.internal.mbsa3;

import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.VMManager;
import com.zalnoren.tools.iagent.client.spi.AbstractConnection;
import com.zalnoren.tools.iagent.client.spi.ConnectionManager;
import com.zalnoren.tools.iagent.client.spi.DeviceConnectorSpi;
import com.zalnoren.tools.iagent.client.spi.ExtConnectionFactory;
import com.zalnoren.tools.iagent.transport.Transport;

import java.util.Dictionary;

public final class MBSA3ConnectionFactory implements ExtConnectionFactory {
  
  private static final String MBS_COMMS_PROP = "mbs.comms";
  private static final String MBS_COMMS_V3 = "comms3";

  public AbstractConnection createConnection(Transport transport, Dictionary connProperties, ConnectionManager connManager,
      IAProgressMonitor monitor) throws IAgentException {
    return new MBSA3ConnectionImpl(transport, connProperties, connManager, monitor);
  }

  /**
   * Returns 2, the same value MBSA3ConnectionImpl.getType reports, so the two must be changed
   * together.
   */
  public int getConnectionType() {
    return 2;
  }

  public boolean isControllerType(DeviceConnectorSpi connector) throws IAgentException {
    VMManager manager = connector.getDeviceConnector().getVMManager();
    // Calling equals on the constant gives false, not an exception, when the property lookup
    // yields null.
    return MBS_COMMS_V3.equals(manager.getSystemProperty(MBS_COMMS_PROP));
  }
  
}
