package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Polyline (not served): the points and colour it was given. */
public final class Polyline {

	private final PolylineOptions options;
	private final Marker.MapObjects owner;

	public Polyline(PolylineOptions options, Marker.MapObjects owner) {
		this.options = options;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}

	public void remove() {
		owner.remove(this);
	}
}
