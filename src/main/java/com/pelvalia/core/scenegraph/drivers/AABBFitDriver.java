/*
 * Java front for a native fit driver holding zoom, pitch, yaw, panning and a yaw-and-pitch
 * permission flag; each public method forwards to a native call with the handle. Setters take a
 * persist duration and a republish flag. The short forms setPitch2 and panTo pass zero seconds,
 * zero wait and no republish. The handle is allocated from an ARRenderer or adopted through the
 * private constructor, and it is passed to native delete on finalization.
 */
package com.pelvalia.core.scenegraph.drivers;

import android.util.Log;

import com.pelvalia.player.rendering.ARRenderer;

public class AABBFitDriver implements SceneComponent {

	private static final String TAG = AABBFitDriver.class.getSimpleName();
	/**
	 * Every accessor passes this handle, so it must stay valid from construction until
	 * finalization.
	 */
	private long ptr;

	public AABBFitDriver(ARRenderer arRenderer) {
		this.ptr = alloc(arRenderer);
	}

	private AABBFitDriver(long ptr) {
		this.ptr = ptr;
	}

	private static native long alloc(ARRenderer arRenderer);

	private static native void delete(long ptr);

	private static native float getZoom(long ptr);

	private static native void setPitch(long ptr, float pitch,
			float persistSeconds, boolean republishNow);

	private static native float getPitch(long ptr);

	private static native void setPanning(long ptr, float scale_x,
			float scale_y, float persistSeconds, float waitSeconds,
			boolean republishNow);

	private static native void setYaw(long ptr, float yaw,
			float persistSeconds, boolean republishNow);

	private static native void setZoom(long ptr, float zoom,
			float persistSeconds, boolean republishNow);

	private static native float[] getPanning(long ptr);

	private static native void setAllowsYawAndPitch(long ptr,
			boolean allowsYawAndPitch);

	private static native float getYaw(long ptr);

	private static native boolean allowsYawAndPitch(long ptr);

	public float zoom() {
		return getZoom(ptr);
	}

	public void setPitch2(float pitch) {
		// Goes through setPitchTo rather than straight to native code, so a change to setPitchTo
		// also applies here.
		setPitchTo(pitch, 0.0f, false);
	}

	public void panTo(float scale_x, float scale_y) {
		// Goes through setPanning2, so both setPanning2 and panTo reach the native call with the
		// same argument order.
		setPanning2(scale_x, scale_y, 0.0f, 0.0f, false);
	}

	public void setPanning2(float scale_x, float scale_y, float seconds,
			float waitSeconds, boolean republishNow) {
		setPanning(ptr, scale_x, scale_y, seconds, waitSeconds, republishNow);
	}

	public void setZoom2(float zoom, float persistSeconds, boolean republishNow) {
		setZoom(ptr, zoom, persistSeconds, republishNow);
	}

	public void setAllowsYawAndPitch2(boolean allowsYawAndPitch) {
		setAllowsYawAndPitch(ptr, allowsYawAndPitch);
	}

	public void setPitchTo(float pitch, float persistSeconds,
			boolean republishNow) {
		setPitch(ptr, pitch, persistSeconds, republishNow);
	}

	public float[] panning() {
		return getPanning(ptr);
	}

	public float pitch() {
		return getPitch(ptr);
	}

	public void setYaw2(float yaw, float persistSeconds, boolean republishNow) {
		// Only yaw changes are logged, at debug level; the other setters do not log.
		Log.d(TAG, "setYaw(" + yaw + ")");
		setYaw(ptr, yaw, persistSeconds, republishNow);
	}

	public float yaw() {
		return getYaw(ptr);
	}

	public boolean allowsYawAndPitch2() {
		return allowsYawAndPitch(ptr);
	}

	@Override
	protected void finalize() {
		delete(this.ptr);
	}

}
