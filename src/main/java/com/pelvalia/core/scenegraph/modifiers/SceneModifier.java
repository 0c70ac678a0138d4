package com.pelvalia.core.scenegraph.modifiers;

/**
 * A native modifier of how a scene node is drawn.
 */
public interface SceneModifier {
}
