package com.zalnoren.tools.iagent.ext.remoteconfig;

import com.zalnoren.tools.iagent.Error;

/**
 * <p>
 * Exception thrown to indicate that a problem occurring in the Remote
 * Configuration service implementation. Each exception that is thrown would
 * contain an error code and a proper informative message.
 * </p>
 */
public final class ManagementServerException extends Exception
{

    private static final long serialVersionUID = 1616565541962964L;


    /**
     * Unknown error in the server management service occurred.
     */
    public static final int ERROR_UNKNOWN_ERROR = 1;


    /**
     * Server not found, for specific identificator is not found. Failure error
     * code.
     */
    public static final int ERROR_NO_SUCH_SERVER = 2;
    
    /**
     * The error code.
     */
    private final int code;

    /**
     * Instantiates a new <code>ManagementServerException</code> with
     * specified code.
     *
     * @param code
     *                the error code
     */
    public ManagementServerException(int code)
    {
        // This form carries only the code; getMessage() and getCause() stay null.
        super();
        this.code = code;
    }

    /**
     * Instantiates a new <code>ManagementServerException</code> with
     * specified code, message and parent exception.
     *
     *
     * @param code
     *                the error code
     * 
     * @param message
     *                the message
     * 
     * @param cause
     *                the parent exception
     */
    public ManagementServerException(final int code, final String message,
        final Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    /**
     * Instantiates a new <code>ManagementServerException</code> with
     * specified code and message.
     *
     *
     * @param code
     *                the error code
     * 
     * @param message
     *                the message
     */
    public ManagementServerException(final int code, final String message)
    {
        super(message);
        this.code = code;
    }

    /**
     * Instantiates a new <code>ManagementServerException</code> with
     * specified Error.
     *
     *
     * @param error
     *                the error supplying the code and the message
     */
    public ManagementServerException(Error error)
    {
        // Message and code both come from the remote Error, so getErrorCode() returns whatever
        // code that Error holds, which need not be ERROR_UNKNOWN_ERROR or ERROR_NO_SUCH_SERVER. A
        // null error throws NullPointerException here.
        super(error.getMessage());
        this.code = error.getCode();
    }


    /**
     * <p>
     * Get the error code of this exception.
     * </p>
     *
     */
    public int getErrorCode()
    {
        // The code is final, so it is fixed once the constructor runs.
        return code;
    }
}
