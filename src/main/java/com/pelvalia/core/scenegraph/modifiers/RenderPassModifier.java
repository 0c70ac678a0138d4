/*
 * Native modifier bound to an integer render pass at construction, with no setter; deleted on
 * finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class RenderPassModifier implements SceneModifier {

	private long ptr;

	public RenderPassModifier(int pass) {
		this.ptr = alloc(pass);
	}

	private static native long alloc(int pass);

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
