package com.pelvalia.ui;

/**
 * Listener interface for device rotation changes
 */
public interface RotationListener {

    /**
     * Rotation changed notification
     *
     * @param rotation new rotation, see {@link android.view.Surface}.ROTATION* values
     *
     */
    public void rotationChanged(int rotation);
}
