/*
 * Native anchor modifier with three settings: a target width and height, a stick-up flag and a
 * clamp-to-screen flag. Each setting is forwarded with the handle.
 */
package com.pelvalia.core.scenegraph.modifiers;

public class AnchorModifier implements SceneModifier {

	private long ptr;

	public AnchorModifier() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setTargetSize(long nativeObj, float target_width,
			float target_height);

	private static native void setStickUpFlatThings(long nativeObj,
			boolean stickUpFlatThings);

	private static native void setClampSizeOnScreen(long nativeObj, boolean clampToScreen);

	public void setStickUp(boolean stickUp) {
		setStickUpFlatThings(ptr, stickUp);
	}

	public void setTarget(float[] targetSize) {
		// Reads only indexes 0 and 1 as width and height; a shorter array throws
		// ArrayIndexOutOfBoundsException and any extra elements are ignored.
		setTargetSize(ptr, targetSize[0], targetSize[1]);
	}

	public void setClampToScreen(boolean clampToScreen) {
		setClampSizeOnScreen(ptr, clampToScreen);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
