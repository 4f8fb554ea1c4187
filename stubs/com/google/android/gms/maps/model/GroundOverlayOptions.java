package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' GroundOverlayOptions (not served). */
public final class GroundOverlayOptions {

	BitmapDescriptor image;
	LatLng position;
	float width;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	/**
	 * Any width is accepted, while the real method rejects a negative one.
	 */
	public GroundOverlayOptions position(LatLng position, float width) {
		this.position = position;
		this.width = width;
		return this;
	}
}
