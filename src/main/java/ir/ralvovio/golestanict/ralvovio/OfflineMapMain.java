package ir.ralvovio.golestanict.ralvovio;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import base.BaseActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.microsoft.appcenter.analytics.Analytics;
import app.db.AddressResolver;
import app.db.AlarmNotifier;
import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import app.db.NetworkChecker;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import org.json.JSONArray;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Map screen that tracks devices and opens the feature screens from the floating action menu.
 * Screen for the offline map. It refreshes tracker positions from the server in a background task
 * and keeps a local per-tracker history table for each serial.
 * Activity for the offline map screen. Everything is wired up in onCreate, and the whole setup
 * runs inside one try block. If any step throws, the steps after it never run, and only a toast
 * shows the message.
 */
public class OfflineMapMain extends BaseActivity {

    /**
     * onCreate offers every value of this enum, in declaration order, to the progressStates queue.
     */
    public enum ProgressState {
        INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN,
        PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND
    }

    /**
     * Assigned first thing in onCreate, so the catch at the end of onCreate and the permission
     * callback can use it as a toast context even when setup failed partway through.
     */
    public static OfflineMapMain instance;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; onBackPressed exits
     * when the next press comes within 2000 ms of it. Being static, the value outlives this
     * activity instance.
     */
    public static long lastBackPressTime;
    public ImageButton menuButton;
    public ImageButton menuButton2;
    public Polyline routeLayer;
    public Spinner carSpinner;
    public Spinner dateSpinner;
    public DrawerLayout drawerLayout;
    public SharedPreferences userPrefs;
    public SharedPreferences generalPrefs;
    public SharedPreferences cachePrefs;
    /**
     * Seconds left on the refresh countdown, written on every tick; onTrackClick subtracts it from
     * the interval in seconds to learn how long ago the countdown started.
     */
    public long lastRequestTime;
    public double centerLatitude;
    public double centerLongitude;
    public ImageView compassIcon;
    /**
     * Positions of the cars that CarLoadTask placed at real coordinates; CarLoadTask and
     * showDeviceTrack fit the map to the bounding box of this list.
     */
    public List<LatLong> points;
    public String cityName;
    public String mapPath;
    public Long lastUpdateTime;
    public FloatingActionMenu fabMenu;
    /**
     * Names of the active cars only, built by loadCarNames; child screens receive it as the
     * CarName extra, and its length gates several drawer entries.
     */
    public String[] carNames;
    public LinkedList<ProgressState> progressStates;
    /**
     * Active car names, those whose IsActive column is the text 1, collected by loadCarNames; its
     * size decides whether the report, alert and history pickers open.
     */
    public List<String> activeCarList;
    public ImageButton refreshButton;
    public ImageView exitFullScreenButton;
    public ImageView alertIcon;
    public ImageView alertIcon2;
    public ImageView carFollowIcon;
    public LinearLayout bottomPanel;
    public LinearLayout carInfoPanel;
    /**
     * Every car name of the user, with the combined entry at index 0 when more than one car is
     * active; it backs both the spinner and the search box, so its indices are spinner positions.
     */
    public String[] allCarNames;
    /**
     * Markers drawn by the last refresh, one per car; each refresh takes them off the map and
     * empties the list before adding new ones.
     */
    public ArrayList<CarMarker> carMarkers;
    public SharedPreferences alarmPrefs;
    public SharedPreferences alertPrefs;
    public SharedPreferences settingsPrefs;
    public SharedPreferences loginPrefs;
    public SharedPreferences mapPrefs;
    public Animation fadeInAnim;
    public Animation blinkAnimation;
    /**
     * Marker of the device held in AppState, rebuilt by showCarOnMap; tap handlers,
     * showDeviceTrack and the geofence button read it, and clearOverlays resets it to null.
     */
    public CarMarker selectedMarker;
    public Toolbar toolbar;
    public MapView mapView;
    public TextView statusText;
    public TileCache tileCache;
    /**
     * Replaced by each startCountdown call; timerRunning records whether the current one is
     * counting, because CountDownTimer offers no way to ask.
     */
    public CountDownTimer refreshTimer;
    /**
     * Tile layer that renders the offline map file; onStart creates it once and onDestroy removes
     * it from the map and destroys it.
     */
    public TileRendererLayer carsTask;
    public AutoCompleteTextView searchText;
    public ImageButton eraseButton;
    public final Tracker analyticsTracker = null;
    /**
     * True after the user drags the map; while set, showCarOnMap neither toasts nor recenters and
     * CarLoadTask skips fitting the map. showDeviceTrack clears it.
     */
    public boolean isLoading = false;
    /**
     * Mirrors whether refreshTimer is counting. Code that cancels the timer clears it, and each
     * task completion starts a countdown only when it is false, so a completion does not add a
     * second timer beside a running one.
     */
    public boolean timerRunning = false;
    public boolean isRefreshing = false;
    /**
     * Cleared after the first CarInfoTask pass; until then an unchanged own position still takes
     * the full redraw path in CarInfoTask.onPostExecute.
     */
    public Boolean isFirstRun = Boolean.TRUE;
    public final Handler handler = new Handler();
    /**
     * True while the search box replaces the car spinner; toggleSearch flips it and a matching
     * search resets it to false.
     */
    public Boolean isFollowing = Boolean.FALSE;
    public AppState appSettings = new AppState();
    /**
     * Set before another screen opens, so onStop keeps the countdown running and onResume
     * refreshes the data on return; onResume clears it at its end.
     */
    public Boolean autoTrack = Boolean.FALSE;
    /**
     * Starts true, so the first pass of either task skips the server and works from the local
     * database, and networkReceiver ignores broadcasts meanwhile. showCarOnMap and both tasks'
     * onPostExecute set it to false; while it is true showCarOnMap also recenters at zoom 17 on
     * the marker.
     */
    public Boolean busyFlag = Boolean.TRUE;
    /**
     * True in full-screen mode, set by the drawer's full-screen entry and cleared by
     * showInfoPanel; back presses, the drawer slide handler and showCarData consult it.
     */
    public Boolean busyFlag2 = Boolean.FALSE;
    /**
     * Earlier selected markers that showCarOnMap turned into direction points; cleared when
     * showCarData runs or the map is erased.
     */
    public ArrayList<CarMarker> carLayers = new ArrayList<>();
    /**
     * Every marker showCarOnMap has placed, kept so clearOverlays can take them all off the map.
     */
    public ArrayList<CarMarker> allMarkers = new ArrayList<>();
    /**
     * User-placed markers from addMarker and loadAddressMarkers; clearUserMarkers removes their
     * layers.
     */
    public ArrayList<CarMarker> addressMarkers = new ArrayList<>();
    /**
     * Every route line drawRoute adds, so showCarData and clearOverlays can remove them.
     */
    public ArrayList<Polyline> polylineLayers = new ArrayList<>();
    /**
     * Holds the single floating menu; onCreate staggers the menu-button reveal over this list.
     */
    public final List<FloatingActionMenu> fabMenus = new ArrayList<>();
    /**
     * Keys that tie each drawer row map to its text and icon views in the SimpleAdapter built in
     * onCreate.
     */
    private static final String TAG_TITLE = "txt";
    private static final String TAG_ICON = "pic";
    public SharedPreferences appPreferences;
    public SharedPreferences alertPrefs2;
    public SharedPreferences alarmPrefs2;
    /**
     * Epoch seconds of the last photo request, null until the first one; requestPhoto uses it to
     * keep requests more than 20 seconds apart.
     */
    public Long lastRequestTime2;
    /**
     * Set by showCarData so the next showCarOnMap zooms to 17 on the new marker even when busyFlag
     * is already false; showCarOnMap clears it after recentering.
     */
    public boolean recenterPending = false;
    public SharedPreferences preferences;
    public SharedPreferences sharedPreferences;
    public SharedPreferences settingsPreferences;
    public ImageView iconImage;
    public Boolean firstStart;
    public Boolean pendingUpdate;
    /**
     * Provides hasCarAlert and hasVt1000Device, which decide the alert icon image and whether the
     * photo-management button shows.
     */
    public DatabaseHelper databaseHelper;
    public double longMyPos;
    public boolean updateUI = false;
    public String streetName;
    public ImageButton actionButton;
    public SharedPreferences settings;
    public long lastTime;
    public double lastValue;
    public ImageView iconView;
    public Animation buttonAnimation;
    public boolean isLoading2 = false;
    public ImageButton mapButton;
    public String mapFile;
    public long currentTimeHour;
    public ImageButton carHistoryButton;
    public List<LatLong> routePoints;
    public String mapName;
    public boolean routeActive = false;
    /**
     * Handles connectivity broadcasts registered in onStart and switches the screen between online
     * and offline display.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts are ignored while busyFlag is still true, that is before the first
                // data pass has cleared it.
                if (!busyFlag) {
                    if (NetworkChecker.isConnected(OfflineMapMain.this)) {
                        // AppState.getReportEnabled() true marks the offline state set in the else
                        // branch; on reconnecting it is cleared, and the serial list is requested
                        // when AppState holds none yet.
                        if (AppState.getReportEnabled()) {
                            appSettings.setReportEnabled(Boolean.FALSE);
                            if (AppState.getCarSerialsResponse() == null) {
                                appSettings.loadCarSerialsAsync(OfflineMapMain.this);
                            }
                        }
                    } else {
                        // Losing the connection sets the offline state, which CarLoadTask,
                        // onTrackClick, AddressTask and the countdown's finish handler all check.
                        appSettings.setReportEnabled(Boolean.TRUE);
                        Toast.makeText(OfflineMapMain.this,
                                "\u0628\u062f\u0644\u06cc\u0644 \u0639\u062f\u0645 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0635\u0648\u0631\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0628\u0647 \u06a9\u0627\u0631 \u062e\u0648\u062f \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u062f\u0647\u062f.",
                                Toast.LENGTH_SHORT)
                                .show();

                    }
                    // Applies the state either way: offline stops the countdown, online restarts
                    // it.
                    updateStatusDisplay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Finishes this screen and its task affinity when the broadcast that
     * AppState.registerFinishReceiver subscribes it to arrives.
     */
    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first, so a later onRestart skips cancelling the inactivity timer.
            appSettings.setInForeground(Boolean.FALSE);
            // The cast needs the context delivered to onReceive to be an Activity; any other
            // context throws ClassCastException here, and nothing in this receiver catches it.
            Activity activity = (Activity) context;
            // Skips the finish calls when the activity is already finishing.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * Starts the refresh countdown with index as its length in milliseconds; the inner tasks call
     * it with AppState.getRefreshInterval() when timerRunning is false.
     */
    public static void selectFromMenu(OfflineMapMain mainEn, int index) {
        mainEn.startCountdown(index);
    }

    /**
     * Accessor the inner task classes use to reach the map view through this activity.
     */
    public static MapView getMapView(OfflineMapMain mainEn) {
        return mainEn.mapView;
    }

    /**
     * Passes the zoom and the flag for rebuilding the marker text on to showCarOnMap; CarInfoTask
     * calls it after reading the own device's row.
     */
    public static void applyMapZoom(OfflineMapMain mainEn, float zoom, boolean animate) {
        mainEn.showCarOnMap(zoom, animate);
    }

    /**
     * Takes the car markers of the previous refresh off the map and empties the list, so each
     * refresh shows one marker per car.
     */
    public static void prepareCarMarkers(OfflineMapMain mainEn) {
        for (int i = 0; i < mainEn.carMarkers.size(); i++) {
            mainEn.mapView.getLayerManager().getLayers().remove(mainEn.carMarkers.get(i));
        }
        // Clearing after the removal loop keeps the list in step with the layers that are actually
        // on the map.
        mainEn.carMarkers.clear();
    }

