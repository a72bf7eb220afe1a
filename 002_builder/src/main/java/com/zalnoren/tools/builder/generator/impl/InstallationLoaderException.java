package com.zalnoren.tools.builder.generator.impl;

/**
 * This exception is thrown when an error occurs during SDK parsing.
 */
public class InstallationLoaderException extends RuntimeException
{

    /**
     * Unchecked, so loader helpers can throw it without declaring it.
     */
    public InstallationLoaderException()
    {
    }

    public InstallationLoaderException(String message)
    {
        super(message);
    }

    public InstallationLoaderException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
