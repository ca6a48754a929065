package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import base.BaseActivity;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.Tracker;
import app.db.AppState;
import app.db.CarMarker;
import core.MapScreenHelper;
import app.db.NetworkChecker;
import data.DataSource;
import geo.GeoPoint;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import layer.PolylineLayer;
import org.mapsforge.map.android.view.MapView;
import repository.TrackerRepository;

public class OfflineMapMain extends BaseActivity {

    public enum ProgressState {
        INDETERMINATE,
        PROGRESS_POSITIVE,
        PROGRESS_NEGATIVE,
        HIDDEN,
        PROGRESS_NO_ANIMATION,
        PROGRESS_NO_BACKGROUND
    }

    public static OfflineMapMain instance;
    public static long lastBackPressTime;
    public ImageButton menuButton;
    public ImageButton menuButton2;
    public PolylineLayer routeLayer;
    public Spinner carSpinner;
    public Spinner dateSpinner;
    public DrawerLayout drawerLayout;
    public SharedPreferences userPrefs;
    public SharedPreferences generalPrefs;
    public SharedPreferences cachePrefs;
    public long lastRequestTime;
    public double centerLatitude;
    public double centerLongitude;
    public ImageView compassIcon;
    public List<GeoPoint> points;
    public String cityName;
    public String mapPath;
    public Long lastUpdateTime;
    public FloatingActionMenu floatingMenu;
    public String[] carNames;
    public LinkedList<ProgressState> progressStates;
    public List<String> activeCarList;
    public ImageButton refreshButton;
    public ImageView exitFullScreenButton;
    public ImageView alertIcon;
    public ImageView alertIcon2;
    public ImageView carFollowIcon;
    public LinearLayout bottomPanel;
    public LinearLayout carInfoPanel;
    public String[] allCarNames;
    public ArrayList<CarMarker> carMarkers;
    public SharedPreferences alarmPrefs;
    public SharedPreferences alertPrefs;
    public SharedPreferences settingsPrefs;
    public SharedPreferences loginPrefs;
    public SharedPreferences mapPrefs;
    public Animation fadeInAnim;
    public Animation blinkAnimation;
    public CarMarker selectedMarker;
    public Toolbar toolbar;
    public MapView mapView;
    public TextView statusText;
    public DataSource tileCache;
    public CountDownTimer refreshTimer;
    public TrackerRepository carsTask;
    public AutoCompleteTextView searchText;
    public ImageButton eraseButton;
    public final Tracker analyticsTracker = null;
    public boolean isLoading = false;
    public boolean timerRunning = false;
    public boolean isRefreshing = false;
    public Boolean isFirstRun = Boolean.TRUE;
    public final Handler handler = new Handler();
    public Boolean isFollowing = Boolean.FALSE;
    public AppState appSettings = new AppState();
    public Boolean autoTrack = Boolean.FALSE;
    public Boolean busyFlag = Boolean.TRUE;
    public Boolean busyFlag2 = Boolean.FALSE;
    public ArrayList<CarMarker> carLayers = new ArrayList<>();
    public ArrayList<CarMarker> allMarkers = new ArrayList<>();
    public ArrayList<CarMarker> addressMarkers = new ArrayList<>();
    public ArrayList<PolylineLayer> polylineLayers = new ArrayList<>();
    public final List<FloatingActionMenu> fabMenus = new ArrayList<>();
    public MapScreenHelper mapHelper = new MapScreenHelper(this);
    /**
     * Reacts to connectivity broadcasts only while busyFlag is false, since busyFlag starts TRUE.
     * Going offline sets reportEnabled TRUE, and onTrackClick reads that flag as offline mode.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!busyFlag) {
                    if (NetworkChecker.isConnected(OfflineMapMain.this)) {
                        if (AppState.getAlarmEnabled()) {
                            appSettings.setReportEnabled(Boolean.FALSE);
                            // Car serials are requested only when no response is cached yet, so
                            // repeated connectivity changes do not refetch them.
                            if (AppState.getCarSerialsResponse() == null) {
                                appSettings.loadCarSerialsAsync(OfflineMapMain.this);
                            }
                        }
                    } else {
                        appSettings.setReportEnabled(Boolean.TRUE);
                        Toast.makeText(OfflineMapMain.this,
                                "\u0628\u062f\u0644\u06cc\u0644 \u0639\u062f\u0645 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0635\u0648\u0631\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0628\u0647 \u06a9\u0627\u0631 \u062e\u0648\u062f \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u062f\u0647\u062f.",
                                Toast.LENGTH_SHORT)
                                .show();

                    }
                    // Runs on both the online and offline paths, so the status display follows
                    // every connectivity change this receiver handles.
                    updateNetworkStatus(OfflineMapMain.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Ends the whole task, meaning this activity and every activity below it in the same affinity.
     * The cast assumes the receiver was registered with an Activity context; any other context
     * throws ClassCastException.
     */
    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appSettings.setInForeground(Boolean.FALSE);
            Activity activity = (Activity) context;
            // The isFinishing guard keeps a second broadcast from finishing an activity that is
            // already closing.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * These static forwarders give outside callers access to instance members through an explicit
     * OfflineMapMain argument.
     */
    public static void selectFromMenu(OfflineMapMain mainEn, int index) {
        mainEn.startCountdown(index);
    }

