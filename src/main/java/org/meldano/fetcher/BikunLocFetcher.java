/*
 * Polls the server once a second for current shuttle positions and passes them to a MapActivity.
 * startFetching schedules a java.util.Timer whose task posts syncMap onto the Handler's thread.
 * syncMap launches a new AsyncTask that downloads and parses a JSON array off the UI thread; its
 * onPostExecute builds Bikun objects and calls updateMap. The disconnected field is shared by all
 * these tasks, so the activity is told both when the connection is lost and when it comes back.
 * stopFetching cancels the timer so that startFetching can run again.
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
import org.meldano.meldano_android.MapActivity;
import org.meldano.debug.Debug;
import org.meldano.entity.Bikun;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikunLocFetcher {

  public static final String TAG = "BikunLocFetcher";
  
  private static final String url = "http://shuttle.example/server/index.php/";
  private static final String urlSuffixLokasi = "getlokasibikun";
  
  /**
   * Set by a background download that hits an IOException and cleared by the next successful one,
   * so it persists across ticks.
   */
  private boolean disconnected;
  private boolean running;
  private MapActivity mapsActivity;
  private Timer timer;
  private Handler handler;

  public BikunLocFetcher(MapActivity activity) {
    this.mapsActivity = activity;
    // A no-argument Handler binds to the looper of the constructing thread, so build this on the
    // main thread for the posted work to run there.
    handler = new Handler();
    running = false;
    // Resets the shared static flag every time a fetcher is constructed.
    Debug.enableTimer = false;
  }

  /**
   * AsyncTask.execute must be called on the UI thread. refreshDataHalte runs right away, without
   * waiting for the download to finish.
   */
  public void syncMap() {
    BikunLocFetcherAsync bikunLocFetcherAsync = new BikunLocFetcherAsync();
    bikunLocFetcherAsync.execute();
    this.mapsActivity.refreshDataHalte();
  }

  public void startFetching() {
    if (!running) {
      timer = new Timer();
      TimerTask doAsyncTask = new TimerTask() {
        @Override
        public void run() {
          // The timer thread only posts; syncMap itself runs on the Handler's thread. Any
          // exception is caught and dropped so the posted runnable does not throw.
          handler.post(new Runnable() {
            public void run() {
              try {
                syncMap();
              } catch (Exception e) {
              }
            }
          });
        }
      };
      // Run syncMap() every second
      timer.schedule(doAsyncTask, 0, 1000);
      // Guards against a second timer if startFetching is called again while polling.
      running = true;
    }
  }

  /**
   * Cancelling stops future ticks, but runnables already posted to the handler and tasks already
   * running still complete.
   */
  public void stopFetching() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
      running = false;
    }
  }

  private class BikunLocFetcherAsync extends AsyncTask<Void, String, JSONArray> {

    @Override
    protected JSONArray doInBackground(Void... params) {
      InputStream is = null;
      String json = "";
      JSONArray jArr = null;
      DefaultHttpClient httpClient = new DefaultHttpClient();

      try {
        // Turns off HTTP keep-alive for the whole process, not only for this client.
        System.setProperty("http.keepAlive", "false");
        HttpGet httpGet = new HttpGet(BikunLocFetcher.url + BikunLocFetcher.urlSuffixLokasi);
        HttpResponse httpResponse = httpClient.execute(httpGet);
        // receive response as inputStream
        HttpEntity httpEntity = httpResponse.getEntity();
        is = httpEntity.getContent();

        // The 8-character buffer makes reads small. Each line gets a "\n", including the last one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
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
        // After an IOException json stays "", so parsing below fails and null is returned.
        disconnected = true;
      } finally {
        // Runs on success and on failure alike, so every task releases its client's connections.
        httpClient.getConnectionManager().shutdown();
      }

      // try parse the string to a JSON array
      try {
        // Any empty or non-array body throws here and leaves jArr null.
        jArr = new JSONArray(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return jArr;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
      // On a successful fetch after a failure, reset the flag and report the connection as back
      // (true). While still failing, report false on every tick. When nothing has failed, nothing
      // is reported.
      if (jsonArray != null && disconnected) {
        disconnected = false;
        mapsActivity.notifyInternetConnection(!disconnected);
      } else if (disconnected) {
        mapsActivity.notifyInternetConnection(!disconnected);
      }
      if (jsonArray != null) {
        ArrayList<Bikun> listBikun = new ArrayList<Bikun>();

        int ii = 0;

        try {
          // looping through All locations
          for (ii = 0; ii < jsonArray.length(); ii++) {
            JSONObject obj = jsonArray.getJSONObject(ii);
            Bikun bikun = new Bikun(obj.getInt("id"));
            bikun.setRute(obj.getInt("rute"));
            bikun.setLat(obj.getDouble("lat"));
            bikun.setLng(obj.getDouble("lng"));
            bikun.setRadius(obj.getDouble("radius"));
            bikun.setTimestamp(obj.getString("timestamp"));
            listBikun.add(bikun);
          }
          mapsActivity.updateMap(listBikun);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        

        // Shown after every non-null response, even when parsing failed partway.
        Debug.showMessage(mapsActivity, "Fetching data");
      }

    }
  }
}
