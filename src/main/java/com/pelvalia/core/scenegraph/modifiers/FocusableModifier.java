/*
 * Native modifier with no Java settings; the constructor allocates the handle and finalization
 * deletes it.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class FocusableModifier implements SceneModifier {

	private long ptr;

	public FocusableModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
