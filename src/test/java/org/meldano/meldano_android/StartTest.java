/*
 * Robolectric checks of the launch flow: the splash screen names the app in a non-default typeface
 * and, after its delay, opens the tutorial on the first launch and the main screen on a later one;
 * the tutorial's button opens the main screen and finishes the tutorial.
 */
package org.meldano.meldano_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.graphics.Typeface;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ScreenTest {

	@Test
	public void splashNamesTheAppThenOpensTutorialOnFirstRunAndMainLater() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		TextView name = splash.findViewById(R.id.namaaplikasi);
		assertEquals("Meldano", name.getText().toString());
		assertNotSame(Typeface.DEFAULT, name.getTypeface());
		// Nothing has started after 1.5 s, and something has after a further 0.5 s, so the splash
		// delay falls after 1.5 s and at most 2 s.
		shadowMainLooper().idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowMainLooper().idleFor(Duration.ofMillis(500));
		assertEquals(TutorialActivity.class.getName(), startedScreen());
		assertTrue(splash.isFinishing());

		// A second splash in the same test must reach MainActivity, so it relies on the first run
		// being remembered.
		Robolectric.buildActivity(SplashScreen.class).setup();
		shadowMainLooper().idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class.getName(), startedScreen());
	}

	@Test
	public void tutorialButtonLeadsToMainScreen() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		assertFalse(tutorial.isFinishing());
		tutorial.findViewById(R.id.btnMulai).performClick();
		assertEquals(MainActivity.class.getName(), startedScreen());
		assertTrue(tutorial.isFinishing());
	}
}
