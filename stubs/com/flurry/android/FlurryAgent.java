package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent, whose older API the app calls and which is not served:
 * sessions and events are written to the log (tag FlurryAgent) instead of being sent.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * apiKey is ignored here, though Flurry's agent starts its session with it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void logEvent(String event, boolean timed) {
		Log.i(TAG, "event: " + event + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.i(TAG, "event: " + event + " " + params);
	}

	public static void endTimedEvent(String event) {
		Log.i(TAG, "event end: " + event);
	}
}
