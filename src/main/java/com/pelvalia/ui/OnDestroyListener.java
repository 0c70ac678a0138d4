/*
 * Callback with a single hook for a destroying event.
 */
package com.pelvalia.ui;

public interface OnDestroyListener
{
	public void destroyingEvent();
}
