/*
 * Shows one Halte, picked by the "rute" and "no_halte" intent extras, on a map, with a sliding
 * panel below that lists its arrivals and nearby places. onCreate looks up the stop, fills both
 * lists and adds markers for every stop on the same route. It also starts a BikunLocFetcher that
 * is given this activity; updateMap swaps the vehicle markers for each new list of Bikun.
 * refreshDataHalte fetches arrivals for the stop as it was when the call was made, fills that
 * Halte's list and rebuilds the panel list. Clicks on stop markers and broadcasts received between
 * onResume and onPause both start new fetches, and an options item toggles the drawn route.
 */
package org.meldano.meldano_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.meldano.MeldaNo;
import org.meldano.debug.Debug;
import org.meldano.entity.Bikun;
import org.meldano.entity.DummyBikun;
import org.meldano.entity.Halte;
import org.meldano.entity.TempatTerdekat;
import org.meldano.fetcher.BikunLocFetcher;
import org.meldano.gcm.GCMHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends ActionBarActivity implements
		GoogleMap.OnMarkerClickListener {

	private static final String TAG = "DemoActivity";
	/**
	 * Base address for the arrivals request, which appends the route and stop number: rute 1 and
	 * stop 3 give url + "gethalte?rute=1&nohalte=3".
	 */
	private static final String url = "http://api.shuttle.example/index.php/";
	/**
	 * Bundle key that onSaveInstanceState fills with whether the panel is expanded; onCreate reads
	 * it and, if true, hides the action bar by shifting it up by its full height.
	 */
	public static final String SAVED_STATE_ACTION_BAR_HIDDEN = "saved_state_action_bar_hidden";

	private ArrayList<String> imagePaths = new ArrayList<String>();

	private ActionBar actionBar;
	private ListView listViewItems;
	private ListView listViewItemsTerdekat;
	private ArrayAdapter<BasicNameValuePair> adapterBikun;

	private SlidingUpPanelLayout mLayout;
	private GoogleMap mMap;
	private HashMap<String, String> url_maps;
	/**
	 * True while the route lines and arrowheads are on the map; showRute flips it so that one menu
	 * item both draws and removes them.
	 */
	private boolean isRuteShown;
	private ArrayList<Polyline> polylineRute;
	private ArrayList<GroundOverlay> groundOverlays;

	/**
	 * The stop whose name and arrivals are shown; set from the intent in onCreate and replaced in
	 * onMarkerClick.
	 */
	private Halte currentHalte;

	/**
	 * Decoded once in onCreate; addArrowHead makes a rotated copy for each arrowhead and leaves
	 * these unchanged.
	 */
	private Bitmap bitmapBlueArrow;
	private Bitmap bitmapRedArrow;

	private TextView tvNamaStasiun;
	private TextView tvLoading;

	/**
	 * Set by a background fetch that hits an IOException and cleared when a later fetch returns
	 * JSON; the UI thread reads it in onPostExecute.
	 */
	private boolean disconnected;
	/**
	 * Whether the action bar currently has the offline look, so notifyInternetConnection restyles
	 * and shows the toast only when the state changes.
	 */
	private boolean connectionOff;
	/**
	 * Registered in onResume for GCMHandler.ACTION_RECEIVE; each broadcast syncs vehicle positions
	 * and fetches arrivals again for the current stop.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bikunLocFetcher.syncMap();
			refreshDataHalte();
		}
	};

	/**
	 * Vehicle markers now on the map, kept so that updateMap can remove them before it adds the
	 * next set.
	 */
	private ArrayList<Marker> listMarkerBikun;
	private BikunLocFetcher bikunLocFetcher;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired, because unregistering a receiver that
	 * is not registered throws IllegalArgumentException.
	 */
	private boolean isReceiverRegistered;
	/**
	 * Filled in setUpMap with one entry per stop marker; onMarkerClick uses it to tell stop
	 * markers from vehicle markers.
	 */
	private HashMap<Marker, Halte> mapMarkerHalte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or requestFeature throws; the
		// overlay lets the map draw under the action bar.
		getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_maps);

		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);

		// addArrowHead crops a 64 by 64 pixel region from these, so each decoded image must be at
		// least that large.
		bitmapBlueArrow = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_up_blue);
		bitmapRedArrow = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_up_red);

		String fontPath = "fonts/BebasNeue Regular.otf";
		TextView title = (TextView) findViewById(R.id.bigtitle);
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		title.setTypeface(tf);

		Intent intent = getIntent();
		// The lookup key is "rute-no_halte" with defaults 1 and 0, so rute 2 and no_halte 5 give
		// "2-5"; if nothing matches, the activity finishes and the rest of onCreate is skipped.
		currentHalte = Halte.allHalte.get(intent.getIntExtra("rute", 1) + "-"
				+ intent.getIntExtra("no_halte", 0));
		if (currentHalte == null) {
			finish();
		} else {
			tvNamaStasiun = (TextView) findViewById(R.id.namaStasiun);
			tvNamaStasiun.setText(currentHalte.getNamaHalte());

			tvLoading = (TextView) findViewById(R.id.loadinglist);
			// The fetch runs in the background, so showListBikun below first shows whatever
			// arrivals the Halte already holds.
			refreshDataHalte();

			showListBikun();
			showListTempatTerdekat();

			// These collections must exist before setUpMapIfNeeded, since setUpMap puts stop
			// markers into mapMarkerHalte.
			listMarkerBikun = new ArrayList<Marker>();
			polylineRute = new ArrayList<Polyline>();
			groundOverlays = new ArrayList<GroundOverlay>();
			mapMarkerHalte = new HashMap<Marker, Halte>();
			setUpMapIfNeeded();
			bikunLocFetcher = new BikunLocFetcher(this);
			bikunLocFetcher.startFetching();

			mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
					Log.i(TAG, "onPanelSlide, offset " + slideOffset);
					// The panel's parallax offset moves the action bar, so it slides away along
					// with the map as the panel opens.
					setActionBarTranslation(mLayout.getCurrentParalaxOffset());
				}

				@Override
				public void onPanelExpanded(View panel) {
					Log.i(TAG, "onPanelExpanded");
					FlurryAgent.logEvent("Panel_Expanded");
				}

				@Override
				public void onPanelCollapsed(View panel) {
					Log.i(TAG, "onPanelCollapsed");
				}

				@Override
				public void onPanelAnchored(View panel) {
					Log.i(TAG, "onPanelAnchored");
				}

				@Override
				public void onPanelHidden(View panel) {
					Log.i(TAG, "onPanelHidden");
				}
			});

			boolean actionBarHidden = savedInstanceState == null ? false
					: savedInstanceState.getBoolean(SAVED_STATE_ACTION_BAR_HIDDEN,
							false);

			if (actionBarHidden) {
				int actionBarHeight = getActionBarHeight();
				setActionBarTranslation(-actionBarHeight);
			}
		}
	}

	/**
	 * Fetches the current stop's arrivals in the background. The stop is taken when this is
	 * called, so an answer that arrives after a marker click still goes to the stop it was asked
	 * for.
	 */
	public void refreshDataHalte() {
		final Halte halte = currentHalte;
		new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... urls) {
				// If the request fails, json keeps this initial value, parsing throws
				// JSONException, and the task returns null.
				String json = "";
				JSONObject jObj = null;
				DefaultHttpClient httpClient = new DefaultHttpClient();

				try {
					System.setProperty("http.keepAlive", "false");
					HttpGet httpGet = new HttpGet(url + "gethalte?rute="
							+ halte.getRute() + "&nohalte="
							+ halte.getNoHalte());
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					// Reads the body as UTF-8 and adds a newline after each line, so the text
					// passed to JSONObject keeps its line breaks.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					json = sb.toString();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					disconnected = true;
				} finally {
					// Runs on every path and shuts the client down, which is why each call builds
					// a new DefaultHttpClient.
					httpClient.getConnectionManager().shutdown();
				}

				try {
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jObj;
			}

			@Override
			protected void onPostExecute(final JSONObject obj) {
				// Runs on the UI thread. A result after a failure clears the flag and restores the
				// online look; a flag that is still set reports offline. A null result with no I/O
				// failure, such as unparsable JSON, leaves the look as it is.
				if (obj != null && disconnected) {
					disconnected = false;
					notifyInternetConnection(!disconnected);
				} else if (disconnected) {
					notifyInternetConnection(!disconnected);
				}

				if (obj != null) {
					// The old arrivals are cleared only once a response has parsed, so a failed
					// fetch keeps the previous list on screen.
					halte.getListBikun().clear();
					try {
						JSONArray arrBikun = obj.getJSONArray("bikun");
						for (int jj = 0; jj < arrBikun.length(); jj++) {
							JSONObject obj2 = arrBikun.getJSONObject(jj);
							// Packs each arrival into a pair that showListBikun splits again:
							// id_bikun 3, rute 2 and waktu_menit 5 give name "3-2" and value "5".
							// A JSON error partway through keeps the entries already added.
							BasicNameValuePair bikun = new BasicNameValuePair(
									obj2.getInt("id_bikun")
											+ "-"
											+ obj2.getInt("rute"), ""
											+ obj2.getInt("waktu_menit"));
							halte.addBikun(bikun);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					Debug.showMessage(MapActivity.this, "halte updated");
					// Name and list are read from currentHalte, while the arrivals above were
					// stored in the stop captured when the fetch began.
					tvNamaStasiun.setText(currentHalte.getNamaHalte());
					tvLoading.setVisibility(View.GONE);
					showListBikun();
				}
			}
		}.execute();
	}

	public void notifyInternetConnection(boolean isConnected) {
		// Only a change of state does anything. Online while the bar shows offline restores the
		// yellow bar and normal icon; offline while it shows online applies the grey look and a
		// toast. Repeated calls with the same state change nothing.
		if (isConnected && connectionOff) {
			ActionBar mActionBar = getSupportActionBar();
			mActionBar
					.setBackgroundDrawable(new ColorDrawable(Color
							.parseColor("#fee801")));
			mActionBar.setIcon(R.drawable.ic_launcher);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.actionbar);
			mActionBar.setHomeButtonEnabled(false);

			// setCustomView puts in a new title view, so bigtitle has to be found again and the
			// font applied again.
			String fontPath = "fonts/BebasNeue Regular.otf";
			TextView title = (TextView) findViewById(R.id.bigtitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
			title.setTypeface(tf);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			connectionOff = false;

		} else if (!isConnected && !connectionOff) {
			ActionBar mActionBar = getSupportActionBar();
			mActionBar
					.setBackgroundDrawable(new ColorDrawable(Color
							.parseColor("#f4f4f4")));
			mActionBar.setIcon(R.drawable.ic_launcher_inactive);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(R.layout.actionbar_inactive);
			mActionBar.setHomeButtonEnabled(false);

			String fontPath = "fonts/BebasNeue Regular.otf";
			TextView title = (TextView) findViewById(R.id.bigtitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
			title.setTypeface(tf);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			connectionOff = true;
			Toast.makeText(this, "Oh tidak! Kamu tidak terhubung ke internet",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds one row per stored pair by splitting its name at "-": "3-2" with value "5" becomes
	 * label "BIKUN 3", time "5 menit" and route 2. A new adapter is made on each call, and an
	 * empty list shows the android.R.id.empty view.
	 */
	public void showListBikun() {
		ArrayList<BasicNameValuePair> listBikun = currentHalte.getListBikun();
		DummyBikun[] dummybikun = new DummyBikun[listBikun.size()];
		for (int ii = 0; ii < dummybikun.length; ii++) {
			String idBikun = listBikun.get(ii).getName().split("-")[0];
			int ruteBikun = Integer.parseInt(listBikun.get(ii).getName()
					.split("-")[1]);
			dummybikun[ii] = new DummyBikun("BIKUN " + idBikun, listBikun
					.get(ii).getValue() + " menit", ruteBikun);
		}
		ArrayAdapterBikun adapter = new ArrayAdapterBikun(this, dummybikun);

		listViewItems = (ListView) findViewById(R.id.list_bikun);
		listViewItems.setAdapter(adapter);
		listViewItems.setEmptyView(findViewById(android.R.id.empty));
	}

	public void showListTempatTerdekat() {
		// The nearby places are a fixed two-entry list; they do not depend on the current stop.
		TempatTerdekat[] terdekats = {
				new TempatTerdekat(this, "rektorat.png", "Rektorat"),
				new TempatTerdekat(this, "perpustakaan.png",
						"Perpustakaan Pusat") };
		listViewItemsTerdekat = (ListView) findViewById(R.id.list_tempatterdekat);
		listViewItemsTerdekat.setAdapter(new ArrayAdapterTempatTerdekat(this, terdekats));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whether the panel is expanded under the action-bar key, so on recreation an
		// expanded panel means the action bar starts hidden.
		outState.putBoolean(SAVED_STATE_ACTION_BAR_HIDDEN,
				mLayout.isPanelExpanded());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemHandled = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_tutorial:
			final Intent tutorialIntent = new Intent(this, TutorialActivity.class);
			startActivity(tutorialIntent);
			break;
		case R.id.action_directions:
			// The route comes from the launching intent, not from currentHalte, so it stays the
			// same after clicking a stop marker.
			showRute(getIntent().getIntExtra("rute", 1));
			FlurryAgent.logEvent("OverlayRute_Clicked");
			Debug.showMessage(getApplicationContext(),
					"Menampilkan rute biru bikun");
			break;
		default:
			isItemHandled = super.onOptionsItemSelected(item);
		}
		return isItemHandled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns 0 when the theme does not resolve actionBarSize; the hide test in
	 * setActionBarTranslation then compares against 0.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	public void setActionBarTranslation(float y) {
		// Figure out the actionbar height
		int actionBarHeight = getActionBarHeight();
		// A hack to add the translation to the action bar
		ViewGroup content = ((ViewGroup) findViewById(android.R.id.content)
				.getParent());
		// Every sibling of the content view inside its parent is treated as action bar and moved;
		// the content view itself is skipped.
		int children = content.getChildCount();
		for (int i = 0; i < children; i++) {
			View child = content.getChildAt(i);
			if (child.getId() != android.R.id.content) {
				// With a bar height of 56, y of -56 or less hides the bar, and y of -20 keeps it
				// visible and moves it 20 pixels up.
				if (y <= -actionBarHeight) {
					child.setVisibility(View.GONE);
				} else {
					child.setVisibility(View.VISIBLE);
					// View.setTranslationY exists only from Honeycomb on; older devices use the
					// AnimatorProxy wrapper instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						child.setTranslationY(y);
					else
						AnimatorProxy.wrap(child).setTranslationY(y);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first collapses an expanded or anchored panel and only leaves the activity when the
		// panel is already collapsed.
		if (mLayout != null && mLayout.isPanelExpanded()
				|| mLayout.isPanelAnchored()) {
			mLayout.collapsePanel();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tries the map again in case it was not ready at creation, and restarts the fetching that
		// onStop stopped.
		setUpMapIfNeeded();
		bikunLocFetcher.startFetching();
		if (!isReceiverRegistered) {
			registerReceiver(messageReceiver, new IntentFilter(GCMHandler.ACTION_RECEIVE));
			isReceiverRegistered = true;
		}
	}

	/**
	 * setUpMap runs only on the call that first gets a non-null map, so markers and listeners are
	 * added once.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.main)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		mMap.setOnMarkerClickListener(this);
		mMap.setMyLocationEnabled(true);
		// Top padding equal to the action bar height keeps the map's own controls below the
		// overlaid bar.
		mMap.setPadding(0, getActionBarHeight(), 0, 0);

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Each camera move is logged as an analytics event with bearing, zoom, target and
				// tilt as strings.
				Map<String, String> cameraParams = new HashMap<String, String>();
				cameraParams.put("bearing",
						String.valueOf(cameraPosition.bearing));
				cameraParams.put("zoom", String.valueOf(cameraPosition.zoom));
				cameraParams.put("target_lat",
						String.valueOf(cameraPosition.target.latitude));
				cameraParams.put("target_long",
						String.valueOf(cameraPosition.target.longitude));
				cameraParams.put("tilt", String.valueOf(cameraPosition.tilt));

				FlurryAgent.logEvent("CameraMap_Changed", cameraParams);
			}
		});

		LatLng latLng;
		Intent intent = getIntent();
		// Uses the intent position only when both extras are present; otherwise the camera starts
		// at the fixed coordinates below.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
			latLng = new LatLng(intent.getDoubleExtra("lat", 0.0),
					intent.getDoubleExtra("lng", 0.0));
		} else {
			latLng = new LatLng(-6.3668944, 106.8291868);
		}

		// Only stops on the intent's route get markers: a blue stop icon for route 1 and a red one
		// for any other.
		for (Halte halte : Halte.allHalte.values()) {
			if (halte.getRute() == intent.getIntExtra("rute", 1)) {
				Marker marker = mMap.addMarker(new MarkerOptions().position(
						new LatLng(halte.getLat(), halte.getLng())).title(
						"Halte " + halte.getNamaHalte()));
				marker.setIcon(BitmapDescriptorFactory
						.fromResource(intent.getIntExtra("rute", 1) == 1 ? R.drawable.ic_haltebiru
								: R.drawable.ic_haltemerah));
				mapMarkerHalte.put(marker, halte);
			}
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
	}

	private void showRute(int rute) {
		// A second call removes every line and arrowhead and empties both lists, so the next call
		// draws them afresh.
		if (isRuteShown) {
			for (Polyline pl : polylineRute) {
				pl.remove();
			}
			polylineRute.clear();
			for (GroundOverlay go : groundOverlays) {
				go.remove();
			}
			groundOverlays.clear();
			isRuteShown = false;
		} else {
			String encPolyline;
			if (rute == 1) {
				encPolyline = "j|ve@yd`kSz@aIDQ\\o@f@_@f@MTAbI~@j@F\\?`AOt@W^O^G|@AtBN~@H;j|we@mq`kSpALj@H~@b@fBnArDlC^P\\Hp@Fv@Et@UVO~@w@bBoA`@Q^EhFYnI_A;zkye@up`kSjFg@h@Al@AlAKJ?NHBFCP?H?BAHIL;|xye@cp`kSqGhG;jpye@yg`kSmCjC;|kye@mc`kS{C~CoBpBU^I\\E~DCnD;fbye@mm_kS?hDNn@LP|CbDpCpC;tlye@k|~jSVVDJdBtA\\L`JjBnDx@fCf@f@BZCr@a@;hjze@wr~jSv@k@~@gAb@q@P_A?y@?}A;voze@u~~jS@}FHMVULEdHBx@Gf@SjDyC;|b{e@om_kS~AyA~DwD^{@B]?sF?I;`m{e@y``kSBcCC]_AmBi@i@c@W_@Ow@EoA?aEEYE[M_@[{@}@CE;rxze@{o`kS}AyAKE[GiFCgDA;zgze@is`kSoCA;jcze@ks`kSq@?kADmBRMBg@\\MBO?KHg@Hm@@K?MGWGg@Eg@DwEb@;nkye@ap`kSoCXoDb@aCLuBLe@LsBxAoA`Aa@R[Fy@Dq@G]I_@QsDmCgBoA_Ae@_AMgAK;`|we@}p`kSyCWs@Ag@D_@Jg@PsAZaAAwH}@WC_@?]FWNWXO^]jCaAhIOA;n{ve@u``kSZcC";
			} else {
				encPolyline = "j|ve@yd`kSz@aIDQ\\o@f@_@f@MTAbI~@j@F\\?`AOt@W^O^G|@AtBN~@H;j|we@mq`kSpALj@H~@b@fBnArDlC^P\\Hp@Fv@Et@UVO~@w@bBoA`@Q^EhFYnI_A;zkye@up`kSjFg@h@Al@AlAKzAQnD]xA?;rcze@}s`kSnODb@H\\Jv@t@;|wze@kq`kSvBvBb@RXDxDDbB@v@JZNh@`@d@h@|@nBB\\AnA;tm{e@ab`kSGbIK^Wh@aEtDeB|A;`c{e@_m_kSkAdAeA`Am@^k@Jc@B}C@gB?WDUPMTETAd@;fpze@wc_kSAnG?p@Kf@EVQXwAbBy@l@;njze@ir~jS]Te@NK@i@CkCg@yQ{Ds@WQMMQGW?GUY;|kye@{{~jSIOOYYYw@y@{B{BcAgAO_@Kg@?k@BwB;xaye@im_kSB}G@cAD]Ja@`@k@fDoD|ByB;xlye@ae`kSlBmB;fpye@oh`kSpDmDJWAa@E]MGWGg@Eg@DwEb@;nkye@ap`kSoCXoDb@aCLuBLe@LsBxAoA`Aa@R[Fy@Dq@G]I_@QsDmCgBoA_Ae@_AMgAK;`|we@}p`kSyCWs@Ag@D_@Jg@PsAZaAAwH}@WC_@?]FWNWXO^]jCaAhIOA;n{ve@u``kSZcC";
			}

			// Each ';'-separated piece is a separate encoded polyline, decoded and drawn as its
			// own line in the route's colour, with an arrowhead at its end.
			String[] encPolylineArr = encPolyline.split(";");
			for (String poly : encPolylineArr) {
				List<LatLng> latLngs = PolyUtil.decode(poly);
				addPolylineToMap(latLngs, rute);
				// The arrowhead sits on the last point of each piece and points away from the
				// second-to-last point, so every piece needs at least two points.
				groundOverlays.add(addArrowHead(latLngs.get(latLngs.size() - 1),
						latLngs.get(latLngs.size() - 2), rute));
			}
			isRuteShown = true;
		}
	}

	/**
	 * Route 1 is drawn in blue and any other route in red; each line is kept in polylineRute so
	 * showRute can remove it.
	 */
	public void addPolylineToMap(List<LatLng> latLngs, int rute) {
		PolylineOptions options;
		if (rute == 1) {
			options = new PolylineOptions().color(Color.parseColor("#33B5E5"));
		} else {
			options = new PolylineOptions().color(Color.parseColor("#E74C3C"));
		}
		for (LatLng latLng : latLngs) {
			options.add(latLng);
		}
		polylineRute.add(mMap.addPolyline(options));
	}

	public GroundOverlay addArrowHead(LatLng origin, LatLng dst, int rute) {
		Matrix matrix = new Matrix();
		// The angle is atan2 of the latitude and longitude steps from dst to origin: an end point
		// due north of the point before it gives 90 degrees, and due east gives 0.
		float rotationDegrees = (float) Math.toDegrees(Math.atan2(
				origin.latitude - dst.latitude, origin.longitude
						- dst.longitude));
		matrix.postRotate(rotationDegrees);
		Bitmap arrowheadBitmap;

		if (rute == 1) {
			// Crops 64 by 64 pixels from the top-left of the arrow image and rotates the crop with
			// the matrix.
			arrowheadBitmap = Bitmap.createBitmap(bitmapBlueArrow, 0, 0, 64,
					64, matrix, true);
		} else {
			arrowheadBitmap = Bitmap.createBitmap(bitmapRedArrow, 0, 0, 64, 64,
					matrix, true);
		}

		// The overlay is 16 metres wide and placed at origin using the default centre anchor.
		return mMap.addGroundOverlay(new GroundOverlayOptions()
				.image(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap))
				.position(origin, 16f));
	}

	/**
	 * Replaces the whole set of vehicle markers: an empty list removes them all. Each marker has a
	 * blue bus icon for route 1 and a red one otherwise.
	 */
	public void updateMap(ArrayList<Bikun> listBikun) {
		for (Marker markerBikun : listMarkerBikun) {
			markerBikun.remove();
		}
		listMarkerBikun.clear();
		for (Bikun bikun : listBikun) {
			MarkerOptions markerOptions = new MarkerOptions().position(
					new LatLng(bikun.getLat(), bikun.getLng())).title(
					"Bikun " + bikun.getId());
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(bikun.getRute() == 1 ? R.drawable.ic_busbiru
							: R.drawable.ic_busmerah));
			Marker markerBikun = mMap.addMarker(markerOptions);
			listMarkerBikun.add(markerBikun);
		}
	}

	@Override
	protected void onStop() {
		// Fetching stops while the activity is not visible; onResume starts it again.
		bikunLocFetcher.stopFetching();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		if (isReceiverRegistered) {
			unregisterReceiver(messageReceiver);
			isReceiverRegistered = false;
		}
		super.onPause();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Centres the map on the clicked marker and keeps the current zoom.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
				mMap.getCameraPosition().zoom));

		boolean isHalteMarker = false;
		// Only stop markers switch the panel to a new stop. The method returns true for them,
		// which stops the map's default click handling; vehicle markers return false, so the
		// default handling runs as well.
		if (mapMarkerHalte.containsKey(marker)) {
			currentHalte = mapMarkerHalte.get(marker);
			tvNamaStasiun.setText(currentHalte.getNamaHalte());
			tvLoading.setVisibility(View.VISIBLE);
			refreshDataHalte();

			isHalteMarker = true;
		}
		return isHalteMarker;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, MeldaNo.FLURRY_API_KEY);
	}
}
