/*
 * Allocates a native modifier with nothing to configure from Java and deletes the handle on
 * finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class PickableModifier implements SceneModifier {

	private long ptr;

	public PickableModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
