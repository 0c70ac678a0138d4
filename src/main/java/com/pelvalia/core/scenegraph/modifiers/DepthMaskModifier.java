/*
 * Native modifier whose z-buffer write flag is fixed at construction, with no later setter;
 * deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class DepthMaskModifier implements SceneModifier {

	private long ptr;

	public DepthMaskModifier(boolean writeToZBuffer) {
		this.ptr = alloc(writeToZBuffer);
	}

	private static native long alloc(boolean writeToZBuffer);

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
