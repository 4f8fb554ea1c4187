/*
 * Polls the server once a second for the stops of one route and hands them to a TabFragment.
 * startFetching schedules a Timer whose task posts getHalteData to the Handler's thread, and each
 * call starts a new AsyncTask. That task downloads and parses the stop list in the background,
 * then in onPostExecute turns each entry into a Halte with its shuttle arrivals. It keeps values
 * from the previous cycle via Halte.allHalte and the fragment's current nearest stop, then calls
 * refreshData. The disconnected field carries connection state between cycles so the fragment
 * hears about both loss and recovery.
 */
package org.meldano.fetcher;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.meldano.meldano_android.TabFragment;
import org.meldano.debug.Debug;
import org.meldano.entity.Halte;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HalteFetcher {
	
	private static final String url = "http://shuttle.example/server/index.php/";
	private static final String urlSuffixHalte = "gethalte?rute=";
	
	/**
	 * Used in the request query and stamped on every parsed Halte, overriding the route value the
	 * server sends.
	 */
	private int rute;
	private TabFragment tabFragment;
	private Timer timer;
	private Handler handler;
	private boolean running;
        private boolean disconnected;
	
	public HalteFetcher(int rute, TabFragment tabFragment){
		this.rute = rute;
		this.tabFragment = tabFragment;
		// A no-argument Handler uses the constructing thread's looper, so create this fetcher on
		// the main thread.
		this.handler = new Handler();
	}
	
	/**
	 * running starts false by default and blocks a second timer while one is active.
	 */
	public void startFetching() {
        if (!running) {
            timer = new Timer();
            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    // Only the post happens on the timer thread. Exceptions from getHalteData are
                    // swallowed so the posted runnable does not throw.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                getHalteData();
                            } catch (Exception e) {
                                
                            }
                        }
                    });
                }
            };
            // Run getHalteData() every second
            timer.schedule(doAsyncTask, 0, 1000);
            running = true;
        }
    }

    /**
     * Stops future ticks only; already posted runnables and running tasks still deliver their
     * results.
     */
    public void stopFetching() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            running = false;
        }
    }
	
	
	
	/**
	 * A new AsyncTask per call, since one instance can be executed only once; it must be started
	 * on the UI thread.
	 */
	public void getHalteData(){
		Debug.showMessage(tabFragment.getActivity(), "fetching data halte");
		HalteFetcherAsync halteFetcherAsync = new HalteFetcherAsync();
		halteFetcherAsync.execute();
	}
	
	private class HalteFetcherAsync extends AsyncTask<Void, String, JSONArray>{
	
		@Override
		protected JSONArray doInBackground(Void... params) {
			InputStream is = null;
			String json = "";
			JSONArray jArr = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			try{
				System.setProperty("http.keepAlive","false");
				// The route is appended as the query value, e.g. rute 2 gives "gethalte?rute=2".
				HttpGet httpGet = new HttpGet(HalteFetcher.url+HalteFetcher.urlSuffixHalte+HalteFetcher.this.rute);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity httpEntity = response.getEntity();
				is = httpEntity.getContent();

				
				// Reads the body line by line, adding "\n" after each line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				json = sb.toString();
				
			}catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
                                // json stays "" here, so parsing below fails and the task returns
                                // null.
                                disconnected = true;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			
			// try parse the string to a JSON array
			try{
				// An empty or non-array body throws and leaves jArr null.
				jArr = new JSONArray(json);
			}catch(JSONException e){
				e.printStackTrace();
			}
			
			return jArr;
		}
		
		@Override
		protected void onPostExecute(JSONArray jsonArray) {
                        // First success after a failure clears the flag and reports true. Ongoing
                        // failure reports false each tick, and no failure reports nothing.
                        if (jsonArray != null && disconnected) {
                            disconnected = false;
                            tabFragment.notifyInternetConnection(!disconnected);
                        }else if (disconnected) {
                            tabFragment.notifyInternetConnection(!disconnected);
                        }
			if (jsonArray!= null){
				ArrayList<Halte> listHalte = new ArrayList<Halte>();
				
				int ii = 0;
				
				try {
					// looping through All halte
					for (ii = 0; ii < jsonArray.length(); ii++) {
						JSONObject obj = jsonArray.getJSONObject(ii);
					
						Halte halte = new Halte(obj.getString("nama_halte"), obj.getInt("no_halte"), obj.getInt("rute"),
								obj.getDouble("lat"), obj.getDouble("lng"));
						
						// Replaces the parsed route with this fetcher's route, so the map key
						// below always uses the route that was requested.
						halte.setRute(rute);
						
						// Parse bikun point :
						JSONArray arrBikun = obj.getJSONArray("bikun");
						for (int jj = 0; jj < arrBikun.length(); jj++){
							JSONObject obj2 = arrBikun.getJSONObject(jj);
							// The key combines bus id and route and the value is the minutes as
							// text, e.g. id_bikun 3, rute 1, waktu_menit 5 gives ("3-1", "5").
							BasicNameValuePair bikun = new BasicNameValuePair(obj2.getInt("id_bikun") + "-" + obj2.getInt("rute"), 
									"" + obj2.getInt("waktu_menit"));
							halte.addBikun(bikun);
						}
						
						// Every fetch builds new Halte objects, so the nearest-place text from the
						// stored one with the same key is copied over to survive the refresh.
						Halte previousHalte = Halte.allHalte.get(halte.getRute() + "-" + halte.getNoHalte());
						if (previousHalte != null){
							halte.setTempatTerdekat(previousHalte.getTempatTerdekat());
						} 

						Halte nearestHalte = tabFragment.getCurrentNearestHalte();

						if (nearestHalte != null){
							// If the fragment's nearest stop is this same stop, point it at the
							// fresh object so it sees the new arrivals.
							if (nearestHalte.getRute() == halte.getRute() && nearestHalte.getNoHalte() == halte.getNoHalte()){
								tabFragment.setCurrentNearestHalte(halte);
							}
						}

						// Putting data
						listHalte.add(halte);
						// Replaces any earlier entry, so the map keeps only the newest Halte per
						// key, e.g. "1-4".
						Halte.allHalte.put(halte.getRute() + "-" + halte.getNoHalte(), halte);
					}
				} catch (JSONException e) {
					// A malformed entry ends the loop. Stops parsed before it stay in the list and
					// in allHalte.
					e.printStackTrace();
				}
				// Outside the try, so the fragment gets the list even when parsing stopped early,
				// possibly with only part of the stops or none.
				tabFragment.refreshData(listHalte);
			}
		}
	}
}
