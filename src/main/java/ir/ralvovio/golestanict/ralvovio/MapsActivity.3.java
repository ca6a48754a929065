/*
 * Sets up the listeners for the map screen: camera moves, the zoom and recenter buttons, the
 * user-location button, map taps and long presses, and marker taps. The listeners share activity
 * state: userMovedCamera, busy, timerRunning, refreshTimer, alertMode, the static deviceSpinner
 * and the AppState helper. The marker handler reads a car's stored row from the app database into
 * that helper and then picks which action icons to show. setupMapListeners dereferences map,
 * batteryIcon, arrowView, carIcon and addButton directly, so all of them must be assigned before
 * it runs.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

import data.AlertStore;
import app.db.AppState;

/**
 * Receives map-ready, API-client connection and location callbacks. Its many public fields hold
 * the screen state that the listeners in setupMapListeners read and change.
 */
public class MapsActivity extends d.d_2 implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Static reference used as the Toast context in the camera-move and marker-click error paths.
     */
    public static MapsActivity instance;
    /**
     * Static spinner of device names. Whether its selection equals one fixed label decides between
     * the combined-view branches and the single-device branches in the listeners below.
     */
    public static Spinner deviceSpinner;
    /**
     * Area framed, with 95 pixels of padding, when the recenter button is tapped while the fixed
     * spinner label is selected.
     */
    public LatLngBounds bounds;
    public Marker userMarker;
    public ArrayList<String[]> carRows;
    public SharedPreferences settingsPrefs;
    /**
     * Refreshed from the camera position each time a camera move starts, then compared with
     * maxZoom and lastZoom.
     */
    public float currentZoom;
    public SharedPreferences loginPrefs;
    public GoogleMap map;
    public ImageView arrowView;
    public SharedPreferences mapPrefs;
    public ImageView batteryIcon;
    public SharedPreferences alertPrefs;
    public ImageView carIcon;
    public SharedPreferences timerPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences layoutPrefs;
    public SharedPreferences appPrefs;
    /**
     * Upper zoom limit. At or above it, the view from getStatusIcon is disabled.
     */
    public float maxZoom;
    public Animation animation;
    /**
     * Lower zoom limit. At or below it, or at exactly zoom 2, the view from getBatteryIcon is
     * disabled.
     */
    public float lastZoom;
    public boolean initialized;
    public Toolbar toolbar;
    /**
     * Periodic refresh timer. It is cancelled before the shown device changes so that an old
     * countdown does not keep running alongside the new state.
     */
    public CountDownTimer refreshTimer;
    public CountDownTimer statusTimer;
    public ImageView layerIcon;
    public AutoCompleteTextView carSearch;
    public Polyline routeLine;
    public ImageButton searchButton;
    public FloatingActionButton addButton;
    public ImageView arrowIcon;
    public ImageView alertIcon;
    public ImageView extraIcon;
    public ImageView alertFab;
    public SupportMapFragment mapFragment;
    public LinearLayout bottomPanel;
    public GoogleApiClient googleApiClient;
    public long lastUpdateTime;
    public Boolean pendingRefresh;
    public ImageView alarmIcon;
    public ImageView deviceIcon;
    public boolean alertMode = false;
    public boolean routeShown = false;
    public boolean busy = false;
    /**
     * Set true after a user gesture or when another marker is focused, and false when the camera
     * is centred on the current session device; the signal icon's visibility is changed together
     * with it.
     */
    public boolean userMovedCamera;
    public final int requestId;
    public final Handler handler;
    /**
     * Says whether refreshTimer is counting. The recenter and marker handlers clear it after
     * cancelling the timer.
     */
    public boolean timerRunning;
    /**
     * Boxed flag that is unboxed in the marker handler, so it must be non-null by the time a
     * different device's marker is tapped.
     */
    public Boolean searchEnabled;
    public AppState helper;
    /**
     * Also unboxed in the marker handler's drawer checks; it must be non-null for those checks to
     * run.
     */
    public Boolean routeActive;
    public Marker startMarker;
    public Marker endMarker;
    public Marker newMarker;
    public ArrayList<Marker> carMarkers;
    public ArrayList<Marker> pointMarkers;
    public ArrayList<Marker> stopMarkers;
    /**
     * Checked first on each marker tap: a marker whose title matches an entry here is focused in
     * place and no device is selected.
     */
    public ArrayList<Marker> markers2;
    public ArrayList<Polyline> routeLines;
    public boolean menuShown;
    public boolean trackingStarted;
    /**
     * Queried with the session token to choose the on or off background for alertIcon.
     */
    public AlertStore alertStore;
    public int selectedIndex;

    /**
     * Registers every map and button listener on the current map and views. Calling it again
     * replaces the map's listeners, because each GoogleMap setter keeps only one listener.
     */
    public final void setupMapListeners() {
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                try {
                    // Only finger gestures count as the user moving the camera. Moves started by
                    // animateCamera leave userMovedCamera and busy unchanged, but the zoom checks
                    // below run for every move.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        userMovedCamera = true;
                        busy = false;
                        getSignalIcon(MapsActivity.this).setVisibility(View.VISIBLE);
                    }
                    // Example: with maxZoom 21 and lastZoom 3, a zoom of 21 disables the
                    // getStatusIcon view. A zoom of 2.5 disables the getBatteryIcon view, and any
                    // zoom in between enables both.
                    currentZoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    boolean shouldDisableIn = currentZoom >= maxZoom;
                    boolean shouldDisableOut = currentZoom <= lastZoom || currentZoom == 2;
                    getStatusIcon(MapsActivity.this).setEnabled(!shouldDisableIn);
                    getBatteryIcon(MapsActivity.this).setEnabled(!shouldDisableOut);
                } catch (Exception exception) {
                    exception.getMessage();
                    Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0646\u0642\u0634\u0647" + exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        batteryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The timer is stopped before the camera changes, so a pending tick cannot
                    // move the camera back.
                    if (timerRunning && refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    timerRunning = false;
                    resumeTracking(MapsActivity.this);
                    // The selected item is compared as an Object with equals, so only a String
                    // that exactly equals the fixed label matches.
                    if (deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                        helper.setSessionToken("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                        setImageViews(MapsActivity.this, null);
                        if (endMarker != null && endMarker.isInfoWindowShown()) {
                            endMarker.hideInfoWindow();
                        }
                        // The bounds update is built now, but it is applied in the map-loaded
                        // callback. A bounds update without an explicit size needs the map to have
                        // been laid out, and the callback replaces any earlier map-loaded
                        // callback.
                        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 95);
                        getMap(MapsActivity.this).setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                getMap(MapsActivity.this).animateCamera(boundsUpdate);
                            }
                        });
                        // timerRunning was cleared above, so unless an intervening call sets it
                        // again, this branch restarts the refresh through applyLayoutIndex with
                        // the stored interval and marks the timer as running.
                        if (!timerRunning && refreshTimer != null) {
                            refreshTimer.cancel();
                            applyLayoutIndex(MapsActivity.this, AppState.getRefreshInterval());
                            timerRunning = true;
                        }
                    } else {
                        // In single-device mode the button animates to the stored device
                        // coordinates at zoom 17.
                        moveCamera(AppState.getLatitude(), AppState.getLongitude(), 17.0F, true);
                    }
                } catch (Exception except) {
                    except.getMessage();
                    Toast.makeText(MapsActivity.this, except.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // zoomIn raises the camera zoom by one level. The camera-move listener then
                    // re-evaluates the limits.
                    getMap(MapsActivity.this).animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception e21) {
                    Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e21.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        carIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // zoomOut lowers the zoom by one level, mirroring the button above.
                    getMap(MapsActivity.this).animateCamera(CameraUpdateFactory.zoomOut());
                } catch (Exception e21) {
                    Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e21.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On API 23 and above, a non-zero result from either location check means the
                    // permission is not granted. In that case the code requests permissions
                    // instead of refreshing; below API 23 it always refreshes.
                    if (Build.VERSION.SDK_INT >= 23 && (a0.a_2.a(MapsActivity.this, "android.permission.ACCESS_FINE_LOCATION") != 0 || a0.a_2.a(MapsActivity.this, "android.permission.ACCESS_COARSE_LOCATION") != 0)) {
                        Toast.makeText(MapsActivity.this, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u062c\u0647\u062a \u0646\u0645\u0627\u06cc\u0634 \u0645\u0648\u0642\u0639\u06cc\u062a \u06a9\u0627\u0631\u0628\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0631\u0627 \u0627\u0632 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0639\u0645\u0627\u0644 \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                        int hasFineLocation = MapsActivity.this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                        int hasCoarseLocation = MapsActivity.this.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                        // Only the permissions that are actually denied are requested, coarse
                        // first and then fine. An empty list skips the request.
                        List<String> permissions = new ArrayList<>();
                        if (hasCoarseLocation != 0) {
                            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
                        }
                        if (hasFineLocation != 0) {
                            permissions.add("android.permission.ACCESS_FINE_LOCATION");
                        }
                        if (!permissions.isEmpty()) {
                            String[] permArray = permissions.toArray(new String[permissions.size()]);
                            // 12321 is the request code that the activity's permission-result
                            // callback receives along with the user's answer.
                            MapsActivity.this.requestPermissions(permArray, 12321);
                        }
                        // The handler returns without refreshing, so refreshAll runs only on a
                        // later tap once access has been granted.
                        return;
                    }
                    refreshAll(MapsActivity.this);
                } catch (Exception e22) {
                    new StringBuilder().append("fabUserLocation>>E_ ").append(e22.getMessage());
                    Toast.makeText(MapsActivity.this, "error " + e22.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A short tap anywhere on the map passes its LatLng to resetMapState.
        map.setOnMapClickListener(position -> resetMapState(position));
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng longPressPoint) {
                try {
                    // The keyboard is toggled on so the title field can be typed into at once. The
                    // save, cancel and error paths each toggle it with SHOW_IMPLICIT.
                    InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    LayoutInflater manufacturerLayoutInflater = LayoutInflater.from(MapsActivity.this);
                    // Inflated with a null parent because the view is handed to the dialog builder
                    // rather than attached to a layout.
                    final View dialogLayout = manufacturerLayoutInflater.inflate(R.layout.activity_adding_new_marker_setting, null);
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MapsActivity.this);
                    alertDialogBuilder.setView(dialogLayout);
                    final EditText etMarkerTitle = (EditText) dialogLayout.findViewById(R.id.etMarkerTitle);
                    final EditText etMarkerDescription = (EditText) dialogLayout.findViewById(R.id.etDexcriptionTitle);
                    etMarkerTitle.requestFocus();
                    // The dialog is not cancelable, so it closes only through its two buttons, and
                    // both of them restore the keyboard.
                    alertDialogBuilder.setCancelable(false).setTitle("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a \u062c\u062f\u06cc\u062f").setPositiveButton("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Passes the long-press point and the typed title and description to
                            // addTrackingMarker in "AddressNewMarker" mode; the marker and
                            // coordinate arguments are left null.
                            addTrackingMarker(MapsActivity.this, "AddressNewMarker", null, longPressPoint, etMarkerTitle.getText().toString(), etMarkerDescription.getText().toString(), null, null, null);
                            ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    }).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", (dialog, which) -> cancelDialog(dialog, which));
                    alertDialogBuilder.create().show();
                } catch (Exception err) {
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a \u0639\u0644\u0627\u0645\u062a\u06af\u0630\u0627\u0631\u06cc" + err.getMessage(), Toast.LENGTH_LONG).show();
                    new StringBuilder().append("E_Marker>>E_ ").append(err.getMessage()).append("");
                }
            }

            // Negative-button handler that restores the keyboard before cancelling the dialog.
            private void cancelDialog(DialogInterface dialog, int idx2) {
                ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dialog.cancel();
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Every path returns true, which consumes the tap and suppresses the map's default
            // marker handling. The code opens info windows and moves the camera itself.
            public boolean onMarkerClick(final Marker marker) {
                boolean etMarkerTitle2 = true;
                try {
                    // A marker whose title equals one fixed string, ignoring case, is left alone
                    // and the handler just returns true. A null title throws here and ends in the
                    // catch.
                    if (marker.getTitle().equalsIgnoreCase("\u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627")) {
                    } else {
                        // From here on, any tapped marker other than the ignored one sets the
                        // GPS-active flag, clears busy, and calls the action-menu methods.
                        helper.setGpsActive(true);
                        busy = false;
                        if (getActionMenu(MapsActivity.this).w()) {
                            getActionMenu(MapsActivity.this).h(true);
                        }
                        boolean etMarkerTitle3 = false;
                        // Every matching entry is focused because the loop has no break. With
                        // duplicate titles, the last match's camera animation and info window win.
                        if (markers2 != null && markers2.size() > 0) {
                            for (int i = 0; i < markers2.size(); i++) {
                                if (markers2.get(i).getTitle().equals(marker.getTitle())) {
                                    getSignalIcon(MapsActivity.this).setVisibility(View.VISIBLE);
                                    userMovedCamera = true;
                                    // The camera is recentred on the marker at the current zoom,
                                    // so the zoom level is kept.
                                    CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(markers2.get(i).getPosition().latitude, markers2.get(i).getPosition().longitude), getMap(MapsActivity.this).getCameraPosition().zoom);
                                    getMap(MapsActivity.this).animateCamera(boundsUpdate);
                                    markers2.get(i).showInfoWindow();
                                    etMarkerTitle3 = true;
                                }
                            }
                        }
                        if (etMarkerTitle3) {
                            return true;
                        }
                        // Combined view: the tapped car becomes the search query and its details
                        // are loaded without changing the spinner selection.
                        if (deviceSpinner.getSelectedItem().toString().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            helper.setSearchQuery(marker.getTitle());
                            if (!marker.isInfoWindowShown()) {
                                marker.showInfoWindow();
                            }
                            // An address is fetched only when the snippet lacks a fixed address
                            // prefix, the access level is non-zero and address lookup is enabled.
                            if (!marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getAccessLevel().intValue() != 0 && AppState.isAddressLookupEnabled()) {
                                addTrackingMarker(MapsActivity.this, "GetAddressCar", null, null, null, null, marker, marker.getPosition().latitude, marker.getPosition().longitude);
                            }
                            new StringBuilder().append(marker.getTitle()).append("snip(all)-->-->").append(marker.getSnippet()).append("");
                            helper.setSelectedLatLng(marker.getPosition());
                            // Reads the car's row by name. The 20 selected columns are mapped to
                            // helper setters by index in SELECT order, so column 1 (Lat) goes to
                            // setCurrentLatitude and column 2 (Lon) to setPinLatitude. Reordering
                            // the query means remapping every index.
                            SQLiteDatabase etMarkerTitle4 = openOrCreateDatabase(AppState.databaseName, 0, null);
                            Cursor etMarkerDescription2 = etMarkerTitle4.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.tableName + " WHERE CarName = ?", new String[]{marker.getTitle()});
                            // The last location is cleared before the new car's values are
                            // written.
                            helper.setLastLocation(null);
                            // Only the first row is used if several rows share the car name.
                            if (etMarkerDescription2.moveToFirst()) {
                                helper.setDeviceId(etMarkerDescription2.getString(0));
                                // The numeric columns are parsed from text. A value that does not
                                // parse throws NumberFormatException and ends in the catch, and
                                // the setters that already ran keep their new values.
                                helper.setCurrentLatitude(Double.parseDouble(etMarkerDescription2.getString(1)));
                                helper.setPinLatitude(Double.valueOf(etMarkerDescription2.getString(2)));
                                helper.setLastBatteryState(etMarkerDescription2.getString(3));
                                helper.setLastSpeedText(etMarkerDescription2.getString(4));
                                helper.setGpsSpeed(Float.parseFloat(etMarkerDescription2.getString(5)));
                                helper.setLastReply(etMarkerDescription2.getString(6));
                                helper.setAlarmState(etMarkerDescription2.getString(7));
                                helper.setEngineState(etMarkerDescription2.getString(8));
                                helper.setDoorState(etMarkerDescription2.getString(9));
                                helper.setGpsStatus(etMarkerDescription2.getString(10));
                                helper.setFuelState(etMarkerDescription2.getString(11));
                                helper.setCarSearchFilter(etMarkerDescription2.getString(12));
                                helper.setLastAngle(etMarkerDescription2.getString(13));
                                helper.setPanicState(etMarkerDescription2.getString(14));
                                helper.setTrunkState(etMarkerDescription2.getString(15));
                                helper.setSignalLevel(Integer.parseInt(etMarkerDescription2.getString(16)));
                                helper.setEndTime(Long.valueOf(etMarkerDescription2.getString(17)));
                                helper.setRelayState(etMarkerDescription2.getString(18));
                                helper.setMapKey(etMarkerDescription2.getString(19));
                                helper.setSessionToken(marker.getTitle());
                                new StringBuilder().append("serialLastLocation -->").append(AppState.getLastLocationSerial());
                                new StringBuilder().append("setValid303Serials -->").append(etMarkerDescription2.getString(18));
                            }
                            // If IsActive (column 16) is 0 and the stored user name is not "demo"
                            // (the default when none is stored), position and speed are reset to
                            // zero. For example, an inactive car for user "ali" shows at 0.0, 0.0.
                            if (Integer.parseInt(etMarkerDescription2.getString(16)) == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                                helper.setCurrentLatitude(0.0);
                                helper.setPinLatitude(0.0);
                                helper.setGpsSpeed(0.0F);
                            }
                            // The cursor and database are closed before the icon logic below.
                            etMarkerDescription2.close();
                            etMarkerTitle4.close();
                            // Mode flag "0" shows only deviceIcon, regardless of access level.
                            if (AppState.getModeFlag().equalsIgnoreCase("0")) {
                                getMarkerImages(MapsActivity.this).add(deviceIcon);
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                            } else if (AppState.getAccessLevel().intValue() == 0) {
                                if (AppState.getPanelMode().equals("0")) {
                                    alertMode = true;
                                    getMarkerImages(MapsActivity.this).add(getPinIcon(MapsActivity.this));
                                    if (getSignalIcon(MapsActivity.this).isShown()) {
                                        getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                    }
                                    // 8388613 is Gravity.END: the end-side drawer
                                    if (!getDrawer(MapsActivity.this).C(8388613) && !routeActive.booleanValue()) {
                                        setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                                        onStartup(MapsActivity.this);
                                    }
                                } else {
                                    // The alarm icon is added only when isNewerThan passes for the
                                    // required version. Otherwise, for one specific package name,
                                    // the pin icon is added and alertMode is cleared.
                                    if (isNewerThan(MapsActivity.this, AppState.getRequiredVersion())) {
                                        if (AppState.alarmSupported) {
                                            getMarkerImages(MapsActivity.this).add(alarmIcon);
                                        } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                                            getMarkerImages(MapsActivity.this).add(getPinIcon(MapsActivity.this));
                                            alertMode = false;
                                        }
                                    }
                                    setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                                    onStartup(MapsActivity.this);
                                }
                            } else if (!getDrawer(MapsActivity.this).C(8388613) && !routeActive.booleanValue() && AppState.getAccessLevel().intValue() == 1 && !deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                getMarkerImages(MapsActivity.this).add(addButton);
                                getMarkerImages(MapsActivity.this).add(alertFab);
                                getMarkerImages(MapsActivity.this).add(alertIcon);
                                getMarkerImages(MapsActivity.this).add(arrowIcon);
                                // The extra icon is added only for device model "258".
                                if (AppState.getDeviceModel().equals("258")) {
                                    getMarkerImages(MapsActivity.this).add(extraIcon);
                                }
                                // The alert icon background reflects whether alertStore has an
                                // alert for the current session token.
                                if (alertStore.hasCarAlert(AppState.getSessionToken())) {
                                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                                } else {
                                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                                }
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                            }
                            // A second, independent check on the snippet text. It can add icons
                            // after the branches above have already added some.
                            if (marker.getSnippet().contains("\u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646")) {
                                // Same alarm-or-pin choice as the panel-mode branch above.
                                if (isNewerThan(MapsActivity.this, AppState.getRequiredVersion())) {
                                    if (AppState.alarmSupported) {
                                        getMarkerImages(MapsActivity.this).add(alarmIcon);
                                    } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                                        getMarkerImages(MapsActivity.this).add(getPinIcon(MapsActivity.this));
                                        alertMode = false;
                                    }
                                }
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                                onStartup(MapsActivity.this);
                            } else if (marker.getSnippet().contains("\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc")) {
                                getMarkerImages(MapsActivity.this).add(deviceIcon);
                                if (getSignalIcon(MapsActivity.this).isShown()) {
                                    getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                }
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                            } else if (!getDrawer(MapsActivity.this).C(8388613) && !routeActive.booleanValue() && !deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                addButton.setVisibility(View.VISIBLE);
                                getMarkerImages(MapsActivity.this).add(addButton);
                                getMarkerImages(MapsActivity.this).add(alertFab);
                                getMarkerImages(MapsActivity.this).add(alertIcon);
                                getMarkerImages(MapsActivity.this).add(arrowIcon);
                                if (AppState.getDeviceModel().equals("258")) {
                                    getMarkerImages(MapsActivity.this).add(extraIcon);
                                }
                                if (alertStore.hasCarAlert(AppState.getSessionToken())) {
                                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                                } else {
                                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                                }
                                if (getSignalIcon(MapsActivity.this).isShown()) {
                                    getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                }
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));
                            }
                            // The combined view always stops here.
                            return true;
                        }
                        // Single-device mode: the search query is cleared before the tapped car is
                        // handled.
                        helper.setSearchQuery("");
                        // Tapping the current session device: if the marker sits exactly on the
                        // stored coordinates, the signal icon is hidden and the camera counts as
                        // following. Any difference counts as a user move.
                        if (AppState.getSessionToken().equalsIgnoreCase(marker.getTitle())) {
                            if (!(marker.getPosition().latitude == AppState.getLatitude() && marker.getPosition().longitude == AppState.getLongitude().doubleValue())) {
                                etMarkerTitle2 = false;
                            }
                            if (etMarkerTitle2) {
                                getSignalIcon(MapsActivity.this).setVisibility(View.GONE);
                                userMovedCamera = false;
                            } else {
                                getSignalIcon(MapsActivity.this).setVisibility(View.VISIBLE);
                                userMovedCamera = true;
                            }
                            if (!marker.isInfoWindowShown()) {
                                marker.showInfoWindow();
                            }
                            new StringBuilder().append(marker.getTitle()).append("snip-->").append(marker.getSnippet()).append("");
                            CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), getMap(MapsActivity.this).getCameraPosition().zoom);
                            getMap(MapsActivity.this).animateCamera(boundsUpdate);
                            // The address lookup uses the same three conditions as in the combined
                            // view. Both outcomes return true.
                            if (!marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getAccessLevel().intValue() != 0 && AppState.isAddressLookupEnabled()) {
                                addTrackingMarker(MapsActivity.this, "GetAddressCar", null, null, null, null, marker, marker.getPosition().latitude, marker.getPosition().longitude);
                                return true;
                            }
                            return true;
                        }
                        // Tapping a different device selects it in the spinner through
                        // findCarIndex, and the selected text becomes the new session token.
                        getSignalIcon(MapsActivity.this).setVisibility(View.GONE);
                        userMovedCamera = false;
                        deviceSpinner.setSelection(findCarIndex(MapsActivity.this, marker.getTitle()));
                        helper.setSessionToken(deviceSpinner.getSelectedItem().toString());
                        // With search enabled, the refresh timer is stopped, onCarChanged is
                        // notified and the search box shows the new name.
                        if (searchEnabled) {
                            if (timerRunning && refreshTimer != null) {
                                refreshTimer.cancel();
                            }
                            timerRunning = false;
                            onCarChanged(deviceSpinner.getSelectedItem().toString());
                            carSearch.setText(deviceSpinner.getSelectedItem().toString());
                        }
                        if (!marker.isInfoWindowShown()) {
                            marker.showInfoWindow();
                        }
                        new StringBuilder().append(marker.getTitle()).append("snip-->").append(marker.getSnippet()).append("");
                        // The lookup is skipped if the snippet already holds an address, the
                        // access level is 0, or lookup is disabled. Otherwise only the coordinates
                        // are passed, in "GetAnotherNewSelectedCarAddress" mode.
                        if (marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") || AppState.getAccessLevel().intValue() == 0 || !AppState.isAddressLookupEnabled()) {
                            return true;
                        }
                        addTrackingMarker(MapsActivity.this, "GetAnotherNewSelectedCarAddress", null, null, null, null, null, marker.getPosition().latitude, marker.getPosition().longitude);
                        return true;
                    }
                } catch (Exception marker2) {
                    // Any failure shows a fixed long toast. State already written to the helper or
                    // the spinner before the failure is not rolled back.
                    Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0633\u062a\u06af\u0627\u0647", Toast.LENGTH_LONG).show();
                    new StringBuilder().append("E_exceptionOnmarkerClik>>E_ ").append(marker2.getMessage()).append("");
                }
                // Reached for the ignored title and after an exception. The tap is still consumed.
                return true;
            }
        });
    }
}
