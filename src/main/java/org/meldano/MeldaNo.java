package org.meldano;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.meldano.meldano_android.R;

/* Kelas ini digunakan untuk menerima error dari aplikasi yang berjalan
 * lalu mengirimkannya lewat email, untuk developer me-monitor aplikasinya
 */


@ReportsCrashes(
        formKey = "",
        mailTo = "crash.reports@example.com",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
        )
public class MeldaNo extends Application {
	/**
	 * Read by MainActivity.onStart when it opens the analytics session, so every activity logging
	 * events shares this one key.
	 */
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	@Override
	public void onCreate() { 
        // ACRA is set up after super.onCreate, so crashes in later startup code are caught and
        // reported as a toast plus an email.
        super.onCreate();
		// The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
}
