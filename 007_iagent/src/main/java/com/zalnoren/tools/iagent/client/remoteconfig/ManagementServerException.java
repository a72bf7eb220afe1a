package com.zalnoren.tools.iagent.client.remoteconfig;

import com.zalnoren.tools.iagent.Error;

/**
 * Checked exception with an int code. The ERROR_* constants are 1 and 2, but the Error constructor
 * copies whatever code the agent returned, so other values can occur.
 */
public final class ManagementServerException extends Exception {

    /**
     * A fixed serialVersionUID keeps the serialized form stable. Changing it stops earlier
     * serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1616565541962964L;    
    
    /** 
     * Unknown exception cause.
     */
    public static final int ERROR_UNKNOWN_ERROR = 1;
    
    /** 
     * No such server.
     */
    public static final int ERROR_NO_SUCH_SERVER = 2;
    
    /** 
     * Exception code. 
     */
    private final int code;

    /**
     * Constructs instance of exception with the corresponded code.
     * 
     * @param code see error identifiers that are defined in this class.
     */
    public ManagementServerException(int code) {
        // No message or cause is set, so getMessage returns null.
        this.code = code;
    }

    /**
     * Constructs instance of exception with the corresponded code.
     * 
     * @param code see error identifiers that are defined in this class.
     * @param message exception message.
     * @param cause exception cause or <code>null</code> if not exists.
     */
    public ManagementServerException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Constructs instance of exception with the corresponded code.
     * 
     * @param code see error identifiers that are defined in this class.
     * @param message exception message.
     */
    public ManagementServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Constructs instance of ManagementServerException from Error which can be
     * returned from method invocation from Agent(e.g. invokeRemoteMethod).
     * 
     * @param error {@link com.zalnoren.tools.iagent.Error} instance. 
     */
    public ManagementServerException(Error error) {
        // A null error throws NullPointerException here, before any field is set.
        super(error.getMessage());
        this.code = error.getCode();
    }
    
    /**
     * Get exception code.
     * 
     * @return exception code. See error identifiers that are defined in this class.
     */
    public int getErrorCode() {
        return code;
    }
}
