/*
 * Allocates a native driver that exposes no settings in Java and deletes it on finalization.
 */
package com.pelvalia.core.scenegraph.drivers;

public class TargetSizeDriver implements SceneComponent {

	private long ptr;

	public TargetSizeDriver() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(ptr);
	}

}
