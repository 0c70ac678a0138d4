/*
 * Owns a native scene graph handle, allocated by the public constructor or adopted through the
 * private one. Attach, detach and toString are forwarded to native code with that handle, which
 * goes to native delete on finalization.
 */
package com.pelvalia.core.scenegraph;

public class SceneGraph {

	private static final String TAG = SceneGraph.class.getSimpleName();

	private long ptr;

	public SceneGraph() {
		this.ptr = alloc();
	}

	private SceneGraph(long ptr) {
		this.ptr = ptr;
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void removeNode(long nativeObj, Node node);

	private static native void addNode(long nativeObj, Node node, Node parent);

	private static native String toString(long ptr);

	public void detachNode(Node node) {
		removeNode(this.ptr, node);
	}

	public void attachNode(Node node, Node parent) {
		addNode(this.ptr, node, parent);
	}

	@Override
	protected void finalize() {
		delete(this.ptr);
	}

	@Override
	public String toString() {
		// The text comes from native code, not from any Java field.
		return toString(ptr);
	}
}
