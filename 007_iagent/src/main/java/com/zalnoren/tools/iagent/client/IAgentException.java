package com.zalnoren.tools.iagent.client;

import com.zalnoren.tools.iagent.Error;

/**
 * A failed iAgent operation, with an error code. Codes of the client: -2 not supported, -3
 * canceled, -5006 cannot connect, -5007 connection closed, -5009 no such remote method or object,
 * -5010 the device has no such admin (feature not available). Codes of the device come through
 * {@link Error}: e.g. -3000 remote operation failed, -3001..-3009 a bundle operation failed
 * (-3000 minus the OSGi BundleException type).
 */
public class IAgentException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int code;

  public IAgentException(String message, int code) {
    super(message);
    this.code = code;
  }

  public IAgentException(String message, int code, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /**
   * Wraps the failure a remote method returned.
   */
  public IAgentException(Error error) {
    super(error.getMessage());
    this.code = error.getCode();
  }

  public int getErrorCode() {
    return code;
  }

  public Throwable getCauseException() {
    return getCause();
  }

}
