// Stand-in for com.zalnoren.mbsa.transport.Address of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the mBSA transport address: a transport id (e.g. "com.zalnoren.mbsa.transport.tcp")
 * and a "host:port" address.
 */
public class Address {

  private final String transportId;
  private final String address;

  public Address(String transportId, String address) {
    this.transportId = transportId;
    this.address = address;
  }

  public String getTransportId() {
    return transportId;
  }

  public String getAddress() {
    return address;
  }

  /**
   * Tells whether something accepts TCP connections at this address.
   *
   * @param timeout connect timeout in milliseconds
   */
  public boolean isReachable(int timeout) {
    int colon = address == null ? -1 : address.lastIndexOf(':');
    if (colon < 0) {
      return false;
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(address.substring(0, colon),
          Integer.parseInt(address.substring(colon + 1))), Math.max(timeout, 1));
      return true;
    } catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }

  public String toString() {
    return transportId + "://" + address; //$NON-NLS-1$
  }

}
