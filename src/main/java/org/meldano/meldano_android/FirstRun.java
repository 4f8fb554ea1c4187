package org.meldano.meldano_android;

import android.content.SharedPreferences;

/**
 * The first-run flag depends on SplashScreen.sharedPreferences, which is null until the splash
 * delay has passed.
 */
public class FirstRun {

	//Method untuk memeriksa apakah ini adalah run pertama kali
	  protected static boolean isFirstRun() {
	    // A missing key counts as a first run.
	    return SplashScreen.sharedPreferences 
	     .getBoolean("isFirstRun", true);
	  }

	  //Method untuk mengubah flag bahwa aplikasi sudah pernah dijalankan
	  protected static void appRunned() {
	    SharedPreferences.Editor sharedPreferencesEditor = 
	         SplashScreen.sharedPreferences.edit();
	      sharedPreferencesEditor.putBoolean("isFirstRun", false);
	      // commit writes synchronously, so the flag is saved before the splash screen moves on.
	      sharedPreferencesEditor.commit();
	  }
	
}
