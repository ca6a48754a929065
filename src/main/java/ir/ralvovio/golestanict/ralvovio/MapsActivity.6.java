/*
 * Draws the tracked device on the map and toggles between showing the device and searching for the
 * phone's own location. displayMarker reads the device's state from AppState and turns it into a
 * colour-coded marker with an info-window text. It also chooses the overlay icons, centres the
 * camera on the marker and, for an invalid serial, reports it on a background InvalidSerialTask.
 * refreshMap switches between the device and the own-location search. Both methods share the flags
 * actionPending, locating and handled. While locating is true, displayMarker neither moves the
 * camera nor opens the marker's info window, so the phone's own position stays in view.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import base.BaseActivity;
import app.db.AppState;
import app.db.DatabaseHelper;

/**
 * The activity is its own map-ready, Play services connection and location listener, so refreshMap
 * passes this to requestLocationUpdates.
 */
public class MapsActivity extends BaseActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Static handle on the running activity; refreshMap uses it as the Toast context.
     */
    public static MapsActivity instance;
    /**
     * Device selector: refreshMap selects the session token's index in it, and displayMarker
     * compares its selected item with the all-devices entry.
     */
    public static Spinner spinner;
    public ArrayList<String[]> serialList;
    public float currentZoom;
    public SharedPreferences mapPrefs;
    public GoogleMap map;
    public ImageView buyAccountIcon;
    public ImageView batteryIcon;
    public LocationRequest locationRequest;
    public GoogleApiClient apiClient;
    public SharedPreferences userPrefs;
    public SharedPreferences settingsPrefs;
    /**
     * Progress states for addButton; refreshMap offers INDETERMINATE whenever its non-pending
     * branch finishes without returning early.
     */
    public LinkedList<ProgressState> stateQueue;
    public Animation slideLeftAnimation;
    public float touchX;
    public Animation slideRightAnimation;
    public float touchY;
    public boolean pollingActive;
    public TextView versionNote;
    public List<String> availableDevices;
    public CountDownTimer refreshTimer;
    public ArrayList<String> monitoredSerials;
    public CountDownTimer pollTimer;
    public ImageView alertIcon;
    public Polyline routeLine;
    public ImageButton actionButton;
    public FloatingActionButton addButton;
    public ImageView arrowIcon;
    public ImageView netStateIcon;
    public ImageButton menuButton;
    public ImageView extraIcon;
    public ImageView alertFab;
    public LinearLayout expandedControlsContainer;
    public GoogleApiClient apiClient2;
    public Spinner filterSpinner;
    public DrawerLayout drawerLayout;
    public Boolean connected;
    public ImageView alarmIcon;
    public ImageView deviceIcon;
    /**
     * Set true for an invalid serial; the expired branch clears it for the named package when
     * offline.
     */
    public boolean alertMode = false;
    /**
     * True once refreshMap has started, or tried to start, a location search; the next refreshMap
     * call then switches back to the selected device.
     */
    public boolean actionPending = false;
    /**
     * Icons gathered by displayMarker for applyImageViews; each branch appends to this same list
     * rather than to a new one.
     */
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();
    /**
     * One-shot flag: when set, the next refresh pass zooms to 17, and it is reset after a pass
     * that reaches the camera step.
     */
    public boolean handled = false;
    public boolean busy = false;
    public Boolean followEnabled;
    /**
     * True while the phone's own location is being tracked; displayMarker then skips camera moves
     * and info windows.
     */
    public boolean locating;
    public int pollInterval;
    public final Handler handler = new Handler();
    /**
     * Set once displayMarker has restarted refreshTimer through applyLayout, so the restart
     * happens only once.
     */
    public boolean timerRunning;
    public Boolean isWifiConnected;
    public AppState helper;
    public Boolean fullScreenMode;
    /**
     * The selected device's marker; every displayMarker branch removes or retires the previous one
     * before adding a new one.
     */
    public Marker endMarker;
    public Marker carMarker;
    /**
     * Earlier device markers kept on the map with the direction icon after the device moved.
     */
    public ArrayList<Marker> carMarkers;
    /**
     * Each device marker added by a refresh pass in displayMarker.
     */
    public ArrayList<Marker> markers;
    public ArrayList<Marker> carMarkers2;
    public DatabaseHelper databaseHelper;
    public Tracker mTracker;

    /**
     * Display modes for addButton's progress indicator, queued in stateQueue.
     */
    public enum ProgressState {
        INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN, PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND
    }

    /**
     * Sends the device id and the car search filter to the Unvalid303Serial endpoint off the main
     * thread; displayMarker starts it when the device name is "0".
     */
    public class InvalidSerialTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... strings) {
            try {
                // A null filter is first replaced with the text "null" through helper, before the
                // query string is built.
                if (AppState.getCarSearchFilter() == null) {
                    helper.setCarSearchFilter("null");
                }

                // Both values are URL-encoded as UTF-8 and sent as query parameters; the response
                // is not read, and the task returns null.
                AppState.httpGet("Unvalid303Serial/Unvalid303Serial?Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") + "&UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") + "&", MapsActivity.this, false, 3000);
            } catch (Exception e) {
                // Any exception is discarded, so a failed report leaves no trace.
                e.getMessage();
            }
            return null;
        }
    }

    /**
     * Toggle for the location button. If a search is already pending, it drops carMarker,
     * reselects the session token's device in the spinner, hands control to onCarChanged and turns
     * off user follow. Otherwise it moves one step towards tracking the phone: it asks for GPS, or
     * connects the Play services client, or, once connected and permitted, requests location
     * updates.
     */
    public final void refreshMap() {
        if (actionPending) {
            if (carMarker != null) {
                carMarker.remove();
            }
            spinner.setSelection(findIndex(AppState.getSessionToken()));
            onCarChanged(AppState.getSessionToken());
            disableUserFollow();
        } else {
            // Only one of the three steps runs per call.
            if (!isGpsEnabled()) {
                showGpsDisabledDialog();
            } else if (apiClient == null || !apiClient.isConnected()) {
                buildApiClient();
                apiClient.connect();
            } else {
                // On API 23 and later the activity closes when neither fine nor coarse location is
                // granted; the return skips setting actionPending and the progress state.
                if (Build.VERSION.SDK_INT >= 23 && compat.PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && compat.PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MapsActivity.instance, "برنامه مجوز دسترسی به موقعیت یابی را ندارد", 1).show();
                    finish();
                    finishAffinity();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                }
                // Updates go to this activity as LocationListener; setting locating stops
                // displayMarker from moving the camera away from the phone.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                batteryIcon.setVisibility(View.VISIBLE);
                locating = true;
                busy = true;
                mTracker.send(new HitBuilders.EventBuilder().setCategory("fabUserLocation").setAction("serachLocation").build());
            }
            // Reached after any of the three steps, so the next call takes the pending branch even
            // if GPS was off or the client had only just started connecting.
            actionPending = true;
            addButton.setShowProgressBackground(true);
            addButton.setIndeterminate(true);
            stateQueue.offer(ProgressState.INDETERMINATE);
        }
    }

    /**
     * Redraws the selected device's marker from AppState and moves the camera to it at zoomLevel.
     * The branches are tested in order: invalid serial (name "0"), expired account for a non-demo
     * user, no report ever received, both coordinates zero, then normal display. The first four
     * put a message marker at (0,0). In the normal case, isRefresh decides whether a new marker
     * and info text are built.
     */
    public final void displayMarker(float zoomLevel, boolean isRefresh) {
        try {
            // Built from getCurrentLatitude and getPinLatitude; the both-zero branch below treats
            // 0,0 as no position yet.
            LatLng pos = new LatLng(AppState.getCurrentLatitude(), AppState.getPinLatitude());
            String diff = helper.trimLastThree(AppState.getIgnitionState());
            String engine = helper.describeIgnition(AppState.getEngineState());
            String car = AppState.getCurrentUserName();
            String door = helper.describeStatusCode(AppState.getDoorState());
            // getLastReply is taken as epoch seconds and compared with the clock below. A
            // non-numeric value throws here and the catch skips the whole redraw, but the finally
            // block still runs.
            String time = helper.formatTimestamp(Long.parseLong(AppState.getLastReply()));
            // epoch seconds
            long isOn = Calendar.getInstance().getTimeInMillis() / 1000L;

            // The icon checks run in order, and each later match overrides an earlier one: engine
            // on gives blue, a battery-state value of 5 or more gives green, a nonzero door state
            // gives red, and staleness gives the out icon. Example: engine on, battery state 7,
            // door "0" and a fresh report end green.
            int icon = R.mipmap.cardark;
            int offIcon = R.mipmap.carout;
            if (engine.equalsIgnoreCase("خودرو روشن")) {
                icon = R.mipmap.carblue;
            }
            if (Integer.parseInt(AppState.getLastBatteryState()) >= 5) {
                icon = R.mipmap.cargreen;
            }
            if (!AppState.getDoorState().equals("0")) {
                icon = R.mipmap.carred;
            }
            // no report for more than a day
            if ((isOn - Long.parseLong(AppState.getLastReply())) > 86400 || AppState.getLastReply().equals("0") || AppState.getSignalLevel() == 0) {
                // Example: a clock at 200000 s and a last reply at 100000 s differ by 100000,
                // which is above 86400, so even a red icon becomes the out icon; a reply of "0" or
                // a zero signal level does the same.
                icon = offIcon;
            }

            // Invalid serial: the report task runs on every such pass, and pos is reset so the
            // camera centres on the message marker.
            if (car.equalsIgnoreCase("0")) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                InvalidSerialTask task = new InvalidSerialTask();
                task.execute();

                alertMode = true;
                visibleIcons.add(buyAccountIcon);
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                // 8388613 = Gravity.END
                if (!drawerLayout.C(8388613) && !fullScreenMode) {
                    // Icons are applied only while drawerLayout.C for the end gravity returns
                    // false and full-screen mode is off; fullScreenMode is unboxed, so a null
                    // value ends the pass in the catch.
                    applyImageViews(visibleIcons);
                    hideSplash();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getSessionToken()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("سریال این ردیاب در لیست سریال های مجاز این شرکت وجود ندارد.").icon(BitmapDescriptorFactory.fromResource(icon)));
                // The message opens only when GPS is active and no own-location search is running.
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                pos = new LatLng(0, 0);
            } else if (isExpired(AppState.getExpiryTime()) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                String expired = "این دستگاه بدلیل منقضی شدن اعتبار قابل ردیابی نیست.\n"
                        + "تاریخ انقضاء: " + helper.formatTimestamp(AppState.getExpiryTime())
                        + "\n جهت برقراری ردیابی مجدد اقدام به تمدید اکانت خود نمایید.";
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getSessionToken()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet(expired).icon(BitmapDescriptorFactory.fromResource(icon)));
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                if (isExpired(AppState.getExpiryTime())) {
                    // Online sessions get the alarm icon; offline ones in the named package get
                    // the buy icon and clear alertMode.
                    if (AppState.online) {
                        visibleIcons.add(alarmIcon);
                    } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                        visibleIcons.add(buyAccountIcon);
                        alertMode = false;
                    }
                }
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                if (!drawerLayout.C(8388613) && !fullScreenMode) {
                    applyImageViews(visibleIcons);
                    hideSplash();
                }
            } else if (AppState.getLastReply().equalsIgnoreCase("0")) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getSessionToken()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("هیچ گزارشی از ردیاب به سرورهای شرکت ارسال نشده است.").icon(BitmapDescriptorFactory.fromResource(icon)));
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                if (!drawerLayout.C(8388613)) {
                    visibleIcons.add(deviceIcon);
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    applyImageViews(visibleIcons);
                    showSmsPrompt();
                }
            } else if (AppState.getCurrentLatitude() == 0 && AppState.getPinLatitude() == 0) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getSessionToken()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("ارتباط با دستگاه برقرار شد. منتظر دریافت اطلاعات موقعیت از ردیاب").icon(BitmapDescriptorFactory.fromResource(icon)));

                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                applyImageViews(null);
            } else {

                // Normal case: device controls are added only when a single device is selected
                // rather than the all-devices entry, under the same drawer and full-screen gate.
                if (!drawerLayout.C(8388613) && !fullScreenMode && !spinner.getSelectedItem().equals("همه دستگاه ها")) {
                    visibleIcons.add(addButton);
                    visibleIcons.add(netStateIcon);
                    visibleIcons.add(alertFab);
                    visibleIcons.add(arrowIcon);

                    // Only a fuel state of exactly "258" adds extraIcon.
                    if (AppState.getFuelState()
                            .equals("258")) {
                        visibleIcons.add(extraIcon);
                    }
                    // The alert button's image shows whether the database holds an alert for this
                    // session token.
                    if (databaseHelper.hasCarAlert(AppState.getSessionToken())) {
                        netStateIcon.setBackgroundResource(R.mipmap.alerton);
                    } else {
                        netStateIcon.setBackgroundResource(R.mipmap.alertoff);
                    }
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    applyImageViews(visibleIcons);

                }

                String infoWindowText;
                // Only a refresh rebuilds the info text and the marker; otherwise the existing
                // marker is kept and only its address or info window is refreshed.
                if (isRefresh) {
                    String time1 = "زمان گزارش: " + time;
                    String battery1 = "سرعت: " + AppState.getLastBatteryState() + " کیلومتردرساعت";
                    String diff1 = "کارکرد: " + diff + " کیلومتر";
                    String door1 = "اخطار: " + door;
                    String engine1 = "وضعیت: " + engine;
                    // For these five air-condition codes, a battery-charge line from mapToPercent
                    // replaces the engine line. A charge of "0" drops that line, and any value
                    // containing "20", such as "20" or "120", appends a low-charge warning. The
                    // door line is added when the door state is nonzero.
                    if (AppState.getAirConditionState().equalsIgnoreCase("WT5") ||
                            AppState.getAirConditionState().equalsIgnoreCase("AS4") ||
                            AppState.getAirConditionState().equalsIgnoreCase("AS5") ||
                            AppState.getAirConditionState().equalsIgnoreCase("AS3") ||
                            AppState.getAirConditionState().equalsIgnoreCase("C108")) {
                        String fuel = helper.mapToPercent(AppState.getAlarmState());
                        String gas = "شارژ باطری: " + fuel;
                        if (!AppState.getDoorState().equals("0")) {
                            if (fuel.equals("0")) {
                                infoWindowText = time1 + "\n" + battery1 + "\n" + diff1 + "\n" + door1;
                            } else {
                                infoWindowText = time1 + "\n" + gas + "\n" + battery1 + "\n" + diff1 + "\n" + door1;
                                if (fuel.contains("20")) {
                                    infoWindowText = time1 + "\n" + gas + "\n" + battery1 + "\n" + diff1 + "\n" + door1 + "\n" + "هشدار کاهش شارژ باطری";
                                }
                            }
                        } else {
                            if (fuel.equals("0")) {
                                infoWindowText = time1 + "\n" + battery1 + "\n" + diff1;
                            } else {
                                infoWindowText = time1 + "\n" + gas + "\n" + battery1 + "\n" + diff1;
                                if (fuel.contains("20")) {
                                    infoWindowText = time1 + "\n" + gas + "\n" + battery1 + "\n" + diff1 + "\n" + "اخطار: هشدار کاهش شارژ باطری";
                                }
                            }
                        }
                    } else if (!AppState.getDoorState().equals("0")) {
                        infoWindowText = time1 + "\n" + battery1 + "\n" + diff1 + "\n" + engine1 + "\n" + door1;
                    } else {
                        infoWindowText = time1 + "\n" + battery1 + "\n" + diff1 + "\n" + engine1;
                    }
                    // The previous marker is retired. If both compared coordinate pairs differ and
                    // the session token equals the SMS user id, its rotation is passed to
                    // setZoomFactor, it takes the direction icon and it joins carMarkers.
                    // Otherwise it is removed.
                    if (endMarker != null) {
                        endMarker.getId();
                        endMarker.getTitle();
                        if (!AppState.getTotalDistance().equals(AppState.getCurrentLatitude()) &&
                                !AppState.getPinLatitude().equals(AppState.getAverageSpeed())) {
                            AppState.getSessionToken();
                            AppState.getSmsUserId();
                            if (AppState.getSessionToken().equals(AppState.getSmsUserId())) {
                                helper.setZoomFactor(endMarker.getRotation());
                                BitmapDescriptor directionIcon = BitmapDescriptorFactory.fromResource(R.mipmap.direction_down);
                                endMarker.setIcon(directionIcon);
                                endMarker.setAnchor(0.5f, 0.5f);
                                carMarkers.add(endMarker);
                            } else {
                                endMarker.remove();
                            }
                        } else {
                            endMarker.remove();
                        }
                    }
                    // followEnabled is unboxed, so it must be set; either it or the one-shot
                    // handled flag forces zoom 17.
                    if (followEnabled || handled) {
                        zoomLevel = 17.0f;
                    }
                    // The new marker's rotation comes from getGpsSpeed.
                    endMarker = map.addMarker(new MarkerOptions().title(AppState.getSessionToken()).anchor(0.5f, 0.5f).position(pos).rotation(AppState.getGpsSpeed()).snippet(infoWindowText).flat(true).icon(BitmapDescriptorFactory.fromResource(icon)));
                    if (!AppState.getTotalDistance().equals(AppState.getCurrentLatitude()) &&
                            !AppState.getPinLatitude().equals(AppState.getAverageSpeed()) &&
                            AppState.getSessionToken().equals(AppState.getSmsUserId())) {
                        // Animation runs under the same moved-and-same-device test, passing
                        // getZoomFactor and the new marker's rotation.
                        animateMarker(pos, endMarker, AppState.getZoomFactor(), endMarker.getRotation(), locating);
                    }
                    // An address lookup is requested only while the snippet lacks the address
                    // label, the signal level is nonzero and the user is logged in.
                    if (AppState.getGpsActive() &&
                            !endMarker.getSnippet().contains("آدرس:") &&
                            AppState.getSignalLevel() != 0 &&
                            AppState.getLoggedIn()) {
                        addTrackingMarkerInternal("GetMainMarkerAddress", null, null, null, null, null, null, null);
                    }
                    markers.add(endMarker);
                } else if (AppState.getGpsActive()) {
                    if (!endMarker.getSnippet().contains("آدرس:") &&
                            AppState.getSignalLevel() != 0 &&
                            AppState.getLoggedIn()) {
                        addTrackingMarkerInternal("GetMainMarkerAddress", null, null, null, null, null, null, null);
                    } else if (!endMarker.isInfoWindowShown() && !locating) {
                        endMarker.showInfoWindow();
                    }
                }
            }
            // The camera is reset to north-up with no tilt at zoomLevel, which may have been
            // raised to 17 above.
            CameraPosition position = new CameraPosition.Builder()
                    .target(pos)
                    .zoom(zoomLevel)
                    .bearing(0.0f)
                    .tilt(0.0f)
                    .build();
            // While locating, the camera stays on the phone's own position; otherwise it animates
            // over 1900 ms.
            if (!locating) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1900, null);
                String loc1 = "" + locating;
            }
            // Cleared only after a pass that reaches this point, so an exception keeps a pending
            // forced zoom for the next call.
            handled = false;
        } catch (Exception e) {
            String ex1 = "E_DisplayMarker>>E_ " + e.getMessage() + "";
        } finally {
            // Starts the refresh cycle once. The first pass that finds a refresh timer cancels it
            // and calls applyLayout with the stored refresh interval, and timerRunning then blocks
            // repeats. This runs even when the try block threw.
            if (!timerRunning && refreshTimer != null) {
                refreshTimer.cancel();
                applyLayout(AppState.getRefreshInterval());
                timerRunning = true;
            }
        }
    }

}