    private void showCarToast(CarMarker car) {
        Toast.makeText(this, car.info, Toast.LENGTH_LONG).show();
        Toast.makeText(this, car.info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires selectedMarker to be non-null and its title to resolve through indexOfCar to a
     * valid spinner position.
     */
    private void showSelectedCar() {
        Toast.makeText(this, selectedMarker.info, Toast.LENGTH_LONG).show();
        // The title is looked up in allCarNames, so an unknown title selects position 0.
        carSpinner.setSelection(indexOfCar(selectedMarker.title));

        // Centers on the position held in AppState, which is where showCarOnMap placed this marker
        // when it built it.
        mapView.getModel().mapViewPosition.setCenter(new LatLong(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
    }

    /**
     * Posted through handler.postDelayed from onCreate, so the menu button appears animated once
     * the layout has been shown.
     */
    private void openFabMenu() {
        fabMenu.showMenuButton(true);
    }

    /**
     * Chooses the action by substring of the tapped row's text, which comes from listTitles in
     * onCreate; changing a title there needs the matching check here changed too, and the first
     * matching branch wins.
     */
    private void onDrawerItemClick(AdapterView parent, View itemView, int position, long id) {
        // Closes the drawer before acting, so the next screen or mode starts without it open.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }

        // Settings entry: marks a child screen as showing and sets autoTrack, so onStop keeps the
        // countdown and onResume reloads data on return.
        if (parent.getItemAtPosition(position).toString().contains("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            Intent settings = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(settings);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0641\u0644\u0627\u06cc\u0646")) {
            // Needs at least one active car and a working connection; each missing condition shows
            // its own toast instead.
            if (carNames.length > 0) {
                if (NetworkChecker.isConnected(this)) {
                    appSettings.setAlertShowing(true);
                    autoTrack = true;
                    // The date picker is told which cars to offer, which one to preselect and,
                    // through From, which flow opened it.
                    Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                    reportDate.putExtra("CarName", carNames);
                    // A nonzero signal level preselects the current car; a level of 0 passes
                    // NoActive instead.
                    if (AppState.signalLevel != 0) {
                        reportDate.putExtra("SelectedItem", AppState.getCarName());
                    } else {
                        reportDate.putExtra("SelectedItem", "NoActive");
                    }
                    reportDate.putExtra("From", "GetData");
                    startActivity(reportDate);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    Toast.makeText(this,
                            "\u062c\u0647\u062a \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0627\u06cc\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f.",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this,
                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u0648\u0631\u0627\u062a")) {
            if (carNames.length > 0) {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                // The command list receives the same SelectedItem and CarName extras as the date
                // picker, but no From tag.
                Intent commandList = new Intent(getApplicationContext(), SmsList.class);

                if (AppState.signalLevel != 0) {
                    commandList.putExtra("SelectedItem", AppState.getCarName());
                } else {
                    commandList.putExtra("SelectedItem", "NoActive");
                }
                commandList.putExtra("CarName", carNames);
                startActivity(commandList);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(this,
                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u0645\u062f\u06cc\u0631\u06cc\u062a \u0631\u062f\u06cc\u0627\u0628 \u0647\u0627")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            // The car list screen takes no extras and opens even when no car is active.
            startActivity(new Intent(getApplicationContext(), CarList.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647")) {
            try {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                // The geofence car list receives only the active car names.
                Intent commandList = new Intent(getApplicationContext(), GeoFenceCarsList.class);
                commandList.putExtra("CarName", carNames);
                startActivity(commandList);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(this,
                        "\u062e\u0637\u0627 \u062f\u0631 \u067e\u0631\u062f\u0627\u0632\u0634 \u0627\u0637\u0644\u0627\u0639\u0627\u062a",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0627\u062e\u0637\u0627\u0631 \u0641\u0639\u0627\u0644")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            // The alarm list opens without extras.
            Intent commandList = new Intent(getApplicationContext(), CarsAlarmList.class);
            startActivity(commandList);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString().contains("\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647")) {
            try {
                // Full-screen mode: centers the status text, shows the exit button, hides the info
                // panel, menu button and action bar and sets busyFlag2; showInfoPanel undoes each
                // step.
                statusText.setGravity(Gravity.CENTER);
                exitFullScreenButton.setVisibility(View.VISIBLE);
                carInfoPanel.setVisibility(View.GONE);
                fabMenu.hideMenuButton(true);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                busyFlag2 = true;
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
            }
        } else if (parent.getItemAtPosition(position).toString().contains("\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            // About screen, opened with the same flags and transition as the other child screens.
            Intent call = new Intent(getApplicationContext(), Contact_Us.class);
            startActivity(call);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString().contains("\u062e\u0631\u0648\u062c")) {
            // finishAffinity also finishes the activities below this one that share its affinity,
            // so the app closes.
            finish();
            finishAffinity();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Opens the date picker in the Alert flow when there is at least one active car.
     */
    private void onAlertClick(View view) {
        try {
            if (activeCarList.size() > 0) {
                Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                appSettings.setAlertShowing(true);
                autoTrack = true;
                if (AppState.signalLevel != 0) {
                    reportDate.putExtra("SelectedItem", AppState.getCarName());
                } else {
                    reportDate.putExtra("SelectedItem", "NoActive");
                }
                reportDate.putExtra("CarName", carNames);
                reportDate.putExtra("From", "Alert");
                startActivity(reportDate);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(this,
                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                        Toast.LENGTH_SHORT).show();
            }
            // Reached after either branch, so the menu closes whether or not the picker opened.
            fabMenu.close(true);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this,
                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as onAlertClick, with From set to RportsDetails and the child-screen flags set
     * after the extras.
     */
    private void onReportsClick(View view) {
        try {
            if (activeCarList.size() > 0) {
                Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                if (AppState.signalLevel != 0) {
                    reportDate.putExtra("SelectedItem", AppState.getCarName());
                } else {
                    reportDate.putExtra("SelectedItem", "NoActive");
                }
                reportDate.putExtra("CarName", carNames);
                reportDate.putExtra("From", "RportsDetails");
                appSettings.setAlertShowing(true);
                autoTrack = true;
                startActivity(reportDate);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(this,
                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                        Toast.LENGTH_SHORT).show();
            }
            fabMenu.close(true);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this,
                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                    + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handler of exitFullScreenButton; it only leaves full-screen mode.
     */
    private void onLocateClick(View view) {
        showInfoPanel();
    }

    /**
     * Tapping the search box reopens its suggestion list when it is closed.
     */
    private void onSearchClick(View view) {
        if (!searchText.isPopupShowing()) {
            searchText.showDropDown();
        }
    }

    /**
     * Manual refresh from refreshButton: shows the offline state, or starts the data task for the
     * spinner's car once the throttle allows it.
     */
    private void onTrackClick(View view) {
        try {
            // Offline: the same display as updateStatusDisplay's offline branch, including
            // stopping a running countdown.
            if (AppState.getReportEnabled()) {
                statusText.setTextColor(Color.RED);
                statusText.setText("\u0622\u0641\u0644\u0627\u06cc\u0646");
                statusText.setGravity(Gravity.CENTER);
                refreshButton.setAnimation(null);
                if (this.refreshButton.isShown()) {
                    this.refreshButton.setVisibility(View.GONE);
                }
                if (timerRunning) {
                    refreshTimer.cancel();
                    timerRunning = false;
                }
            } else {
                new StringBuilder().append(AppState.getRefreshInterval()).append("");
                new StringBuilder().append(lastRequestTime).append("");
                // Elapsed time is the interval in seconds minus the seconds left: with a 30000 ms
                // interval and 25 seconds left, 30 - 25 = 5 is refused, while at 18 left 12
                // passes. Intervals of 10 seconds or less cannot pass, since the difference then
                // never exceeds 10.
                if (activeCarList.size() > 0) {
                    // at least 10 seconds between two position requests
                    if ((AppState.getRefreshInterval() / 1000) - this.lastRequestTime > 10L) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                            drawerLayout.closeDrawer(GravityCompat.END);
                        }

                        if (fabMenu.isOpened()) {
                            fabMenu.close(true);
                        }

                        // The spinner choice is copied into AppState first, because the branch
                        // below and the tasks read the car name from there.
                        appSettings.setCarName(carSpinner.getSelectedItem().toString());
                        if (NetworkChecker.isConnected(this)) {
                            try {
                                // The countdown is stopped before the task starts; the task's
                                // completion handlers then see timerRunning false and start a
                                // fresh countdown.
                                timerRunning = false;
                                refreshTimer.cancel();
                                // The combined entry goes to CarLoadTask, any single car to
                                // CarInfoTask.
                                if (AppState.getCarName()
                                        .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                    startDataTask("GetAllInOneGetQuery", true);
                                } else {
                                    startDataTask("GetAllTracker", true);
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        } else {
                            Toast.makeText(this,
                                    "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this,
                                "\u062d\u062f\u0627\u0642\u0644 \u0632\u0645\u0627\u0646 \u062c\u0647\u062a \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u0648\u0642\u0639\u06cc\u062a \u062c\u062f\u06cc\u062f 10 \u062b\u0627\u0646\u06cc\u0647 \u0645\u06cc\u0628\u0627\u0634\u062f",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this,
                            "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062c\u0647\u062a \u0631\u062f\u06cc\u0627\u0628\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "\u062e\u0637\u0627 \u062f\u0631 \u0631\u062f\u06cc\u0627\u0628\u06cc", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The drawer sits at the END edge and onCreate locks it against swipes, so opening it is left
     * to code such as this handler.
     */
    private void onDrawerToggleClick(View view) {
        if (!this.drawerLayout.isDrawerOpen(GravityCompat.END)) {
            this.drawerLayout.openDrawer(GravityCompat.END);
        } else {
            this.drawerLayout.closeDrawer(GravityCompat.END);
        }
    }


    /**
     * Swaps the car spinner and the search box in place; isFollowing tells which one is currently
     * visible.
     */
    private void toggleSearch(final View view) {
        try {
            // Closing the search: the spinner returns, the icon goes back to the search image and
            // the keyboard is hidden.
            if (isFollowing) {
                searchText.setAnimation(fadeInAnim);
                searchText.setVisibility(View.GONE);
                carSpinner.setAnimation(blinkAnimation);
                carSpinner.setVisibility(View.VISIBLE);
                menuButton2.setAnimation(blinkAnimation);
                menuButton2.setBackgroundResource(R.mipmap.search);
                isFollowing = false;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getRootView().getWindowToken(), 0);
            } else {
                // the search box takes the width of the spinner it replaces
                carSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        searchText.getLayoutParams().width = carSpinner.getWidth();
                    }
                });
                // Emptying the text also fires afterTextChanged, which opens the suggestion list
                // 300 ms later.
                searchText.setText("");
                searchText.setAnimation(blinkAnimation);
                searchText.setVisibility(View.VISIBLE);
                carSpinner.setAnimation(fadeInAnim);
                carSpinner.setVisibility(View.GONE);
                menuButton2.setAnimation(fadeInAnim);
                menuButton2.setBackgroundResource(R.mipmap.close);
                // Focus plus the forced keyboard let the user type at once.
                searchText.requestFocus();
                isFollowing = true;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Zooms in only from levels up to 17, so 18, the maximum set in onCreate, is the deepest
     * reached: at 17 it goes to 18, at 18 nothing happens.
     */
    private void zoomInMap(final View view) {
        if (mapView.getModel().mapViewPosition.getZoomLevel() <= 17)
            mapView.getModel().mapViewPosition.zoomIn();
    }

    /**
     * Zooms out only above level 5, the minimum set in onCreate, so 5 is the widest view reached.
     */
    private void zoomOutMap(final View view) {
        if (mapView.getModel().mapViewPosition.getZoomLevel() > 5)
            mapView.getModel().mapViewPosition.zoomOut();
    }

    /**
     * Handler of carFollowIcon: fits all cars for the fixed label or zooms to 17 on the current
     * car, then clears isLoading so automatic recentering resumes.
     */
    private void showDeviceTrack(final View view) {
        try {
            if (AppState.getCarName().equals("همه دستگاه ها")) {
                // The box is built from points, so CarLoadTask must have placed at least one car
                // at a real position; otherwise the catch shows the exception message.
                BoundingBox bounds = new BoundingBox(points);
                Dimension size = mapView.getModel().mapViewDimension.getDimension();
                // zoomForBounds picks the zoom at which the box fits the current view size at this
                // tile size.
                mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(bounds.getCenterPoint(), LatLongUtils.zoomForBounds(size, bounds, mapView.getModel().displayModel.getTileSize())));
            } else {
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                mapView.getModel().mapViewPosition.setCenter(new LatLong(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
            }
            // Hides the exit button, as showInfoPanel does.
            exitFullScreenButton.setVisibility(View.GONE);
            isLoading = false;
            // A null selectedMarker throws here after the map has already moved; the catch shows
            // the exception message.
            selectedMarker.setVisible(true);
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes allCarNames, which may include the combined entry, rather than the active list.
     */
    private void openUserDetails(View view) {
        appSettings.setAlertShowing(true);
        autoTrack = true;
        Intent i = new Intent(getApplicationContext(), UserDetails.class);
        i.putExtra("CarName", allCarNames);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        fabMenu.close(true);
    }

    /**
     * Same flow as openUserDetails, for the user-marker screen.
     */
    private void openUserMarkers(View view) {
        appSettings.setAlertShowing(true);
        autoTrack = true;
        if (fabMenu.isOpened())
            fabMenu.close(true);
        Intent i = new Intent(getApplicationContext(), UserMarkers.class);
        i.putExtra("CarName", allCarNames);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        fabMenu.close(true);
    }

    private void openCarServices(View view) {
        // Only signal level 1 opens the services screen; any other level gets a toast.
        if (AppState.getSignalLevel() == 1) {
            appSettings.setAlertShowing(true);
            autoTrack = true;

            if (fabMenu.isOpened())
                fabMenu.close(true);
            if (carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                Intent localIntent = new Intent(getApplicationContext(), CarServicesOption.class);
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getCarName());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Intent localIntent = new Intent(getApplicationContext(), CarServicesOption.class);
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getCarName());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } else {
            Toast.makeText(this, "امکان فعالسازی سرویس های دوره ای برای دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

        }
    }

    private void openAlertService(View view) {
        // Needs signal level 1 and a single car, since the screen receives just one device serial.
        if (AppState.getSignalLevel() == 1) {
            if (!carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                if (fabMenu.isOpened())
                    fabMenu.close(true);
                Intent localIntent = new Intent(getApplicationContext(), AlertServiceSwitch.class);
                // The serial comes from AppState.getDeviceId(), which showCarData sets from the
                // Serial column.
                localIntent.putExtra("Serial", AppState.getDeviceId());
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                fabMenu.close(true);
            } else {
                Toast.makeText(this, "دستگاه انتخاب شده معتبر نمیابشد", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "امکان فعالسازی اخطارها برای دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestPhoto(View view) {
        try {
            // Throttles photo requests by epoch seconds: the first request goes out at once, later
            // ones only after more than 20 seconds, e.g. with the last at 1000, 1015 is refused
            // and 1021 accepted.
            long dateUTC = Calendar.getInstance().getTimeInMillis() / 1000;
            // at most one photo request every 20 seconds
            if (lastRequestTime2 == null) {
                lastRequestTime2 = dateUTC;
                requestPhotoSms();
            } else {
                new StringBuilder().append(lastRequestTime2).append("");
                new StringBuilder().append(dateUTC).append("");
                if (dateUTC - lastRequestTime2 > 20) {
                    lastRequestTime2 = dateUTC;
                    requestPhotoSms();
                } else {
                    Toast.makeText(this, "حداقل فاصله زمانی بین دو درخواست عکس 20 ثانیه میباشد", Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after either outcome, so the menu closes.
            fabMenu.close(true);
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای عملیات عکسبرداری", Toast.LENGTH_SHORT).show();
            e.getMessage();
        }
    }

    private void openPhotoDatePicker(View view) {
        try {
            // This screen receives the names from getFuelCarNames, not carNames as the history
            // picker does.
            String[] names = getFuelCarNames();
            appSettings.setAlertShowing(true);
            autoTrack = true;
            // Opens the date picker in the Photo flow with the current car preselected when its
            // signal level is nonzero.
            Intent localIntent = new Intent(getApplicationContext(), pickDate.class);
            if (AppState.signalLevel != 0)
                localIntent.putExtra("SelectedItem", AppState.getCarName());
            else
                localIntent.putExtra("SelectedItem", "NoActive");
            localIntent.putExtra("CarName", names);
            localIntent.putExtra("From", "Photo");
            startActivity(localIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "مشکل در اجرای عملیات", Toast.LENGTH_SHORT).show();
        }
        fabMenu.close(true);
    }


    /**
     * History flow of the date picker, gated on at least one active car like onAlertClick.
     */
    private void openHistoryPicker(View view) {
        try {
            if (activeCarList.size() > 0) {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                Intent localIntent = new Intent(getApplicationContext(), pickDate.class);
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getCarName());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                localIntent.putExtra("From", "History");
                startActivity(localIntent);


                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(this, "هیچ دستگاه فعالی در لیست دستگاه ها پیدا نشد", Toast.LENGTH_SHORT).show();
            }
            fabMenu.close(true);
        } catch (Exception localException2) {
            new StringBuilder().append(localException2.getMessage()).append("");
            Toast.makeText(this, "مشکل در اجرای عملیات", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Tap handler of markers placed by addMarker; it only shows their text, without moving the
     * map.
     */
    private void showMarkerSnippet(CarMarker m) {
        Toast.makeText(this, m.info, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks a new user marker title, draws the marker and stores it for the current user; a
     * duplicate or short title gets a toast instead.
     */
    public final void addMarker(String Title, String Description, LatLong p, String Address) {
        try {
            if (analyticsTracker != null) {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("NewMarkerInMainPage").build());
            }
            boolean check = false;
            // Opened in private mode and closed near the end on every path that does not throw.
            SQLiteDatabase DB = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            // Titles are checked only among rows of the current user, whose name is lowercased
            // here and again when rows are inserted.
            Cursor resultSet = DB.rawQuery("SELECT Title FROM " + AppState.markersTable + " WHERE Username = ?",
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            // a title is taken if a stored marker or a car already uses it
            if (resultSet.moveToFirst()) {
                do {
                    String title = resultSet.getString(0);
                    // Comparison ignores case, so Home and home count as the same title.
                    if (title.equalsIgnoreCase(Title)) {
                        check = true;
                        break;
                    }
                } while (resultSet.moveToNext());
                for (String carName : allCarNames) {
                    if (carName.equalsIgnoreCase(Title)) {
                        check = true;
                        break;
                    }
                }
            }
            resultSet.close();
            if (check == false) {
                // Titles need at least three characters: ab is refused, abc accepted.
                if (Title.length() > 2) {
                    Bitmap icon = AndroidGraphicFactory.convertToBitmap(this.getResources().getDrawable(R.mipmap.marker_icon1), null);
                    // Mapsforge bitmaps are reference counted; the extra count keeps this one from
                    // being recycled while the marker draws it.
                    icon.incrementRefCount();
                    LatLong point = new LatLong(p.latitude, p.longitude);
                    final CarMarker marker = new CarMarker(point, icon, 0, -icon.getHeight() / 2, 0f);
                    marker.title = Title;
                    // The info text is the description, a newline and the address.
                    marker.info = Description + "\nآدرس: " + Address;
                    mapView.getLayerManager().getLayers().add(marker);
                    addressMarkers.add(marker);
                    marker.setOnTapListener(() -> showMarkerSnippet(marker));
                    Calendar c = Calendar.getInstance(TimeZone.getDefault());
                    // The stored date is epoch seconds, which do not depend on the calendar's time
                    // zone.
                    long dateUTC = c.getTimeInMillis() / 1000;
                    new StringBuilder().append(dateUTC).append("");
                    // The Icon column is written as the constant '0'; the other values are bound
                    // in the order of the column list.
                    String sql = "INSERT INTO " +
                            AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) VALUES (?,?,?,?,?,?,'0',?)";
                    new StringBuilder().append(sql).append("");
                    // An insert failure is swallowed, so the marker stays drawn without a stored
                    // row.
                    try {
                        DB.execSQL(sql, new Object[]{
                                String.valueOf(p.latitude), String.valueOf(p.longitude),
                                userPrefs.getString("UserName", "demo").toLowerCase(),
                                Address, Title, Description,
                                String.valueOf(dateUTC)});
                    } catch (Exception e) {
                        new StringBuilder().append(e.getMessage()).append("");
                    }
                } else {
                    Toast.makeText(this, "عنوان وارد شده صحیح نمیباشد", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "عنوان وارد شده قبلا ثبت شده است", Toast.LENGTH_SHORT).show();
            }
            // Closed after both the save path and the refusal toasts.
            DB.close();
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای عملیات علامتگذاری", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Builds the icon animation the floating menu plays when it toggles; the menu runs the set,
     * this method only configures it.
     */
    public final void animateMenuIcon() {

        AnimatorSet set = new AnimatorSet();

        // Shrink phase: both axes go from full size to 20 percent.
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        // Grow phase: both axes return from 20 percent to full size.
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        // The shrink takes 50 ms and the grow 150 ms, so one toggle lasts about 200 ms.
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // swap the icon when the grow-back animation starts
        scaleInX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // When the grow starts the menu state has already changed, so an open menu gets
                // the close icon and a closed one the menu icon.
                fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.mipmap.ic_close : R.mipmap.ic_menu);
            }
        });

        // X and Y scale together in each phase, and the grow waits for the shrink to end.
        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Overshoot tension 2 lets the grow pass full size briefly before settling.
        set.setInterpolator(new OvershootInterpolator(2));

        // The menu keeps this set and plays it on every toggle.
        fabMenu.setIconToggleAnimatorSet(set);
    }


    /**
     * Sends the current device serial and search filter to the server and ignores the reply;
     * showCarOnMap starts it when getCurrentUserName() returns 0.
     */
    public class SerialCheckTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... Queryts) {
            try {
                // A missing filter becomes the text null, because URLEncoder.encode throws on a
                // null string.
                if (AppState.getCarSearchFilter() == null) {
                    appSettings.setCarSearchFilter("null");
                }

                // Both values are URL-encoded; the response is discarded and failures are
                // swallowed.
                AppState.httpGet("Unvalid303Serial/Unvalid303Serial?Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") + "&UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") + "&", OfflineMapMain.this, false, 2500);
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }


    /**
     * Spinner and search adapter whose drop-down rows are inflated with the theme that the
     * ThemedSpinnerAdapter helper supplies.
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String>
            implements ThemedSpinnerAdapter {
        public final ThemedSpinnerAdapter.Helper mThemedHelper;

        public ThemedArrayAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);

            // The helper starts from the given context's theme; the spinner may replace it through
            // setDropDownViewTheme.
            mThemedHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text is replaced.
            if (convertView == null) {
                final LayoutInflater inflater = mThemedHelper.getDropDownViewInflater();
                // Rows use the activated list item layout, so the current choice can be
                // highlighted.
                convertView = inflater.inflate(
                        android.R.layout.simple_list_item_activated_1, parent, false);
            }

            final TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return convertView;
        }


        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mThemedHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mThemedHelper.setDropDownViewTheme(theme);
        }
    }


    /**
     * Draws a stroked line through the given points at the given width and adds it as a map layer.
     * Each call replaces routeLayer, but every line drawn is kept in polylineLayers.
     */
    public Polyline drawRoute(List<LatLong> geoPoints, float zoomFactor2) {

        // A new paint per call, stroke only, so each line keeps its own width.
        Paint stroke = AndroidGraphicFactory.INSTANCE.createPaint();
        stroke.setStyle(Style.STROKE);
        stroke.setColor(Color.parseColor("#772F4198"));
        // Width comes from the caller; CarInfoTask passes 5.
        stroke.setStrokeWidth(zoomFactor2);
        routeLayer = new Polyline(stroke, AndroidGraphicFactory.INSTANCE);
        // Points are copied in order; two points give one straight segment.
        routeLayer.getLatLongs().addAll(geoPoints);

        mapView.getLayerManager().getLayers().add(routeLayer);
        // Redrawing shows the new line without waiting for the next map move.
        mapView.getLayerManager().redrawLayers();
        polylineLayers.add(routeLayer);
        return routeLayer;
    }

    /**
     * Draws the marker for the device held in AppState, then recenters the map as the flags demand
     * and starts the countdown. When none of the error cases applies, showDetails true rebuilds
     * the marker with a full status text, while false only moves the existing marker to the top of
     * the layers.
     */
    public final void showCarOnMap(float zoomLevel, boolean showDetails) {
        try {
            LatLng position = new LatLng(AppState.getCurrentLatitude(), AppState.getCurrentLongitude());
            // Mileage, ignition, alarm and time texts come from AppState helpers; the report date
            // is epoch seconds stored as text.
            String mileage = appSettings.trimLastThree(AppState.getMileage());
            String engineState = appSettings.describeIgnition(AppState.getEngineState());
            float heading = AppState.getHeading();
            String serialState = AppState.getCurrentUserName();
            String alarm = appSettings.describeStatusCode(AppState.getAlarmState());
            String reportTime = appSettings.formatTimestamp(Long.parseLong(AppState.getReportDate()));
            // Current epoch seconds, compared with the report date below.
            long now = Calendar.getInstance().getTimeInMillis() / 1000L;
            // Icon by speed and engine state; battery and alarm states take precedence,
            // and a report older than a day or an inactive device shows as out of service.
            int movingIcon = Integer.parseInt(AppState.getSpeed()) >= 5
                    ? R.mipmap.cargreen
                    : engineState.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")
                    ? R.mipmap.carblue
                    : R.mipmap.cardark;
            // Later checks override earlier ones: speed 12 picks cargreen, a battery level other
            // than 0 turns it into caryellow, an alarm other than 0 into carred, and a report
            // 90000 seconds old, being over 86400, into carout.
            int batteryIcon = !AppState.getBatteryLevel().equals("0") ? R.mipmap.caryellow : movingIcon;
            int alarmIcon = !AppState.getAlarmState().equals("0") ? R.mipmap.carred : batteryIcon;
            int icon = now - Long.parseLong(AppState.getReportDate()) > 86400L || AppState.getSignalLevel().intValue() == 0
                    ? R.mipmap.carout : alarmIcon;
            // Bitmap of the chosen icon, shared by whichever branch below builds a marker.
            Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(icon), null);
            // showCarData stores the IsValid303Serial column through setCurrentUserName; the value
            // 0 selects this branch.
            if (serialState.equalsIgnoreCase("0")) {
                // The device serial is not registered for this company
                if (selectedMarker != null) {
                    mapView.getLayerManager().getLayers().remove(selectedMarker);
                }
                // Starts the background serial report; the marker below is drawn at 0,0 with its
                // explanation text.
                new SerialCheckTask().execute(new String[0]);
                CarMarker invalidMarker = new CarMarker(new LatLong(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                invalidMarker.title = AppState.getCarName();
                invalidMarker.info = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                mapView.getLayerManager().getLayers().add(invalidMarker);
            } else if (AppState.getSignalLevel().intValue() == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                // The device's credit has expired
                String expiredMessage = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: "
                        + appSettings.formatTimestamp(AppState.getExpireTime())
                        + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc  \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                // The previous marker leaves the map before the replacement is added, so one
                // marker per device stays visible.
                if (selectedMarker != null) {
                    mapView.getLayerManager().getLayers().remove(selectedMarker);
                }
                // Placed at 0,0, with a text that includes the formatted expiry time.
                selectedMarker = new CarMarker(new LatLong(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                selectedMarker.title = AppState.getCarName();
                selectedMarker.info = expiredMessage;
                mapView.getLayerManager().getLayers().add(selectedMarker);
            } else if (AppState.getCurrentLatitude() == 0.0 && AppState.getCurrentLongitude().doubleValue() == 0.0
                    && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                // The device has never reported a position
                if (selectedMarker != null) {
                    mapView.getLayerManager().getLayers().remove(selectedMarker);
                }
                selectedMarker = new CarMarker(new LatLong(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                selectedMarker.title = AppState.getCarName();
                selectedMarker.info = "\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc \u0627\u0632 \u0631\u062f\u06cc\u0627\u0628 \u0628\u0647 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u0634\u0631\u06a9\u062a \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                mapView.getLayerManager().getLayers().add(selectedMarker);
            } else if (showDetails) {
                String deviceName = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + AppState.getCarName();
                String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + reportTime;
                String speedLine = "\u0633\u0631\u0639\u062a: " + AppState.getSpeed()
                        + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileage
                        + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarm;
                String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + engineState;
                String details;
                // Only these four model codes take the battery layout; every other model shows the
                // ignition state line.
                if (!AppState.getDeviceModel().equalsIgnoreCase("WT5") && !AppState.getDeviceModel().equalsIgnoreCase("AS4")
                        && !AppState.getDeviceModel().equalsIgnoreCase("AS5") && !AppState.getDeviceModel().equalsIgnoreCase("AS3")) {
                    details = !AppState.getAlarmState().equals("0") ? deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n" + alarmLine
                            : deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                } else {
                    // These models report a battery level
                    String battery = appSettings.mapToPercent(AppState.getBatteryLevel());
                    String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: " + battery;
                    if (!AppState.getAlarmState().equals("0")) {
                        // A battery text of 0 drops the battery line altogether.
                        if (battery.equals("0")) {
                            details = deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                        } else {
                            details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                            // Any battery text containing 20 adds one more warning line at the
                            // end.
                            if (battery.contains("20")) {
                                details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine
                                        + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                            }
                        }
                    } else if (battery.equals("0")) {
                        details = deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                    } else {
                        details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                        if (battery.contains("20")) {
                            details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                    + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                        }
                    }
                }
                // The previous marker is either kept as a direction point or removed before the
                // new one is added.
                if (selectedMarker != null) {
                    // Both coordinates must differ from the previous ones: a move that changes
                    // only the longitude counts as no move and removes the old marker.
                    if (!AppState.getPreviousLatitude().equals(AppState.getCurrentLatitude()) && !AppState.getCurrentLongitude().equals(AppState.getPreviousLongitude())) {
                        new StringBuilder().append(AppState.getCarName()).append("");
                        new StringBuilder().append(AppState.getUpdatedCarName()).append("");
                        // CarInfoTask sets this name after its call into this method, so the value
                        // belongs to the previous pass; matching names mean the same car moved.
                        if (AppState.getCarName().equals(AppState.getUpdatedCarName())) {
                            // Same car moved: keep the previous marker as a direction trail point
                            appSettings.setPreviousHeading(heading);
                            Bitmap directionBitmap = AndroidGraphicFactory.convertToBitmap(getResources()
                                    .getDrawable(R.mipmap.direction_down),
                                    null);
                            // Each converted bitmap gets its own extra reference before the old
                            // marker keeps it.
                            directionBitmap.incrementRefCount();
                            selectedMarker.setHorizontalOffset(0);
                            selectedMarker.setVerticalOffset(5);
                            selectedMarker.setBitmap(directionBitmap);
                            // The old marker stays on the map with the direction image and is
                            // tracked in carLayers so showCarData and clearOverlays can remove it.
                            carLayers.add(selectedMarker);
                        } else {
                            mapView.getLayerManager().getLayers().remove(selectedMarker);
                        }
                    } else {
                        mapView.getLayerManager().getLayers().remove(selectedMarker);
                    }
                }
                // Position and heading both come from AppState, passed along with the bitmap.
                selectedMarker = new CarMarker(new LatLong(position.latitude, position.longitude), markerBitmap, 0, -markerBitmap.getHeight() / 2, heading);
                selectedMarker.title = AppState.getCarName();
                selectedMarker.info = details;
                // Offsets are set to 0 and 5 through the marker's setters after construction.
                selectedMarker.setHorizontalOffset(0);
                selectedMarker.setVerticalOffset(5);
                mapView.getLayerManager().getLayers().add(selectedMarker);
                // Tapping shows the text again, selects the car in the spinner and centers the map
                // on it.
                selectedMarker.setOnTapListener(() -> showSelectedCar());
                if (!isLoading) {
                    // While the user is dragging, the new text is not toasted.
                    Toast.makeText(this, selectedMarker.info, Toast.LENGTH_LONG).show();
                }
            } else {
                // Without details the same marker is removed and added again, moving it to the end
                // of the layer list so it draws above the others.
                mapView.getLayerManager().getLayers().remove(selectedMarker);
                mapView.getLayerManager().getLayers().add(selectedMarker);
            }
            // Recorded so clearOverlays can remove it later.
            allMarkers.add(selectedMarker);
            // With busyFlag and recenterPending both false, the map follows the car only for
            // detailed updates while the user is not dragging; otherwise it zooms to 17 on the
            // marker and clears both flags.
            if (!busyFlag && !recenterPending) {
                if (showDetails && !isLoading) {
                    // Zoom arrives as a float and is truncated to a byte level, e.g. 16.8 becomes
                    // 16.
                    mapView.getModel().mapViewPosition.setZoomLevel((byte) (int) zoomLevel);
                    mapView.getModel().mapViewPosition.setCenter(new LatLong(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
                }
            } else {
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                mapView.getModel().mapViewPosition.setCenter(selectedMarker.getLatLong());
                busyFlag = Boolean.FALSE;
                recenterPending = false;
            }
            // Starts the countdown when nothing is counting, so the refresh cycle continues after
            // each display.
            if (!timerRunning) {
                startCountdown(AppState.getRefreshInterval());
                timerRunning = true;
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Leaves full-screen mode and shows the info panel, menu and action bar again.
     */
    public final void showInfoPanel() {
        try {

            exitFullScreenButton.setVisibility(View.GONE);

            carInfoPanel.setVisibility(View.VISIBLE);
            // The photo icon shows only for devices whose type code is 258, the code
            // getFuelCarNames also filters on.
            if (AppState.getNteType().equals("258")) {
                alertIcon2.setVisibility(View.VISIBLE);
            } else {
                alertIcon2.setVisibility(View.GONE);
            }
            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.showMenuButton(true);
            getSupportActionBar().show();
            // The status text returns to start-aligned, vertically centered layout.
            statusText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            busyFlag2 = Boolean.FALSE;
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Returns the position of query in allCarNames ignoring case, or 0 when it is missing: with
     * names A, B, C, the query b gives 1 and D gives 0, which selects the first entry.
     */
    public final int indexOfCar(String query) {
        int x = 0;
        try {
            for (int i = 0; i < allCarNames.length; i++) {
                if (allCarNames[i].equalsIgnoreCase(query)) {
                    x = i;
                    break;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show();
        }
        return x;
    }


    /**
     * Refresh step run by the countdown's finish handler: starts the task for the spinner's car,
     * then marks the countdown stopped.
     */
    public final void carRefresh() {
        if (NetworkChecker.isConnected(this)) {
            try {
                // The car name is read from the spinner at every refresh.
                appSettings.setCarName(carSpinner.getSelectedItem().toString());
                if (AppState.getCarName().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                    startDataTask("GetAllInOneGetQuery", true);
                } else {
                    startDataTask("GetAllTracker", true);
                }
            } catch (Exception ex) {
                ex.getMessage();
                if (analyticsTracker != null) {
                    analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Error").setAction("E_AT_GetAllTracker").build());
                }
            }
        } else {
            Toast.makeText(this, "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
        }
        // The task's handlers run on the main thread after this method returns, so they find
        // timerRunning false and start the next countdown.
        refreshTimer.cancel();
        timerRunning = false;
    }

    /**
     * Builds the spinner names from the car table for the current user and collects the active
     * ones.
     */
    public final void loadCarNames() {
        try {
            activeCarList = new ArrayList<>();
            SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor cursor = database.rawQuery("SELECT CarName,IsActive FROM " + AppState.carTableName + " WHERE UserName = ?",
                    new String[]{userPrefs.getString("UserName", "demo")});
            Cursor activeCursor = database.rawQuery("SELECT IsActive FROM " + AppState.carTableName
                    + " WHERE IsActive = 1 AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            // Stores the number of all the user's cars, active or not.
            appSettings.setCarCount(cursor.getCount());
            int index;
            // With more than one active car the list starts with an "all devices" entry
            if (activeCursor.getCount() > 1) {
                // Example: 3 rows with 2 active give an array of 4 with the combined entry first
                // and the rows at 1 to 3; with 1 active the array has 3 slots and starts with the
                // first row.
                allCarNames = new String[cursor.getCount() + 1];
                allCarNames[0] = "\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627";
                index = 1;
            } else {
                allCarNames = new String[cursor.getCount()];
                index = 0;
            }
            if (cursor.moveToFirst()) {
                do {
                    // IsActive is compared as the text 1.
                    if (cursor.getString(1).equals("1")) {
                        activeCarList.add(cursor.getString(0));
                    }
                    allCarNames[index] = cursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(allCarNames[index]);
                    index++;
                } while (cursor.moveToNext());
            }
            activeCursor.close();
            cursor.close();
            database.close();
            // Active names become carNames, which the child screens receive.
            carNames = activeCarList.toArray(new String[activeCarList.size()]);
            // The toolbar's context gives both adapters the toolbar's theme.
            carSpinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), allCarNames));
            searchText.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), allCarNames));
            ArrayList<String> list = new ArrayList<>(Arrays.asList(allCarNames));
            // AppState receives the same list, combined entry included.
            appSettings.setCarNames(list);
            ViewGroup.LayoutParams layoutParams = carSpinner.getLayoutParams();
            layoutParams.width--;
            carSpinner.setLayoutParams(layoutParams);
            // Selects the first entry and copies it into AppState as the current car.
            carSpinner.setSelection(0);
            appSettings.setCarName(carSpinner.getSelectedItem().toString());
        } catch (Exception e) {
            new StringBuilder().append("error get array-->").append(e.getMessage());
        }
    }

    /**
     * Returns the names of the user's cars with Ntetype 258; it returns null when the query fails
     * before the array exists, and an empty array when no row matches.
     */
    public final String[] getFuelCarNames() {
        String[] names = null;
        try {
            SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor cursor = database.rawQuery("SELECT CarName FROM " + AppState.carTableName
                    + " WHERE Ntetype = '258' AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            names = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    names[index] = cursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(names[index]);
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            new StringBuilder().append("error get array-->").append(e.getMessage());
        }
        return names;
    }


    /**
     * Starts a new task for mode: AddressNewMarker runs AddressTask, GetAllInOneGetQuery runs
     * CarLoadTask and GetAllTracker runs CarInfoTask; any other text starts nothing. b reaches the
     * car tasks as their first parameter.
     */
    public final void startDataTask(String mode, boolean b) {
        try{
            final CarLoadTask loadTask = new CarLoadTask();
            final CarInfoTask infoTask = new CarInfoTask();
            final AddressTask geocodeTask = new AddressTask();
            if (geocodeTask.getStatus() == AsyncTask.Status.RUNNING) {
                geocodeTask.self.onCancelled("10");
            }
            if (infoTask.getStatus() == AsyncTask.Status.RUNNING) {
                infoTask.nextTask.onCancelled("10");
            }
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.task.onCancelled("10");
            }
            // A switch on a String compares with equals, so the mode must match exactly, case
            // included.
            switch (mode) {
                case "AddressNewMarker":
                    geocodeTask.execute();
                    break;
                case "GetAllInOneGetQuery":
                    loadTask.execute(b);
                    break;
                case "GetAllTracker":
                    infoTask.execute(b);
                    break;
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Registers networkReceiver for connectivity changes; onStart calls it and onDestroy undoes it
     * through unregisterConnectivityReceiver.
     */
    public final void registerConnectivityReceiver() {
        try{
            final IntentFilter filter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkReceiver, filter);
        }catch(IllegalArgumentException e){
            e.getMessage();
        }catch (Exception e){
            e.getMessage();
        }
    }

    /**
     * Shows one car: drops old route lines when the car changes and drops trail points, copies the
     * car's stored row into AppState, then recenters on it or fetches fresh data.
     */
    public void showCarData(@NonNull final String s) {
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            }
            // Makes the next showCarOnMap zoom to 17 on this car's marker.
            recenterPending = Boolean.TRUE;
            // Route lines stay when the same car is shown again, so its track continues.
            if (!AppState.getCarName().equalsIgnoreCase(s) && polylineLayers != null) {
                for (int j = 0; j < polylineLayers.size(); j++) {
                    mapView.getLayerManager().getLayers().remove(polylineLayers.get(j));
                }
                polylineLayers.clear();
            }
            if (carLayers != null) {
                for (int k = 0; k < carLayers.size(); k++) {
                    mapView.getLayerManager().getLayers().remove(carLayers.get(k));
                }
                carLayers.clear();
            }
            // The database and cursor are closed only inside the marker branch; when markers or
            // selectedMarker is null, both stay open and the tracker list is requested again.
            final SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // Column indices differ from CarLoadTask's query, which starts with CarName: here 0 is
            // Serial, 16 IsActive, 17 ExpireTime and 18 IsValid303Serial.
            @SuppressLint("Recycle") final Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{s});
            if (rawQuery.moveToFirst()) {
                // Each setter stores one column in AppState; IsActive becomes the signal level,
                // OwnerTel goes to setLastAngle and IsValid303Serial to setCurrentUserName, which
                // showCarOnMap checks.
                appSettings.setDeviceId(rawQuery.getString(0));
                appSettings.setCurrentLatitude(Double.parseDouble(rawQuery.getString(1)));
                appSettings.setCurrentLongitude(Double.valueOf(rawQuery.getString(2)));
                appSettings.setReportDate(rawQuery.getString(3));
                appSettings.setSpeed(rawQuery.getString(4));
                appSettings.setHeading(Float.parseFloat(rawQuery.getString(5)));
                appSettings.setMileage(rawQuery.getString(6));
                appSettings.setAlarmState(rawQuery.getString(7));
                appSettings.setEngineState(rawQuery.getString(8));
                appSettings.setBatteryLevel(rawQuery.getString(9));
                appSettings.setTrackerSim(rawQuery.getString(10));
                appSettings.setNteType(rawQuery.getString(11));
                appSettings.setOwnerName(rawQuery.getString(12));
                appSettings.setLastAngle(rawQuery.getString(13));
                appSettings.setOwnerAddress(rawQuery.getString(14));
                appSettings.setRemark(rawQuery.getString(15));
                // Parsing needs numeric text; a non-number throws and the catches end the method.
                appSettings.setSignalLevel(Integer.parseInt(rawQuery.getString(16)));
                appSettings.setExpireTime(Long.valueOf(rawQuery.getString(17)));
                appSettings.setCurrentUserName(rawQuery.getString(18));
                appSettings.setCarName(s);
                new StringBuilder().append("serialLastLocation -->").append(AppState.getDeviceId());
                new StringBuilder().append("setValid303Serials -->").append(rawQuery.getString(18));
            }
            // With markers already drawn the stored row is enough; before the first draw the
            // method asks the server through CarInfoTask instead.
            if (carMarkers != null && selectedMarker != null) {
                // Reads IsActive again, so the row must exist; an expired device of a real user is
                // shown at 0,0 with no heading.
                if (Integer.parseInt(rawQuery.getString(16)) == 0 &&!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    appSettings.setCurrentLatitude(0.0);
                    appSettings.setCurrentLongitude(0.0);
                    appSettings.setHeading(0.0f);
                }
                rawQuery.close();
                openOrCreateDatabase.close();
                // Expired devices hide the alert, services and photo icons.
                if (AppState.getSignalLevel().intValue() == 0) {
                    alertIcon.setVisibility(View.GONE);
                    compassIcon.setVisibility(View.GONE);
                    alertIcon2.setVisibility(View.GONE);
                } else {
                    compassIcon.setVisibility(View.VISIBLE);
                    // Icons are updated only while the drawer is closed and full-screen mode is
                    // off.
                    if (!drawerLayout.isDrawerOpen(GravityCompat.END) &&!busyFlag2) {
                        if (AppState.getNteType().equals("258")) {
                            alertIcon2.setVisibility(View.VISIBLE);
                        } else {
                            alertIcon2.setVisibility(View.GONE);
                        }
                        // The alert icon's image shows whether hasCarAlert finds an alert for this
                        // car.
                        if (databaseHelper.hasCarAlert(s)) {
                            alertIcon.setBackgroundResource(ir.ralvovio.golestanict.ralvovio.R.mipmap.alerton);
                        } else {
                            alertIcon.setBackgroundResource( ir.ralvovio.golestanict.ralvovio.R.mipmap.alertoff);
                        }
                        if (!alertIcon.isShown()) {
                            alertIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Keeps the current zoom and moves the center to the car's stored position.
                mapView.getModel().mapViewPosition.setZoomLevel(mapView.getModel().mapViewPosition.getZoomLevel());
                mapView.getModel().mapViewPosition.setCenter(new LatLong(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
                if (!timerRunning) {
                    startCountdown(AppState.getRefreshInterval());
                    timerRunning = true;
                }
            } else {
                // No markers yet: the countdown stops and CarInfoTask fetches, and its completion
                // starts the countdown again.
                if (timerRunning) {
                    refreshTimer.cancel();
                    timerRunning = false;
                }
                startDataTask("GetAllTracker", true);
            }
            new StringBuilder().append(AppState.getNteType()).append("");
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
            e.getMessage();
        } catch (RuntimeException e2) {
            e2.getMessage();
        } catch (Exception e3) {
            e3.getMessage();
        }
    }

    /**
     * Sends message as one SMS to number and reports the send and delivery results with toasts.
     */
    public void sendSmsWithStatus(String number, String message) {
        try {
            final SmsManager smsManager = SmsManager.getDefault();
            final int size = smsManager.divideMessage(message).size();
            new StringBuilder().append("Message Count: ").append(size);
            final ArrayList list = new ArrayList();
            final ArrayList list2 = new ArrayList();
            // Recent Android releases require a mutability flag on every PendingIntent; both use
            // request code 0 but different actions, so they stay distinct.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
            for (int i = 0; i < size; i++) {
                list2.add(pendingIntent);
                list.add(pendingIntent2);
            }
            // A new pair of receivers is registered on every call; each one unregisters itself when
            // its result arrives.
            registerReceiver( new BroadcastReceiver() {
                // Each receiver handles one result and unregisters itself, so receivers that
                // already fired do not pile up across sends.
                public void onReceive(final Context context, final Intent intent) {
                    unregisterReceiver(this);
                    final int resultCode = getResultCode();
                    // -1 is Activity.RESULT_OK; codes 1 to 4 are SmsManager's generic failure,
                    // radio off, null PDU and no service results, and any other code shows
                    // nothing.
                    if (resultCode != -1) {
                        switch (resultCode) {
                            case 1:
                                Toast.makeText(getBaseContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(getBaseContext(), "سیم کارت غیرفعال است", Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getBaseContext(), "خطای نامعلوم", Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getBaseContext(), "عدم وجود سیگنال", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        return;
                    }
                    Toast.makeText(getBaseContext(), "دستور ارسال شد.", Toast.LENGTH_SHORT).show();
                }
            }, new IntentFilter("SMS_SENT"));
            registerReceiver( new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    unregisterReceiver(this);
                    final int resultCode = getResultCode();
                    // Delivery reports RESULT_OK (-1) on success and RESULT_CANCELED (0) when not
                    // delivered; other codes are ignored.
                    if (resultCode == -1) {
                        Toast.makeText(getBaseContext(), "دستور عکسبرداری توسط ردیاب دریافت شد", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (resultCode == 0) {
                        Toast.makeText(getBaseContext(), "دستور به دستگاه نرسید", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED"));
            // Sent as a single message with both PendingIntents attached.
            smsManager.sendTextMessage(number, null, message, pendingIntent, pendingIntent2);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Matching ignores case; a null allCarNames list or a null entry is caught and reported as
     * a processing error, returning false.
     */
    public final boolean isAllowedNumber(String number) {
        try{
            // The text is compared against allCarNames; onTextChanged uses a match to select that
            // car.
            for (String s : allCarNames) {
                if (s.equalsIgnoreCase(number)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, "مشکل در پردازش", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Redraws the current user's stored markers from the markers table.
     */
    public final void loadAddressMarkers() {
        try{
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Lat,Lon,Title,Description,Username,Address from " + AppState.markersTable + " WHERE Username = ?", new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            if (rawQuery.moveToFirst()) {
                // One bitmap with a single extra reference serves every restored marker.
                @SuppressLint("UseCompatLoadingForDrawables") Bitmap fromDrawable = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.mipmap.marker_icon1), null);
                fromDrawable.incrementRefCount();
                do {
                    // Lat and Lon were stored as text by addMarker and are parsed back; a
                    // non-numeric value throws and stops the restore with a toast.
                    CarMarker marker = new CarMarker(new LatLong(Double.parseDouble(rawQuery.getString(0)), Double.parseDouble(rawQuery.getString(1))), fromDrawable, 0, -fromDrawable.getHeight() / 2, 0.0f);
                    marker.title = rawQuery.getString(2);
                    marker.info = rawQuery.getString(3) + "\nآدرس: " + rawQuery.getString(5);
                    mapView.getLayerManager().getLayers().add(marker);
                    addressMarkers.add(marker);
                    // Tapping a restored marker also centers the map, unlike markers added through
                    // addMarker.
                    marker.setOnTapListener(() -> OfflineMapMain.this.showMarkerInfo(marker));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
            openOrCreateDatabase.close();
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, "مشکل در عملیات بازگردانی علامت ها", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the status line and countdown between offline and online according to
     * AppState.getReportEnabled().
     */
    public final void updateStatusDisplay() {
        if (AppState.getReportEnabled()) {
            // -65536 is the ARGB value of Color.RED and gravity 17 is Gravity.CENTER, matching
            // onTrackClick's offline display.
            statusText.setTextColor(-65536);
            statusText.setText("آفلاین");
            statusText.setGravity(17);
            refreshButton.setAnimation(null);
            if (refreshButton.isShown()) {
                refreshButton.setVisibility(View.GONE);
            }
            if (timerRunning) {
                refreshTimer.cancel();
                timerRunning = false;
            }
        } else {
            // -16777216 is Color.BLACK and 8388627 is Gravity.START | Gravity.CENTER_VERTICAL.
            statusText.setTextColor(-16777216);
            statusText.setGravity(8388627);
            // The refresh button shows for every interval setting other than 2.
            if (!generalPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
                refreshButton.setVisibility(View.VISIBLE);
            }
            // A running countdown is cancelled first, so restarting does not leave two timers
            // counting.
            if (timerRunning) {
                refreshTimer.cancel();
                startCountdown(AppState.getRefreshInterval());
            } else {
                startCountdown(AppState.getRefreshInterval());
            }
            timerRunning = true;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    public void unregisterConnectivityReceiver() {
        try{
            this.unregisterReceiver(this.networkReceiver);
        } catch (IllegalArgumentException ignore){
            ignore.printStackTrace();
        }
    }

    /**
     * Starts a countdown of millisecond length that shows the seconds left every second and
     * refreshes when it ends; an interval of 0 in AppState disables it instead.
     */
    public final void startCountdown(int millisecond) {
        try {
            // The check reads AppState's interval while the timer length is the argument; every
            // caller in this class passes that same interval.
            if (AppState.getRefreshInterval() != 0) {
                statusText.setTextColor(-16777216);
                refreshTimer = new CountDownTimer(millisecond, 1000L) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onFinish() {
                        // If the connection was lost meanwhile, the display switches to offline
                        // and no refresh starts.
                        if (AppState.getReportEnabled()) {
                            statusText.setTextColor(-65536);
                            statusText.setText("آفلاین");
                            statusText.setGravity(17);
                            refreshButton.setAnimation(null);
                            if (refreshButton.isShown()) {
                                refreshButton.setVisibility(View.GONE);
                            }
                            if (timerRunning) {
                                refreshTimer.cancel();
                                timerRunning = false;
                            }
                        } else {
                            // Otherwise the refresh runs and timerRunning is cleared, letting the
                            // task's completion start the next countdown.
                            carRefresh();
                            timerRunning = false;
                        }
                    }

                    @Override
                    public void onTick(long j) {
                        // Ticks report milliseconds left; integer division shows whole seconds,
                        // e.g. 29500 ms gives 29.
                        final long n2 = (j / 1000L);
                        statusText.setText(String.valueOf(n2));
                        // Stored for onTrackClick's throttle.
                        lastRequestTime = n2;
                        String.valueOf(n2);
                    }
                }.start();
            } else {
                // Interval 0: any running countdown stops and the status shows the disabled text
                // in red.
                if (timerRunning) {
                    refreshTimer.cancel();
                    timerRunning = false;
                }
                statusText.setTextColor(-65536);
                statusText.setText("غیرفعال");
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Back closes full-screen mode first, then the drawer, and otherwise needs a second press
     * within 2 seconds to exit.
     */
    @Override
    public void onBackPressed() {
        try{
            if (busyFlag2) {
                showInfoPanel();
            } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                // Example: a press at 10000 ms shows the hint; one at 11500 exits because 10000 +
                // 2000 > 11500, while one at 12500 shows the hint again.
                if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();
                    finishAffinity();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                }
                Toast.makeText(this, "برای خروج مجددا دکمه بازگشت را فشار دهید", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }


    // Shows the marker's text and centers the map on it
    private void showMarkerInfo(CarMarker marker) {
        Toast.makeText(OfflineMapMain.this, "" + marker.info, Toast.LENGTH_LONG).show();
        OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition.setCenter(marker.getLatLong());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        databaseHelper = new DatabaseHelper(this);
        // Called before the try, so a failing setup step cannot skip it.
        AppState.registerFinishReceiver(this, smsReceiver);
        try {
            // Mapsforge needs its graphic factory created before the layout inflates the MapView.
            AndroidGraphicFactory.createInstance(getApplication());
            setContentView(R.layout.activity_offline_map_main);
            // Google Analytics screen view
            AnalyticsApplication tracker = new AnalyticsApplication();
            Tracker tracker2 = tracker.getDefaultTracker();
            tracker2.setScreenName("Activity~" + "OfflineMapMain");
            tracker2.send(new HitBuilders.ScreenViewBuilder().build());

            // The font override starts at the content root view.
            FontApplier fontApplier = new FontApplier(getAssets(), this);
            View root = findViewById(android.R.id.content);
            fontApplier.overrideDefaultFont((ViewGroup) root);

            // These preference fields all open the same private file named text, so they read and
            // write the same keys.
            appPreferences = getSharedPreferences("text", 0);
            alarmPrefs = getSharedPreferences("text", 0);
            generalPrefs = getSharedPreferences("text", 0);
            fabMenu = findViewById(R.id.OfflineMapmenu_green);
            FloatingActionButton fbHistory = findViewById(R.id.OfflineMapfbHistory);
            FloatingActionButton fbTakePhoto = findViewById(R.id.OfflineMapfbAlert);
            FloatingActionButton fbManagePhoto = findViewById(R.id.OfflineMapfbPicManage);
            FloatingActionButton fbGeofence = findViewById(R.id.OfflineMapfbDetailsReport);
            FloatingActionButton fbUserManiP = findViewById(R.id.OfflineMapfbUserMarkers);
            FloatingActionButton fbAlertManage = findViewById(R.id.OfflineMapfbGeoFence);
            FloatingActionButton fbUserDetails = findViewById(R.id.OfflineMapfbUserDetails);
            carFollowIcon = findViewById(R.id.ivCarFollowOffline);
            // fadeInAnim is loaded from the platform fade_out resource and blinkAnimation from
            // fade_in. Later code uses fadeInAnim when a view goes away and blinkAnimation when
            // one comes back.
            fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
            blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            searchText = findViewById(R.id.OfflineMapAutoTextViewMaps);
            menuButton2 = findViewById(R.id.OfflineMapivSerachMaps);
            menuButton = findViewById(R.id.OfflineMapivMenu);
            compassIcon = findViewById(R.id.OfflineMapivRegularServices);
            alertIcon2 = findViewById(R.id.OfflineMapivTakePhoto);
            eraseButton = findViewById(R.id.ivEraseOffline);
            Analytics.trackEvent("OfflineMapMain");
            alertIcon = findViewById(R.id.OfflineMapivAlertTracker);
            exitFullScreenButton = findViewById(R.id.OfflineMapivexitFullScreen);
            dateSpinner = findViewById(R.id.OfflineMapspItemFollow);
            carInfoPanel = findViewById(R.id.OfflineMaplinearLayoutspCounterBarTimer);
            statusText = findViewById(R.id.txTimeCounterOffline);
            refreshButton = findViewById(R.id.ivGetDATAOffline);

            alertPrefs = getSharedPreferences("text", 0);
            alertPrefs2 = getSharedPreferences("text", 0);
            userPrefs = getSharedPreferences("text", 0);
            cachePrefs = getSharedPreferences("text", 0);
            alarmPrefs2 = getSharedPreferences("text", 0);

            bottomPanel = findViewById(R.id.OfflineMapll1);

            toolbar = findViewById(R.id.OfflineMapMapstoolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Items for dateSpinner, shown with the activated layout and a custom drop-down
            // layout.
            String[] data = {"\u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u0646",
                    "\u0631\u062f\u06cc\u0627\u0628\u06cc \u062e\u0648\u062f\u0631\u0648",
                    "\u0647\u06cc\u0686\u06a9\u062f\u0627\u0645"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, data);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
            dateSpinner.setAdapter(adapter);
            ImageView btZoomIn = findViewById(R.id.OfflineMapivZoomIn);
            ImageView btZoomOut = findViewById(R.id.OfflineMapivZoomOut);
            mapView = findViewById(R.id.OfflineMapmapViewmapsforge);
            List<LatLong> mPoint = new ArrayList<LatLong>();
            // Two corners define the box that setMapLimit keeps the view inside: latitudes 24.29
            // to 39.96, longitudes 43.84 to 63.37.
            mPoint.add(new LatLong(39.96, 43.84));
            mPoint.add(new LatLong(24.29, 63.37));
            BoundingBox bounds = new BoundingBox(mPoint);
            mapView.setClickable(true);
            // The scale bar and built-in zoom controls are off; the layout's own buttons zoom
            // instead.
            mapView.getMapScaleBar().setVisible(false);
            mapView.setBuiltInZoomControls(false);
            // Zoom levels 5 to 18; zoomInMap and zoomOutMap keep to the same range.
            mapView.getMapZoomControls().setZoomLevelMin((byte) 5);
            mapView.getMapZoomControls().setZoomLevelMax((byte) 18);
            mapView.getModel().mapViewPosition.setMapLimit(bounds);

            // Tile cache named mapcache, sized for the tile size, a screen ratio of 1 and the
            // frame buffer's overdraw; onStart hands it to the tile layer and onDestroy destroys
            // it.
            tileCache = AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor());

            // Starts closed without animation; a touch outside closes it afterwards.
            fabMenu.close(false);
            fabMenus.add(fabMenu);
            fabMenu.setClosedOnTouchOutside(true);

            // The setting holds seconds as text: 30 becomes 30000 ms, and the default 2 becomes
            // 2000.
            appSettings.setRefreshInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "2")) * 1000);
            statusText.setText(String.valueOf(AppState.getRefreshInterval() / 1000));

            // The photo-management button shows only when hasVt1000Device reports such a device.
            if (databaseHelper.hasVt1000Device()) {
                fbManagePhoto.show(true);
            } else {
                fbManagePhoto.hide(true);
            }

            // Reveal delays start at 400 ms and grow by 150 ms per menu; with the one menu in
            // fabMenus, openFabMenu runs once after 400 ms.
            int btnDelay = 400;
            for (final FloatingActionMenu menu : fabMenus) {
                handler.postDelayed(OfflineMapMain.this::openFabMenu, btnDelay);
                btnDelay += 150;
            }

            // Drawer titles in display order; onDrawerItemClick matches these texts by substring.
            String[] listTitles = new String[]{//برای ساخت منوی کناری
                    "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a",
                    "\u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u0648\u0631\u0627\u062a",
                    "\u0645\u062f\u06cc\u0631\u06cc\u062a \u0631\u062f\u06cc\u0627\u0628 \u0647\u0627",
                    "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0627\u062e\u0637\u0627\u0631 \u0641\u0639\u0627\u0644",
                    "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647",
                    "\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0641\u0644\u0627\u06cc\u0646",
                    "\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647",
                    "\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627",
                    "\u062e\u0631\u0648\u062c"};
            // Icons in the same order as the titles; the loop pairs them by index, so there must
            // be at least as many icons as titles.
            int[] aMenuImagesID = {R.mipmap.setting,
                    R.mipmap.sms_message,
                    R.mipmap.car_list,
                    R.mipmap.car_alarms,
                    R.mipmap.car_list_geo,
                    R.mipmap.download_data,
                    R.mipmap.full_screen,
                    R.mipmap.aboutus,
                    R.mipmap.exit
            };

            List<Map<String, String>> data2 = new ArrayList<Map<String, String>>();//برای ساخت منوی کناری

            for (int i = 0; i < listTitles.length; i++) {//برای ساخت منوی کناری
                Map<String, String> item = new HashMap<String, String>();
                item.put(TAG_TITLE, listTitles[i]);
                // SimpleAdapter binds a numeric string to an ImageView as a resource id, so the
                // icon id is stored as text.
                item.put(TAG_ICON, Integer.toString(aMenuImagesID[i]));
                data2.add(item);
            }
            String[] from = new String[]{TAG_ICON, TAG_TITLE};//برای ساخت منوی کناری
            int[] to = new int[]{R.id.ivListView, R.id.txt_name};//برای ساخت منوی کناری
            SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), data2, R.layout.mainmenulistview, from, to);
            drawerLayout = findViewById(R.id.OfflineMapdrawer_layout);
            ListView android_listview = findViewById(R.id.OfflineMapleft_drawer);
            android_listview.setAdapter(simpleAdapter);
            // Locked closed: swipes cannot open the drawer, and menuButton opens it in code.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            android_listview.setSelector(R.drawable.drawable_selector);

            final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            ) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);

                    try {
                        // Any slide past 0 hides the overlays and closes the menu, so they do not
                        // sit over the drawer.
                        if (slideOffset > 0) {
                            carInfoPanel.setVisibility(View.GONE);
                            bottomPanel.setVisibility(View.GONE);
                            fabMenu.setVisibility(View.GONE);
                            alertIcon.setVisibility(View.GONE);
                            compassIcon.setVisibility(View.GONE);
                            if (fabMenu.isOpened()) {
                                fabMenu.close(true);
                            }
                        } else {
                            // Fully closed: the info panel returns, and the bottom panel and menu
                            // return only outside full-screen mode.
                            carInfoPanel.setVisibility(View.VISIBLE);
                            if (!busyFlag2) {
                                bottomPanel.setVisibility(View.VISIBLE);
                                fabMenu.setVisibility(View.VISIBLE);
                                // Alert and services icons return only for signal level 1 with a
                                // single car selected.
                                if (AppState.getSignalLevel() == 1 && !carSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                    if (!alertIcon.isShown())
                                        alertIcon.setVisibility(View.VISIBLE);
                                    if (!compassIcon.isShown())
                                        compassIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        String error = "";
                        error += ex.getMessage() + "";
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Open drawer: the menu button shows the close image; onDrawerClosed restores
                    // the menu image.
                    menuButton.setAnimation(fadeInAnim);
                    menuButton.setBackgroundResource(R.mipmap.close_menu);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    menuButton.setAnimation(blinkAnimation);
                    menuButton.setBackgroundResource(R.mipmap.menumap);
                }
            };


            try {
                // Initial view at zoom 7 on 33.94, 53.42, inside the map limit set above.
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 7);
                mapView.getModel().mapViewPosition.setCenter(new LatLong(33.94, 53.42));

            } catch (Exception ex) {
                ex.getMessage();
            }
            carSpinner = findViewById(R.id.OfflineMapspCarNum);

            // Overwrites the interval set earlier; the two calls differ only in the default for a
            // missing key, 3000 ms here against 2000 there.
            appSettings.setRefreshInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "3")) * 1000);
            // The value 2, or a missing key, hides the manual refresh button and the countdown
            // text.
            if (generalPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
                refreshButton.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);

            } else {
                refreshButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            }

            String isDemoUser = userPrefs.getString("UserName", "demo");
            // An empty stored user name sets the empty text as the search filter that
            // SerialCheckTask sends.
            if (Objects.equals(isDemoUser, ""))
                appSettings.setCarSearchFilter(userPrefs.getString("UserName", "demo"));
            // The demo account gets an informational toast.
            if (isDemoUser.equalsIgnoreCase("demo"))
                Toast.makeText(OfflineMapMain.this, "\u0634\u0645\u0627 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0627\u0631\u0628\u0631 \u0645\u06cc\u0647\u0645\u0627\u0646 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u06cc\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0628\u0631\u062e\u06cc \u0645\u0646\u0648 \u0647\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();

            try {
                // Must run before the spinner checks below, since it fills the spinner.
                loadCarNames();
            } catch (Exception ex) {
                String error = "";
                error += ex.getMessage() + "";
                Toast.makeText(OfflineMapMain.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            try {
                // demo users start with the first car selected
                if (carSpinner.getCount() >= 3)
                    if (userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo"))
                        carSpinner.setSelection(1);

            } catch (Exception ex) {
                String error = "";
                error += ex.getMessage() + "";
                Toast.makeText(OfflineMapMain.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // The toggle receives slide, open and close callbacks once added as a listener.
            drawerLayout.addDrawerListener(mDrawerToggle);
            android_listview.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(parent, view, position, id));
            carFollowIcon.setOnClickListener((view -> showDeviceTrack(view)));

            eraseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The success toast is shown only when clearOverlays returns without throwing.
                        clearOverlays();
                        Toast.makeText(OfflineMapMain.this, "\u062a\u0645\u0627\u0645 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u0632 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u067e\u0627\u06a9 \u0634\u062f", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Toast.makeText(OfflineMapMain.this, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u067e\u0627\u06a9\u0633\u0627\u0632\u06cc \u0646\u0642\u0634\u0647", Toast.LENGTH_SHORT).show();
                        ex.getMessage();
                    }
                }

            });

            fbAlertManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Geofence button: refused for the combined entry or an expired device,
                        // and opens the geofence list only once a marker exists; the menu closes
                        // in each case.
                        if (carSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            Toast.makeText(OfflineMapMain.this, "\u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f", Toast.LENGTH_SHORT).show();
                        } else if (AppState.getSignalLevel() == 0)//اگر دسگاه منقضی شده باشه
                            Toast.makeText(OfflineMapMain.this, "\u0627\u0645\u06a9\u0627\u0646 \u062b\u0628\u062a \u0645\u062d\u062f\u0648\u062f\u0647 \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show();
                        else if (selectedMarker != null) {
                            appSettings.setAlertShowing(true);
                            autoTrack = true;
                            Intent intent = new Intent(getApplicationContext(), GeoFenceList.class);
                            intent.putExtra("CarName", carNames);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        fabMenu.close(true);
                    } catch (Exception ex) {
                        String error = "";
                        error += ex.getMessage() + "";
                        Toast.makeText(OfflineMapMain.this, "\u062e\u0637\u0627 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            fbUserDetails.setOnClickListener((view -> openUserDetails(view)));
            fbUserManiP.setOnClickListener((view -> openUserMarkers(view)));
            compassIcon.setOnClickListener((view -> openCarServices(view)));
            alertIcon.setOnClickListener((view -> openAlertService(view)));
            alertIcon2.setOnClickListener((view -> requestPhoto(view)));
            fbManagePhoto.setOnClickListener((view -> openPhotoDatePicker(view)));
            fbHistory.setOnClickListener((view -> openHistoryPicker(view)));
            fbTakePhoto.setOnClickListener((view -> onAlertClick(view)));
            fbGeofence.setOnClickListener((view -> onReportsClick(view)));
            // Queue of every ProgressState in declaration order.
            progressStates = new LinkedList<>();
            for (ProgressState p : ProgressState.values()) {
                progressStates.offer(p);
            }
            // Installs the icon animation before the menu is first toggled.
            animateMenuIcon();
            exitFullScreenButton.setOnClickListener((view -> onLocateClick(view)));

            searchText.setOnFocusChangeListener((view, isFocused) -> onViewFocusChange(view, isFocused));
            searchText.setOnClickListener((view -> onSearchClick(view)));
            refreshButton.setOnClickListener((view -> onTrackClick(view)));
            menuButton.setOnClickListener((view -> onDrawerToggleClick(view)));
            menuButton2.setOnClickListener((view -> toggleSearch(view)));
            // Watches the search box: a full car name selects that car, and an emptied box reopens
            // the suggestions.
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    String i = "";
                    i += carSpinner.getCount() + "";
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Replaces U+064A with U+06CC before comparing, so text typed with either code
                    // point matches the same stored name.
                    String resSearch = s.toString().replace("\u064a", "\u06cc");
                    // Acts only on an exact case-insensitive match with a car name; partial text
                    // does nothing.
                    if (isAllowedNumber(resSearch)) try {
                        // Same steps as closing the search in toggleSearch.
                        searchText.setAnimation(fadeInAnim);
                        searchText.setVisibility(View.GONE);
                        carSpinner.setAnimation(blinkAnimation);
                        carSpinner.setVisibility(View.VISIBLE);
                        menuButton2.setAnimation(blinkAnimation);
                        menuButton2.setBackgroundResource(R.mipmap.search);

                        isFollowing = false;
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchText.getRootView().getWindowToken(), 0);
                        String ii = "";
                        ii += carSpinner.getCount() + "";
                        if (fabMenu.isOpened()) {
                            fabMenu.close(true);
                        }
                        // The combined entry selects its own position and other names theirs;
                        // setSelection fires the spinner listener when the position changes, and
                        // the listener loads the data.
                        if (resSearch.equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            appSettings.setCarName("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                            carSpinner.setSelection(indexOfCar("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627"));
                        } else {
                            carSpinner.setSelection(indexOfCar(resSearch));
                            appSettings.setCarName(resSearch);
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                        Toast.makeText(OfflineMapMain.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                private void showDropDown() {
                    searchText.showDropDown();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after each edit; an empty box opens the suggestion list after 300 ms.
                    if (searchText.length() == 0) {
                        searchText.postDelayed(this::showDropDown, 300);
                    }
                }
            });


            // The spinner choice drives the data: the combined entry runs CarLoadTask, a single
            // car replaces the fragment and calls showCarData.
            carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (parent.getSelectedItem().toString().equalsIgnoreCase("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            appSettings.setCarName(parent.getSelectedItem().toString());
                            startDataTask("GetAllInOneGetQuery", true);
                        } else {
                            if (fabMenu.isOpened()) {
                                fabMenu.close(true);
                            }
                            // The fragment for position + 1 goes into the container; with the
                            // combined entry at 0, the second spinner entry gives 2.
                            getSupportFragmentManager().beginTransaction().replace(R.id.OfflineMapcontainer,
                                    MapsActivity.SectionFragment.newInstance(position + 1)).commit();
                            String item = (String) parent.getItemAtPosition(position);
                            String ii = "";
                            ii += carSpinner.getCount() + "";
                            // showCarData reads the selected name directly from the spinner.
                            showCarData(parent.getSelectedItem().toString());
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Toast.makeText(OfflineMapMain.this, "\u0647\u06cc\u0686  \u062f\u0633\u062a\u06af\u0627\u0647\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                }
            });
            btZoomIn.setOnClickListener((view -> zoomInMap(view)));
            btZoomOut.setOnClickListener((view -> zoomOutMap(view)));
        } catch (Exception ex) {
            // This toast uses the static instance, which onCreate assigns before anything else.
            Toast.makeText(instance, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.getMessage();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Drops the marker reference, then cleans up in order: the tile layer leaves the layer
            // list before it is destroyed, then the receiver, tile cache, map position and map
            // view go, and the shared graphics cache is cleared last.
            selectedMarker=null;
            this.mapView.getLayerManager().getLayers().remove(this.carsTask);
            this.carsTask.onDestroy();
            unregisterConnectivityReceiver();
            tileCache.destroy();
            this.mapView.getModel().mapViewPosition.destroy();
            this.mapView.destroy();
            AndroidGraphicFactory.clearResourceMemoryCache();
        } catch (Exception e) {
            e.getMessage();

        }

    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the first result is checked: code 123466 with a grant shows a success toast,
            // onStart's code 1234 shows a dialog when denied, and 12321 shows a toast when denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 123466) {

                    Toast.makeText(instance, "مجوزها با موفقیت اعمال شد", Toast.LENGTH_SHORT).show();
                }
            } else if ( requestCode == 1234) {

                new AlertDialog.Builder(this)
                        .setTitle("خطا در دسترسی")
                        .setMessage("عدم اجازه دسترسی به برنامه ، موجب اختلال در عملکرد صحیح برنامه خواهد شد. لطفا از بخش مدیریت برنامه ها ، و انتخاب برنامه نسبت به ایجاد دسترسی مناسب به برنامه اقدام نمایید.")
                        .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogConfirm(dialog, which);
                            }
                        })
                        .show();
            } else if ( requestCode == 12321) {
                Toast.makeText(instance, "به برنامه دسترسی مناسب داده نشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-reads the interval setting on return, so a value changed on another screen applies;
        // button and countdown visibility follow it as in onCreate.
        appSettings.setRefreshInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "2")) * 1000);
        if (generalPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
            refreshButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }

        // onStop set this flag and started the inactivity timer when the screen left; coming back
        // cancels that timer.
        if (AppState.getInForeground()) {
            appSettings.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder().append(AppState.getReportEnabled()).append("");
        try {

            // updateStatusDisplay restarts the countdown when online.
            updateStatusDisplay();
            appSettings.setLoggedIn(true);

            // When AppState names another car than the spinner, the spinner moves to it; an
            // unknown name falls back to position 0.
            if (AppState.getCarName() != null && !AppState.getCarName().equalsIgnoreCase(carSpinner.getSelectedItem().toString())) {
                carSpinner.setSelection(indexOfCar(AppState.getCarName()));
            }

            // For the combined entry the per-car icons are hidden; otherwise they reflect the
            // selected car.
            if (carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                alertIcon.setVisibility(View.GONE);
                compassIcon.setVisibility(View.GONE);
                alertIcon2.setVisibility(View.GONE);
            } else {
                compassIcon.setVisibility(View.VISIBLE);
                if (AppState.getNteType().equals("258")) {
                    alertIcon2.setVisibility(View.VISIBLE);
                } else {
                    alertIcon2.setVisibility(View.GONE);
                }
                if (databaseHelper.hasCarAlert(carSpinner.getSelectedItem().toString())) {
                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                } else {
                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                }

            }

                // User markers are taken off the map before reloading, so a return does not draw
                // them twice; the UserMarkers preference, true by default, decides whether they
                // come back.
                if (cachePrefs.getBoolean("UserMarkers", true)) {
                    clearUserMarkers();
                    loadAddressMarkers();
                } else {
                    clearUserMarkers();
                }


            // autoTrack is set when a child screen was opened from here, so returning refreshes
            // the data for the current car.
            if (autoTrack) {
                if (AppState.getCarName().equals("همه دستگاه ها"))
                    startDataTask("GetAllInOneGetQuery", true);
                else
                    startDataTask("GetAllTracker", true);
            }

        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Both flags reset after each resume, whether or not the body threw.
        appSettings.setAlertShowing(false);
        autoTrack = false;
    }

    public static void onDialogConfirm(DialogInterface dialog, int id) {
    }

    public static void onViewFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // Registered on every start; onDestroy unregisters it.
            registerConnectivityReceiver();

            // The offline map must already exist under the app's files directory; without it the
            // screen finishes.
            File mapFile = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.map");
            if (!mapFile.exists()) {

                Toast.makeText(this, "نقشه آفلاین برنامه پیدا نشد. لطفا ابتدا نقشه را بارگزاری نمایید", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The tile layer is built and added on the first start only; later starts keep it, so
            // returning to the screen does not stack a new layer over the old one.
            if (carsTask == null) {
                // Opening the map file can throw for a damaged file; the outer catch then deletes
                // it and the archive.
                MapFile mapDataStore = new MapFile(mapFile);
                carsTask = new TileRendererLayer(tileCache, mapDataStore
                        , this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {


                };
                // Renders with the built-in Osmarender theme.
                carsTask.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                // The tile layer is added to the layer manager here. onDestroy removes it from the
                // same manager before calling onDestroy() on the task.
                this.mapView.getLayerManager().getLayers().add(carsTask);
            }


            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The demo account skips the permission request.
                    if (!userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")) {

                        // 0 is PackageManager.PERMISSION_GRANTED, so any nonzero result means the
                        // permission is missing.
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

                        if (permissionCheck != 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != 0
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {

                            int MyReadPermissionsRequestCode = 1234;
                            int READ_SMSVersion = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                            int SendSMSVersion = checkSelfPermission(Manifest.permission.SEND_SMS);
                            int WRITE_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            List<String> listPermissionsNeeded = new ArrayList<>();

                            // Only the missing permissions are requested, under code 1234, which
                            // onRequestPermissionsResult checks.
                            if (READ_SMSVersion != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
                            }
                            if (SendSMSVersion != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
                            }
                            if (WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            if (!listPermissionsNeeded.isEmpty()) {
                                requestPermissions(listPermissionsNeeded.toArray
                                        (new String[listPermissionsNeeded.size()]), MyReadPermissionsRequestCode);
                            }
                        }

                    }

                }

            } catch (Exception e) {
                Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();


            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // A message saying the file has an invalid size or cannot be read deletes both the
            // downloaded archive and the extracted map, so the map has to be loaded again.
            if (Objects.requireNonNull(e.getMessage()).contains("invalid file size") || e.getMessage().contains("cannot read file")) {
                try {
                    File file = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.zip");
                    File file2map = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.map");
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file2map.exists()) {
                        file2map.delete();
                    }
                    Toast.makeText(instance, "بروز خطا در فراخوانی نقشه. لطفا مجددا اقدام به دانلود و نصب نقشه نمایید.", Toast.LENGTH_LONG).show();

                } catch (Exception e1) {
                    e1.getMessage();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // The countdown stops and the inactivity timer starts only when the screen leaves
            // without having opened one of its child screens.
            if (!AppState.getAlertShowing() && autoTrack == false) {
              if(timerRunning) {
                  refreshTimer.cancel();
                  timerRunning = false;
              }
                // Checked so the inactivity timer starts once until onRestart clears the flag.
                if (!AppState.getInForeground()) {
                    appSettings.setInForeground(true);
                    appSettings.startInactivityTimer(this);
                }
            }
            appSettings.setLoggedIn(false);
        } catch (Exception e) {
            e.getMessage();

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;

                // A drag shows the follow button and sets isLoading, pausing automatic recentering
                // until that button is tapped.
                case MotionEvent.ACTION_MOVE:
                    this.carFollowIcon.setVisibility(View.VISIBLE);
                    isLoading = true;
                    return true;

                case MotionEvent.ACTION_UP:
                    // Releasing clamps the zoom to at least level 5.
                    if (this.mapView.getModel().mapViewPosition.getZoomLevel() < 5) {
                        this.mapView.getModel().mapViewPosition.setZoomLevel((byte) 5);
                    }
                    return true;

            }
        } catch (Exception e) {
            e.getMessage();
        }

        return super.onTouchEvent(event);
    }

    // Removes all car markers and route lines from the map.
    public final void clearOverlays() {
        try {
            if (polylineLayers != null) {
                for (int i = 0; i < polylineLayers.size(); i++) {
                    this.mapView.getLayerManager().getLayers().remove(polylineLayers.get(i));
                }
                polylineLayers.clear();
            }
            if (carMarkers != null) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    this.mapView.getLayerManager().getLayers().remove(carMarkers.get(i));
                }
                carMarkers.clear();
            }
            if (carLayers != null && carLayers.size() > 0) {
                for (int i = 0; i < carLayers.size(); i++) {
                    this.mapView.getLayerManager().getLayers().remove(carLayers.get(i));
                }
                carLayers.clear();
            }
            if (allMarkers != null && allMarkers.size() > 0) {
                for (int i = 0; i < allMarkers.size(); i++) {
                    this.mapView.getLayerManager().getLayers().remove(allMarkers.get(i));
                }
                allMarkers.clear();
            }
            // With no marker left, the next showCarOnMap builds one from scratch instead of
            // turning an old one into a trail point.
            selectedMarker = null;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Removes the user markers from the map; loadAddressMarkers adds them again from the table.
     */
    public final void clearUserMarkers() {
        try {
            if (addressMarkers != null && addressMarkers.size() > 0) {
                for (int i = 0; i < addressMarkers.size(); i++) {
                    this.mapView.getLayerManager().getLayers().remove(addressMarkers.get(i));
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "مشکل در عملیات پاک کردن علامت ها", Toast.LENGTH_SHORT).show();
        }
    }

    // Asks the selected device by SMS to send a photo.
    public final void requestPhotoSms() {
        try {
            AppState.getTrackerSim();
            AppState.getNteType();
            String phone = AppState.getTrackerSim();
            // An empty number or 0 means none is assigned to the device.
            if (!phone.equals("") && !phone.equals("0")) {
                // Length must be 11 or 13 characters, e.g. 09 followed by 9 digits or +98 followed
                // by 10; a number of valid length with another prefix sends nothing and shows no
                // toast.
                if (phone.length() != 11 && phone.length() != 13) {
                    Toast.makeText(this, "شماره ثبت شده: " + phone
                            + "\n این شماره معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                } else if (phone.startsWith("09") || phone.startsWith("+98")) {
                    // The command text goes by SMS to the device's number; sendSmsWithStatus
                    // reports the outcome.
                    sendSmsWithStatus(phone, "photo20sum1");
                }
            } else {
                Toast.makeText(this, "هیچ شماره ای به این دستگاه اختصاص داده نشده است", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    // Looks up the address of the map center and adds a marker for it.
    public class AddressTask extends AsyncTask<Object, Void, String> {
        public LatLong point;
        public String city;
        public String street;
        public ProgressDialog progressDialog;
        /**
         * Self-reference read by startDataTask and by the timeout timer.
         */
        public AddressTask self;
        /**
         * Fallback text, returned when the lookup fails before assigning a new address.
         */
        public String address = "آدرس پیدا نشد";

        public AddressTask() {
        }

        @Override
        public String doInBackground(Object... params) {
            // Captures the map center and the names used as title and description at the time the
            // task runs.
            point = new LatLong(centerLatitude, centerLongitude);
            city = cityName;
            street = streetName;
            try {
                // Online, the address comes from AddressResolver; offline, a fixed text is stored
                // instead.
                if (!AppState.getReportEnabled()) {
                    address = AddressResolver.getAddressLine(AddressResolver.getAddresses(point.latitude, point.longitude));
                } else {
                    address = "ثبت بصورت آفلاین";
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                // Cancelling makes the task deliver its result to onCancelled instead of
                // onPostExecute.
                cancel(true);
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result != null && !result.equals("10")) {
                    addMarker(city, street, point, "خطا در آدرس");
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
            }
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty address is replaced by an error text before the marker is added.
            String text = result == null || result.equals("") ? "خطا در آدرس" : result;
            addMarker(city, street, point, text);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Set before the timer below can check the status.
            self = this;
            // Cancel the lookup if it is still running after about two seconds.
            new CountDownTimer(1999L, 1999L) {
                @Override
                public void onFinish() {
                    // On timeout cancel(true) interrupts the lookup, which leads to onCancelled.
                    if (AddressTask.this.self.getStatus() == AsyncTask.Status.RUNNING) {
                        AddressTask.this.self.cancel(true);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
            // An indeterminate progress dialog stays up until onPostExecute or onCancelled
            // dismisses it.
            progressDialog = new ProgressDialog(OfflineMapMain.this);
            progressDialog.setTitle("درحال ثبت علامت");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }



    /**
     * Refresh task for the combined entry: downloads every tracker and pending alarms, stores
     * them, then draws one marker per car and fits the map to them. As an inner class it holds the
     * activity, hence the suppressed lint warning.
     */
    @SuppressLint("StaticFieldLeak")
    public class CarLoadTask extends AsyncTask<Boolean, Void, String> {
        public double Lat2;
        public SQLiteDatabase db;
        public float Direction;
        public String Pclicked;
        public String Date;
        public String alarmMessage;
        public Long Time;
        public CarLoadTask task;
        public final ArrayList<String[]> trackerRows = new ArrayList<>();
        public final ArrayList<String[]> alarmRows = new ArrayList<>();
        public final ArrayList<String[]> otherRows = new ArrayList<>();
        public int counter = 0;
        public int inserted = 0;
        public String query;
        public double latitude, longitude;
        public float heading;
        public float direction;
        public String date, message;
        public String serialValid;
        public String validSerial;
        public String carName;
        public String mileage;
        public String key;
        public String carState;
        public String state;
        public Boolean forceRefresh;
        public String alarmState;
        public String teState;
        public String speed;
        public String deviceType;
        public String infoText;
        public int active;
        public int count;
        public Long expireTime;
        public String serial = "";
        public int activeCount = 0;
        public int errorCount = 0;
        public int markerCount = 0;
        public int expiredCount = 0;
        public int timedOut = 0;

        public CarLoadTask() {}

        /**
         * Quotes a history table name: hyphens become underscores, embedded double quotes are
         * doubled, and the result is wrapped in double quotes, so serial AB-12 gives the quoted
         * name tbl_AB_12.
         */
        private String quotedTableName(String serial) {
            return "\"" + ("tbl_" + serial.replace("-", "_")).replace("\"", "\"\"") + "\"";
        }

        /**
         * Fetches the tracker positions and pending alarms from the server and
         * stores them in the local database.
         */
        @Override
        public String doInBackground(Boolean... params) {
            try {
                // Offline mode or the first pass, while busyFlag is true, skips all network and
                // database work; onPostExecute then draws from stored rows.
                if( AppState.getReportEnabled()  || busyFlag ) {
                    return "2";
                } else
                    forceRefresh=params[0];

                // Requests the serial list when AppState holds none.
                if (AppState.getCarSerialsResponse() == null) {
                    appSettings.loadCarSerialsAsync(OfflineMapMain.this);
                }
                // Downloads every tracker of the user; each JSON object becomes one String[] row.
                String s =AppState.httpGet("MainGetAllTracker/GetTrackers?UserName=" + URLEncoder.encode(userPrefs.getString("UserName","demo"), "UTF-8") + "&Password=" + URLEncoder.encode(alertPrefs.getString("Password","demo"), "UTF-8") + "&",OfflineMapMain.this,false,2500) ;
                    JSONArray json = new JSONArray(s);
                    for (int i = 0; i < json.length(); i++) {
                        String Serial = json.getJSONObject(i).getString("strTEID");
                        String Date = json.getJSONObject(i).getString("nTime");
                        String Lon = json.getJSONObject(i).getString("dbLon");
                        String Lat = json.getJSONObject(i).getString("dbLat");
                        String Speed = json.getJSONObject(i).getString("nSpeed");
                        String Mileage = json.getJSONObject(i).getString("nMileage");
                        String CarState = json.getJSONObject(i).getString("nCarState");
                        String Direction = json.getJSONObject(i).getString("nDirection");
                        String NTEstate = json.getJSONObject(i).getString("nTEState");
                        String Alarm = json.getJSONObject(i).getString("nAlarmState");
                        String GsmSignal = json.getJSONObject(i).getString("nGSMSignal");
                        String GPSSignal = json.getJSONObject(i).getString("nGPSSignal");
                        String Fuel = json.getJSONObject(i).getString("nFuel");
                        String Temp = json.getJSONObject(i).getString("nTemp");

                        // Row order: 0 Serial, 1 Date, 2 Lon, 3 Lat, 4 Speed, 5 Mileage, 6
                        // CarState, 7 Direction, 8 NTEstate, 9 Alarm, 10 GsmSignal, 11 GPSSignal,
                        // 12 Fuel, 13 Temp, the same order as the history insert columns.
                        this.trackerRows.add(new String[]{Serial, Date, Lon, Lat, Speed, Mileage, CarState, Direction, NTEstate, Alarm, GsmSignal, GPSSignal, Fuel, Temp});
                    }
                // Alarms are fetched only when LastSerials has a value and the AlarmsService
                // preference is on, which it is by default.
                if(!appPreferences.getString("LastSerials", "").equalsIgnoreCase("") )
                    if(alarmPrefs.getBoolean("AlarmsService",true)) {
                        // Serials are sent with hyphens turned into underscores, as in the table
                        // names.
                        String SerialsAlarm= URLEncoder.encode(appPreferences.getString("LastSerials", "0").replace("-","_"), "UTF-8");
                        String sAlarm =AppState.httpGet("ServiceAlarm/GettrackersService?UserName=" + URLEncoder.encode(userPrefs.getString("UserName","demo"), "UTF-8") + "&" + "Password=" + URLEncoder.encode(alertPrefs.getString("Password","demo"), "UTF-8") + "&Serials="+SerialsAlarm+"&",OfflineMapMain.this,false,2500) ;
                        JSONArray jsonAlarm = new JSONArray(sAlarm);
                        for (int i = 0; i < jsonAlarm.length(); i++) {
                            String Serial = jsonAlarm.getJSONObject(i).getString("strTEID");
                            String Date = jsonAlarm.getJSONObject(i).getString("nTime");
                            String Lon = jsonAlarm.getJSONObject(i).getString("dbLon");
                            String Lat = jsonAlarm.getJSONObject(i).getString("dbLat");
                            String Speed = jsonAlarm.getJSONObject(i).getString("nSpeed");
                            String Mileage = jsonAlarm.getJSONObject(i).getString("nMileage");
                            String CarState = jsonAlarm.getJSONObject(i).getString("nCarState");
                            String Direction = jsonAlarm.getJSONObject(i).getString("nDirection");
                            String NTEstate = jsonAlarm.getJSONObject(i).getString("nTEState");
                            String Alarm = jsonAlarm.getJSONObject(i).getString("nAlarmState");
                            String GsmSignal = jsonAlarm.getJSONObject(i).getString("nGSMSignal");
                            String GPSSignal = jsonAlarm.getJSONObject(i).getString("nGPSSignal");
                            String Fuel = jsonAlarm.getJSONObject(i).getString("nFuel");
                            String Temp = jsonAlarm.getJSONObject(i).getString("nTemp");
                            this.alarmRows.add(new String[]{Serial, Date, Lon, Lat, Speed, Mileage, CarState, Direction, NTEstate, Alarm, GsmSignal, GPSSignal, Fuel, Temp});
                        }
                        // Alarm rows go into the history tables through a second connection inside
                        // one transaction.
                        SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        database.beginTransaction();
                        try {
                            for (int i = 0; i < alarmRows.size(); i++) {
                                // sqlite_master is searched for the unquoted name, while creation
                                // uses the quoted form of the same name.
                                final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                                Cursor c = database.rawQuery(query, new String[]{"tbl_" + alarmRows.get(i)[0].replace("-", "_")});
                                // Missing tables are created with Date as UNIQUE, so each report
                                // time is stored once per serial.
                                if (c.getCount() == 0) {
                                    final String createTable = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(alarmRows.get(i)[0]) + " ("
                                            + "     ID        INTEGER PRIMARY KEY,"
                                            + "    Serial    TEXT    DEFAULT ( 0 ),"
                                            + "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
                                            + "    Lon       TEXT    DEFAULT ( 0.0 ),"
                                            + "    Lat       TEXT    DEFAULT ( 0.0 ),"
                                            + "    direction TEXT    DEFAULT ( 0 ),"
                                            + "    Speed     TEXT    DEFAULT ( 0 ),"
                                            + "    GsmSignal TEXT    DEFAULT ( 0 ),"
                                            + "    GPSSignal TEXT    DEFAULT ( 0 ),"
                                            + "    Fuel      TEXT    DEFAULT ( 0 ),"
                                            + "    Mileage   TEXT    DEFAULT ( 0 ),"
                                            + "    TEMP    TEXT    DEFAULT ( 0 ),"
                                            + "    CarState  TEXT    DEFAULT ( 0 ),"
                                            + "    NTEstate  TEXT    DEFAULT ( 0 ),"
                                            + "    Alarm     TEXT    DEFAULT ( 0 ),"
                                            + "    Other     TEXT    DEFAULT ( 0 ) );";
                                    try {
                                        database.execSQL(createTable);
                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }

                                }
                                c.close();
                            }

                            for (int i = 0; i < alarmRows.size(); i++) {
                                // Rows whose Date already exists are skipped, so a repeated
                                // download adds nothing.
                                final String sel = "SELECT Date FROM " + quotedTableName(alarmRows.get(i)[0]) + " WHERE Date  = ?";
                                Cursor c = database.rawQuery(sel, new String[]{alarmRows.get(i)[1]});
                                if (c.getCount() == 0) {
                                    // Values are bound in column order: indices 0..13 of the row.
                                    final String query = "INSERT INTO " + quotedTableName(alarmRows.get(i)[0]) + " (Serial,Date,"
                                            + "Lon,Lat,Speed,Mileage,CarState,Direction,"
                                            + "NTEstate,Alarm,GsmSignal,GPSSignal,"
                                            + "Fuel,Temp,Other)"
                                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    try {
                                        // The 14 row values bind to the 14 placeholders in order;
                                        // Other is written as an empty string.
                                        database.execSQL(query, alarmRows.get(i));
                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }

                                }
                                c.close();
                            }
                            // Marked successful only when both loops finish; endTransaction in
                            // finally then commits, and otherwise rolls back.
                            database.setTransactionSuccessful();
                        }catch(Exception e){
                            e.getStackTrace();
                        }finally {
                            database.endTransaction();
                        }
                        try {
                            // Only a non-empty alarm list triggers the notifier.
                            if(alarmRows.size()>0){
                                AlarmNotifier alarmNotifier = new AlarmNotifier();
                                alarmNotifier.notifyAlarms(alarmRows,OfflineMapMain.this);
                            }
                        }catch(Exception ex){
                            ex.getMessage();
                        }
                    }
                // The connection opened in onPreExecute; the car table update and the history
                // inserts share one transaction.
                db.beginTransaction();
                try {
                    for (int i = 0; i < trackerRows.size(); i++) {
                        String[] row = trackerRows.get(i);
                        String query = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,"
                                + "CarState = ?,Direction = ?,Mileage = ?,"
                                + "Speed = ?,TEState = ?,Fuel = ?,"
                                + "Temp = ?" + " WHERE Serial = ?";
                        try {
                            // Parameters follow the SET list: Lat row[3], Lon row[2], Date row[1],
                            // AlarmState row[9], CarState row[6], Direction row[7], Mileage
                            // row[5], Speed row[4], TEState row[8], Fuel row[12], Temp row[13],
                            // and the WHERE serial row[0].
                            db.execSQL(query, new Object[]{row[3], row[2], row[1], row[9], row[6], row[7], row[5], row[4], row[8], row[12], row[13], row[0]});
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }

                    // Creates any missing history table before the inserts that follow.
                    for (int i = 0; i < trackerRows.size(); i++) {
                        final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor c = db.rawQuery(query, new String[]{"tbl_" + trackerRows.get(i)[0].replace("-", "_")});
                        if (c.getCount() == 0) {
                            final String query1 = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(trackerRows.get(i)[0]) + " ("
                                    + "     ID        INTEGER PRIMARY KEY,"
                                    + "    Serial    TEXT    DEFAULT ( 0 ),"
                                    + "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
                                    + "    Lon       TEXT    DEFAULT ( 0.0 ),"
                                    + "    Lat       TEXT    DEFAULT ( 0.0 ),"
                                    + "    direction TEXT    DEFAULT ( 0 ),"
                                    + "    Speed     TEXT    DEFAULT ( 0 ),"
                                    + "    GsmSignal TEXT    DEFAULT ( 0 ),"
                                    + "    GPSSignal TEXT    DEFAULT ( 0 ),"
                                    + "    Fuel      TEXT    DEFAULT ( 0 ),"
                                    + "    Mileage   TEXT    DEFAULT ( 0 ),"
                                    + "    TEMP    TEXT    DEFAULT ( 0 ),"
                                    + "    CarState  TEXT    DEFAULT ( 0 ),"
                                    + "    NTEstate  TEXT    DEFAULT ( 0 ),"
                                    + "    Alarm     TEXT    DEFAULT ( 0 ),"
                                    + "    Other     TEXT    DEFAULT ( 0 ) );";
                            try {
                                db.execSQL(query1);
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                        }
                        c.close();
                    }
                    // Appends each report unless a row with the same Date exists.
                    for (int i = 0; i < trackerRows.size(); i++) {
                        final String sel = "SELECT Date FROM " + quotedTableName(trackerRows.get(i)[0]) + " WHERE Date  = ?";
                        Cursor c = db.rawQuery(sel, new String[]{trackerRows.get(i)[1]});
                        if (c.getCount() == 0) {
                            // Values are bound in column order: indices 0..13 of the row.
                            final String query2 = "INSERT INTO " + quotedTableName(trackerRows.get(i)[0]) + " (Serial,Date,"
                                    + "Lon,Lat,Speed,Mileage,CarState,Direction,"
                                    + "NTEstate,Alarm,GsmSignal,GPSSignal,"
                                    + "Fuel,Temp,Other)"
                                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            try {
                                db.execSQL(query2, trackerRows.get(i));
                            } catch (Exception ex) {
                                ex.getMessage();
                            }

                        }
                        c.close();
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }

            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            }catch (RuntimeException ex){
                new StringBuilder().append(ex.getMessage()).append("");
            } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage()).append("");
            }
            // onPostExecute does not read this value; it reads the database instead.
            return "2";
        }

        /**
         * Tap handler for markers with an invalid serial: shows the car name and centers on the
         * marker's position.
         */
        private void showErrorAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().mapViewPosition
                    .setCenter(mCarMarker.getPosition());
        }

        /**
         * Tap handler for expired devices, with the same display as above.
         */
        private void showWarningAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().mapViewPosition
                    .setCenter(mCarMarker.getPosition());
        }

        /**
         * Tap handler for devices without a position.
         */
        private void showNoticeAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().mapViewPosition
                    .setCenter(mCarMarker.getPosition());
        }

        /**
         * Tap handler for cars shown at a real position.
         */
        private void showStatusAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().mapViewPosition
                    .setCenter(mCarMarker.getPosition());
        }

        /**
         * Runs after cancel(true) instead of onPostExecute: stops the refresh animation, closes
         * the connection and restarts the countdown.
         */
        @Override
        public void onCancelled(String s) {
            try {
                if (OfflineMapMain.this.refreshButton.isShown()) {
                    OfflineMapMain.this.refreshButton.setAnimation(null);
                }
                if (db.isOpen())
                    db.close();
                if (!timerRunning) {
                    selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                // Restart the refresh timer even when the cleanup above failed.
                if (!timerRunning) {
                    selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            }
        }


        // Reads the stored cars of the current user and places a marker for each of them on the map.
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Stops the spinning refresh icon.
                if (OfflineMapMain.this.refreshButton.isShown()) {
                    OfflineMapMain.this.refreshButton.setAnimation(null);
                }
                // Reads every car of the user; the column positions below depend on this list,
                // starting with CarName at 0 and ending with IsValid303Serial at 19.
                String query = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM "
                        + AppState.carTableName + " WHERE UserName = ?";
                Cursor cursor = db.rawQuery(query,
                        new String[] {OfflineMapMain.this.userPrefs.getString("UserName", "demo")});
                // prepareCarMarkers and the new points list are set up only when the user
                // has at least one row, so with no rows the previous positions are kept for the
                // bounding box.
                if (cursor.moveToFirst()) {
                    OfflineMapMain.prepareCarMarkers(OfflineMapMain.this);
                    OfflineMapMain.this.points = new ArrayList<>();
                    do {
                        carName = cursor.getString(0);
                        serial = cursor.getString(1);
                        latitude = Double.parseDouble(cursor.getString(2));
                        longitude = Double.parseDouble(cursor.getString(3));
                        date = String.valueOf(cursor.getString(4));
                        speed = cursor.getString(5);
                        direction = Float.parseFloat(cursor.getString(6));
                        mileage = cursor.getString(7);
                        alarmState = cursor.getString(8);
                        carState = cursor.getString(9);
                        teState = cursor.getString(10);
                        // detectDeviceModel returns an array whose first element is the model code
                        // compared below.
                        deviceType = OfflineMapMain.this.appSettings.detectDeviceModel(cursor.getString(12), serial)[0];
                        active = Integer.parseInt(cursor.getString(17));
                        expireTime = Long.valueOf(cursor.getString(18));
                        validSerial = cursor.getString(19);
                        new StringBuilder().append("ExpireTime").append(expireTime).append("");
                        // Current epoch seconds, compared with the report date.
                        long now = Calendar.getInstance().getTimeInMillis() / 1000L;
                        String stateText = OfflineMapMain.this.appSettings.describeIgnition(carState);
                        // Icon rules like showCarOnMap's, with TEState in place of the battery
                        // level and cars at 0,0 also marked carout; later checks override earlier
                        // ones.
                        int icon = Integer.parseInt(speed) >= 5
                                ? ir.ralvovio.golestanict.ralvovio.R.mipmap.cargreen
                                : stateText.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")
                                ? ir.ralvovio.golestanict.ralvovio.R.mipmap.carblue
                                : ir.ralvovio.golestanict.ralvovio.R.mipmap.cardark;
                        if (!teState.equals("0")) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.caryellow;
                        }
                        if (!alarmState.equals("0")) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.carred;
                        }
                        // Not reported for a day, inactive, or without a position
                        if (now - Long.parseLong(date) > 86400L || active == 0 || latitude == 0.0 && longitude == 0.0) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.carout;
                        }
                        // Rows are sorted into four cases in this order, and only the last one
                        // puts the marker at its real position and adds it to points; the
                        // first three put it at 0,0 and leave it out of the map fit.
                        if (validSerial.equalsIgnoreCase("0")) {
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            infoText = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.title = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            // Each branch adds its marker to carMarkers so the next refresh can
                            // remove it.
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapListener(() -> showErrorAndRefresh(marker));
                        } else if (active == 0 && !OfflineMapMain.this.userPrefs.getString("UserName", "demo")
                                .equalsIgnoreCase("demo")) {
                            // Expired devices of real users are counted and shown at 0,0 with the
                            // expiry date.
                            expiredCount++;
                            new StringBuilder().append(expiredCount).append("");
                            infoText = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: "
                                    + OfflineMapMain.this.appSettings.formatTimestamp(expireTime)
                                    + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.title = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapListener(() -> showWarningAndRefresh(marker));
                        } else if (longitude == 0.0 && latitude == 0.0) {
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            // Cars at 0,0 get the same text as the invalid-serial case.
                            infoText = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.title = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapListener(() -> showNoticeAndRefresh(marker));
                        } else {
                            // Normal case: builds the status text from the stored values.
                            String mileageText = OfflineMapMain.this.appSettings.trimLastThree(mileage);
                            String alarmText = OfflineMapMain.this.appSettings.describeStatusCode(alarmState);
                            String dateText = OfflineMapMain.this.appSettings.formatTimestamp(Long.parseLong(date));
                            // Counts cars shown at a real position.
                            activeCount++;
                            new StringBuilder().append(activeCount).append("");
                            String nameLine = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + carName;
                            String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateText;
                            String speedLine = "\u0633\u0631\u0639\u062a: " + speed
                                    + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                            String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileageText
                                    + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                            String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarmText;
                            String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + stateText;
                            // Device types WT5, AS4, AS5 and AS3 use the battery layout; each row
                            // is checked by its own deviceType.
                            if (!deviceType.equalsIgnoreCase("WT5") && !deviceType.equalsIgnoreCase("AS4")
                                    && !deviceType.equalsIgnoreCase("AS5")
                                    && !deviceType.equalsIgnoreCase("AS3")) {
                                if (!alarmState.equals("0")) {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n"
                                            + alarmLine;
                                } else {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                                }
                            } else {
                                // These device types also report their battery charge
                                String batteryText = OfflineMapMain.this.appSettings.mapToPercent(teState);
                                String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: "
                                        + batteryText;
                                if (!alarmState.equals("0")) {
                                    if (batteryText.equals("0")) {
                                        infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                    } else {
                                        infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n"
                                                + alarmLine;
                                        if (batteryText.contains("20")) {
                                            infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                                    + "\n" + alarmLine
                                                    + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                        }
                                    }
                                } else if (batteryText.equals("0")) {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                                } else {
                                    infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                                    if (batteryText.contains("20")) {
                                        infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                                + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                    }
                                }
                            }
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            CarMarker marker = new CarMarker(new LatLong(latitude, longitude), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.title = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapListener(() -> showStatusAndRefresh(marker));
                            // Only these markers feed the bounding box.
                            OfflineMapMain.this.points.add(marker.getLatLong());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The three counts go to AppState through these setters: cars at real positions,
                // all markers built, and expired devices.
                OfflineMapMain.this.appSettings.setActiveCarCount(activeCount);
                OfflineMapMain.this.appSettings.setUnsentCount(markerCount);
                OfflineMapMain.this.appSettings.setGeoFenceRadius(expiredCount);
                // points holds only cars with a real position; if none were added, this
                // constructor is given an empty list and the exception is swallowed below,
                // skipping the counts already saved but leaving busyFlag unchanged and the
                // database open.
                BoundingBox boundingBox = new BoundingBox(OfflineMapMain.this.points);
                Dimension dimension = OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewDimension.getDimension();
                // Fit the map to all cars with a position
                if (!OfflineMapMain.this.isLoading) {
                    OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition
                            .setMapPosition(new MapPosition(boundingBox.getCenterPoint(),
                            LatLongUtils.zoomForBounds(dimension, boundingBox,
                                    OfflineMapMain.getMapView(OfflineMapMain.this).getModel().displayModel.getTileSize())));
                }
                db.close();
                // busyFlag is cleared only after a full successful pass.
                OfflineMapMain.this.busyFlag = Boolean.FALSE;
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } catch (RuntimeException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } catch (Exception e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } finally {
                // Starts the countdown after any outcome when none is running, so refreshing
                // continues even after a failure.
                OfflineMapMain main = OfflineMapMain.this;
                if (!main.timerRunning) {
                    OfflineMapMain.selectFromMenu(main, AppState.getRefreshInterval());
                    OfflineMapMain.this.timerRunning = true;
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            OfflineMapMain main = OfflineMapMain.this;
            main.isLoading2 = true;
            // Creates the marker list on first use.
            if (main.carMarkers == null) {
                main.carMarkers = new ArrayList<>();
            }
            Animation animation = AnimationUtils.loadAnimation(OfflineMapMain.this.getApplicationContext(),
                    ir.ralvovio.golestanict.ralvovio.R.anim.action_serach_animator);
            // The spin animation runs only when the refresh button is visible.
            if (OfflineMapMain.this.refreshButton.isShown()) {
                OfflineMapMain.this.refreshButton.startAnimation(animation);
            }
            // Opened on the main thread and used by both doInBackground and onPostExecute;
            // onPostExecute and onCancelled close it.
            db = OfflineMapMain.this.openOrCreateDatabase(AppState.dbName, 0, null);
            // Self-reference for the timeout timer below.
            task = this;
            // Cancels the task if it is still running after 8.5 seconds
            new CountDownTimer(8500L, 8500L) {
                @Override
                public void onFinish() {
                    if (CarLoadTask.this.task.getStatus() == AsyncTask.Status.RUNNING) {
                        CarLoadTask carLoadTask = CarLoadTask.this;
                        // Records the timeout before cancelling.
                        carLoadTask.timedOut = 1;
                        carLoadTask.task.cancel(true);
                        OfflineMapMain main = OfflineMapMain.this;
                        // The countdown restarts at once, without waiting for onCancelled.
                        if (!main.timerRunning) {
                            OfflineMapMain.selectFromMenu(main, AppState.getRefreshInterval());
                            OfflineMapMain.this.timerRunning = true;
                        }
                        if (OfflineMapMain.this.refreshButton.isShown()) {
                            OfflineMapMain.this.refreshButton.setAnimation(null);
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
    }

    // Reloads the car rows from the local database, puts a marker with a status text on the map
    // for each car and stores the state of the user's own device.
    public class CarInfoTask extends AsyncTask<Boolean, Void, String> {
        public String deviceModel;
        public String markerText;
        public int isActive;
        public int ownIsActive;
        public Long expireTime;
        public Long ownExpireTime;
        public Long reportTime;
        public boolean autoRefresh;
        public boolean firstRun;
        public CarInfoTask nextTask;
        public SQLiteDatabase database;
        public String carName;
        public double longitude;
        public double latitude;
        public double previousLongitude;
        public double previousLatitude;
        public double ownLongitude;
        public double ownLatitude;
        public float ownDirection;
        public String ownMileage;
        public String ownCarState;
        public String ownAlarmState;
        public String ownTeState;
        public String ownSpeed;
        public String ownDate;
        public float direction;
        public float previousDirection;
        public String mileage;
        public String carState;
        public String alarmState;
        public String teState;
        public String ownMobile;
        public String ownNetType;
        public String date;
        public String speed;
        public String validSerial;
        public String mobile;
        public String ownerName;
        public String ownerTel;
        public String ownerAddress;
        public String remark;
        public String ownCarName;
        public String batteryText;
        public String batteryLevel;
        public String speedText;
        public String dateText;
        public String mileageText;
        public String alarmText;
        public String stateText;
        public String serial = "";
        public int selectedIndex;
        public int activeCount = 0;
        public int noReportCount = 0;
        public int expiredCount = 0;
        public int timedOut = 0;
        public final ArrayList<String[]> rows = new ArrayList<>();
        public final ArrayList<String[]> otherRows = new ArrayList<>();
        public final ArrayList<String[]> alarmRows = new ArrayList<>();
		public SQLiteDatabase SQLITE_CAR_HISTORY_Update;
		public String errorMsg, expiredate, lastSerialServer, status, gpsfixed, gsmsignal;
		public float bearing;
		public int printCount = 0;

		public final ArrayList<String[]> carCollection = new ArrayList<String[]>();
		public final ArrayList<String[]> carAlarm = new ArrayList<String[]>();

		public String dbName;
		public double altitude;
		public String isActive2;

        public CarInfoTask() {}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Starts the refresh icon's spin when it is visible.
			Animation rotation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.action_serach_animator);
			if (refreshButton.isShown())
				refreshButton.startAnimation(rotation);

			// Connection that onPostExecute reads the car table from and closes.
			database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
			if (carMarkers == null)
				carMarkers = new ArrayList<>();

			// Self-reference for the timeout timer.
			nextTask = this;
			// Cancel the task if it is still running after 3.5 seconds
			new CountDownTimer(3500, 3500) {

				@Override
				public void onTick(long l) {
				}

				@Override
				public void onFinish() {
					// At 3.5 s a still-running task is cancelled, its icon stopped and the
					// countdown restarted.
					if (nextTask.getStatus() == Status.RUNNING) {
						nextTask.cancel(true);
						if (refreshButton.isShown())
							refreshButton.setAnimation(null);
						if (!timerRunning) {
							OfflineMapMain.selectFromMenu(OfflineMapMain.this,
									AppState.getRefreshInterval());
							timerRunning = true;
						}
					}
				}
			}.start();
		}

		@Override
		public String doInBackground(Boolean... isAuto) {
			try {

				// The flag decides later whether a move draws a route segment.
				autoRefresh = isAuto[0];
				// No download while busyFlag is true; onPostExecute then works from stored rows.
				if (busyFlag != true) {

					// get car serials
					if (AppState.getCarSerialsResponse() == null) {
						appSettings.loadCarSerialsAsync(OfflineMapMain.this);
					}

					// Same tracker download as CarLoadTask; rows use the same 14-field order.
					String carLocationResponse=AppState.httpGet("MainGetAllTracker/GetTrackers?UserName="+URLEncoder.encode(userPrefs.getString("UserName", "demo"),"UTF-8")+"&Password="+URLEncoder.encode(alertPrefs.getString("Password", "demo"),"UTF-8")+"&",OfflineMapMain.this,false,2500);
					JSONArray jsonArray = new JSONArray(carLocationResponse);

					for (int i=0; i< jsonArray.length(); i++) {
						String serial=jsonArray.getJSONObject(i).getString("strTEID");
						String time=jsonArray.getJSONObject(i).getString("nTime");
						String lon=jsonArray.getJSONObject(i).getString("dbLon");
						String lat=jsonArray.getJSONObject(i).getString("dbLat");
						String speed=jsonArray.getJSONObject(i).getString("nSpeed");
						String mileage=jsonArray.getJSONObject(i).getString("nMileage");
						String carState=jsonArray.getJSONObject(i).getString("nCarState");
						String direction=jsonArray.getJSONObject(i).getString("nDirection");
						String teState=jsonArray.getJSONObject(i).getString("nTEState");
						String alarmState=jsonArray.getJSONObject(i).getString("nAlarmState");
						String gsmSignal=jsonArray.getJSONObject(i).getString("nGSMSignal");
						String gpsSignal=jsonArray.getJSONObject(i).getString("nGPSSignal");
						String fuel=jsonArray.getJSONObject(i).getString("nFuel");
						String temp=jsonArray.getJSONObject(i).getString("nTemp");

						carCollection.add(new String[] { serial, time, lon, lat, speed, mileage, carState, direction, teState, alarmState, gsmSignal, gpsSignal, fuel, temp });
					}
					
					//Get Alarms
					if(!appPreferences.getString("LastSerials","").equalsIgnoreCase("") && alarmPrefs.getBoolean("AlarmsService", true)==true)
					{
					String carAlarmResponse=AppState.httpGet("ServiceAlarm/GettrackersService?UserName="+URLEncoder.encode(userPrefs.getString("UserName", "demo"),"UTF-8")+"&Password="+URLEncoder.encode(alertPrefs.getString("Password", "demo"),"UTF-8")+"&Serials="+URLEncoder.encode(appPreferences.getString("LastSerials", "0").replace("-", "_"), "utf-8")+"&",OfflineMapMain.this,false,2500);
					JSONArray jsona = new JSONArray(carAlarmResponse);
					for (int i=0; i< jsona.length(); i++) {
						String serial=jsona.getJSONObject(i).getString("strTEID");
						String time=jsona.getJSONObject(i).getString("nTime");
						String lon=jsona.getJSONObject(i).getString("dbLon");
						String lat=jsona.getJSONObject(i).getString("dbLat");
						String speed=jsona.getJSONObject(i).getString("nSpeed");
						String mileage=jsona.getJSONObject(i).getString("nMileage");
						String carState=jsona.getJSONObject(i).getString("nCarState");
						String direction=jsona.getJSONObject(i).getString("nDirection");
						String teState=jsona.getJSONObject(i).getString("nTEState");
						String alarmState=jsona.getJSONObject(i).getString("nAlarmState");
						String gsmSignal=jsona.getJSONObject(i).getString("nGSMSignal");
						String gpsSignal=jsona.getJSONObject(i).getString("nGPSSignal");
						String fuel=jsona.getJSONObject(i).getString("nFuel");
						String temp=jsona.getJSONObject(i).getString("nTemp");
					carAlarm.add(new String[] { serial, time, lon, lat, speed, mileage, carState, direction, teState, alarmState, gsmSignal, gpsSignal, fuel, temp });
					}

					//Set Alarms
					SQLiteDatabase alarmDb = openOrCreateDatabase(
							AppState.dbName, SQLiteDatabase.OPEN_READWRITE, null);
					alarmDb.beginTransaction();
					 
					try {
						   // Ensures a history table exists for each alarm serial.
						   for (int i = 0; i < carAlarm.size(); i++) {
							   Cursor c = alarmDb.rawQuery(
									   "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
									   new String[] { "tbl_" + carAlarm.get(i)[0].replace("-", "_") });
							   if (c.getCount() == 0) {
							    try {
										 alarmDb
												.execSQL("CREATE TABLE IF  NOT EXISTS "
														+ carTable(carAlarm.get(i)[0]) + " ("
														+ "     ID        INTEGER PRIMARY KEY,"
														+ "    Serial    TEXT    DEFAULT ( 0 ),"
														+ "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
														+ "    Lon       TEXT    DEFAULT ( 0.0 ),"
														+ "    Lat       TEXT    DEFAULT ( 0.0 ),"
														+ "    direction TEXT    DEFAULT ( 0 ),"
														+ "    Speed     TEXT    DEFAULT ( 0 ),"
														+ "    GsmSignal TEXT    DEFAULT ( 0 ),"
														+ "    GPSSignal TEXT    DEFAULT ( 0 ),"
														+ "    Fuel      TEXT    DEFAULT ( 0 ),"
														+ "    Mileage   TEXT    DEFAULT ( 0 ),"
														+ "    TEMP    TEXT    DEFAULT ( 0 ),"
														+ "    CarState  TEXT    DEFAULT ( 0 ),"
														+ "    NTEstate  TEXT    DEFAULT ( 0 ),"
														+ "    Alarm     TEXT    DEFAULT ( 0 ),"
														+ "    Other     TEXT    DEFAULT ( 0 ) );");
							    } catch (Exception ex) {
										String error = ex.getMessage()+"";
									}
							   }
							   c.close();
						   }
						   // Inserts alarm reports not yet stored, matched by Date.
						   for (int i = 0; i < carAlarm.size(); i++) {
										Cursor c = alarmDb
												.rawQuery("SELECT Date "
														+ "FROM "
														+ carTable(carAlarm.get(i)[0]) + " "
														+ "WHERE Date "
														+ " = ?", new String[] { carAlarm.get(i)[1] });
										if (c.getCount() == 0) {
											try {
											 alarmDb
													.execSQL("INSERT INTO "
															+ carTable(carAlarm.get(i)[0])
															+ " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES ("
															+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
															+ "'')", carAlarm.get(i));
											} catch (Exception ex) {
												String error = ex.getMessage()+"";
											}
										}
									 
										c.close();
						   }
						   // Commits when both loops finish.
						   alarmDb.setTransactionSuccessful();
					   } catch (Exception e) {
						e.getStackTrace();
						}
						finally {
							alarmDb.endTransaction();
						}
					try {	
						// Notifies only when alarms arrived.
						if(carAlarm.size()>0)
						new AlarmNotifier().notifyAlarms(carAlarm, OfflineMapMain.this);
						
					} catch (Exception e) {
						String error = e.getMessage()+"";
						}
					}
					
					//Set Positions

					SQLITE_CAR_HISTORY_Update = openOrCreateDatabase(
							AppState.dbName, SQLiteDatabase.OPEN_READWRITE, null);
					SQLITE_CAR_HISTORY_Update.beginTransaction();
					 
					try {
						// Updates each serial's car table row with the latest values.
						for (int i = 0; i < carCollection.size(); i++) {

						String query = "UPDATE "
								+ AppState.carTableName
								+ " SET "
								+ "Lat = ?,"
								+ "Lon = ?,"
								+ "Date = ?,"
								+ "AlarmState = ?,"
								+ "CarState = ?,"
								+ "Direction = ?,"
								+ "Mileage = ?,"
								+ "Speed = ?,"
								+ "TEState = ?,"
								+ "Fuel = ?,"
								+ "Temp = ?"
								+ " WHERE Serial = ?";
						String[] car = carCollection.get(i);
						try{
						   // Same parameter mapping as CarLoadTask's update.
						   SQLITE_CAR_HISTORY_Update.execSQL(query, new Object[] { car[3], car[2], car[1], car[9],
								   car[6], car[7], car[5], car[4], car[8], car[12], car[13], car[0] });
						}catch(Exception e){
							String error = e.getMessage()+"";
						}
						}
						 
						   // Creates missing history tables.
						   for (int i = 0; i < carCollection.size(); i++) {
							   Cursor c = SQLITE_CAR_HISTORY_Update.rawQuery(
									   "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
									   new String[] { "tbl_" + carCollection.get(i)[0].replace("-", "_") });
							   if (c.getCount() == 0) {
							    try {
										 SQLITE_CAR_HISTORY_Update
												.execSQL("CREATE TABLE IF  NOT EXISTS "
														+ carTable(carCollection.get(i)[0]) + " ("
														+ "     ID        INTEGER PRIMARY KEY,"
														+ "    Serial    TEXT    DEFAULT ( 0 ),"
														+ "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
														+ "    Lon       TEXT    DEFAULT ( 0.0 ),"
														+ "    Lat       TEXT    DEFAULT ( 0.0 ),"
														+ "    direction TEXT    DEFAULT ( 0 ),"
														+ "    Speed     TEXT    DEFAULT ( 0 ),"
														+ "    GsmSignal TEXT    DEFAULT ( 0 ),"
														+ "    GPSSignal TEXT    DEFAULT ( 0 ),"
														+ "    Fuel      TEXT    DEFAULT ( 0 ),"
														+ "    Mileage   TEXT    DEFAULT ( 0 ),"
														+ "    TEMP    TEXT    DEFAULT ( 0 ),"
														+ "    CarState  TEXT    DEFAULT ( 0 ),"
														+ "    NTEstate  TEXT    DEFAULT ( 0 ),"
														+ "    Alarm     TEXT    DEFAULT ( 0 ),"
														+ "    Other     TEXT    DEFAULT ( 0 ) );");
									 
							    } catch (Exception ex) {
										String error = ex.getMessage()+"";
									}
							   }
							   c.close();
						   }
						   // Appends reports whose Date is not yet stored.
						   for (int i = 0; i < carCollection.size(); i++) {
										Cursor c = SQLITE_CAR_HISTORY_Update
												.rawQuery("SELECT Date "
														+ "FROM "
														+ carTable(carCollection.get(i)[0]) + " "
														+ "WHERE Date "
														+ " = ?", new String[] { carCollection.get(i)[1] });
										if (c.getCount() == 0) {
											try {
											 SQLITE_CAR_HISTORY_Update
													.execSQL("INSERT INTO "
															+ carTable(carCollection.get(i)[0])
															+ " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES ("
															+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
															+ "'')", carCollection.get(i));
											} catch (SQLException ex) {
												String error = ex.getMessage()+"";
											}
										}
									 
										c.close();
						   }
						   SQLITE_CAR_HISTORY_Update.setTransactionSuccessful();
						    
					   }
						finally {
							SQLITE_CAR_HISTORY_Update.endTransaction();
						}

					}

			} catch (IllegalArgumentException e) {
				new StringBuilder().append(e.getMessage()).append("");
				// Each failure returns 5, the same value as success.
				return "5";

			} catch (ArrayIndexOutOfBoundsException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (IllegalStateException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (RuntimeException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (Exception e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";
			}
			return "5";

		}

		@Override
		public void onCancelled(String result) {

			try {
				if (refreshButton.isShown())
					refreshButton.setAnimation(null);
				// A cancellation with a result closes the history connection; the countdown
				// restart in finally runs either way.
				if (result != null) {
					if (!result.equals("10")) {
						new StringBuilder().append(printCount).append("");
					}
					SQLITE_CAR_HISTORY_Update.close();

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if(!timerRunning){
					OfflineMapMain.selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
					timerRunning=true;
				}
				if (refreshButton.isShown())
					refreshButton.setAnimation(null);

			}
		}

		/**
		 * Same quoting as CarLoadTask.quotedTableName.
		 */
		private String carTable(String serial) {
			String name = "tbl_" + serial.replace("-", "_");
			return "\"" + name.replace("\"", "\"\"") + "\"";
		}

		/**
		 * Tap handler for cars at a real position: toast, center, and select the car in the
		 * spinner, which fires the listener and so showCarData when the position changes.
		 */
		private void showCarToastSuccess(CarMarker gp) {
			// Length 1 is Toast.LENGTH_LONG.
			Toast tst = Toast.makeText(OfflineMapMain.this, ""
					+ gp.title, 1);
			
			tst.show();

			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition
					.setCenter(gp.getPosition());
			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition
					.setCenter(gp.getPosition());
			carSpinner.setSelection(indexOfCar(gp.title));
		}

		/**
		 * Tap handler for expired or unreported cars; length 0 is Toast.LENGTH_SHORT.
		 */
		private void showCarToast(CarMarker gp) {
			Toast tst = Toast.makeText(OfflineMapMain.this, gp.title, 0);
			
			tst.show();

			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition
					.setCenter(gp.getPosition());
		}




        /**
         * Redraws every other car from the car table and copies the own device's row into
         * AppState, then lets showCarOnMap draw the own device.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
                // Markers of the previous refresh leave the map first.
                if (carMarkers.size() > 0) {
                    for (int i = 0; i < carMarkers.size(); i++) {
                        OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().remove(carMarkers.get(i));
                    }
                    carMarkers.clear();
                }
                // Unlike CarLoadTask's query, this one has no IsValid303Serial column; indices run
                // from CarName at 0 to ExpireTime at 18.
                String str = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime from " + AppState.carTableName + " WHERE UserName= ?";
                String[] queryArgs = {String.valueOf(userPrefs.getString("UserName", "demo"))};
                Cursor cursor = null;
                if (this.database != null) {
                    cursor = this.database.rawQuery(str, queryArgs);
                }
                if (cursor.moveToFirst()) {
                    do {
                        // The row of AppState's device is copied into AppState and skipped for
                        // marker drawing; showCarOnMap draws it at the end.
                        if (cursor.getString(1).equalsIgnoreCase(AppState.getDeviceId())) {
                            ownCarName = cursor.getString(0);
                            ownLatitude = Double.parseDouble(cursor.getString(2));
                            ownLongitude = Double.parseDouble(cursor.getString(3));
                            ownDate = cursor.getString(4);
                            ownSpeed = cursor.getString(5);
                            ownDirection = Float.parseFloat(cursor.getString(6));
                            ownMileage = cursor.getString(7);
                            ownAlarmState = cursor.getString(8);
                            ownCarState = cursor.getString(9);
                            ownTeState = cursor.getString(10);
                            ownMobile = cursor.getString(11);
                            ownNetType = cursor.getString(12);
                            ownerName = cursor.getString(13);
                            ownerTel = cursor.getString(14);
                            ownerAddress = cursor.getString(15);
                            remark = cursor.getString(16);
                            ownIsActive = Integer.parseInt(cursor.getString(17));
                            ownExpireTime = Long.valueOf(cursor.getString(18));
                            appSettings.setReportDate(ownDate);
                            appSettings.setSpeed(ownSpeed);
                            appSettings.setMileage(ownMileage);
                            appSettings.setAlarmState(ownAlarmState);
                            appSettings.setEngineState(ownCarState);
                            appSettings.setBatteryLevel(ownTeState);
                            appSettings.setNteType(ownNetType);
                            appSettings.setTrackerSim(ownMobile);
                            appSettings.setOwnerName(ownerName);
                            // OwnerTel is stored through setLastAngle, as showCarData does.
                            appSettings.setLastAngle(ownerTel);
                            appSettings.setOwnerAddress(ownerAddress);
                            appSettings.setRemark(remark);
                            appSettings.setExpireTime(ownExpireTime);
                            // The model code chosen here decides the text layout in showCarOnMap.
                            appSettings.setDeviceModel(appSettings.detectDeviceModel(ownNetType, cursor.getString(1))[0]);
                            // continue in a do-while jumps to the moveToNext condition, so the
                            // loop goes on with the next row.
                            continue;
                        }
                        carName = cursor.getString(0);
                        serial = cursor.getString(1);
                        latitude = Double.parseDouble(cursor.getString(2));
                        longitude = Double.parseDouble(cursor.getString(3));
                        date = String.valueOf(cursor.getString(4));
                        speed = cursor.getString(5);
                        direction = Float.parseFloat(cursor.getString(6));
                        mileage = cursor.getString(7);
                        alarmState = cursor.getString(8);
                        carState = cursor.getString(9);
                        teState = cursor.getString(10);
                        deviceModel = appSettings.detectDeviceModel(cursor.getString(12), serial)[0];
                        isActive = Integer.parseInt(cursor.getString(17));
                        expireTime = Long.valueOf(cursor.getString(18));
                        new StringBuilder().append("ExpireTime").append(expireTime).append("");
                        long now = Calendar.getInstance().getTimeInMillis() / 1000L;
                        String mileageText = appSettings.trimLastThree(mileage);
                        String stateText = appSettings.describeIgnition(carState);
                        String alarmText = appSettings.describeStatusCode(alarmState);
                        String reportTime = appSettings.formatTimestamp(Long.parseLong(date));
                        int icon;
                        // Same icon rules as CarLoadTask.
                        if (Integer.parseInt(speed) >= 5) {
                            icon = R.mipmap.cargreen;
                        } else if (stateText.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")) {
                            icon = R.mipmap.carblue;
                        } else {
                            icon = R.mipmap.cardark;
                        }
                        if (!teState.equals("0")) {
                            icon = R.mipmap.caryellow;
                        }
                        if (!alarmState.equals("0")) {
                            icon = R.mipmap.carred;
                        }
                        // a report older than a day, an inactive device or no position shows the car as out of service
                        long reportSeconds = Long.parseLong(date);
                        // Example: a report 90000 seconds old exceeds 86400 and becomes carout
                        // with direction 0; a fresh report at 0,0 gets the same.
                        if (now - reportSeconds <= 86400L && isActive != 0) {
                            if (latitude == 0.0d && longitude == 0.0d) {
                                icon = R.mipmap.carout;
                                direction = 0.0F;
                            }
                        } else {
                            icon = R.mipmap.carout;
                            direction = 0.0F;
                        }
                        // Expired devices of real users are drawn at 0,0 with the expiry text and
                        // counted.
                        if (isActive == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                            expiredCount++;
                            new StringBuilder().append(expiredCount).append("");
                            markerText = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: " + appSettings.formatTimestamp(expireTime) + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";

                            Bitmap temp2 = AndroidGraphicFactory.convertToBitmap(OfflineMapMain.this.getResources().getDrawable(icon), null);
                            temp2.incrementRefCount();

                            final CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), temp2, 0, (-temp2.getHeight() / 2), direction);
                            marker.title = carName;
                            marker.info = markerText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            carMarkers.add(marker);
                            marker.setOnTapListener(() -> showCarToast(marker));
                            continue;
                        }
                        // Devices at 0,0 are drawn there with the no-report text and counted.
                        if (longitude == 0.0d && latitude == 0.0d) {
                            noReportCount++;
                            new StringBuilder().append(noReportCount).append("");
                            markerText = "\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc \u0627\u0632 \u0631\u062f\u06cc\u0627\u0628 \u0628\u0647 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u0634\u0631\u06a9\u062a \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";

                            Bitmap temp2 = AndroidGraphicFactory.convertToBitmap(OfflineMapMain.this.getResources().getDrawable(icon), null);
                            temp2.incrementRefCount();

                            final CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), temp2, 0, (-temp2.getHeight() / 2), direction);
                            marker.title = carName;
                            marker.info = markerText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            carMarkers.add(marker);
                            marker.setOnTapListener(() -> showCarToast(marker));
                            continue;
                        }
                        // Counts cars with a usable position.
                        activeCount++;
                        new StringBuilder().append(activeCount).append("");
                        String nameLine = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + carName;
                        String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + reportTime;
                        String speedLine = "\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                        String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileageText + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                        String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarmText;
                        String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + stateText;
                        // The device model decides the text layout. Only WT5, AS4, AS5 and AS3
                        // take the battery branch. All other models show the state line.
                        if (!deviceModel.equalsIgnoreCase("WT5") && !deviceModel.equalsIgnoreCase("AS4") && !deviceModel.equalsIgnoreCase("AS5") && !deviceModel.equalsIgnoreCase("AS3")) {
                            if (!alarmState.equals("0")) {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n" + alarmLine;
                            } else {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                            }
                        } else {
                            // these device models report a battery charge instead of a state
                            String battery = appSettings.mapToPercent(teState);
                            String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: " + battery;
                            if (!alarmState.equals("0")) {
                                if (battery.equals("0")) {
                                    markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                } else {
                                    markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                    if (battery.contains("20")) {
                                        markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                    }
                                }
                            } else if (battery.equals("0")) {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                            } else {
                                markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                                if (battery.contains("20")) {
                                    markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                }
                            }
                        }
                        Bitmap temp2 = AndroidGraphicFactory.convertToBitmap(OfflineMapMain.this.getResources().getDrawable(icon), null);
                        temp2.incrementRefCount();

                        final CarMarker marker = new CarMarker(new LatLong(latitude, longitude), temp2, 0, (-temp2.getHeight() / 2), direction);
                        marker.title = carName;
                        marker.info = markerText;
                        OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                        carMarkers.add(marker);
                        // Tapping selects this car in the spinner as well as showing its text.
                        marker.setOnTapListener(() -> showCarToastSuccess(marker));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The connection from onPreExecute is closed before the own device is drawn.
                database.close();
                // Own device expired: position and heading are zeroed and showCarOnMap draws it at
                // zoom 17 without details, which picks the expired marker.
                if (ownIsActive == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    appSettings.setCurrentLatitude(0.0d);
                    appSettings.setCurrentLongitude(0.0d);
                    appSettings.setHeading(0.0F);
                    expiredCount++;
                    OfflineMapMain.applyMapZoom(OfflineMapMain.this, 17.0F, false);
                } else if (ownLatitude == 0.0d && ownLongitude == 0.0d) {
                    OfflineMapMain.applyMapZoom(OfflineMapMain.this, 17.0F, false);
                    appSettings.setHeading(0.0F);
                    noReportCount++;
                } else {
                    activeCount++;
                    // Exact comparison with AppState's position: an unchanged position after the
                    // first run only redraws the marker at the current zoom.
                    if (ownLatitude == AppState.getCurrentLatitude() && ownLongitude == AppState.getCurrentLongitude().doubleValue() && !isFirstRun) {
                        appSettings.setPreviousLatitude(AppState.getCurrentLatitude());
                        appSettings.setPreviousLongitude(AppState.getCurrentLongitude());
                        OfflineMapMain.applyMapZoom(OfflineMapMain.this, OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition.getZoomLevel(), false);
                    } else {
                        // A moved device during an automatic refresh gets a route segment from the
                        // old to the new position, provided a marker already exists.
                        if (autoRefresh && selectedMarker != null) {
                            activeCount++;
                            ArrayList<LatLong> me = new ArrayList<>();
                            me.add(new LatLong(AppState.getCurrentLatitude(), AppState.getCurrentLongitude().doubleValue()));
                            me.add(new LatLong(ownLatitude, ownLongitude));
                            drawRoute(me, 5.0F);
                        }
                        // Previous values are saved before the current ones change, because
                        // showCarOnMap compares them to decide on a trail point.
                        appSettings.setPreviousLatitude(AppState.getCurrentLatitude());
                        appSettings.setPreviousLongitude(AppState.getCurrentLongitude());
                        appSettings.setPreviousHeading(direction);
                        appSettings.setCurrentLatitude(ownLatitude);
                        appSettings.setCurrentLongitude(ownLongitude);
                        appSettings.setHeading(ownDirection);
                        // Redraws with details at the current zoom.
                        OfflineMapMain.applyMapZoom(OfflineMapMain.this, OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition.getZoomLevel(), true);
                    }
                }
                // Clears both flags, so later passes download from the server.
                isFirstRun = busyFlag = Boolean.FALSE;
                appSettings.setActiveCarCount(activeCount);
                appSettings.setUnsentCount(noReportCount);
                appSettings.setGeoFenceRadius(expiredCount);
                // Set after showCarOnMap ran above, so that call compared against the name from
                // the previous pass.
                appSettings.setUpdatedCarName(ownCarName);
                new StringBuilder().append(activeCount).append("");
                new StringBuilder().append(noReportCount).append("");
                new StringBuilder().append(expiredCount).append("");
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } finally {
                if (refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
                // Starts the countdown after every outcome when none is running.
                if (!timerRunning) {
                    OfflineMapMain.selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            }
        }
    }
}
