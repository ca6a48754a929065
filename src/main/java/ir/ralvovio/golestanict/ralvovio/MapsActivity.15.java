/*
 * Runs a map screen's background work: several AsyncTask subclasses resolve a street address for a
 * coordinate through AddressResolver on a worker thread, then write it into map marker titles or
 * snippets back on the UI thread. Each lookup task stores itself in its task field in onPreExecute
 * and starts a CountDownTimer that cancels it if it is still running after 1999 ms. Resolved text
 * goes to helper.setUnknownCarName and then to endMarker, a marker passed in, or the carMarkers2
 * entry whose title matches the session token. DatabaseLoadTask opens the app database and empties
 * the route and history rows before a search, while SearchTask only declares fields for one search
 * record.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import base.BaseActivity;
import java.util.ArrayList;

import app.db.AddressResolver;
import app.db.AppState;

public class MapsActivity extends BaseActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Static handle that the tasks use as the Toast context, including from lambdas posted off the
     * worker thread.
     */
    public static MapsActivity instance;
    public final int pollInterval;
    /**
     * Only checked for null: when it is null, every task skips its loop over carMarkers2.
     */
    public Marker carMarker2;

    public SharedPreferences mapPrefs;
    public ImageView alarmIcon;
    public ImageView batteryIcon;
    public SharedPreferences smsPrefs;
    public SharedPreferences cachePrefs;
    public SharedPreferences userPrefs;
    public float lastZoom;
    public boolean isTracking;
    public ImageButton refreshButton;
    public GoogleApiClient apiClient2;
    /**
     * Set to true each time a DatabaseLoadTask starts.
     */
    public boolean handled = false;
    public boolean pendingRefresh;
    public int counter;

    /**
     * Receives every resolved address, or the text "Error" when a lookup returns nothing, through
     * setUnknownCarName.
     */
    public AppState helper;
    /**
     * Updated by the lookup tasks only when it is non-null and already has a snippet.
     */
    public Marker endMarker;
    public ArrayList<Marker> carMarkers;
    /**
     * Searched by SelectedCarAddressTask for markers whose title equals the session token,
     * ignoring case.
     */
    public ArrayList<Marker> carMarkers2;

    @SuppressLint("StaticFieldLeak")
    public class DatabaseLoadTask extends AsyncTask<Boolean, Void, String> {
        public SQLiteDatabase database;
        public DatabaseLoadTask task;

        /**
         * Runs on the UI thread before any background work, so the button animation and the
         * emptied row lists take effect before the search starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MapsActivity activity = MapsActivity.this;
            activity.handled = true;
            Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.action_serach_animator);
            // The animation is started only while the refresh button is visible on screen.
            if (MapsActivity.this.refreshButton.isShown()) {
                MapsActivity.this.refreshButton.startAnimation(animation);
            }
            // Mode 0 is Context.MODE_PRIVATE, and the null factory gives default cursors.
            database = MapsActivity.this.openOrCreateDatabase(AppState.databaseName, 0, null);
            // The route and history lists are replaced with fresh empty lists, so rows from an
            // earlier search are not mixed with the new results.
            MapsActivity.setRouteRows(MapsActivity.this, new ArrayList<>());
            MapsActivity.setHistoryRows(MapsActivity.this, new ArrayList<>());
            task = this;
            AppState.prepareSearch();
        }
    }

    public class MarkerAddressTask extends AsyncTask<Object, Void, String> {

        public String address = "";
        public MarkerAddressTask task;
        public Marker marker;
        public double lat;
        public double lng;

        public MarkerAddressTask() {
        }

        /**
         * Expects params in the order marker, latitude, longitude. The latitude and longitude
         * arrive as Objects and are unboxed, so a wrong type throws ClassCastException, which is
         * caught here, and the empty address is returned.
         */
        @Override
        public String doInBackground(Object... params) {
            try {
                marker = (Marker) params[0];
                lat = (double) params[1];
                lng = (double) params[2];
                String query = AddressResolver.buildQuery(lat, lng);
                address = AddressResolver.fetchAddress(query);
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                // doInBackground runs on a worker thread, so the Toast is posted to the UI thread.
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // Only a task that is still RUNNING is cancelled, so a lookup that finished
                    // inside the window still reaches onPostExecute. Passing true interrupts the
                    // worker thread.
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty result becomes the text "Error". For example, "" is stored as "Error"
                // in helper, and neither endMarker nor marker gets a new title.
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setUnknownCarName(result);

                // endMarker gets the same address title as the marker passed in, but only if it
                // exists and already carries a snippet.
                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        MapsActivity.setMarkerTitle(MapsActivity.this, endMarker, "آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }
                if (!result.equals("Error"))
                    MapsActivity.setMarkerTitle(MapsActivity.this, marker, "آدرس: " + result);
                // A null marker throws here, and the catch below shows a Toast.
                System.out.println("" + marker.getTitle());

            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class MarkerSnippetAddressTask extends AsyncTask<Object, Void, String> {

        public String address = "";
        public MarkerSnippetAddressTask task;
        public Marker marker;
        public double lat;
        public double lng;

        public MarkerSnippetAddressTask() {
        }

        /**
         * Does the same lookup as MarkerAddressTask, with params in the order marker, latitude,
         * longitude.
         */
        @Override
        public String doInBackground(Object... params) {
            try {
                marker = (Marker) params[0];
                lat = (double) params[1];
                lng = (double) params[2];
                String query = AddressResolver.buildQuery(lat, lng);
                address = AddressResolver.fetchAddress(query);
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setUnknownCarName(result);

                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        endMarker.setSnippet("آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }
                if (!result.equals("Error"))
                    MapsActivity.setMarkerTitle(MapsActivity.this, marker, "آدرس: " + result);
                System.out.println("" + marker.getTitle());

            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class MainMarkerAddressTask extends AsyncTask<Void, Void, String> {

        public String address = "";
        public MainMarkerAddressTask task;

        public MainMarkerAddressTask() {
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                String query = AddressResolver.buildQuery(AppState.getCurrentLatitude(), AppState.getPinLatitude());
                address = AddressResolver.fetchAddress(query);
            } catch (Exception e) {
                System.out.println("E_GetMainMarker>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_GetMainMarker" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setUnknownCarName(result);

                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        MapsActivity.setMarkerTitle(MapsActivity.this, endMarker, "آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }

            } catch (Exception e) {
                System.out.println("E_GetMainMarker>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_GetMainMarker" + e.getMessage(), Toast.LENGTH_SHORT).show();
                // Marks the task cancelled after a failure while showing the result.
                this.cancel(true);
            }
        }
    }

    public class SelectedCarAddressTask extends AsyncTask<Double, Void, String> {

        public String address = "";
        public SelectedCarAddressTask task;
        /**
         * Starts false and is set in onPreExecute. When it stays false, doInBackground skips the
         * network call and returns the empty address.
         */
        public Boolean shouldFetch = false;
        /**
         * Cleared once a matching list marker has had its info window handled, so endMarker's
         * window is not also shown.
         */
        public Boolean showInfo = true;
        public Marker listMarker;

        public SelectedCarAddressTask() {
        }

        @Override
        public String doInBackground(Double... params) {
            try {
                if (shouldFetch) {
                    String query = AddressResolver.buildQuery(params[0], params[1]);
                    address = AddressResolver.fetchAddress(query);
                    System.out.println("GetAddressJson.getLoc--> " + address);
                }
            } catch (IllegalArgumentException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (IllegalStateException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (RuntimeException e) {
                System.out.println("RuntimeExceptionAnotherAddress>>E_ " + e.getMessage() + "");
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
            try {
                // A null result or the value "10" leaves every marker as it is.
                if (result != null && !result.equals("10")) {
                    if (carMarker2 != null) {
                        for (int i = 0; i < carMarkers2.size(); i++) {
                            listMarker = carMarkers2.get(i);
                            if (listMarker.getTitle().equalsIgnoreCase(AppState.getSessionToken())) {
                                if (listMarker.getSnippet() != null && listMarker.getSnippet().contains("درحال جستجو...")) {
                                    // A result longer than 8 characters replaces the placeholder
                                    // text in the snippet. For example, a 5-character reply is
                                    // replaced by the error text instead, and a 30-character
                                    // address is inserted as it is.
                                    if (result.length() > 8) {
                                        listMarker.setSnippet(listMarker.getSnippet().replace("درحال جستجو...", result));
                                    } else {
                                        listMarker.setSnippet(listMarker.getSnippet().replace("درحال جستجو...", "خطا در آدرس"));
                                    }
                                }
                                // An info window is drawn once when shown, so an open window is
                                // hidden and shown again to redraw the changed snippet.
                                if (AppState.getAppContext() && !listMarker.isInfoWindowShown()) {
                                    listMarker.showInfoWindow();
                                    showInfo = false;
                                } else if (AppState.getAppContext()) {
                                    listMarker.hideInfoWindow();
                                    listMarker.showInfoWindow();
                                    showInfo = false;
                                }
                            }
                        }
                    }
                    // endMarker's window is shown only when no matching list marker handled its
                    // own. A null endMarker throws here and ends in the catch below.
                    if (AppState.getAppContext() && showInfo)
                        if (!endMarker.isInfoWindowShown()) {
                            endMarker.showInfoWindow();
                        } else {
                            endMarker.hideInfoWindow();
                            endMarker.showInfoWindow();
                        }
                }
            } catch (Exception e) {
                System.out.println("GetAnotherNewSelectedCarAddress>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "GetAnotherNewSelectedCarAddress " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            if (carMarker2 != null) {
                for (int i = 0; i < carMarkers2.size(); i++) {
                    listMarker = carMarkers2.get(i);
                    System.out.println(listMarker.getTitle() + "");
                    // A fetch is needed only if all of these hold: a marker's title matches the
                    // session token, its snippet exists and does not already hold the address
                    // prefix, the signal level is not 0, and the user is logged in. Any one match
                    // is enough.
                    if (listMarker.getTitle().equalsIgnoreCase(AppState.getSessionToken()) && !(listMarker.getSnippet() == null || listMarker.getSnippet().contains("آدرس:") || AppState.getSignalLevel() == 0) && AppState.getLoggedIn()) {
                        shouldFetch = true;
                    }
                }
            }
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        // Passing false does not interrupt the worker, so the address can still
                        // arrive through onCancelled.
                        task.cancel(false);
                    }
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Reached only when the lookup ends within the timer window. An empty result,
                // including a skipped fetch, becomes "Error".
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setUnknownCarName(result);
                if (carMarker2 != null) {
                    for (int i = 0; i < carMarkers2.size(); i++) {
                        listMarker = carMarkers2.get(i);
                        if (listMarker.getTitle().equalsIgnoreCase(AppState.getSessionToken())) {
                            // A matching marker gets the address as its title only if it has a
                            // snippet and the result is real, but showInfo is cleared for every
                            // match.
                            if (listMarker.getSnippet() != null && !result.equals("Error"))
                                MapsActivity.setMarkerTitle(MapsActivity.this, listMarker, "آدرس: " + result);
                            System.out.println(listMarker.getTitle() + "");
                            showInfo = false;
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds one search record's values: driver and device identity, start and end coordinates,
     * times, speed, heading and several status texts. The class has only the empty constructor
     * shown here, so whatever fills these fields lives outside it.
     */
    public class SearchTask extends AsyncTask<Boolean, Void, String> {
        public String driverName;
        public String deviceId;
        public String city;
        public String mobile;
        public int activeFlag;
        public int isActive;
        public Long endTime;
        public Long expireTime;
        public boolean hasRoute;
        public SearchTask nextTask;
        public SQLiteDatabase database;
        public String alarmState;
        public double startLatitude;
        public double startLongitude;
        public double endLatitude;
        public double endLongitude;
        public String carState;
        public String aCheckExpired;
        public String direction;
        public String speed;
        public String postalCode;
        public String ignition;
        public String ownerAddress;
        public String carName;
        public String carName2;
        public String carModel;
        public String date;
        public String alarmStateText;
        public String carStateText;
        public String message;
        public String dateText;
        public String label;
        public String note;
        public String statusText;
        public String remark;
        /**
         * Both headings start at 0 degrees until values are assigned.
         */
        public float heading = 0f;
        public float lastHeading = 0f;
        public String emptyText = "";
        /**
         * The counters start at zero for each new SearchTask instance.
         */
        public int expiredCount = 0;
        public int errorCount = 0;
        public int cancelRequested = 0;
        public int activeCount = 0;

        public SearchTask() {
        }
    }
}
