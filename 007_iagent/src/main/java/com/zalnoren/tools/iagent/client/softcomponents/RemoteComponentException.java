package com.zalnoren.tools.iagent.client.softcomponents;

/**
 * Exception type which is thrown by the remote component operations and listeners.
 */
public class RemoteComponentException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1424818581589447241L;

    /**
     * Error type that indicates the failure to perform remote component operations
     * caused by not available component on the agent.
     */
    public static final int ERROR_UNKNOWN = 1;

    /**
     * Indicates the failure to obtain remote component properties when tried
     * to access a component that has been uninstalled already.
     */
    public static final int ERROR_COMPONENT_UNINSTALLED = 2;

    /**
     * Indicates the failure to obtain remote component properties when tried
     * to access a component that has been deactivated already.
     */
    public static final int ERROR_COMPONENT_DEACTIVATED = 3;

    /** Code relevant for the element that has thrown this exception. */
    private final int code;

    /**
     * Creates a <code>RemoteComponentException</code> instance.
     *
     * @param code error code: ERROR_UNKNOWN, ERROR_COMPONENT_UNINSTALLED ...
     */
    public RemoteComponentException(int code) {
        // Message and cause stay null here; only the code describes the failure.
        this.code = code;
    }

    /**
     * Creates a <code>RemoteComponentException</code> instance.
     * The relevant code, the provided message and the actual exception's stack
     * trace are stored in it.
     *
     * @param code error code: ERROR_UNKNOWN, ERROR_COMPONENT_UNINSTALLED ...
     * @param message specifies the specific problem that occurs
     * @param cause the actual exception causing the problem.
     */
    public RemoteComponentException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Creates a <code>RemoteComponentException</code> instance.
     * The code and the provided message are stored in it.
     *
     * @param code error code: ERROR_UNKNOWN, ERROR_COMPONENT_UNINSTALLED ...
     * @param message specifies the specific problem that occurs
     */
    public RemoteComponentException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Internally created.
     */
    public RemoteComponentException(com.zalnoren.tools.iagent.Error err) {
        // Keeps the agent's own code unchanged, so getErrorCode may return values other than the
        // ERROR_* constants above. processError sends every unrecognised code through here.
        super(err.getMessage());
        this.code = err.getCode();
    }

    /**
     * Returns the code of the error related to this exception.
     * @return the code of the error.
     */
    public int getErrorCode() {
        // Known agent codes are translated to the ERROR_* constants by processError; any other
        // code is the raw agent value.
        return code;
    }
}
