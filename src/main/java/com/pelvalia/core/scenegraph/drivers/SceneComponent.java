package com.pelvalia.core.scenegraph.drivers;

/**
 * A part that native code attaches to a scene node, such as a driver that places it.
 */
public interface SceneComponent {
}
