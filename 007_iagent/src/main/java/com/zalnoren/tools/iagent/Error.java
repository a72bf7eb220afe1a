package com.zalnoren.tools.iagent;

import java.io.Serializable;

/**
 * The failure of a remote method, returned by the call as its result (not thrown): a code and a
 * message from the device. Managers turn it into an IAgentException or their own exception.
 */
public class Error implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int code;
  private final String message;

  public Error(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return "Error[code=" + code + ", message=" + message + ']'; //$NON-NLS-1$ //$NON-NLS-2$
  }

}
