package com.pelvalia.core.rendering;

/**
 * Something native code draws: it can be reset to its first state and freed.
 */
public interface Renderable {

	void reset();

	void destroy();
}
