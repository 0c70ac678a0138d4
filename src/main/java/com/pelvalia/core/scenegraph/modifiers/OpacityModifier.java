/*
 * Native modifier with one setting, an opacity float forwarded unchanged to native code; the
 * handle is allocated in the constructor and deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class OpacityModifier implements SceneModifier {

	private long ptr;

	public OpacityModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setOpacity(long ptr, float opacity);

	public void setOpacityLevel(float opacity) {
		setOpacity(this.ptr, opacity);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
