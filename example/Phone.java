/*
 * Drives the app like a user from a plain-text script, keeping its own list of activity
 * controllers as the back stack. run reads each script line, hands the first word to a helper, and
 * then lets 100 ms pass. pass moves time in 50 ms slices. After every slice, follow starts the
 * activities the app asked for, tears down finished ones and reports toasts, and frame redraws the
 * top window. Every command acts on top(), the last controller in the list, so follow must keep
 * that list in step with what the app started and finished.
 */
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.meldano.meldano_android.SplashScreen;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shuttle.ShuttleServer;

/**
 * The README's start (not a test): plays the phone for the app under Robolectric. It starts the
 * shuttle server stand-in on the buses file -Dbuses (or uses one that already listens), starts
 * SplashScreen, starts each activity the app starts and goes back when one finishes, and follows
 * the commands of the file -Dscript: wait MS, tap TEXT-or-id, row N (from 1), menu ID, back,
 * gps LAT LNG, push, screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Phone {

	/**
	 * Controllers in the order they were started; the last one is the screen that top() returns
	 * and that commands act on.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager gps = (LocationManager) app.getSystemService(LocationManager.class);
	/**
	 * ShadowToast's count as of the last report, so follow prints only toasts shown since then.
	 */
	private int toasts;
	/**
	 * Screenshots saved so far; it numbers the files screen-1.png, screen-2.png and so on.
	 */
	private int shots;

	@Test
	public void run() throws Exception {
		// Stays null when the port is taken, so the final stop only stops a server this run
		// started itself.
		HttpServer server = null;
		try {
			server = ShuttleServer.start(System.getProperty("buses"));
			say("shuttle server on 127.0.0.1:80 with " + System.getProperty("buses"));
		} catch (BindException e) {
			say("a shuttle server already listens on port 80: using it");
		}
		// GPS starts disabled, so the app begins without a fix; the first gps command turns it on.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start(new Intent(app, SplashScreen.class));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			say("> " + line);
			// Splits at the first run of whitespace only: for "tap Halte Asrama" the command is
			// tap and arg is "Halte Asrama", so texts with spaces stay whole.
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
				case "wait": pass(Long.parseLong(arg)); break;
				case "tap": tap(arg); break;
				case "row": row(Integer.parseInt(arg)); break;
				// The script names a menu item by its id resource name, looked up at run time; an
				// unknown name resolves to 0.
				case "menu": shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName())); break;
				case "back": top().onBackPressed(); break;
				// The argument is latitude then longitude, for example "-6.3668 106.8290".
				case "gps": gps(arg.split("\\s+")); break;
				// Sends a broadcast on the push action with the app's package as category and a
				// refresh message, and receivers must hold the app's C2D_MESSAGE permission to get
				// it.
				case "push": app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
						.addCategory(app.getPackageName()).putExtra("message", "refresh"),
						org.meldano.meldano_android.Manifest.permission.C2D_MESSAGE); break;
				case "screen": screen(); break;
				// An unknown command is only reported, and the script goes on with the next line.
				default: say("unknown command: " + w[0]);
			}
			// Each command is followed by 100 ms, so the screens and toasts it causes are handled
			// before the next line runs.
			pass(100);
		}
		if (server != null) server.stop(0);
	}

	/**
	 * The visible screen is the last controller; get on an empty list throws.
	 */
	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void say(String text) {
		System.out.println(text);
	}

	/** Lets MS of the phone's time pass, in real time too so that the network answers. */
	private void pass(long ms) throws InterruptedException {
		// Time moves in 50 ms slices, so MS is rounded up to a multiple of 50: wait 120 runs three
		// slices, 150 ms. Real sleep in each slice lets network replies arrive before the looper
		// runs.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowMainLooper().idleFor(Duration.ofMillis(50));
			follow();
			frame();
		}
	}

	/** Draws the screen, as the phone does every frame (this moves sliding views on). */
	private Bitmap frame() {
		View decor = top().getWindow().getDecorView();
		// Math.max(1, ...) keeps createBitmap from getting a zero width or height before the
		// window is laid out.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		return shot;
	}

	/** Starts what the app started, drops what it finished, and shows new toasts. */
	private void follow() {
		// Idles first so that queued messages which start or finish activities have run before the
		// checks below.
		shadowMainLooper().idle();
		Intent next;
		// Takes every recorded start request in turn, including any made while the previous one
		// was being set up.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			start(next);
		}
		// Walks from the top down, so removing index i does not shift the entries still to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				// After the removal, i equals the new size only if the removed controller was
				// last: with three entries, removing index 2 leaves size 2.
				boolean wasTop = i == stack.size();
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					// Only when the top screen went away does the one now on top come back through
					// restart and resume, as on returning to it.
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		// If every screen has finished, the app is opened again from SplashScreen, so top() keeps
		// a screen to act on.
		if (stack.isEmpty()) {
			say("(the app is closed; the phone opens it again)");
			start(new Intent(app, SplashScreen.class));
		}
		// If three toasts appeared since the last check, shown is 3 and only the newest text is
		// printed, followed by "(3 times)".
		if (ShadowToast.shownToastCount() > toasts) {
			int shown = ShadowToast.shownToastCount() - toasts;
			toasts += shown;
			say("toast: " + ShadowToast.getTextOfLatestToast() + (shown > 1 ? " (" + shown + " times)" : ""));
		}
		// Idles again so the callbacks posted by the lifecycle steps above also run.
		shadowMainLooper().idle();
	}

	private void start(Intent intent) {
		try {
			// Loads the activity class that the intent's component names; a class that cannot be
			// loaded ends the run as an IllegalStateException.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			for (ActivityController<? extends Activity> c : stack) {
				// With FLAG_ACTIVITY_CLEAR_TOP and an instance of the class already in the list,
				// nothing new is built: the controllers above the first such instance are
				// finished, and follow later removes them and resumes that instance.
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && type.isInstance(c.get())) {
					for (ActivityController<? extends Activity> above : stack.subList(stack.indexOf(c) + 1, stack.size())) {
						above.get().finish();
					}
					return;
				}
			}
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// The screen below is paused before the new one is set up and stopped after it. A
			// screen that is already finishing is left for follow to destroy.
			if (below != null && !below.get().isFinishing()) below.pause();
			stack.add(Robolectric.buildActivity(type, intent).setup());
			if (below != null && !below.get().isFinishing()) below.stop();
			say("[" + type.getSimpleName() + "]");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void tap(String what) {
		int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
		// Matches a visible TextView whose text equals the argument exactly, or a visible view
		// whose id resolves from the argument as a name; the first match depth first wins.
		View v = find(top().getWindow().getDecorView(), view -> (view instanceof TextView
				&& what.contentEquals(((TextView) view).getText())) || (id != 0 && view.getId() == id));
		if (v == null) {
			say("nothing to tap: " + what);
			return;
		}
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	private void row(int n) {
		ListView list = (ListView) find(top().getWindow().getDecorView(), ListView.class::isInstance);
		// The argument is compared with the adapter's count, not with the rows that have views on
		// screen.
		if (list == null || list.getCount() < n) {
			say("no row " + n);
			return;
		}
		// Script rows count from 1 and list positions from 0. The child index subtracts the first
		// visible position: row 5 with position 2 at the top is position 4, child 2.
		list.performItemClick(list.getChildAt(n - 1 - list.getFirstVisiblePosition()), n - 1, list.getItemIdAtPosition(n - 1));
	}

	/** The first view on screen that matches, depth first. */
	private View find(View v, Predicate<View> match) {
		// A view that is not shown or has no visible area on screen is skipped together with its
		// whole subtree.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
		if (match.test(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Turns GPS on (the app comes back from the settings) and gives it a fix. */
	private void gps(String[] latLng) {
		// Only the first fix grants location permission, enables the provider and pauses and
		// resumes the top screen, which lets the app notice the change; later fixes are only
		// delivered.
		if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			stack.get(stack.size() - 1).pause().resume();
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(latLng[0]));
		fix.setLongitude(Double.parseDouble(latLng[1]));
		fix.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(fix);
	}

	/** Prints the texts on the screen and saves it as target/screen-N.png. */
	private void screen() throws Exception {
		texts(top().getWindow().getDecorView());
		Bitmap shot = frame();
		// The pre-increment numbers files from 1, so the first screen command writes
		// target/screen-1.png.
		String file = "target/screen-" + (++shots) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("  (saved " + file + ")");
	}

	private void texts(View v) {
		// Follows the same visibility rules as find and prints only non-empty texts, in
		// depth-first order.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) say("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
		}
	}
}
