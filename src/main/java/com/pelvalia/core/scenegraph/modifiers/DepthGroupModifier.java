/*
 * Native modifier fixed to an integer depth group at construction, with no later setter; deleted
 * on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class DepthGroupModifier implements SceneModifier {

	private long ptr;

	public DepthGroupModifier(int depthGroup) {
		this.ptr = alloc(depthGroup);
	}

	private static native long alloc(int depthGroup);

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
