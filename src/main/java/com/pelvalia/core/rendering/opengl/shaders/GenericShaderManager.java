/*
 * Wraps a native handle given at construction and passes it to native delete on finalization.
 */
package com.pelvalia.core.rendering.opengl.shaders;

public class GenericShaderManager {

	private long ptr;

	private GenericShaderManager(long ptr) {
		this.ptr = ptr;
	}

	private native void delete(long ptr);

	@Override
	protected void finalize() {
		delete(this.ptr);
	}

}
