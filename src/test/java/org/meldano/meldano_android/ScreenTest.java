package org.meldano.meldano_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.meldano.gcm.GCMHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shuttle.ShuttleServer;

/**
 * What the tests share: the shuttle server stand-in on a buses file of their own, time that
 * passes as on a phone, and the screens opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ScreenTest {

	/**
	 * Rewritten before each test; each line is a bus id, its route, a latitude and a longitude.
	 */
	static final Path BUSES = Paths.get("target/test-buses.txt");
	// Bus 1 (route 1) stands at the route's stop 2, Stasiun; bus 3 is on route 2.
	static final String BUS_AT_STASIUN = "1 1 -6.3608 106.8312";
	static final String BUS_AT_ASRAMA = "1 1 -6.3560 106.8318";

	static {
		// A name that did not resolve is tried again at once, not after the JVM's 10 s.
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
	}

	final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Every screen opened through open(), closed after each test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws IOException {
		// Bus 1 is on route 1 at Stasiun, and bus 3 is on route 2.
		buses(BUS_AT_STASIUN, "3 2 -6.3700 106.8290");
		serverOn();
	}

	/** Screens left open would go on polling the server in the tests after this one. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : opened) {
			screen.pause().stop().destroy();
		}
		stopServer();
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start and resume, as a launch does.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller;
	}

	void stopServer() {
		if (server != null) {
			server.stop(0);
			// Setting it to null lets stopServer run twice, as tests that stop the server early
			// later do through closeScreens.
			server = null;
		}
	}

	void serverOn() throws IOException {
		server = ShuttleServer.start(BUSES.toString());
	}

	static void buses(String... lines) throws IOException {
		// Replaces the whole file; calling it with no lines means no buses.
		Files.write(BUSES, Arrays.asList(lines));
	}

	/** Lets time pass until the condition holds, for 10 s at most; tells whether it did. */
	static boolean until(BooleanSupplier condition) {
		// 500 steps of 20 ms give the 10 s limit.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			pass(20);
		}
		// Checked once more, so a condition that becomes true in the last step still counts.
		return condition.getAsBoolean();
	}

	static void pass(long ms) {
		try {
			// The real sleep lets the server's answer arrive, while the looper's clock moves on by
			// the same amount.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowMainLooper().idleFor(Duration.ofMillis(ms));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static TabFragment tab(MainActivity main, int position) {
		// The tag FragmentPagerAdapter gives each page; it is null until that page is made.
		return (TabFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static View row(TabFragment tab, int row) {
		// The index is among the rows laid out, not the adapter position; it is null when that row
		// is not shown.
		return tab.getListView().getChildAt(row);
	}

	/** The main screen once its tabs list the server's minutes. */
	ActivityController<MainActivity> mainScreen() {
		ActivityController<MainActivity> main = open(MainActivity.class, null);
		// Ready once the red tab has a row and the first blue row shows the server's minutes.
		assertTrue(until(() -> tab(main.get(), 1) != null && row(tab(main.get(), 1), 0) != null
				&& text(row(tab(main.get(), 0), 0), R.id.waktu).endsWith("menit")));
		return main;
	}

	Intent tapRow(MainActivity main, int position, int row) {
		ListView list = tab(main, position).getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		return shadowOf(app).getNextStartedActivity();
	}

	/** The map screen that tapping the row opens. */
	ActivityController<MapActivity> mapScreen(int position, int row) {
		ActivityController<MainActivity> main = mainScreen();
		Intent intent = tapRow(main.get(), position, row);
		// The main screen is paused and stopped, as it is when the map covers it.
		main.pause().stop();
		return open(MapActivity.class, intent);
	}

	static int titleColour(ActionBarActivity screen) {
		return ((TextView) screen.getSupportActionBar().getCustomView()).getCurrentTextColor();
	}

	/** Without the server the bar greys with a toast that failing fetches do not repeat; then yellow again. */
	void assertOfflineLookUntilTheServerAnswers(ActionBarActivity screen) throws IOException {
		stopServer();
		assertTrue(until(() -> titleColour(screen) == Color.parseColor("#9e9e9e")));
		// Each fetcher polls once a second: by then every one of them has failed.
		pass(1100);
		int toasts = ShadowToast.shownToastCount();
		assertEquals("Oh tidak! Kamu tidak terhubung ke internet", ShadowToast.getTextOfLatestToast());
		// A further 2.5 s of failing polls must show no new toast.
		pass(2500);
		assertEquals(toasts, ShadowToast.shownToastCount());
		serverOn();
		assertTrue(until(() -> titleColour(screen) == Color.parseColor("#333333")));
	}

	/** Push reaches the screen's receivers while it is resumed, and its fetch comes before the next poll. */
	void assertPushFetchesAtOnce(ActivityController<?> screen, int receivers, String request) {
		Intent push = new Intent(GCMHandler.ACTION_RECEIVE);
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(push).size());
		// Waits for one regular poll first, so the push fetch is timed from just after it.
		int before = requests(request);
		assertTrue(until(() -> requests(request) > before));
		int polled = requests(request);
		app.sendBroadcast(push, Manifest.permission.C2D_MESSAGE);
		long start = System.currentTimeMillis();
		assertTrue(until(() -> requests(request) > polled));
		// 500 ms is well short of the one-second poll, so this fetch can only come from the push.
		assertTrue(System.currentTimeMillis() - start < 500);
		screen.pause();
		// Once paused, the screen's receivers are unregistered.
		assertEquals(0, shadowOf(app).getReceiversForIntent(push).size());
	}

	/** How many requests for this the server has logged. */
	static int requests(String what) {
		try {
			// Counts the log lines that contain the text; a missing log counts as 0.
			return (int) Files.readAllLines(Paths.get("target/shuttle.log")).stream().filter(l -> l.contains(what)).count();
		} catch (IOException e) {
			return 0;
		}
	}

	String startedScreen() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
