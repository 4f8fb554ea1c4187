/*
 * Tests MapActivity as it is opened by tapping a main-screen row. It checks the sliding panel with
 * the buses due and the nearby places, the stop and bus markers, the route line the menu toggles,
 * and marker taps. It also checks how the panel moves the action bar and reacts to back, and the
 * offline and push behaviour shared with the main screen. Static helpers read the map fragment's
 * markers, lines and rows, and tests wait with until while the screen polls the server.
 */
package org.meldano.meldano_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapScreenTest extends ScreenTest {

	static GoogleMap map(MapActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main)).getMap();
	}

	/** The text of a row of the map stand-in's view. */
	static String mapRow(MapActivity activity, int row) {
		View view = activity.getSupportFragmentManager().findFragmentById(R.id.main).getView();
		// Reads the TextView at the given index inside the first child of the map fragment's view;
		// row 1 holds the route line summary once directions are on.
		return ((TextView) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(row)).getText().toString();
	}

	static List<Marker> markers(MapActivity activity, String prefix) {
		List<Marker> found = new ArrayList<Marker>();
		for (Marker marker : map(activity).getMarkers()) {
			// Stop titles begin with "Halte " and bus titles with "Bikun ", so a prefix picks one
			// kind or one name; "Bikun 1" would also match "Bikun 10".
			if (marker.getTitle().startsWith(prefix)) {
				found.add(marker);
			}
		}
		return found;
	}

	static ListView list(MapActivity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void panelListsTheBusesDueAtTheStopOrSaysNoneIs() throws Exception {
		// Row 1 of the blue tab is Stasiun, where the default file puts bus 1 at 0 minutes.
		MapActivity map = mapScreen(0, 1).get();
		assertEquals("Stasiun", text(map.getWindow().getDecorView(), R.id.namaStasiun));
		assertTrue(until(() -> map.findViewById(R.id.loadinglist).getVisibility() == View.GONE));
		assertTrue(until(() -> list(map, R.id.list_bikun).getChildAt(0) != null));
		View bus = list(map, R.id.list_bikun).getChildAt(0);
		assertEquals("BIKUN 1", text(bus, R.id.idBus2));
		assertEquals("0 menit", text(bus, R.id.waktu2));
		assertEquals(Color.parseColor("#33b5e5"), ((TextView) bus.findViewById(R.id.waktu2)).getCurrentTextColor());
		// An empty buses file leaves no bus due, so the list empties and its empty view shows.
		buses();
		assertTrue(until(() -> list(map, R.id.list_bikun).getCount() == 0));
		assertEquals(View.VISIBLE, map.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void panelListsNearbyPlacesWithTheirImages() {
		MapActivity map = mapScreen(0, 2).get();
		ListView places = list(map, R.id.list_tempatterdekat);
		assertTrue(until(() -> places.getChildAt(1) != null));
		assertEquals("Rektorat", text(places.getChildAt(0), R.id.judultempatterdekat));
		assertEquals("Perpustakaan Pusat", text(places.getChildAt(1), R.id.judultempatterdekat));
		assertNotNull(((ImageView) places.getChildAt(1).findViewById(R.id.gambar1)).getDrawable());
	}

	@Test
	public void mapShowsTheRoutesStopsOnTheStopAndLiveBusesReplacedEachTime() throws Exception {
		// Row 2 of the red tab: its six stops get red icons, and the camera sits on the stop at
		// zoom 18.
		MapActivity map = mapScreen(1, 2).get();
		List<Marker> stops = markers(map, "Halte ");
		assertEquals(6, stops.size());
		assertEquals(R.drawable.ic_haltemerah, stops.get(0).getIcon().getResourceId());
		assertEquals(-6.3710, map(map).getCameraPosition().target.latitude, 1e-9);
		assertEquals(18f, map(map).getCameraPosition().zoom, 0);
		// The default file holds two buses, bus 1 and bus 3, and each gets its own marker.
		assertTrue(until(() -> markers(map, "Bikun ").size() == 2));
		Marker bus = markers(map, "Bikun 1").get(0);
		assertEquals(R.drawable.ic_busbiru, bus.getIcon().getResourceId());
		buses(BUS_AT_ASRAMA);
		// After the file holds only bus 1 at Asrama, the old bus markers are replaced, not added
		// to: one is left, at the new latitude.
		assertTrue(until(() -> markers(map, "Bikun ").size() == 1
				&& markers(map, "Bikun 1").get(0).getPosition().latitude == -6.3560));
	}

	@Test
	public void directionsDrawTheRouteLineAndRemoveItAgain() {
		MapActivity map = mapScreen(0, 0).get();
		// The same item toggles the line: the first click draws it with its summary, and the
		// second removes every line and the summary row.
		shadowOf(map).clickMenuItem(R.id.action_directions);
		List<Polyline> lines = map(map).getPolylines();
		assertEquals("Jalur rute: 18 garis, 18 panah", mapRow(map, 1));
		assertEquals(Color.parseColor("#33B5E5"), lines.get(0).getColor());
		assertEquals(-6.35, lines.get(0).getPoints().get(0).latitude, 0.05);
		shadowOf(map).clickMenuItem(R.id.action_directions);
		assertEquals(0, map(map).getPolylines().size());
		assertFalse(mapRow(map, 1).startsWith("Jalur rute"));
		shadowOf(map).clickMenuItem(R.id.action_tutorial);
		assertEquals(TutorialActivity.class.getName(), startedScreen());
	}

	@Test
	public void stopMarkerSwitchesThePanelAndBusMarkerOnlyCentres() {
		MapActivity map = mapScreen(0, 0).get();
		Marker rektorat = markers(map, "Halte Rektorat").get(0);
		// A stop marker switches the panel to that stop and its buses; a bus marker then only
		// opens its info window and centres the camera, leaving the panel on Rektorat.
		map(map).clickMarker(rektorat);
		assertEquals("Rektorat", text(map.getWindow().getDecorView(), R.id.namaStasiun));
		assertTrue(until(() -> list(map, R.id.list_bikun).getChildAt(0) != null
				&& text(list(map, R.id.list_bikun).getChildAt(0), R.id.waktu2).equals("3 menit")));
		assertTrue(until(() -> !markers(map, "Bikun 1").isEmpty()));
		Marker bus = markers(map, "Bikun 1").get(0);
		map(map).clickMarker(bus);
		assertTrue(bus.isInfoWindowShown());
		assertEquals(bus.getPosition().latitude, map(map).getCameraPosition().target.latitude, 1e-9);
		assertEquals("Rektorat", text(map.getWindow().getDecorView(), R.id.namaStasiun));
	}

	@Test
	public void slidingPanelMovesTheBarAndBackCollapsesItFirst() {
		ActivityController<MapActivity> controller = mapScreen(0, 0);
		MapActivity map = controller.get();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) map.findViewById(R.id.sliding_layout);
		View bar = barOf(map);
		// settled always returns true. Its computeScroll call steps the panel's scroller each time
		// until checks, while until's passes move time on.
		panel.expandPanel();
		// The panel settles frame by frame, as the screen is drawn.
		assertTrue(until(() -> settled(panel) && panel.isPanelExpanded()));
		assertTrue(bar.getTranslationY() < 0);
		// The first back collapses the expanded panel and leaves the bar in place; only the second
		// back finishes the screen.
		map.onBackPressed();
		assertTrue(until(() -> settled(panel) && bar.getTranslationY() == 0));
		assertFalse(panel.isPanelExpanded() || panel.isPanelAnchored() || panel.isPanelHidden());
		assertFalse(map.isFinishing());
		map.onBackPressed();
		assertTrue(map.isFinishing());

		Bundle saved = new Bundle();
		saved.putBoolean(MapActivity.SAVED_STATE_ACTION_BAR_HIDDEN, true);
		// A saved state with the bar hidden restores with the bar gone; this controller is not in
		// the opened list, so it is paused and stopped here.
		ActivityController<MapActivity> restored = Robolectric.buildActivity(MapActivity.class, map.getIntent()).setup(saved);
		assertEquals(View.GONE, barOf(restored.get()).getVisibility());
		restored.pause().stop();
	}

	static boolean settled(SlidingUpPanelLayout panel) {
		panel.computeScroll();
		return true;
	}

	/** The action bar's container: the sibling of the content view that the activity moves. */
	static View barOf(MapActivity map) {
		// The bar is found as the first child of the content view's parent that is not the content
		// view; if there is none, the test fails.
		ViewGroup parent = (ViewGroup) map.findViewById(android.R.id.content).getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getId() != android.R.id.content) {
				return parent.getChildAt(i);
			}
		}
		throw new AssertionError("no action bar");
	}

	@Test
	public void failedFetchGreysTheMapsBarUntilTheServerAnswers() throws Exception {
		assertOfflineLookUntilTheServerAnswers(mapScreen(0, 0).get());
	}

	@Test
	public void pushRefetchesTheOpenMapAtOnce() {
		// The map has one push receiver, and its fetches are counted by the request for stop 1.
		assertPushFetchesAtOnce(mapScreen(0, 0), 1, "nohalte=1");
	}
}
