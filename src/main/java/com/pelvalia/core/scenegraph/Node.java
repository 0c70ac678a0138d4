/*
 * Minimal node type that the scene graph's native attach, detach and detachment calls accept.
 */
package com.pelvalia.core.scenegraph;

public interface Node {

	public void resetRenderables();

}
