package com.google.android.gms.maps;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (not served; no map is drawn). It keeps the markers,
 * polylines, ground overlays and camera it is given, and shows them as plain rows in its
 * fragment's view: the camera, the number of route lines and arrowheads (ground overlays), then a
 * row per marker with its icon and title. Tapping a marker's row clicks that marker.
 */
public class GoogleMap implements Marker.MapObjects {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition cameraPosition);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private LinearLayout view;

	void attach(LinearLayout view) {
		this.view = view;
		refresh();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Does nothing in this stub; on a real map it turns the my-location layer on or off.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Ignored here; a real map insets its controls and camera by this padding.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		refresh();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, this);
		polylines.add(polyline);
		refresh();
		return polyline;
	}

	/**
	 * The options' image, position and width are dropped; a real map draws the image at that spot.
	 */
	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay overlay = new GroundOverlay(this);
		groundOverlays.add(overlay);
		refresh();
		return overlay;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom, camera.tilt, camera.bearing);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
		refresh();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Not in the real GoogleMap API. It returns a copy, so changing the list leaves the map's
	 * markers as they are.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	@Override
	public void remove(Object object) {
		markers.remove(object);
		polylines.remove(object);
		groundOverlays.remove(object);
		refresh();
	}

	@Override
	public void changed() {
		refresh();
	}

	/** As on a real map, a click the listener does not consume shows the marker's info window. */
	public void clickMarker(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	private void refresh() {
		if (view == null) {
			return;
		}
		view.removeAllViews();
		row("Peta " + camera.target + " zoom " + (int) camera.zoom, 0);
		if (!polylines.isEmpty() || !groundOverlays.isEmpty()) {
			row("Jalur rute: " + polylines.size() + " garis, " + groundOverlays.size() + " panah", 0);
		}
		for (final Marker marker : markers) {
			TextView row = row(marker.getTitle(), marker.getIcon() == null ? 0 : marker.getIcon().getResourceId());
			row.setTypeface(null, marker.isInfoWindowShown() ? Typeface.BOLD : Typeface.NORMAL);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickMarker(marker);
				}
			});
		}
	}

	private TextView row(String text, int icon) {
		TextView row = new TextView(view.getContext());
		row.setText(text);
		row.setTextColor(0xff333333);
		row.setPadding(16, 4, 16, 4);
		if (icon != 0) {
			Drawable drawable = view.getResources().getDrawable(icon);
			drawable.setBounds(0, 0, 24, 24);
			row.setCompoundDrawables(drawable, null, null, null);
			row.setCompoundDrawablePadding(12);
		}
		view.addView(row);
		return row;
	}
}
