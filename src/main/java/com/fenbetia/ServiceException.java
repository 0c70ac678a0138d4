package com.fenbetia;

/**
 *
 * Checked exception carrying a detail message and an optional cause.
 *
 */
public class ServiceException extends Exception {
    /**
     * Creates a new ServiceException with a detail message.
     *
     * @param cause  the detail message
     */
    public ServiceException(String cause) {
        super(cause);
    }

    /**
     * Creates a new ServiceException with a detail message, and
     * cause from another Throwable.
     *
     * @param cause  the detail message
     * @param innerThrowable  the Throwable that threw an exception
     */
    public ServiceException(String cause, Throwable innerThrowable) {
        super(cause, innerThrowable);
    }
}
