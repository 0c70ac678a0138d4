/*
 * Native driver taking two geographic positions, one for the scene location and one for the
 * device. Each is given as latitude and longitude in doubles and altitude as a float.
 */
package com.pelvalia.core.scenegraph.drivers;

public class GeoDriver implements SceneComponent {

	private long ptr;

	public GeoDriver() {
		this.ptr = alloc();
	}

	private static native long alloc();

	private static native void delete(long ptr);

	private static native void setDeviceLocation(long ptr, double latitude,
			double longitude, float altitude);

	private static native void setLocation(long ptr, double latitude,
			double longitude, float altitude);

	/**
	 * Both setters forward their values unchanged; Java does no range check on latitude, longitude
	 * or altitude.
	 */
	public void setLocationTo(double latitude, double longitude, float altitude) {
		setLocation(ptr, latitude, longitude, altitude);
	}

	public void setDeviceLocationTo(double latitude, double longitude,
			float altitude) {
		setDeviceLocation(ptr, latitude, longitude, altitude);
	}

	@Override
	protected void finalize() {
		delete(ptr);
	}
}
