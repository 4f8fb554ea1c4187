/*
 * Main screen that first checks on a background thread whether the server's host name resolves. It
 * then builds either a two-tab pager for the blue and red routes or a no-internet screen with a
 * retry button. The pager and the action bar tabs stay in step: a swipe selects the tab, and
 * choosing a tab moves the pager. On success it also creates a GCMHandler and runs its setup.
 * Lifecycle callbacks open and close a Flurry session and time how long the screen is shown.
 */
package org.meldano.meldano_android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.net.InetAddress;

import org.meldano.MeldaNo;
import org.meldano.gcm.GCMHandler;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
	
      private ViewPager viewPager;
      private TabsPagerAdapter mAdapter;
      private ActionBar actionBar;
      // Tab titles
      private String[] tabs = { "RUTE BIRU", "RUTE MERAH" };
      
      /**
       * Assigned only on the connected path, so it stays null while the no-internet screen is
       * shown.
       */
      private GCMHandler gcmHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView is deferred, so the activity shows no layout of its own until the
		// background check returns.
		super.onCreate(savedInstanceState);	
        // The tabs show once the server's name resolves; otherwise the nointernet screen.
        checkInternet();
	}
 
	//Method memeriksa internet bisa diakses dengan me-resolve nama host server aplikasi lewat DNS
	public void checkInternet() {
        // The lookup runs in doInBackground because DNS resolution blocks, and Android refuses
        // network calls on the main thread; onPostExecute then passes the result back on the UI
        // thread.
        new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean isInternetAvailable  ;
				try {
					InetAddress ipAddr = InetAddress.getByName("server.shuttle.example");
					isInternetAvailable = !ipAddr.equals("");
				} catch (Exception e) {
					// Any failure, such as an unknown host while offline, counts as no connection,
					// so the no-internet screen is shown instead of the app crashing.
					isInternetAvailable =  false;
				}
				return isInternetAvailable;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				setupApplication(result);
			}
		}.execute();

	}
	
	//Method setup aplikasi dengan parameter berupa hasil koneksi
	private void setupApplication(boolean result){
		// Each retry calls this again, so both paths set the content view and the action bar from
		// scratch.
		if(result){
			setContentView(R.layout.activity_main);
			
			// Initilization
		    viewPager = (ViewPager) findViewById(R.id.pager);
		    actionBar = getSupportActionBar();
		    mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
	
		    viewPager.setAdapter(mAdapter);
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		    actionBar.setCustomView(R.layout.actionbar);
		    actionBar.setHomeButtonEnabled(false);
		    // Tab navigation mode is needed for the tabs added below to appear in the action bar.
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    
		    //Set custom font untuk judul actionbar
		    String fontPath = "fonts/BebasNeue Regular.otf";
			TextView title = (TextView) findViewById(R.id.bigtitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
			title.setTypeface(tf);
	
			//Menghilangkan tab lama dan membuat tab baru
			actionBar.removeAllTabs();
			// Tabs are added in array order, so index 0 is RUTE BIRU and 1 is RUTE MERAH.
			// onTabSelected relies on these indexes matching the pager pages, and viewPager is
			// assigned before this loop because selecting a tab reads it.
			for (String tab_name : tabs) {
				actionBar.addTab(actionBar.newTab().setText(tab_name).setCustomView(getTabView(tab_name)).setTabListener(this));
			}
			
			//Method jika page berubah, otomatis tab yang akan dipilih akan berubah
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			    @Override
			    public void onPageSelected(int position) {
			        // Keeps the tab bar in step after a swipe; for example, swiping to page 1
			        // selects RUTE MERAH.
			        actionBar.setSelectedNavigationItem(position);
			    }
	
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
	
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
	
			});
			
			gcmHandler = new GCMHandler(this);
			gcmHandler.setupGCM();
		}
		else{
			// The offline layout replaces the pager. Tabs are removed and standard navigation is
			// restored, in case an earlier successful run had set them up.
			setContentView(R.layout.nointernet);
			// Initilization
		      actionBar = getSupportActionBar(); 
		     // Display defaul tab tanpa ada tab navigation di bawahnya
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		    actionBar.setCustomView(R.layout.actionbar);
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		    actionBar.setHomeButtonEnabled(false);
		    actionBar.removeAllTabs();
		    
		    //Set custom font ActionBar
		    String fontPath = "fonts/BebasNeue Regular.otf";
			TextView title = (TextView) findViewById(R.id.bigtitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
			title.setTypeface(tf);
	        
			//Membuat action listener button coba lagi untuk rekoneksi
			Button btnCobaLagi = (Button) findViewById(R.id.btnCobaLagi);
			// Retry only reruns the check; if it succeeds, setupApplication rebuilds the whole
			// screen.
			btnCobaLagi.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		          checkInternet();
		        }
		      });
		}
	}
    
  //Method untuk mengambil view untuk tab
    private View getTabView(String nama) {
    	// The layout is inflated with a null parent because the tab, not a view group, takes the
    	// returned view.
    	RelativeLayout r = (RelativeLayout) getLayoutInflater().inflate(R.layout.custom_tab, null);
    	TextView t = (TextView) r.findViewById(R.id.custom_tab_text);
    	t.setText(nama);
    	
    	// Any title other than RUTE BIRU gets red text, matching the route colours used in the
    	// list rows.
    	if (nama.equals("RUTE BIRU")) {
    		t.setTextColor(Color.parseColor("#33b5e5"));
    	}
    	else {
    		t.setTextColor(Color.parseColor("#e74c3c"));
    	}
    	
    	return r;
    }

     //Membuat layout tab dengan text dan background sesuai rute
	private RelativeLayout createTab(String titleText, int tabBackgroundDrawableId ) {
	    // Picks the blue or red tab layout by title, sets its text, then applies the given
	    // background drawable.
	    RelativeLayout tabLayout = null;
	    if(titleText.equals("RUTE BIRU")){
	    	tabLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.tabbiru, null, false);
	    	TextView tabTitle = (TextView) tabLayout.findViewById(R.id.tabbiruText);
	    	tabTitle.setText(titleText);
	    }else{
	    	tabLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.tabmerah, null, false);
	    	TextView tabTitle = (TextView) tabLayout.findViewById(R.id.tabmerahText);
	    	tabTitle.setText(titleText);
	    }
	    tabLayout.setBackgroundResource(tabBackgroundDrawableId);

	    return tabLayout;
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
		// Each item logs its analytics event before starting its target activity; returning true
		// marks the item as handled.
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
	        return super.onOptionsItemSelected(item);
	    	}
	}
	
	/**
	 * Inflates fragment_main without attaching it, because the fragment manager adds the returned
	 * view to the container.
	 */
	public static class PlaceholderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager to the chosen tab's index; this works only because the tabs were added
		// in the same order as the pages.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
	}
		
	@Override
	protected void onStart() {
        super.onStart();
        // Opens the analytics session with the application's shared key; onStop closes it, so
        // these two calls must stay paired.
        FlurryAgent.onStartSession(this, MeldaNo.FLURRY_API_KEY);
    }
	
	//Fungsi flurry saat activity di resume
	@Override
    protected void onResume()
    {
        super.onResume();
        // Passing true makes this a timed event, which onPause closes with endTimedEvent under the
        // same name.
        FlurryAgent.logEvent("Main_Activity", true);
    }
	
	//Saat activity di-pause, akhiri timed event dan log event pause
	@Override
	protected void onPause(){
		// The name must match the one logged in onResume, or the timed event is not closed.
		FlurryAgent.endTimedEvent("Main_Activity");
		FlurryAgent.logEvent("Pause_Activity", true);
		
		super.onPause();
	}
	
	//Saat app berhenti (bisa dalam case ekstrim)
	@Override
    protected void onStop()
    {
        super.onStop();
        // Logged before onEndSession, so the event is recorded inside the session that is ending.
        FlurryAgent.logEvent("Exit_Application");
        FlurryAgent.onEndSession(this);
    }
	
}
