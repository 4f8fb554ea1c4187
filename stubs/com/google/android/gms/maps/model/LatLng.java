package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' LatLng (not served): a position in degrees. */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Not clamped or wrapped, unlike Maps.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return String.format(java.util.Locale.US, "%.5f, %.5f", latitude, longitude);
	}
}
