/*
 * Native modifier whose only Java-side setting is a brightness float, passed unchanged to native
 * code; the handle is deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class BrightnessModifier implements SceneModifier {

	private long ptr;

	public BrightnessModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setBrightness(long ptr, float brightness);

	public void setBrightnessLevel(float brightness) {
		setBrightness(this.ptr, brightness);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
