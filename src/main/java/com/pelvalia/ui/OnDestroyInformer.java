/*
 * Lets listeners register and unregister for a destroy notification.
 */
package com.pelvalia.ui;

public interface OnDestroyInformer
{
	public void registerOnDestroyListener(OnDestroyListener listener);

	public void unregisterOnDestroyListener(OnDestroyListener listener);
}
