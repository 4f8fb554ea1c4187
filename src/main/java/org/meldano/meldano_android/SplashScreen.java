package org.meldano.meldano_android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * Waits, then sends the user to the tutorial on first run and to MainActivity otherwise.
 */
public class SplashScreen extends Activity {
 	
	// Set durasi spalsh screen, dalam milisecond
	private static int SPLASH_TIME_OUT = 2000;
	static SharedPreferences sharedPreferences;
	// Holds the delayed start, so that a splash screen closed before its time starts nothing.
	private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_splash);
		
		String fontPath = "fonts/BebasNeue Regular.otf";
		TextView title = (TextView) findViewById(R.id.namaaplikasi);
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		title.setTypeface(tf);
		
		// The delay is 2000 ms. Preferences are only loaded inside the delayed task, so FirstRun
		// must not be called before this runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sharedPreferences = getSharedPreferences("firstRunPreference", MODE_PRIVATE);
				
				//Memeriksa apakah ini adalah pertama kali aplikasi dijalankan (jadi menampilkan Tutorial Meldano)
				if(FirstRun.isFirstRun()){
					// The flag is cleared before the tutorial opens, so leaving the tutorial early
					// still counts as having run.
					FirstRun.appRunned();
		             //Jika ini pertama kali aplikasi dijalankan, maka melaunch tutorial
		            Intent intent=new Intent(SplashScreen.this, TutorialActivity.class);
		            startActivity(intent);
		        } else{
		        	//Jika ini bukan pertama kali, langsung lanjut ke Main App
		            Intent i = new Intent(SplashScreen.this, MainActivity.class);
					startActivity(i);
		        }
				// finish removes the splash screen, so Back does not return to it.
				finish();
			}
		}, SPLASH_TIME_OUT);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