    public static MapView getMapView(OfflineMapMain mainEn) {
        return mainEn.mapView;
    }

    public static void applyMapZoom(OfflineMapMain mainEn, float zoom, boolean animate) {
        mainEn.updateCarMarker(zoom, animate);
    }

    /**
     * The same label is shown twice, first as a long toast and then as a short one.
     */
    private void showCarToast(CarMarker car) {
        Toast.makeText(this, car.markerLabel, Toast.LENGTH_LONG).show();
        Toast.makeText(this, car.markerLabel, Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires selectedMarker to be non-null and its carName to resolve through indexOfCar to a
     * valid spinner position.
     */
    private void showSelectedCar() {
        Toast.makeText(this, selectedMarker.markerLabel, Toast.LENGTH_LONG).show();
        carSpinner.setSelection(indexOfCar(selectedMarker.carName));

        mapView.getModel().d.f(new GeoPoint(AppState.getCurrentLatitude(), AppState.getPinLatitude()));
    }

    private void openFabMenu() {
        floatingMenu.y(true);
    }

    /**
     * Dispatches a drawer item to its screen. Most branches set the alert-showing flag and
     * autoTrack before starting the activity, so keep that pair together when adding a new entry.
     */
    private void onDrawerItemClick(AdapterView parent, View itemView, int position, long id) {
        // 8388613 is the end-side drawer gravity
        if (drawerLayout.C(8388613)) {
            drawerLayout.d(8388613);
        }

        // Menu items are matched by substring of their display text rather than by position.
        // Renaming or translating a drawer label silently disables its branch, and the first
        // matching label wins.
        if (parent.getItemAtPosition(position).toString().contains("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            Intent settings = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(settings);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0641\u0644\u0627\u06cc\u0646")) {
            // Report and command screens receive the whole carNames array. With an empty array
            // they are not opened at all, and a toast is shown instead.
            if (carNames.length > 0) {
                if (NetworkChecker.isConnected(this)) {
                    appSettings.setAlertShowing(true);
                    autoTrack = true;
                    Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                    reportDate.putExtra("CarName", carNames);
                    // signalLevel 0 makes the receiving screen get the literal "NoActive" instead
                    // of the current session token. The same rule is repeated in every launcher
                    // below, so change it in all of them.
                    if (AppState.signalLevel != 0) {
                        reportDate.putExtra("SelectedItem", AppState.getSessionToken());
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
                Intent commandList = new Intent(getApplicationContext(), SmsList.class);

                if (AppState.signalLevel != 0) {
                    commandList.putExtra("SelectedItem", AppState.getSessionToken());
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
            startActivity(new Intent(getApplicationContext(), CarList.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString()
                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647")) {
            try {
                appSettings.setAlertShowing(true);
                autoTrack = true;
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
            Intent commandList = new Intent(getApplicationContext(), CarsAlarmList.class);
            startActivity(commandList);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString().contains("\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647")) {
            try {
                statusText.setGravity(Gravity.CENTER);
                exitFullScreenButton.setVisibility(View.VISIBLE);
                carInfoPanel.setVisibility(View.GONE);
                floatingMenu.o(true);
                if (actionBar() != null) {
                    actionBar().hide();
                }
                busyFlag2 = true;
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
            }
        } else if (parent.getItemAtPosition(position).toString().contains("\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627")) {
            appSettings.setAlertShowing(true);
            autoTrack = true;
            Intent call = new Intent(getApplicationContext(), Contact_Us.class);
            startActivity(call);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (parent.getItemAtPosition(position).toString().contains("\u062e\u0631\u0648\u062c")) {
            finish();
            finishAffinity();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * The list is guarded by activeCarList, but carNames is what gets passed on, so the two lists
     * must be kept in step. The floating menu closes whether or not a screen was opened.
     */
    private void onAlertClick(View view) {
        try {
            if (activeCarList.size() > 0) {
                Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                appSettings.setAlertShowing(true);
                autoTrack = true;
                if (AppState.signalLevel != 0) {
                    reportDate.putExtra("SelectedItem", AppState.getSessionToken());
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
            floatingMenu.h(true);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this,
                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This does the same as onAlertClick except for the "From" extra, which the receiving screen
     * uses to choose its mode. That value must match what pickDate expects, spelling included.
     */
    private void onReportsClick(View view) {
        try {
            if (activeCarList.size() > 0) {
                Intent reportDate = new Intent(getApplicationContext(), pickDate.class);
                if (AppState.signalLevel != 0) {
                    reportDate.putExtra("SelectedItem", AppState.getSessionToken());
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
            floatingMenu.h(true);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            // Unlike onAlertClick, this appends the exception message to the toast text.
            Toast.makeText(this,
                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                    + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onLocateClick(View view) {
        showInfoPanel();
    }

    private void onSearchClick(View view) {
        if (!searchText.isPopupShowing()) {
            searchText.showDropDown();
        }
    }

    /**
     * When reporting is on, which the network receiver sets while offline, this switches the
     * status line to the offline display and stops the refresh countdown instead of requesting
     * positions.
     */
    private void onTrackClick(View view) {
        try {
            if (AppState.getReportEnabled()) {
                statusText.setTextColor(Color.RED);
                statusText.setText("\u0622\u0641\u0644\u0627\u06cc\u0646");
                statusText.setGravity(Gravity.CENTER);
                refreshButton.setAnimation(null);
                if (this.refreshButton.isShown()) {
                    this.refreshButton.setVisibility(View.GONE);
                }
                // timerRunning guards the cancel so that an idle timer is not cancelled twice. It
                // must be cleared together with the cancel.
                if (timerRunning) {
                    refreshTimer.cancel();
                    timerRunning = false;
                }
            } else {
                new StringBuilder().append(AppState.getRefreshInterval()).append("");
                new StringBuilder().append(lastRequestTime).append("");
                if (activeCarList.size() > 0) {
                    // at least 10 seconds between two position requests
                    if ((AppState.getRefreshInterval() / 1000) - this.lastRequestTime > 10L) {
                        if (drawerLayout.C(8388613)) {
                            drawerLayout.d(8388613);
                        }

                        if (floatingMenu.w()) {
                            floatingMenu.h(true);
                        }

                        // The spinner selection becomes the session token, and this must happen
                        // before the comparison below. One specific spinner entry routes to the
                        // combined query, and any other entry requests trackers.
                        appSettings.setSessionToken(carSpinner.getSelectedItem().toString());
                        if (NetworkChecker.isConnected(this)) {
                            try {
                                // The periodic countdown is stopped before the manual request so
                                // that the two requests do not overlap.
                                timerRunning = false;
                                refreshTimer.cancel();
                                if (AppState.getSessionToken()
                                        .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                    startDataTask("GetAllInOneGetQuery", true);
                                } else {
                                    startDataTask("GetAllTracker", true);
                                }
                            } catch (Exception e) {
                                // A failure here is dropped without any toast, so the user gets no
                                // feedback.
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
     * This toggles the end-side drawer, using the same gravity value as the close calls above.
     */
    private void onDrawerToggleClick(View view) {
        if (!this.drawerLayout.C(8388613)) {
            this.drawerLayout.K(8388613);
        } else {
            this.drawerLayout.d(8388613);
        }
    }
}
