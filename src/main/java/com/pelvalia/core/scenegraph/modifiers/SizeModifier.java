/*
 * Native modifier holding a size value and a separate enabled switch, each set on its own through
 * forwarding setters; the handle is allocated at construction and deleted on finalization.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class SizeModifier implements SceneModifier {

	private long ptr;

	public SizeModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setSize(long ptr, float size);

	private static native void setEnabled(long ptr, boolean on);

	public void setSizeValue(float f) {
		setSize(ptr, f);
	}

	public void setSizeEnabled(boolean sizeEnabled) {
		setEnabled(ptr, sizeEnabled);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
