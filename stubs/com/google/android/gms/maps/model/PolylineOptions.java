package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' PolylineOptions (not served). */
public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Defaults to 0, which is fully transparent, where the real options default to opaque black.
	 */
	int color;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
