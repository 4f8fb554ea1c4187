/*
 * Tests MainActivity through the helpers it inherits. Most tests open the main screen once both
 * tabs list the server's minutes. They then drive tabs, rows, menus, location fixes and push
 * broadcasts, and check the views or the intent the screen starts. Changes to the buses file, the
 * server or the hosts file are waited out with until, which lets phone time and real time pass
 * until the screen has caught up.
 */
package org.meldano.meldano_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.meldano.entity.Halte;
import org.meldano.gcm.GCMHandler;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends ScreenTest {

	/**
	 * Text colour of the blue route, used both for its tab title and for the minutes in its rows.
	 */
	static final int BLUE = Color.parseColor("#33b5e5");

	@Test
	public void tabsAndPagerSelectEachOther() {
		MainActivity main = mainScreen().get();
		ActionBar bar = main.getSupportActionBar();
		TextView blue = bar.getTabAt(0).getCustomView().findViewById(R.id.custom_tab_text);
		TextView red = bar.getTabAt(1).getCustomView().findViewById(R.id.custom_tab_text);
		assertEquals("RUTE BIRU", blue.getText().toString());
		assertEquals(BLUE, blue.getCurrentTextColor());
		assertEquals(Color.parseColor("#e74c3c"), red.getCurrentTextColor());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Selecting a tab moves the pager, and moving the pager selects the tab; both directions
		// are checked.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void tabsListTheirRouteStopsFromAssetsWithNoBusIcon() {
		// With the server stopped before the screen opens, the tabs still fill from the app's
		// assets, and rows show the bus icon but no minutes.
		stopServer();
		MainActivity main = open(MainActivity.class, null).get();
		// Waits until the second tab exists and has built its third row, so every row read below
		// has a view.
		assertTrue(until(() -> tab(main, 1) != null && row(tab(main, 1), 2) != null));
		assertEquals(6, tab(main, 0).getListAdapter().getCount());
		assertEquals("Asrama", text(row(tab(main, 0), 0), R.id.judul));
		assertEquals("Asrama mahasiswa", text(row(tab(main, 0), 0), R.id.deskripsi));
		assertEquals("Fakultas Kedokteran", text(row(tab(main, 1), 2), R.id.judul));
		assertEquals(View.VISIBLE, row(tab(main, 0), 0).findViewById(R.id.iconWaktuBus1).getVisibility());
		assertEquals(View.GONE, row(tab(main, 0), 0).findViewById(R.id.waktu).getVisibility());
	}

	@Test
	public void rowsShowTheServersMinutesAndFollowTheBuses() throws Exception {
		MainActivity main = mainScreen().get();
		// In the default buses file, bus 1 stands at Stasiun, the blue route's second stop, so
		// that row reads 0 minutes.
		TextView stasiun = row(tab(main, 0), 1).findViewById(R.id.waktu);
		assertEquals("0 menit", stasiun.getText().toString());
		assertEquals(BLUE, stasiun.getCurrentTextColor());
		// Once the next poll reads the new file, bus 1 is at Asrama: its row turns to 0 minutes
		// and Stasiun's to 3.
		buses(BUS_AT_ASRAMA);
		assertTrue(until(() -> text(row(tab(main, 0), 0), R.id.waktu).equals("0 menit")));
		assertEquals("3 menit", text(row(tab(main, 0), 1), R.id.waktu));
	}

	@Test
	public void rowShowsFirstBusOfTheStopsOwnRoute() {
		Halte halte = new Halte("Asrama", 1, 1, 0, 0);
		// Of the two entries, "3-2" is not shown and "1-1" gives 4 minutes. Once that entry is
		// removed nothing matches and the minutes are hidden.
		halte.addBikun(new BasicNameValuePair("3-2", "1"));
		halte.addBikun(new BasicNameValuePair("1-1", "4"));
		List<Halte> list = new ArrayList<Halte>();
		list.add(halte);
		// Each adapter gets a fresh copy of the list, so the second row view is built from the
		// changed stop alone.
		View row = new ArrayAdapterHalte(app, new ArrayList<Halte>(list)).getView(0, null, null);
		assertEquals("4 menit", text(row, R.id.waktu));
		halte.getListBikun().remove(1);
		row = new ArrayAdapterHalte(app, new ArrayList<Halte>(list)).getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.waktu).getVisibility());
	}

	@Test
	public void gpsFixShowsNearestStopAndItsPanelOpensTheMap() {
		LocationManager gps = app.getSystemService(LocationManager.class);
		// GPS is off before the screen opens, so the nearest-stop panel and its title start
		// hidden.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MainActivity> main = mainScreen();
		View view = tab(main.get(), 0).getView();
		assertEquals(View.GONE, view.findViewById(R.id.layouthalteterdekat).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.halteterdekat).getVisibility());

		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Pausing and resuming after enabling the provider lets the screen pick up the change, as
		// when it comes back from the settings.
		main.pause().resume();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Rektorat is the stop nearest to this fix, and the panel then shows its minutes from the
		// server.
		fix.setLatitude(-6.3668);
		fix.setLongitude(106.8290);
		shadowOf(gps).simulateLocation(fix);
		assertTrue(until(() -> text(view, R.id.judulHalteTerdekat).equals("Rektorat")));
		assertEquals(View.VISIBLE, view.findViewById(R.id.haltelain).getVisibility());
		assertTrue(until(() -> text(view, R.id.waktuHalteTerdekat).endsWith(" menit")));

		view.findViewById(R.id.layouthalteterdekat).performClick();
		Intent map = shadowOf(app).getNextStartedActivity();
		// The panel's tap starts the map for stop 3 of route 1, the nearest stop found above.
		assertEquals(3, map.getIntExtra("no_halte", 0));
		assertEquals(1, map.getIntExtra("rute", 0));
	}

	@Test
	public void rowTapOpensTheMapForThatStop() {
		// Row 2 of the second tab is stop 3 of route 2, and its latitude travels in the intent as
		// well.
		Intent map = tapRow(mainScreen().get(), 1, 2);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("rute", 0));
		assertEquals(3, map.getIntExtra("no_halte", 0));
		assertEquals(-6.3710, map.getDoubleExtra("lat", 0), 1e-9);
	}

	@Test
	public void failedFetchGreysTheBarWithOneToastUntilTheServerAnswers() throws Exception {
		assertOfflineLookUntilTheServerAnswers(mainScreen().get());
	}

	@Test
	public void unresolvedServerNameShowsNoInternetAndRetryBringsTheTabs() throws Exception {
		// Removing the server's name from target/hosts makes it unresolvable. The finally block
		// writes the file back even if an assertion fails.
		Path hosts = Paths.get("target/hosts");
		List<String> all = Files.readAllLines(hosts);
		List<String> without = new ArrayList<String>(all);
		without.removeIf(line -> line.endsWith("server.shuttle.example"));
		Files.write(hosts, without);
		try {
			MainActivity main = open(MainActivity.class, null).get();
			assertTrue(until(() -> main.findViewById(R.id.btnCobaLagi) != null));
			assertEquals(0, main.getSupportActionBar().getTabCount());
			Files.write(hosts, all);
			// Failed lookups are not cached, so the retry after the hosts file is restored
			// resolves at once and builds the two tabs.
			main.findViewById(R.id.btnCobaLagi).performClick();
			assertTrue(until(() -> main.findViewById(R.id.pager) != null));
			assertEquals(2, main.getSupportActionBar().getTabCount());
		} finally {
			Files.write(hosts, all);
		}
	}

	@Test
	public void menusOpenTheirScreens() {
		MainActivity main = mainScreen().get();
		// Each started intent is taken off the queue before the next click, so each check sees
		// only the screen its own item opened.
		shadowOf(main).clickMenuItem(R.id.action_informasi);
		assertEquals(InformationActivity.class.getName(), startedScreen());
		shadowOf(main).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(), startedScreen());
		shadowOf(main).clickMenuItem(R.id.action_tutorial);
		assertEquals(TutorialActivity.class.getName(), startedScreen());
		// The About screen's menu also leads to the tutorial.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		shadowOf(about).clickMenuItem(R.id.action_tutorial);
		assertEquals(TutorialActivity.class.getName(), startedScreen());
	}

	@Test
	public void pushRefetchesTheOpenTabsAtOnceAndRegistersTheDevice() throws Exception {
		ActivityController<MainActivity> main = mainScreen();
		// Waits until registration has stored an id in the push preferences.
		assertTrue(until(() -> !app.getSharedPreferences(GCMHandler.PREFERENCES, 0)
				.getString(GCMHandler.PROPERTY_REG_ID, "").isEmpty()));
		// The main screen has two receivers for push, and its fetches are counted by the request
		// text for route 1's stops.
		assertPushFetchesAtOnce(main, 2, "gethalte?rute=1");
	}

}
