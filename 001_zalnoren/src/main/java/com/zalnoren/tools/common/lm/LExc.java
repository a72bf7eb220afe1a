/*
 * Exception that carries a product name, version, serial number and machine key as final fields
 * set once in the constructor; LM attaches it as the cause of its version-expired CoreException so
 * that callers can read these values.
 */
package com.zalnoren.tools.common.lm;

public class LExc extends Exception {

  private final String productName;
  private final String productVersion;
  private final String serialNumber;
  private final String machineKey;

  public LExc(String productName, String productVersion, String serialNumber, String machineKey) {
    this.productName = productName;
    this.productVersion = productVersion;
    this.serialNumber = serialNumber;
    this.machineKey = machineKey;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductVersion() {
    return productVersion;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getMachineKey() {
    return machineKey;
  }
}
