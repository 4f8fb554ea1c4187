/*
 * Shows the about screen under a custom action bar whose title uses a font loaded from assets, and
 * offers the same three-item options menu as the main screen. Each menu choice logs a named
 * analytics event through FlurryAgent and then starts the matching activity; any other item goes
 * to the superclass.
 */
package org.meldano.meldano_android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AboutActivity extends ActionBarActivity {
	
	private ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		//Set actionBar jadi custom, diset ke actionbar/xml
		  actionBar = getSupportActionBar();
	      // The flags are ORed together so the custom view, the home icon and the up affordance
	      // all show at once.
	      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	      actionBar.setCustomView(R.layout.actionbar);
	      
	    //Set custom font untuk judul actionbar
	  	String fontPath = "fonts/BebasNeue Regular.otf";
		TextView title = (TextView) findViewById(R.id.bigtitle);
		// The font is loaded from the assets folder on every create, so the path must match the
		// asset's file name exactly, including the space.
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		title.setTypeface(tf);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//Saat menu diklik
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.action_informasi:
	    	//Intent ke informasi
	    	Intent informationIntent = new Intent(this,InformationActivity.class);
	    	FlurryAgent.logEvent("Information_Clicked");
    		this.startActivity(informationIntent);
	        return true;
	    case R.id.action_about:
	    	//Intent ke about
	    	Intent aboutIntent = new Intent(this,AboutActivity.class);
	    	// The event is logged before the activity starts; choosing about from this screen
	    	// opens another AboutActivity on top of this one.
	    	FlurryAgent.logEvent("About_Clicked");
    		this.startActivity(aboutIntent);
	        return true;
	    case R.id.action_tutorial:
	    	//Intent ke tutorial
	    	Intent tutorialIntent = new Intent(this,TutorialActivity.class);
	    	FlurryAgent.logEvent("Tutorial_Clicked");
    		this.startActivity(tutorialIntent);
	        return true;
	    default:
	        // Returning the superclass result leaves every other item, including the home/up
	        // button, to the framework.
	        return super.onOptionsItemSelected(item);
	    	}
	}
}
