/*
 * Wraps a native image tracker held through a handle, each public method forwarding to a native
 * call with ptr. Camera frames arrive through onFrame: the first one sets the camera matrix and
 * image smoothing, and every frame is then passed to the tracker. Targets are registered by key
 * from a file or a link, and callers query detected keys for a timestamp, then per-key pose
 * matrices, sizes or QR data. The native object is freed only in finalize.
 */
package com.pelvalia.tracking;

import com.pelvalia.camera.CameraFrameListener;
import com.pelvalia.util.Config;

public class TrackingController implements CameraFrameListener {
	
	private static final String TAG = TrackingController.class.getSimpleName();
	/**
	 * Handle from alloc used by every native call.
	 */
	private long ptr;
	/**
	 * Set after the first frame, so the camera matrix keeps that frame's width and height even if
	 * later frames differ.
	 */
	private boolean matrixSet;
	
	public TrackingController() {
		ptr = alloc();
	}
	
	private static native long alloc();
	private static native void addFrame(long ptr, long timestamp, byte[] imageData, int width, int height);
	private static native void addTargetFromFile(long ptr, String key, String filename);
	private static native void addTargetLink(long ptr, String key, String uri, float[] size);
	private static native long computeCameraDelayTimestamp(long ptr, long timestamp);
	private static native void delete(long ptr);
	private static native String[] getDetectedKeys(long ptr, long timestamp);
	private static native float[] getModelViewMatrix(long ptr, String key);
	private static native String getQRCodeData(long ptr, String key);
	private static native float[] getTargetSize(long ptr, String key);
	private static native boolean hasTarget(long ptr, String key);
	private static native boolean isQRCode(long ptr, String key);
	private static native void removeAllTargets(long ptr);
	private static native void removeTargetLinks(long ptr, String key);
	private static native void setCameraDelayBoundaries(long ptr, int minUsec, int maxUsec);
	private static native void setCameraMatrix(long ptr, int imageWidth, int imageHeight, float fieldOfView);
	private static native void setImageSmoothing(long ptr, boolean imageSmoothing);
	private static native void setPortraitOrientation(long ptr, boolean portrait);
	private static native void setQRTrackingActive(long ptr, boolean active);
	private static native void setTargetActive(long ptr, String key, boolean active);
	
	public void addFileTarget(String key, String filename) {
		addTargetFromFile(ptr, key, filename);
	}
	
	public void addLinkTarget(String key, String uri, float[] size) {
		addTargetLink(ptr, key, uri, size);
	}
	
	public void clearTargetLinks(String key) {
		removeTargetLinks(ptr, key);
	}
	
	public void clearTargets() {
		removeAllTargets(ptr);
	}
	
	public boolean containsTarget(String key) {
		return hasTarget(ptr, key);
	}
	
	@Override
	protected void finalize() {
		// Only release of the native tracker; there is no explicit close method.
		delete(ptr);
	}
	
	public long getCameraDelayTimestamp(long startImageTimestamp) {
		return computeCameraDelayTimestamp(ptr, startImageTimestamp);
	}
	
	public String getQrData(String key) {
		return getQRCodeData(ptr, key);
	}
	
	public float[] getModelViewMatrixFor(String key) {
		return getModelViewMatrix(ptr, key);
	}
	
	public float[] getTargetSizeOf(String key) {
		return getTargetSize(ptr, key);
	}
	
	public boolean isQrTarget(String key) {
		return isQRCode(ptr, key);
	}
	
	/**
	 * The returned keys are what the per-key getters below take, such as getModelViewMatrixFor or
	 * getQrData.
	 */
	public String[] listDetectedKeys(long startImageTimestamp) {
		return getDetectedKeys(ptr, startImageTimestamp);
	}
	
	@Override
	public void onFrame(long timestamp, byte[] imageData, int width, int height) {
		if (!matrixSet) {
			// camera matrix is set once, with a fixed 70 degree field of view
			setCameraMatrix(ptr, width, height, (float)Math.toRadians(70.0F));
			// Config.imageSmoothing is read only here on the first frame, so later changes to it
			// are not applied.
			setImageSmoothing(ptr, Config.imageSmoothing);
			matrixSet = true;
		}
		
		// Runs for every frame, including the first after setup above.
		addFrame(ptr, timestamp, imageData, width, height);
	}
	
	public void setCameraDelayBoundaries2(int minUsec, int maxUsec) {
		setCameraDelayBoundaries(ptr, minUsec, maxUsec);
	}
	
	public void setPortraitMode(boolean portrait) {
		setPortraitOrientation(ptr, portrait);
	}
	
	public void setQrTrackingActive(boolean active) {
		setQRTrackingActive(ptr, active);
	}
	
	public void setTargetEnabled(String key, boolean active) {
		setTargetActive(ptr, key, active);
	}

}
