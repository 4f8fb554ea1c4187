package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's push client, which is not served and whose service can't be reached
 * here: register hands out a new registration id for this device. Push messages reach the app as
 * the broadcast com.google.android.c2dm.intent.RECEIVE, which the launcher's push command sends.
 */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		// Ignores senderIds and never fails, unlike GCM.
		return UUID.randomUUID().toString();
	}
}
