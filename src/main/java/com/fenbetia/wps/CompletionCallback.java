/*
 * Receives completion through done, and errors through handleError, which returns a
 * WPSContinuation.
 */
package com.fenbetia.wps;

interface CompletionCallback {
    public void done();

    public WPSContinuation handleError(WPSReturnCode wpsreturncode);
}
