package com.pelvalia.ui;

/**
 * Abstraction for the sensor access helper
 */
public interface RotationChangeInformer {

    /**
     * returns the current layout rotation
     *
     * @return the current rotation
     */
    public int getLayoutRotation();

    /**
     * Register a listener for orientation changes
     *
     * @param rotationListener listener to register
     */
    public void registerRotationListener(RotationListener rotationListener);

    /**
     * Unregister a listener for orientation changes
     *
     * @param rotationListener listener to unregister
     */
    public void unregisterRotationListener(RotationListener rotationListener);
}
