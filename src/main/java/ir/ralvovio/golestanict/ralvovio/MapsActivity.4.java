/*
 * Runs the map screen. It requests a Google map asynchronously, moves a map control, restores the
 * signed-in user's saved markers from SQLite, and posts a delayed b_2.l_2 step chosen by a stored
 * counter. It also asks the user to enable GPS and starts one AsyncTask subclass picked by a name
 * string. Shared preferences supply the username ("demo" when absent), an SMS switch and the
 * counter, and these decide which prompts appear. loadUserMarkers adds markers directly onto map,
 * so it needs the map to have arrived first. Error toasts use the static instance field as their
 * Context.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;

import k3.g_2;

import app.db.AppState;

import s6.b_2;

/**
 * Implements OnMapReadyCallback so it can pass itself to getMapAsync in setUpMapIfNeeded; the
 * GoogleMap is then delivered to this class's onMapReady.
 */
public class MapsActivity extends d.d_2 implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Static handle to the activity, used as the Context of the error toasts here; it must be
     * non-null whenever one of those catch blocks runs.
     */
    public static MapsActivity instance;
    /**
     * Static, so it holds its value outside any one activity instance. showHelp compares its
     * selected item to a fixed label; with no selection getSelectedItem returns null, which throws
     * and silently ends showHelp through its catch.
     */
    public static Spinner deviceSpinner;
    public GoogleMap map;
    /**
     * smsPrefs supplies the boolean SmsSetting, which defaults to true, and alertPrefs2 supplies
     * the int LogginCount, which defaults to 0; showHelp branches on both.
     */
    public SharedPreferences smsPrefs, alertPrefs2, serialPrefs;
    /**
     * userPrefs supplies UserName; the default "demo", compared case-insensitively, is treated as
     * not logged in, and the value is lower-cased before the marker query.
     */
    public SharedPreferences userPrefs, alertServicePrefs;
    public final Handler handler = new Handler();
    public int pollInterval;
    public ImageView alarmIcon;
    public ImageView alertIcon;
    public ImageView deviceIcon;
    public ImageView arrowView;
    public ImageView arrowIcon;
    public ImageView alertFab;
    public float maxZoom;
    /**
     * Receives every marker loadUserMarkers adds; it must be initialized before that call or the
     * first add throws.
     */
    public ArrayList<Marker> markers2;
    public ArrayList<Marker> carMarkers2;
    public boolean mapReady;
    /**
     * Boxed flag, set to true when the user chooses to open the location settings from the GPS
     * dialog.
     */
    public Boolean enableFlag;
    public AppState helper;
    /**
     * showHelp checks its length; more than one name selects the delayed spinner step in case 2.
     */
    public String[] carNames;
    public SupportMapFragment mapFragment;
    /**
     * After loadUserMarkers finishes it refers to the last marker added, because each loop pass
     * overwrites it.
     */
    public Marker startMarker;
    /**
     * This is the receiver that unregisterLocationReceiver removes.
     */
    public BroadcastReceiver connectivityReceiver;

    /*
    * this method only will call by the first time if the map has not created
     */
    public final void setUpMapIfNeeded() {

        try {
            // Only while map is null is a new async request made, so repeated calls after the map
            // is set do nothing.
            if (map == null) {
                // The result is cast to SupportMapFragment; a null or a different type throws and
                // lands in the catch, which shows a toast.
                mapFragment = (SupportMapFragment) this.s().i0(R.id.map);

                // Try to obtain the map from the SupportMapFragment.
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            String debug = "E_setUpMapIfNeeded>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "E_setUpMapIfNeeded" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

/*
put maplocation button on top of bottom buttons
 */
public final void positionLocationButton() {
        try {
            // findViewWithTag returns null when no view carries this tag, and the chained
            // getParent then throws into the catch. Only failures in this lookup reach that catch;
            // anything thrown later inside the posted runnable happens outside this try.
            ViewGroup parent = ((ViewGroup) mapFragment.getView().findViewWithTag("GoogleMapMyLocationButton").getParent());
            // Posting defers the change until the parent has been laid out; before layout
            // getHeight returns 0, which would give the button zero size.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Converts 20dp to pixels for the current screen density. For example, density
                    // 2.0 gives 40 and density 1.5 gives 30, and the int cast drops any fraction.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                   /*
                    margin left and right and top and bottom set on 20dp
                     */
                    View locationButton = parent.getChildAt(4);
                    // Width and height are both set to the view's measured height, so the result
                    // is square.
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(locationButton.getHeight(), locationButton.getHeight());
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    // An anchor value of 0 in addRule clears the align-parent-left rule instead of
                    // setting it.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    // RelativeLayout applies ABOVE only when R.id.ll1 is a sibling in the same
                    // RelativeLayout; otherwise the rule has no effect.
                    rlp.addRule(RelativeLayout.ABOVE, R.id.ll1);
                    rlp.setMargins(margin, margin, margin, margin);
                    locationButton.setLayoutParams(rlp);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "\u062e\u0637\u0627\u06cc \u0642\u0637\u0628 \u0646\u0645\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

/*
مارکر های انتخابی توسط کاربر را از پایگاه داده بازگردانی میکند
 */
public final void loadUserMarkers() {

        try {
            // Opens the database in private mode, creating an empty one if it does not exist; a
            // missing table then makes rawQuery throw, which ends in the toast below.
            SQLiteDatabase dataBase = this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            String query = "SELECT Lat,Lon,Title,Description,Username,Address" +
                    " from " + AppState.markersTable + " WHERE Username = ?";
            // The username is bound as a query parameter, not concatenated into the SQL, and is
            // lower-cased, so rows must store lower-case names to match.
            Cursor cursor = dataBase.rawQuery(query,
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            // An empty result skips the loop, so no marker is added and markers2 is unchanged.
            if (cursor.moveToFirst()) {
                do {
                    // Latitude and longitude are stored as text and parsed. For example, "35.7"
                    // and "51.4" become LatLng(35.7, 51.4), while non-numeric text throws
                    // NumberFormatException into the catch. Anchor (0, 1) places the icon's
                    // bottom-left corner on the point.
                    startMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(cursor.getString(0)), Double.parseDouble(cursor.getString(1))))
                            .title(cursor.getString(2))
                            .anchor(0.0f, 1.0f)
                            .rotation(0.0f)
                            .flat(true)
                            .draggable(false)
                            .snippet(cursor.getString(3) + "\n" + "\u0622\u062f\u0631\u0633: " + cursor.getString(5))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    // Markers are appended, so calling this twice without clearing the list leaves
                    // duplicates in it.
                    markers2.add(startMarker);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            dataBase.close();
        } catch (Exception e) {
            String debug = "E_GetUserMarker>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0639\u0644\u0627\u0645\u062a \u0647\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();

        }

    }
    public final void showHelp() {
        Handler delayHandler;
        try {
            delayHandler = new Handler();
            // Exactly one branch runs per call, chosen by the stored counter.
            switch (alertPrefs2.getInt("LogginCount", 0)) {
                // Only count 1 breaks out of the switch; every other case returns, so the volume
                // change and the ivMenu step after the switch run only when the count is 1.
                case 1:
                    break;
                case 2:
                    // A null carNames throws here, and the catch then ends the method without
                    // showing anything.
                    if (carNames.length > 1) { //if user has more than one tracker
                        // The step is built 3000 ms later on the Handler's looper, which is the
                        // looper of the thread that called showHelp.
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new b_2.l_2(MapsActivity.this)
                                        .i(findViewById(R.id.spCarNum))
                                        .f("\u0627\u0646\u062a\u062e\u0627\u0628 \u0631\u062f\u06cc\u0627\u0628")
                                        .h("\u0631\u062f\u06cc\u0627\u0628 \u0647\u0627\u06cc \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u062c\u0647\u062a \u0631\u062f\u06cc\u0627\u0628\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                        .g(new b_2.m_2() {
                                            @Override
                                            public void a(b_2 guideView, int i2) {
                                                // showSmsDialog is reached only when the callback
                                                // reports 5 and all four nested checks pass: logged
                                                // in, SMS enabled, deviceIcon shown, and a signal
                                                // level of exactly 1.
                                                if (i2 == 5) {
                                                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                                                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                                                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                                                // getSignalLevel is unboxed for the comparison, so a
                                                                // null return would throw inside the callback, where
                                                                // no catch applies.
                                                                if (AppState.getSignalLevel() == 1) {
                                                                    showSmsDialog(MapsActivity.this);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }).l();
                            }
                        }, 3000);
                        return;
                    }
                    // With at most one name the spinner step is skipped, and showSmsPrompt is
                    // called immediately, not after a delay.
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                if (AppState.getSignalLevel() == 1) {
                                    showSmsPrompt();
                                }
                            }
                        }
                    }
                    return;
                case 3:
                    // The delayed step runs only when the selection is not this fixed label and
                    // alertFab is visible; otherwise the SMS checks below run.
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && alertFab.isShown()) {
                        // The lambda is the same 3000 ms delay as the anonymous Runnables,
                        // pointing at showAlertFabGuide.
                        delayHandler.postDelayed(() -> showAlertFabGuide(), 3000);
                        return;
                    }
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                if (AppState.getSignalLevel() == 1) {
                                    showSmsPrompt();
                                }
                            }
                        }
                    }
                    return;
                case 4:
                    // Needs both a selection other than the fixed label and a visible alertIcon;
                    // otherwise nothing is shown for count 4.
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && alertIcon.isShown()) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new b_2.l_2(MapsActivity.this)
                                        .i(findViewById(R.id.ivAlertTracker))
                                        .f("\u0641\u0639\u0627\u0644/\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 \u0647\u0634\u062f\u0627\u0631\u0647\u0627")
                                        .h("\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0645\u0648\u0638\u0641 \u0628\u0647 \u0628\u0631\u0631\u0633\u06cc \u0645\u062f\u0627\u0648\u0645 \u0648\u0636\u0639\u06cc\u062a \u0648 \u0647\u0634\u062f\u0627\u0631\u0647\u0627\u06cc \u0631\u062f\u06cc\u0627\u0628 \u062d\u062a\u06cc \u062f\u0631 \u0635\u0648\u0631\u062a \u0628\u0633\u062a\u0647 \u0634\u062f\u0646 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                        .g(new b_2.m_2() {
                                            @Override
                                            public void a(b_2 guideView, int i2) {
                                            }
                                        }).l();
                            }
                        }, 3000);
                    }
                    return;
                case 5:
                    // Same rule as count 4, but gated on arrowIcon being visible and targeting
                    // ivInsertCarMarker.
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && arrowIcon.isShown()) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new b_2.l_2(MapsActivity.this)
                                        .i(findViewById(R.id.ivInsertCarMarker))
                                        .f("\u062b\u0628\u062a \u0646\u0642\u0627\u0637 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647")
                                        .h("\u0628\u0627 \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0646 \u06a9\u0644\u06cc\u06a9 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u06cc\u0627 \u0632\u062f\u0646 \u0627\u06cc\u0646 \u0622\u06cc\u06a9\u0646 \u060c \u0646\u0642\u0627\u0637 \u0645\u0647\u0645 \u0631\u0627 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0639\u0644\u0627\u0645\u062a\u06af\u0630\u0627\u0631\u06cc \u06a9\u0646\u06cc\u062f.")
                                        .g(new b_2.m_2() {
                                            @Override
                                            public void a(b_2 guideView, int i2) {
                                            }
                                        }).l();
                            }
                        }, 3000);
                    }
                    return;

                case 6:
                    // Count 6 posts its step unconditionally, with no login or visibility checks.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new b_2.l_2(MapsActivity.this)
                                    .i(findViewById(R.id.spMapType))
                                    .f("\u0646\u0645\u0627\u06cc\u0634 \u062d\u0627\u0644\u062a \u0646\u0642\u0634\u0647")
                                    .h("\u0646\u0648\u0639 \u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647 \u0631\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                    .g(new b_2.m_2() {
                                        @Override
                                        public void a(b_2 guideView, int i2) {
                                        }
                                    }).l();
                        }
                    }, 3000);
                    return;

                default:
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                AppState.getSignalLevel().intValue();
                            }
                        }
                    }
                    return;
            }
        } catch (Exception e) {
            // Any exception thrown in the switch ends the method quietly, so nothing after the
            // switch runs.
            e.getMessage();
            return;
        }
        try {
            // Sets the notification stream to index 10 and the ring stream to index 4 with flags
            // 0, which means no volume UI is shown; a failure here is caught separately, so the
            // menu step still gets posted.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 10, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        } catch (Exception e) {
            String debug = "SetUpHelp>>E_ " + e.getMessage();
        }
        try {
            // The ivMenu step follows the same callback rule as case 2: a code of 5 plus the four
            // checks opens showSmsDialog.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new b_2.l_2(MapsActivity.this)
                            .i(findViewById(R.id.ivMenu))
                            .f("\u0645\u0646\u0648\u06cc \u0628\u0631\u0646\u0627\u0645\u0647")
                            .h("\u0645\u0646\u0648\u06cc \u0627\u0635\u0644\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f.")
                            .g(new b_2.m_2() {
                                @Override
                                public void a(b_2 guideView, int i2) {
                                    if (i2 == 5) {
                                        if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                                            if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                                                if (deviceIcon.isShown()) { //if the tracker can operate sms
                                                    if (AppState.getSignalLevel() == 1) {
                                                        showSmsDialog(MapsActivity.this);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }).l();
                }
            }, 3000);
        } catch (Exception e) {
            e.getMessage();
        }
    }
    //A dialog in case of gps disabling!
    public final void showGpsDisabledDialog() {
        try {
            // Built on this activity, so it must be showing; a failure in building or showing the
            // dialog appears as a toast.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS \u063a\u06cc\u0631\u0641\u0639\u0627\u0644");
            builder.setMessage(
                    "\u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628 (GPS) \u06af\u0648\u0634\u06cc \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a. \u062a\u0645\u0627\u06cc\u0644 \u0628\u0647 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u062f\u0627\u0631\u06cc\u062f\u061f")
                    .setPositiveButton("\u0631\u0648\u0634\u0646 \u0645\u06cc\u06a9\u0646\u0645",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    // Before leaving for the settings screen, this sets the
                                    // force-refresh flag, marks the alert as showing on helper and
                                    // sets enableFlag, so the activity can act on them when it
                                    // resumes.
                                    setForceRefresh(MapsActivity.this, true);
                                    helper.setAlertShowing(true);
                                    enableFlag = true;
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // ACTION_LOCATION_SOURCE_SETTINGS opens the system location
                                    // settings screen.
                                    startActivity(intent);
                                    // overridePendingTransition must come right after
                                    // startActivity to replace that transition with the fade
                                    // animations.
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            });
            builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining clears the force-refresh flag and calls resumeTracking
                            // before the dialog is dismissed.
                            setForceRefresh(MapsActivity.this, false);
                            resumeTracking(MapsActivity.this);
                            dialog.cancel();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    public void unregisterLocationReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so catching it lets this method be called more than once.
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    /**
     * nextTaskName selects which task runs, and the other arguments feed only that task. For
     * example, "AddressNewMarker" uses latLng, carName and IMEI, while "GetAddressCar" uses
     * currentMarker and the two new coordinates.
     */
    public final void addTrackingMarkerInternal(String nextTaskName, Boolean setTarget, LatLng latLng, String carName, String IMEI, Marker currentMarker, Double newCarLatitude, Double newCarLongitude) {
        try {
            // New instances are created on every call because an AsyncTask can be executed only
            // once.
            MapDataLoadTask self = new MapDataLoadTask(null);
            SearchTask nextTask = new SearchTask(null);
            AddressLookupTask currentTask = new AddressLookupTask(null);
            MainMarkerAddressTask another = new MainMarkerAddressTask(null);
            MarkerAddressTask markerNow = new MarkerAddressTask(null);
            SelectedCarAddressTask selectedCarNow = new SelectedCarAddressTask(null);
            MarkerSnippetAddressTask task = new MarkerSnippetAddressTask(null);
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.task.onCancelled("10");
            }
            if (selectedCarNow.getStatus() == AsyncTask.Status.RUNNING) {
                selectedCarNow.task.onCancelled("10");
            }
            if (another.getStatus() == AsyncTask.Status.RUNNING) {
                another.task.onCancelled("10");
            }
            if (markerNow.getStatus() == AsyncTask.Status.RUNNING) {
                markerNow.task.onCancelled("10");
            }
            if (currentTask.getStatus() == AsyncTask.Status.RUNNING) {
                currentTask.currentTask.onCancelled("10");
            }
            if (nextTask.getStatus() == AsyncTask.Status.RUNNING) {
                nextTask.nextTask.onCancelled("10");
            }
            if (self.getStatus() == AsyncTask.Status.RUNNING) {
                self.self.onCancelled("10");
            }
            /*starts the task named by nextTaskName*/
            switch (nextTaskName) {
                case "GetAnotherNewSelectedCarAddress":
                    // The three address lookups driven by coordinates or markers are skipped while
                    // AppState reports that reporting is enabled; the other three names always
                    // execute.
                    if (!AppState.getReportEnabled())
                        selectedCarNow.execute(newCarLatitude, newCarLongitude);
                    break;
                case "AddressNewMarker":
                    currentTask.execute(latLng, carName, IMEI);
                    break;
                case "GetMainMarkerAddress":
                    if (!AppState.getReportEnabled())
                        another.execute();
                    break;
                case "GetAddressCar":
                    if (!AppState.getReportEnabled())
                        markerNow.execute(currentMarker, newCarLatitude, newCarLongitude);
                    break;
                case "GetAllTracker":
                    // "GetAllTracker" and "GetAllInOneGetQuery" both pass setTarget as their only
                    // argument, to different task classes.
                    nextTask.execute(setTarget);
                    break;
                case "GetAllInOneGetQuery":
                    self.execute(setTarget);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            String debug = "E_Asyncs>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "E_Asyncs " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
     @Override
    public void attachBaseContext(Context base) {
        // The activity's base context becomes whatever g_2.b returns for base, so lookups through
        // the base context go through that returned context.
        super.attachBaseContext(g_2.b(base));
    }
}
