/*
 * Native modifier carrying one fit flag, set at allocation and changeable later through setFit2;
 * the handle is deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class AABBFitModifier implements SceneModifier {

	private long ptr;

	public AABBFitModifier(boolean fit) {
		this.ptr = alloc(fit);
	}

	private static native long alloc(boolean fit);

	private static native void delete(long ptr);

	private static native void setFit(long ptr, boolean fit);

	public void setFit2(boolean fit) {
		setFit(ptr, fit);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
