/*
 * Callback that receives failures either as a text message or as an exception.
 */
package com.pelvalia.core.l3d;

public interface ErrorHandler {
	public void handleError(String message);
	public void handleException(Exception e);
}
