/*
 * Shows the bus stops (Halte) of one route as a list and keeps a header up to date with the stop
 * nearest to the device's GPS position. The route number comes from the fragment arguments; the
 * stops are first read from a bundled JSON asset, and refreshData later swaps the list contents in
 * place. While resumed, the fragment receives GPS updates, runs a HalteFetcher, and listens for
 * the GCMHandler.ACTION_RECEIVE broadcast to ask the fetcher for fresh data. onActivityCreated
 * must run before onResume, because onResume uses halteFetcher, and onPause uses the locManager
 * and locListener that onResume set up.
 */
package org.meldano.meldano_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.meldano.debug.Debug;
import org.meldano.entity.Halte;
import org.meldano.fetcher.HalteFetcher;
import org.meldano.gcm.GCMHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment extends ListFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Set on each onResume and used by onPause to remove the listener.
     */
    private LocationManager locManager;
    /**
     * Created once and reused on later resumes, so onPause removes the same listener object that
     * was registered.
     */
    private LocationListener locListener;

    private boolean isGPSActive;
    private Location currentLoc;
    /**
     * Stop shown in the header; it stays null until the first nearest-stop result arrives, and
     * while it is null the header click does nothing.
     */
    private Halte currentNearestHalte;

    /**
     * Route number taken from the "rute" argument; it selects the asset file and is passed to
     * HalteFetcher.
     */
    private int rute;

    /**
     * List object backing the adapter; it is created once and afterwards only cleared and
     * refilled, so the adapter keeps pointing at it.
     */
    private ArrayList<Halte> currentListHalte;

    private boolean empty;
    private HalteFetcher halteFetcher;

    /**
     * Whether messageReceiver is registered: from onResume to onPause.
     */
    private boolean isReceiverRegistered;

    // stuff for internet connectivity
    private boolean connectionOff;

    // stuff for broadcast receiver
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast only asks the fetcher for data; any list or header update comes from
            // the fetcher calling back into this fragment.
            halteFetcher.getHalteData();
        }
    };

    // ============================== Activity LifeCycle ==============================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The options menu callback below adds no items.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        view.findViewById(R.id.layouthalteterdekat)
                .setFocusableInTouchMode(true);
        // A click on the header opens MapActivity on the current nearest stop, with the same
        // extras that a list row click sends.
        view.findViewById(R.id.layouthalteterdekat).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity().getBaseContext(),
                                MapActivity.class);
                        if (currentNearestHalte != null) {
                            i.putExtra("lat", currentNearestHalte.getLat());
                            i.putExtra("lng", currentNearestHalte.getLng());
                            i.putExtra("rute", currentNearestHalte.getRute());
                            i.putExtra("no_halte",
                                    currentNearestHalte.getNoHalte());
                            FlurryAgent.logEvent("HalteTerdekat_Clicked");
                            startActivity(i);
                        }
                    }
                });
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Debug.enableDebug = false;

        Bundle bundle = getArguments();
        // getArguments() must hold "rute"; TabsPagerAdapter supplies 1 or 2.
        rute = bundle.getInt("rute");

        // Local data is loaded before the fetcher is created, so the list already has stops before
        // any fetched data arrives.
        loadLocalData();

        halteFetcher = new HalteFetcher(rute, this);

    }

    /**
     * Listens to the GPS provider only, with updates at most every 5000 ms and no minimum
     * distance. When GPS is off, no listener is registered and the nearest-stop header and its
     * label are hidden.
     */
    private void startRequestUpdateLocation() {
        locManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        isGPSActive = getGPSStatus();

        if (locListener == null) {
            locListener = new MyLocationListener();
        }

        if (isGPSActive) {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000, 0, locListener);

        } else {
            Debug.showMessage(getActivity(), "GPS Not Active");
            getView().findViewById(R.id.halteterdekat).setVisibility(View.GONE);
            getView().findViewById(R.id.layouthalteterdekat).setVisibility(
                    View.GONE);
            getView().findViewById(R.id.haltelain).setVisibility(View.GONE);
        }
    }

    private boolean getGPSStatus() {
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Receives each GPS fix, stores it in currentLoc and starts a background search for the
     * nearest stop.
     */
    private class MyLocationListener implements LocationListener {
        private AsyncTask<Void, Void, Halte> mAsyncTask;

        @Override
        public void onLocationChanged(Location loc) {
            currentLoc = loc;

            if (getActivity() != null) {
                Debug.showMessage(
                        getActivity(),
                        "Location: " + currentLoc.getLatitude() + ", "
                                + currentLoc.getLongitude());
            }
            asyncGetNearestHalte();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Runs the same nearest-stop search and header update as asyncGetNearestHalte, but on the
         * calling thread.
         */
        private void getNearestHalte() {
            if (currentLoc != null) {
                Halte nearestHalte = null;
                float minDistance = 0;
                for (int ii = 0; ii < currentListHalte.size(); ii++) {
                    Halte halte = currentListHalte.get(ii);

                    float[] result = new float[1];
                    Location.distanceBetween(currentLoc.getLatitude(),
                            currentLoc.getLongitude(), halte.getLat(),
                            halte.getLng(), result);

                    if (result[0] < minDistance || nearestHalte == null) {
                        minDistance = result[0];
                        nearestHalte = halte;
                    }
                }

                if (nearestHalte != null) {
                    Debug.showMessage(getActivity(),
                            "Halte Terdekat: " + nearestHalte.getNamaHalte());

                    if (currentNearestHalte == null) {
                        if (getView() != null) {
                            getView().findViewById(R.id.halteterdekat)
                                    .setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.layouthalteterdekat)
                                    .setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.haltelain)
                                    .setVisibility(View.VISIBLE);
                        }
                    }

                    if (currentNearestHalte == null
                            || (currentNearestHalte.getRute() == nearestHalte
                            .getRute() && currentNearestHalte.getNoHalte() != nearestHalte
                            .getNoHalte())) {
                        currentNearestHalte = nearestHalte;
                        if (getView() != null) {
                            ((TextView) getView().findViewById(
                                    R.id.judulHalteTerdekat)).setText(nearestHalte
                                    .getNamaHalte());
                            ((TextView) getView().findViewById(
                                    R.id.deskripsiHalteTerdekat))
                                    .setText(nearestHalte.getTempatTerdekat());

                            if (!nearestHalte.getListBikun().isEmpty()) {
                                ((TextView) getView().findViewById(
                                        R.id.waktuHalteTerdekat)).setText(nearestHalte
                                        .getListBikun().get(0).getValue()
                                        + " menit");
                            } else {
                                ((TextView) getView().findViewById(
                                        R.id.waktuHalteTerdekat)).setText("");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Searches currentListHalte off the main thread and then updates the header on the main
         * thread; every GPS fix starts a new task.
         */
        private void asyncGetNearestHalte() {
            new AsyncTask<Void, Void, Halte>() {

                @Override
                protected Halte doInBackground(Void... params) {
                    // Linear scan: the first stop is always taken because nearestHalte is null,
                    // and later stops replace it only when strictly closer. For distances 300, 120
                    // and 450 m the result is the 120 m stop; on a tie the earlier stop wins.
                    Halte nearestHalte = null;
                    if (currentLoc != null) {
                        float minDistance = 0;
                        for (int ii = 0; ii < currentListHalte.size(); ii++) {
                            Halte halte = currentListHalte.get(ii);

                            float[] result = new float[1];
                            Location.distanceBetween(currentLoc.getLatitude(),
                                    currentLoc.getLongitude(), halte.getLat(),
                                    halte.getLng(), result);

                            if (result[0] < minDistance || nearestHalte == null) {
                                minDistance = result[0];
                                nearestHalte = halte;
                            }
                        }

                    } else {
                        // With no location the task is cancelled, so AsyncTask calls onCancelled
                        // instead of onPostExecute and the header is left alone.
                        this.cancel(true);
                    }
                    return nearestHalte;
                }

                @Override
                protected void onPostExecute(Halte result) {
                    if (result != null) {
                        Debug.showMessage(getActivity(),
                                "Halte Terdekat: " + result.getNamaHalte());

                        // The header is made visible only on the first result, which undoes the
                        // hiding done when GPS was found off.
                        if (currentNearestHalte == null) {
                            if (getView() != null) {
                                getView().findViewById(R.id.halteterdekat)
                                        .setVisibility(View.VISIBLE);
                                getView().findViewById(
                                        R.id.layouthalteterdekat)
                                        .setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.haltelain)
                                        .setVisibility(View.VISIBLE);
                            }
                        }

                        // A new result replaces the current one only when none exists yet, or when
                        // it is a different stop number on the same route; a result on another
                        // route never replaces it.
                        if (currentNearestHalte == null
                                || (currentNearestHalte.getRute() == result
                                .getRute() && currentNearestHalte
                                .getNoHalte() != result.getNoHalte())) {
                            currentNearestHalte = result;
                            if (getView() != null) {
                                ((TextView) getView().findViewById(
                                        R.id.judulHalteTerdekat))
                                        .setText(result.getNamaHalte());
                                ((TextView) getView().findViewById(
                                        R.id.deskripsiHalteTerdekat))
                                        .setText(result.getTempatTerdekat());
                                // Shows the value of the first bikun pair plus " menit", for
                                // example "7 menit"; if the stop has no pairs the time is cleared.
                                if (!result.getListBikun().isEmpty()) {
                                    ((TextView) getView().findViewById(
                                            R.id.waktuHalteTerdekat))
                                            .setText(result.getListBikun().get(0)
                                                    .getValue() + " menit");
                                } else {
                                    ((TextView) getView().findViewById(
                                            R.id.waktuHalteTerdekat))
                                            .setText("");
                                }
                            }
                        }
                    }
                }
            }.execute();
        }


    }


    /**
     * Reads the asset "json/rute<rute>.json" (for example json/rute2.json) into one buffer sized
     * by available(), then builds one Halte per array entry. Each stop's route is overwritten with
     * this fragment's route and registered in Halte.allHalte under "<route>-<no_halte>", for
     * example "2-5". A bad entry ends the loop, but the stops parsed before it are still shown. An
     * unreadable file or top-level array leaves the adapter unset.
     */
    private void loadLocalData() {
        String json = null;
        try {
            InputStream is = this.getActivity().getAssets()
                    .open("json/rute" + rute + ".json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<Halte> listHalte = new ArrayList<Halte>();
            try {
                for (int ii = 0; ii < jsonArray.length(); ii++) {
                    JSONObject obj = jsonArray.getJSONObject(ii);
                    Halte halte = new Halte(obj.getString("nama_halte"),
                            obj.getInt("no_halte"),
                            obj.getInt("rute"),
                            obj.getDouble("lat"),
                            obj.getDouble("lng"));
                    halte.setRute(rute);

                    JSONArray arrBikun = obj.getJSONArray("bikun");

                    for (int jj = 0; jj < arrBikun.length(); jj++) {
                        JSONObject obj2 = arrBikun.getJSONObject(jj);
                        // Pair name is the id_bikun number as text and its value is waktu_menit as
                        // text.
                        BasicNameValuePair bikun = new BasicNameValuePair(
                                "" + obj2.getInt("id_bikun"), ""
                                + obj2.getInt("waktu_menit"));
                        halte.addBikun(bikun);
                    }
                    halte.setTempatTerdekat(obj.getString("tempatterdekat"));
                    listHalte.add(halte);
                    Halte.allHalte.put(halte.getRute() + "-" + halte.getNoHalte(), halte);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            refreshData(listHalte);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {

        // A row click opens MapActivity centred on that stop, passing its coordinates, route and
        // stop number.
        if (!empty) {
            Intent i = new Intent(getActivity().getBaseContext(),
                    MapActivity.class);
            Halte selectedHalte = (Halte) getListAdapter().getItem(position);

            i.putExtra("lat", selectedHalte.getLat());
            i.putExtra("lng", selectedHalte.getLng());
            i.putExtra("rute", selectedHalte.getRute());
            i.putExtra("no_halte", selectedHalte.getNoHalte());

            FlurryAgent.logEvent("Halte_Clicked");

            startActivity(i);
        }

    }

    public void showList() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * A null list changes nothing. The first call creates the adapter over a private copy of the
     * list; later calls replace that copy's contents and notify the adapter, so the caller's list
     * is never shared.
     */
    public void refreshData(ArrayList<Halte> listHalte) {
        if (listHalte != null) {
            if (getListAdapter() == null) {
                // initialize first

                currentListHalte = new ArrayList<Halte>();
                currentListHalte.addAll(listHalte);
                ArrayAdapterHalte adapter = new ArrayAdapterHalte(
                        getActivity(), currentListHalte);
                setListAdapter(adapter);

            } else {

                currentListHalte.clear();
                currentListHalte.addAll(listHalte);
                ((ArrayAdapterHalte)getListAdapter()).notifyDataSetChanged();

            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Location updates, fetching and the receiver are all started here and stopped again in
        // onPause.
        this.startRequestUpdateLocation();
        halteFetcher.startFetching();
        // The flag keeps the receiver from being registered twice and lets onPause unregister only
        // what was registered.
        if (!isReceiverRegistered) {
            getActivity().registerReceiver(messageReceiver, new IntentFilter(GCMHandler.ACTION_RECEIVE));
            isReceiverRegistered = true;
        }

    }

    @Override
    public void onStop() {
        halteFetcher.stopFetching();
        super.onStop();
    }

    @Override
    public void onPause() {

        // Relies on onResume having set locManager and locListener.
        locManager.removeUpdates(locListener);

        halteFetcher.stopFetching();
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(messageReceiver);
            isReceiverRegistered = false;
        }
        super.onPause();
    }

    public Halte getCurrentNearestHalte() {
        return currentNearestHalte;
    }

    /**
     * Sets the header from a stop supplied by the caller and, unlike the GPS path, filters the
     * stop's bikun pairs by route. Each pair name must contain a hyphen; the text after the first
     * one is compared with the route number, so "3-2" matches route 2. If any pair matches, the
     * first match's time is shown in the route colour with the timed icon; otherwise the empty
     * time view and the alternate icon are shown.
     */
    public void setCurrentNearestHalte(Halte currentNearestHalte) {
        this.currentNearestHalte = currentNearestHalte;
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.judulHalteTerdekat))
                    .setText(currentNearestHalte.getNamaHalte());
            ((TextView) getView().findViewById(R.id.deskripsiHalteTerdekat))
                    .setText(currentNearestHalte.getTempatTerdekat());

            ArrayList<BasicNameValuePair> listFilterBikun = new ArrayList<BasicNameValuePair>();
            for (BasicNameValuePair bikun : currentNearestHalte.getListBikun()) {
                if (bikun.getName().split("-")[1].equals(""
                        + currentNearestHalte.getRute())) {
                    listFilterBikun.add(bikun);
                }
            }

            if (!listFilterBikun.isEmpty()) {
                getView().findViewById(R.id.iconWaktuBus)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.iconWaktuBus1)
                        .setVisibility(View.GONE);

                getView().findViewById(R.id.waktuHalteTerdekat)
                        .setVisibility(View.VISIBLE);
                getView().findViewById(R.id.waktuHalteTerdekat1)
                        .setVisibility(View.GONE);

                ((TextView) getView().findViewById(R.id.waktuHalteTerdekat))
                        .setText(listFilterBikun.get(0).getValue() + " menit");
                gantiWarnaView((TextView) getView().findViewById(
                        R.id.waktuHalteTerdekat), currentNearestHalte.getRute());
            } else {
                getView().findViewById(R.id.iconWaktuBus)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.iconWaktuBus1)
                        .setVisibility(View.VISIBLE);

                getView().findViewById(R.id.waktuHalteTerdekat)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.waktuHalteTerdekat1)
                        .setVisibility(View.VISIBLE);

                ((TextView) getView().findViewById(R.id.waktuHalteTerdekat1))
                        .setText("");
            }

        }
    }

    /**
     * Route 1 gets the first text colour and every other route the second.
     */
    public void gantiWarnaView(TextView waktu, int rute) {
        if (rute == 1) {
            waktu.setTextColor(Color.parseColor("#33b5e5"));
        } else {
            waktu.setTextColor(Color.parseColor("#e74c3c"));
        }
    }

    // Switches the action bar between its online and offline look
    public void notifyInternetConnection(boolean connected) {
        try {
            if (connected && connectionOff) {
                System.out.println("connected");

                ActionBar mActionBar = ((ActionBarActivity) getActivity())
                        .getSupportActionBar();
                mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                        .parseColor("#fee801")));
                mActionBar.setIcon(R.drawable.ic_launcher);

                // The custom layout set next is shown beside the icon.
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
                mActionBar.setCustomView(R.layout.actionbar);

                mActionBar.setHomeButtonEnabled(false);
                String fontPath = "fonts/BebasNeue Regular.otf";

                TextView title = (TextView) getActivity().findViewById(
                        R.id.bigtitle);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                        fontPath);
                title.setTypeface(tf);

                mActionBar.setDisplayShowTitleEnabled(true);

                mActionBar.setDisplayShowTitleEnabled(false);
                connectionOff = false;
            } else if (!connected && !connectionOff) {
                System.out.println("disconnected");

                ActionBar mActionBar = ((ActionBarActivity) getActivity())
                        .getSupportActionBar();
                mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                        .parseColor("#f4f4f4")));
                mActionBar.setIcon(R.drawable.ic_launcher_inactive);

                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
                mActionBar.setCustomView(R.layout.actionbar_inactive);

                mActionBar.setHomeButtonEnabled(false);

                String fontPath = "fonts/BebasNeue Regular.otf";

                TextView title = (TextView) getActivity().findViewById(
                        R.id.bigtitle);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                        fontPath);
                title.setTypeface(tf);

                mActionBar.setDisplayShowTitleEnabled(true);
                mActionBar.setDisplayShowTitleEnabled(false);
                connectionOff = true;
                Toast.makeText(getActivity(),
                        "Oh tidak! Kamu tidak terhubung ke internet",
                        Toast.LENGTH_LONG).show();
            }
        } catch (NullPointerException npe) {

        }
    }


    // don't really need this for now
    private void reorderList(Halte result) {
        // Drops the given stop from the shared list and refreshes the adapter.
        currentListHalte.remove(result);

        ((ArrayAdapterHalte) getListAdapter()).notifyDataSetChanged();
    }


    /** Resets the support library's child fragment manager after detaching. */
    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to null the support Fragment's private mChildFragmentManager field; if
        // the field is missing or inaccessible, the error is rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
