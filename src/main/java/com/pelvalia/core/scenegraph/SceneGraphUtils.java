/*
 * Runs the native best-facing detachment. detachBestFacing gathers the reference nodes and their
 * transforms, passes them along with the renderer's detach and camera nodes, then maps names in
 * the returned result.
 */
package com.pelvalia.core.scenegraph;

import com.pelvalia.player.rendering.ARRenderer;
import com.pelvalia.player.scenegraph.SceneNode;

public class SceneGraphUtils {

	public static native void clearDetachNode(ARRenderer renderer);

	private static native DetachmentResult detachWithBestFacingCameraHelper(
			ARRenderer renderer, Node detachNode, Node[] sceneNodes,
			float[][] localMatrixes, Node cameraNode, long millis,
			float sampleMapResolution);

	public static DetachmentResult detachBestFacing(ARRenderer renderer,
			long millis, float sampleMapResolution, SceneNode... sceneNodes) {

		Node[] nodes = new Node[sceneNodes.length];
		// Each row starts as 16 floats but is replaced by the array that getTransform returns, so
		// a row's length follows that method.
		float[][] localMatrixes = new float[sceneNodes.length][16];
		for (int i = 0; i < sceneNodes.length; i++) {
			nodes[i] = sceneNodes[i];
			localMatrixes[i] = sceneNodes[i].getTransform();
		}
		DetachmentResult result = detachWithBestFacingCameraHelper(renderer,
				renderer.getDetachNode2(), nodes, localMatrixes,
				renderer.getCameraNode2(), millis, sampleMapResolution);
		// Throws IllegalArgumentException unless the native helper array has exactly as many
		// entries as sceneNodes.
		result.mapReferenceNodes(sceneNodes);
		return result;
	}
}
