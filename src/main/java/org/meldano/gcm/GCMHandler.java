package org.meldano.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with Google's push service once and keeps the registration id in the
 * app's preferences; push messages then reach the screens' receivers.
 */
public class GCMHandler {

	/**
	 * Tests read both names to check that registration stored an id.
	 */
	public static final String PREFERENCES = "gcmPreference";
	public static final String PROPERTY_REG_ID = "registration_id";
	// Project number of the push sender, like MeldaNo.FLURRY_API_KEY a value to fill in.
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	// The broadcast in which Google's push service delivers a message to the app.
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private Activity activity;

	public GCMHandler(Activity activity) {
		this.activity = activity;
	}

	public void setupGCM() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// An empty saved value counts as not registered.
		if (!prefs.getString(PROPERTY_REG_ID, "").isEmpty()) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
		// register blocks on the network, so it runs in the background.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// On failure this returns null and nothing is saved, so the next call to
					// setupGCM tries again.
					return gcm.register(SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String regId) {
				if (regId != null) {
					// onPostExecute runs on the main thread, and commit writes the preference
					// before it returns.
					prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
				}
			}
		}.execute();
	}
}
