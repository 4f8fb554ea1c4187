package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' GroundOverlay (not served). */
public final class GroundOverlay {

	private final Marker.MapObjects owner;

	public GroundOverlay(Marker.MapObjects owner) {
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}
}
