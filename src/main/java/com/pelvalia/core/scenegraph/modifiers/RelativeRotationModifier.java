/*
 * Native modifier with one on/off switch for relative rotation, toggled through
 * setRelativeRotationEnabled and forwarded unchanged; the handle is deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class RelativeRotationModifier implements SceneModifier {

	private long ptr;

	public RelativeRotationModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setRelativeRotation(long ptr, boolean enabled);

	public void setRelativeRotationEnabled(boolean enabled) {
		setRelativeRotation(this.ptr, enabled);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
