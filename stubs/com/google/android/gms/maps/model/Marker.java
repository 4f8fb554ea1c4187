package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (not served): it keeps what it was given and tells its map
 * when it changes.
 */
public final class Marker {

	private final MapObjects owner;
	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;

	/** What a map keeps: a marker, polyline or overlay leaves it when removed. */
	public interface MapObjects {
		void remove(Object object);

		/** A marker it keeps has changed. */
		void changed();
	}

	public Marker(MarkerOptions options, MapObjects owner) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		owner.changed();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		owner.changed();
	}

	public void remove() {
		owner.remove(this);
	}
}
