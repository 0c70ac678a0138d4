/*
 * Callback contract for reporting a failure as message text or as an exception.
 */
package com.pelvalia.core;

public interface ErrorHandler {
    public void handleError(String message);

    public void handleException(Exception ex);
}
