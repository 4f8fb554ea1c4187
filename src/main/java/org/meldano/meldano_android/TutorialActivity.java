package org.meldano.meldano_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shows how to use the app; its button goes on to the main screen.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.btnMulai).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened from a menu, the main screen below is reused instead of stacking another.
				Intent i = new Intent(TutorialActivity.this, MainActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, an open MainActivity receives the intent instead
				// of being created again.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				// Finishing keeps Back on the main screen from returning to the tutorial.
				finish();
			}
		});
	}
}
