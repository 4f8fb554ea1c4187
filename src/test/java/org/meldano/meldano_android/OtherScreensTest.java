/*
 * Covers the screens other than main and map. About and Information show their texts under the
 * custom action bar. A crash makes ACRA show a toast and start a mail intent with the report.
 * Using the main screen writes session and event lines under the FlurryAgent log tag.
 */
package org.meldano.meldano_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class OtherScreensTest extends ScreenTest {

	static void assertUnderCustomBar(ActionBar bar) {
		// The custom bar must be switched on in the display options, with a TextView titled
		// bigtitle in a typeface other than the default.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
		TextView title = (TextView) bar.getCustomView();
		assertEquals(R.id.bigtitle, title.getId());
		assertTrue(title.getTypeface() != Typeface.DEFAULT);
	}

	@Test
	public void aboutScreenShowsItsTextUnderTheCustomBar() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertUnderCustomBar(about.getSupportActionBar());
		assertTrue(shadowOf(about).getContentView() instanceof TextView);
		assertEquals(app.getString(R.string.about_text), ((TextView) shadowOf(about).getContentView()).getText().toString());
	}

	@Test
	public void informationScreenShowsItsTextUnderTheCustomBar() {
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		assertUnderCustomBar(info.getSupportActionBar());
		assertEquals(app.getString(R.string.information_text), ((TextView) shadowOf(info).getContentView()).getText().toString());
	}

	@Test
	public void crashShowsTheToastAndMailsTheReport() throws Exception {
		// ACRA starts once a process, and each test has an application of its own: start it anew.
		for (String field : new String[] {"mApplication", "configProxy"}) {
			Field f = ACRA.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		app.onCreate();
		// The mail intent is not started at once, so the test waits until one is queued before
		// reading its address and the toast.
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash"));
		assertTrue(until(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals("crash.reports@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensReportSessionsAndEvents() {
		ActivityController<MainActivity> main = mainScreen();
		// Tapping row 0 logs the stop click; pausing and stopping end the timed event and the
		// session.
		tapRow(main.get(), 0, 0);
		main.pause().stop();
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged.add(item.msg);
		}
		// The logged messages are the failure text, so a failure shows what was logged.
		assertTrue(logged.toString(), logged.contains("session start: MainActivity"));
		assertTrue(logged.contains("event: Main_Activity (timed)"));
		assertTrue(logged.contains("event: Halte_Clicked"));
		assertTrue(logged.contains("event end: Main_Activity"));
		assertTrue(logged.contains("session end: MainActivity"));
	}
}
