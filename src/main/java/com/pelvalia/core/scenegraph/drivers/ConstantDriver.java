/*
 * Holds a native constant driver. setTransform2 sends a float matrix to native code and transform
 * reads one back; the handle is deleted on finalization.
 */
package com.pelvalia.core.scenegraph.drivers;

public class ConstantDriver implements SceneComponent {

	private long ptr;

	public ConstantDriver() {
		ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	public void setTransform2(float[] mat) {
		setTransform(ptr, mat);
	}

	public float[] transform() {
		return getTransform(ptr);
	}

	private static native void setTransform(long ptr, float[] mat);

	private static native float[] getTransform(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
