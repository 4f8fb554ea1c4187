package org.meldano.meldano_android;

import android.os.Bundle;

/**
 * Information about the shuttle service, under the same custom action bar and menu as
 * AboutActivity.
 */
public class InformationActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout set here replaces the content that AboutActivity's onCreate set, keeping its
		// bar and menu.
		setContentView(R.layout.activity_information);
	}
}
