/*
 * Wraps a native detachment result: helperNodes, backdropNodes, imageNodes and getFitDriver query
 * native code with the handle on every call, while mapReferenceNodes pairs caller nodes with
 * helper nodes so getNode can find them by name. The handle is passed to native delete on
 * finalization.
 */
package com.pelvalia.core.scenegraph;

import com.pelvalia.core.scenegraph.drivers.AABBFitDriver;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.SceneNode;

import java.util.HashMap;
import java.util.Map;

public class DetachmentResult {

	private final long ptr;
	/**
	 * Filled only by mapReferenceNodes; getNode returns null for any name not mapped by the latest
	 * call.
	 */
	private Map<String, JNINode> nodesByName = new HashMap<String, JNINode>();

	private DetachmentResult(long ptr) {
		this.ptr = ptr;
	}

	private static native JNINode[] getHelperNodes(long ptr);

	private static native AABBFitDriver getAABBFitDriver(long ptr);

	private static native JNINode[] getBackdropNodes(long ptr);

	private static native JNINode[] getImageNodes(long ptr);

	private static native void delete(long ptr);

	public AABBFitDriver getFitDriver() {
		return getAABBFitDriver(this.ptr);
	}

	public JNINode getNode(String name) {
		return nodesByName.get(name);
	}

	// Maps each reference node's name to the helper node at the same index.
	void mapReferenceNodes(SceneNode... sceneNodes) {
		nodesByName.clear();
		JNINode[] helperNodes = helperNodes();
		// Pairing is by index, so the order must match the native helper array; a count mismatch
		// throws after the clear, leaving the map empty.
		if (helperNodes.length != sceneNodes.length) {
			throw new IllegalArgumentException(
					"Mismatch in number of given reference image nodes");
		}
		for (int i = 0; i < sceneNodes.length; i++) {
			nodesByName.put(sceneNodes[i].getName(), helperNodes[i]);
		}
	}

	public JNINode[] helperNodes() {
		return getHelperNodes(this.ptr);
	}

	public JNINode[] backdropNodes() {
		return getBackdropNodes(this.ptr);
	}

	public JNINode[] imageNodes() {
		return getImageNodes(this.ptr);
	}

	@Override
	protected void finalize() {
		delete(this.ptr);
	}
}
