/*
 * Builds the main tracking screen in onCreate: it restores the layout, applies a locale and font,
 * binds every view, and fills the map-type spinner, the tracking-mode spinner and the side drawer
 * menu. Click and selection listeners then turn user actions into launches of other activities,
 * changes to the map type or into per-device tracking calls. Most launches pass the same extras:
 * the active device names, a "SelectedItem" that is either AppState's session token or "NoActive",
 * and for the shared date picker a "From" tag. Shared state lives in the static AppState getters,
 * the helper object and one SharedPreferences file reached through many fields. The order inside
 * onCreate matters: setContentView must run before any findViewById, and the spinners and buttons
 * must be bound before the listeners that read them are attached.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.microsoft.appcenter.analytics.Analytics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import app.db.NetworkChecker;

/**
 * Activity behind the map screen; it also registers itself as the Google map-ready callback, the
 * API client connection and failure listener, and the location listener, though only onCreate is
 * shown here.
 */
public class MapsActivity extends d.d_2 implements
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Set to the running activity early in onCreate, so listener code can use it as a Context for
     * toasts without holding the enclosing reference.
     */
    public static MapsActivity instance;
    /**
     * Static spinner of device names, bound from R.id.spCarNum. The drawer-slide handler, the
     * search text watcher and its own selection listener all read or change its selection.
     */
    public static Spinner deviceSpinner;
    /**
     * Time in whole seconds of the last accepted photo request from extraIcon; it stays null until
     * the first click, which always passes the throttle.
     */
    public Long expireTime;
    public LatLngBounds bounds;
    public Marker carMarker2;
    public ArrayList<String[]> carList;
    public SharedPreferences trackPrefs;
    public SharedPreferences mapPrefs;
    public SharedPreferences mapPrefs2;
    public FloatingActionMenu fabMenu;
    public SharedPreferences alertPrefs;
    public GoogleMap map;
    public SharedPreferences alarmPrefs;
    public SharedPreferences loginPrefs;
    public SharedPreferences alertServicePrefs;
    public ImageView zoomInIcon;
    public SharedPreferences alertPrefs2;
    public ImageView buyAccountIcon;
    public SharedPreferences autoUserPrefs;
    public ImageView batteryIcon;
    public SharedPreferences loginPrefs2;
    public SharedPreferences smsPrefs;
    public ImageView zoomOutIcon;
    public SharedPreferences configPrefs;
    public SharedPreferences cachePrefs;
    public SharedPreferences displayPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences credentialPrefs;
    public String[] activeCarNames;
    public SharedPreferences serialPrefs;
    public SharedPreferences appPrefs;
    /**
     * Filled in onCreate with every ProgressState constant, in declaration order.
     */
    public LinkedList<ProgressState> progressQueue;
    public SharedPreferences cachePrefs2;
    public Geocoder geocoder;
    public Animation fadeOutAnimation;
    public Animation fadeInAnimation;
    public float lastZoom;
    public boolean routeReady;
    public Toolbar toolbar;
    public TextView statusText;
    public List<String> activeCars;
    public CountDownTimer refreshTimer;
    public ArrayList<String> allowedUsers;
    public ImageView exitFullScreenIcon;
    public AutoCompleteTextView carSearch;
    public Polyline routeLine;
    public ImageButton actionButton;
    public FloatingActionButton addButton;
    public ImageButton refreshButton;
    public ImageView insertMarkerIcon;
    public ImageButton backButton;
    public ImageView alertIcon;
    public ImageButton menuButton;
    public ImageView extraIcon;
    public ImageView alertFab;
    public LinearLayout bottomPanel;
    public LinearLayout bottomPanel2;
    public GoogleApiClient apiClient;
    public Spinner carSpinner;
    public long lastUpdateMillis;
    public Spinner carSpinner2;
    public DrawerLayout drawerLayout;
    public Boolean connected;
    public AlertDialog alertDialog;
    public ImageView alarmIcon;
    public String[] carNames;
    public ImageView deviceIcon;
    /**
     * Set true or false only inside the drawer-slide handler's signal-level-0 branch, and passed
     * to Payment as "BuyAccountFromSerialBlackList".
     */
    public boolean alertMode = false;
    public boolean handled = false;
    /**
     * Cleared nowhere in this method; the deviceIcon handler sets it back to true before it starts
     * the timer.
     */
    public boolean autoCenter = true;
    public boolean cancelTimerFlag = false;
    public boolean busy;
    /**
     * Final and never given a value in onCreate.
     */
    public final int delayMillis;
    public final Handler handler = new Handler();
    public boolean timerRunning;
    /**
     * Toggle for the search box: true while carSearch replaces deviceSpinner and actionButton
     * shows the close image, false in normal spinner mode.
     */
    public Boolean hasPendingAlert = false;
    public AppState helper;
    public Boolean enableFlag;
    public Boolean fullScreen = false;
    public Marker carMarker;
    public Marker endMarker;
    public Marker startMarker;
    public ArrayList<Marker> markers;
    public ArrayList<Marker> markers2;
    public ArrayList<Polyline> polylines;
    public boolean mapLoaded;
    /**
     * Set true when the device spinner selects the fixed label that makes the session token match
     * it.
     */
    public Boolean allCarsSelected;
    public boolean hasRoute;
    /**
     * Menus whose delayed Runnables are posted in onCreate; fabMenu is the only one added here.
     */
    public final List<FloatingActionMenu> fabMenus = new ArrayList<>();
    public DatabaseHelper alertStore;
    public Tracker analyticsTracker;
    /**
     * Layout passed to setContentView; onCreate reads it back from the saved bundle under
     * "layoutId" and falls back to R.layout.activity_maps.
     */
    public int layoutId = R.layout.activity_maps;
    public BroadcastReceiver connectivityReceiver;
    public final BroadcastReceiver smsReceiver;

    /**
     * States queued into progressQueue; onCreate offers all six values in declaration order.
     */
    public enum ProgressState {
        INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN,
        PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND;

        ProgressState() {
        }
    }

    /**
     * Fragment placed in R.id.container each time the device spinner selection changes.
     */
    public static class SectionFragment extends Fragment {
        /**
         * Stores the number in the argument bundle under "section_number"; the device spinner
         * passes position + 1, so the first entry gets section 1.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Screen setup runs top to bottom in one pass: locale and layout, view binding, adapters, then
     * the listeners. Several steps sit in their own try blocks, so a failure in one shows a toast
     * and lets the rest of the setup continue.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process default locale and pushes it into the base context's resource
        // configuration, so the Geocoder built further on and any later resource lookups use this
        // locale.
        Locale locale = new Locale("fa_");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // A recreated activity (for example after rotation) brings back the layout it was using;
        // the first launch has no bundle and keeps R.layout.activity_maps.
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_maps);
        }

        // Has to come before every findViewById below, since lookups on an activity with no
        // content view return null.
        setContentView(layoutId);

        // Walks the content root and applies the asset font; it runs after setContentView so the
        // inflated views exist.
        new FontApplier(getAssets(), this).applyFont((ViewGroup) findViewById(android.R.id.content));

        Analytics.L("MainMap");

        // Bound early because the drawer-slide handler and the click listeners further down refer
        // to both icons.
        alarmIcon = (ImageView) findViewById(R.id.ivRechargeCarList);
        deviceIcon = (ImageView) findViewById(R.id.ivSmsSetting);
        // Published before the first try block, so any toast in a catch below can use instance as
        // its Context.
        instance = this;
        geocoder = new Geocoder(this, Locale.getDefault());

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        try {
            // Stops a running ServiceCheck before registering the connectivity receiver; any
            // exception from either call is swallowed so the screen still loads.
            if (AppState.isServiceRunning(ServiceCheck.class, this)) {
                stopService(new Intent(this, ServiceCheck.class));
            }
            registerConnectivityReceiver();
        } catch (Exception ex) {
            new StringBuilder().append("OnCreate>>E_ ").append(ex.getMessage());
        }

        //get Shared preference
        trackPrefs = getSharedPreferences("text", 0);
        // Every field here opens the same file, "text", in mode 0 (private), and Android hands
        // back one shared instance per name. A key written through one field, such as
        // TrackAutoSeconds through trackPrefs, is therefore seen through all the others.
        mapPrefs2 = getSharedPreferences("text", 0);
        mapPrefs = getSharedPreferences("text", 0);
        alertPrefs = getSharedPreferences("text", 0);
        loginPrefs = getSharedPreferences("text", 0);
        alertServicePrefs = getSharedPreferences("text", 0);
        autoUserPrefs = getSharedPreferences("text", 0);
        smsPrefs = getSharedPreferences("text", 0);
        loginPrefs2 = getSharedPreferences("text", 0);
        appPrefs = getSharedPreferences("text", 0);
        configPrefs = getSharedPreferences("text", 0);
        displayPrefs = getSharedPreferences("text", 0);
        serialPrefs = getSharedPreferences("text", 0);
        cachePrefs = getSharedPreferences("text", 0);
        alertPrefs2 = getSharedPreferences("text", 0);
        alarmPrefs = getSharedPreferences("text", 0);
        cachePrefs2 = getSharedPreferences("text", 0);
        credentialPrefs = getSharedPreferences("text", 0);
        userPrefs = getSharedPreferences("text", 0);

        bottomPanel2 = (LinearLayout) findViewById(R.id.ll1);
        toolbar = (Toolbar) findViewById(R.id.Mapstoolbar);
        J(toolbar);
        d.a_2 actionBar = B();
        // Throws NullPointerException when B() returns null; this line is outside any try block,
        // so that exception leaves onCreate.
        Objects.requireNonNull(actionBar);
        actionBar.t(false);

        analyticsTracker = new AnalyticsApplication().createTracker();
        // Starts as not connected; a Boolean object, so it is boxed false rather than null here.
        connected = false;

        // Runs only when "CheckSMS" is unset or true and the app is not in admin mode.
        if (displayPrefs.getBoolean("CheckSMS", true) && !AppState.adminMode) {

            // One-time step keyed on the stored value: the default "100" means nothing has been
            // written yet, so the notification stream is set to 10 and "10" is saved. On the next
            // launch the stored value is "10" and this block is skipped.
            if (cachePrefs.getString("AlarmVolume", "100").equals("100")) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 10, 0);
                SharedPreferences.Editor editorMapAlarmInfo = cachePrefs.edit();
                editorMapAlarmInfo.putString("AlarmVolume", "10");
                editorMapAlarmInfo.apply();
            }
        }

        carSearch = (AutoCompleteTextView) findViewById(R.id.AutoTextViewMaps);
        actionButton = (ImageButton) findViewById(R.id.ivSerachMaps);
        menuButton = (ImageButton) findViewById(R.id.ivMenu);
        refreshButton = (ImageButton) findViewById(R.id.ivGetDATA);
        backButton = (ImageButton) findViewById(R.id.ivErase);
        batteryIcon = (ImageView) findViewById(R.id.ivCarFollow);
        exitFullScreenIcon = (ImageView) findViewById(R.id.ivexitFullScreen);
        extraIcon = (ImageView) findViewById(R.id.ivTakePhoto);

        carSpinner2 = (Spinner) findViewById(R.id.spMapType);
        carSpinner = (Spinner) findViewById(R.id.spItemFollow);
        bottomPanel = (LinearLayout) findViewById(R.id.linearLayoutspCounterBarTimer);
        //Building Google api client.
        buildApiClient();

        //Adding MapType Spinner
        final String[] items = new String[]{"\u062c\u0627\u062f\u0647 \u0627\u06cc",
                "\u0645\u0627\u0647\u0648\u0627\u0631\u0647 \u0627\u06cc", "\u062a\u0631\u06a9\u06cc\u0628\u06cc"};
        // Map-type choices; the order of items fixes the positions that the carSpinner2 listener
        // maps to normal (0), satellite (1) and hybrid (2).
        final ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        carSpinner2.setAdapter(spinnerAdapter);

        //Tracking mode
        final String[] spinnerMOdeArray = new String[]{"\u0631\u062f\u06cc\u0627\u0628\u06cc \u0647\u0631\u062f\u0648",
                "\u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u0646",
                "\u0631\u062f\u06cc\u0627\u0628\u06cc \u062e\u0648\u062f\u0631\u0648",
                "\u0647\u06cc\u0686\u06a9\u062f\u0627\u0645"};
        // Tracking-mode choices with four entries, shown through the custom spinner_dropdown_list
        // row layout when the list drops down.
        final ArrayAdapter spinnerModeAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, spinnerMOdeArray);
        spinnerModeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        carSpinner.setAdapter(spinnerModeAdapter);

        //Fab Menu
        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_green);
        // Registered in fabMenus before the delayed posts below iterate that list;
        // setClosedOnTouchOutside lets a touch outside close the open menu.
        fabMenus.add(fabMenu);
        fabMenu.setClosedOnTouchOutside(true);

        zoomInIcon = (ImageView) findViewById(R.id.ivZoomIn);
        zoomOutIcon = (ImageView) findViewById(R.id.ivZoomOut);
        addButton = (FloatingActionButton) findViewById(R.id.fabUserLocation);

        final FloatingActionButton historyButton = (FloatingActionButton) findViewById(R.id.fbHistory);
        final FloatingActionButton alertButton = (FloatingActionButton) findViewById(R.id.fbAlert);
        final FloatingActionButton distanceButton = (FloatingActionButton) findViewById(R.id.fbDistance);
        final FloatingActionButton picManageButton = (FloatingActionButton) findViewById(R.id.fbPicManage);
        final FloatingActionButton detailsReportButton = (FloatingActionButton) findViewById(R.id.fbDetailsReport);
        final FloatingActionButton userMarkersButton = (FloatingActionButton) findViewById(R.id.fbUserMarkers);
        final FloatingActionButton geoFenceButton = (FloatingActionButton) findViewById(R.id.fbGeoFence);
        final FloatingActionButton userDetailsButton = (FloatingActionButton) findViewById(R.id.fbUserDetails);

        insertMarkerIcon = (ImageView) findViewById(R.id.ivInsertCarMarker);
        buyAccountIcon = (ImageView) findViewById(R.id.ivBuyAccount);
        alertIcon = (ImageView) findViewById(R.id.ivAlertTracker);
        alertFab = (ImageView) findViewById(R.id.ivRegularServices);
        fabMenu.h(false);
        try {
            // Chooses between K(true) and v(true) on the photo button depending on whether
            // alertStore reports a Vt1000 device; an exception here only shows a toast.
            if (alertStore.hasVt1000Device()) {
                picManageButton.K(true);
            } else {
                picManageButton.v(true);
            }
        } catch (Exception ex) {
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        //Menu
        String[] menuItems = null;
        int[] img = null;
        try {
            // each menu is shown 150 ms after the previous one
            int delay = 400;
            // With only fabMenu registered, one Runnable is posted and it fires 400 ms after
            // onCreate; each extra menu in the list would fire 150 ms later than the one before
            // it.
            for (final FloatingActionMenu menu : fabMenus) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.getActionMenu(MapsActivity.this).y(true);
                    }
                }, delay);
                delay += 150;
            }
            // Drawer labels, matched one-to-one by index with the img icons below; both arrays
            // hold ten entries, and the build loop reads img[i] for each menuItems[i].
            menuItems = new String[]{"\u062a\u0646\u0638\u06cc\u0645\u0627\u062a",
                    "\u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u0648\u0631\u0627\u062a",
                    "\u0645\u062f\u06cc\u0631\u06cc\u062a \u0631\u062f\u06cc\u0627\u0628 \u0647\u0627",
                    "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0627\u062e\u0637\u0627\u0631 \u0641\u0639\u0627\u0644",
                    "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647",
                    "\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0641\u0644\u0627\u06cc\u0646",
                    "\u062c\u0632\u0626\u06cc\u0627\u062a \u067e\u06cc\u0627\u0645 \u0647\u0627",
                    "\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647",
                    "\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627", "\u062e\u0631\u0648\u062c"};
            img = new int[]{R.mipmap.setting, R.mipmap.sms_message,
                    R.mipmap.car_list, R.mipmap.car_alarms, R.mipmap.car_list_geo, R.mipmap.download_data,
                    R.mipmap.log, R.mipmap.full_screen, R.mipmap.aboutus, R.mipmap.exit};

        } catch (Exception ex) {
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        final List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        // Builds one map per drawer row: "txt" holds the label and "pic" holds the mipmap id as a
        // decimal string. SimpleAdapter binds a numeric string on an ImageView as a resource id,
        // which is how the icons appear.
        for (int i = 0; i < menuItems.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("txt", menuItems[i]);
            hm.put("pic", Integer.toString(img[i]));
            aList.add(hm);
        }
        // Creates the alarm player from the stored "AlarmSelected" URI; when no URI is stored, the
        // default is an android.resource URI built from this package name and a fixed resource
        // number.
        helper.setMediaPlayer(MediaPlayer.create(this, Uri.parse(mapPrefs.getString("AlarmSelected",
                "android.resource://" + getPackageName() + "/2131755008"))));

        String[] from = {"pic", "txt"};
        int[] to = {R.id.ivListView, R.id.txt_name};
        SimpleAdapter adapter1 = new SimpleAdapter(getBaseContext(), aList,
                R.layout.mainmenulistview, from, to);
        // Sets the shared online flag from whether AppState.lastOdometer contains the stored user
        // name (default "demo"); the drawer-slide handler later reads it to decide whether
        // alarmIcon is shown.
        AppState.online = AppState.lastOdometer.contains(userPrefs.getString("UserName", "demo"));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(adapter1);
        // Locked closed, so swipe gestures cannot open the drawer; drawerList.setSelector gives
        // rows the drawable_selector highlight.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerList.setSelector(R.drawable.drawable_selector);

        // Drawer listener built from d.b_2 with the toolbar and the two navigation_drawer strings.
        // Its b override gets every slide offset, while c and d swap menuButton between the
        // close_menu and menumap images with a fade.
        d.b_2 drawerToggle = new d.b_2(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void b(View drawerView, float slideOffset) {
                // Respond when the drawer's position changes
                super.b(drawerView, slideOffset);
                // Widens the offset to double; the only test that follows is the sign check
                // against zero.
                double firstSlideOffset = slideOffset;
                try {

                    // Any offset above zero, even 0.01 at the start of a drag, hides both bottom
                    // panels, the action menu and addButton and clears the marker-image row. Only
                    // an offset of exactly 0, the fully closed state, takes the restore branch.
                    if (firstSlideOffset > 0) {
                        MapsActivity.this.bottomPanel.setVisibility(View.GONE);
                        MapsActivity.this.bottomPanel2.setVisibility(View.GONE);
                        getActionMenu(MapsActivity.this).setVisibility(View.GONE);
                        MapsActivity.this.addButton.setVisibility(View.GONE);
                        setImageViews(MapsActivity.this, null);

                        if (getActionMenu(MapsActivity.this).w()) {
                            getActionMenu(MapsActivity.this).h(true);
                        }
                    } else {
                        // bottomPanel comes back in every case, but bottomPanel2, the action menu
                        // and addButton come back only when the screen is not in full-screen mode.
                        MapsActivity.this.bottomPanel.setVisibility(View.VISIBLE);
                        if (!MapsActivity.this.fullScreen) {
                            MapsActivity.this.bottomPanel2.setVisibility(View.VISIBLE);
                            getActionMenu(MapsActivity.this).setVisibility(View.VISIBLE);
                            MapsActivity.this.addButton.setVisibility(View.VISIBLE);

                            // First case: last reply "0" and the device spinner not on the fixed
                            // label checked here. If endMarker's snippet lacks the other fixed
                            // text, only deviceIcon is added and the return skips the signal-level
                            // checks below. A null snippet throws inside requireNonNull and lands
                            // in the catch.
                            if (AppState.getLastReply().equalsIgnoreCase("0") && !deviceSpinner.getSelectedItem()
                                    .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                String snippet = MapsActivity.this.endMarker.getSnippet();
                                Objects.requireNonNull(snippet);
                                if (!snippet.contains("\u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632")) {
                                    MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.deviceIcon);
                                    setImageViews(MapsActivity.this, MapsActivity.getMarkerImages(MapsActivity.this));
                                    return;
                                }
                            }

                            // Signal level 1 on a single device: adds alertIcon, alertFab and
                            // insertMarkerIcon. extraIcon is added only when the fuel state is
                            // exactly "258", and the signal icon only when it is currently on
                            // screen.
                            if (AppState.getSignalLevel() == 1 && !deviceSpinner.getSelectedItem()
                                    .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                                    && !MapsActivity.this.fullScreen) {
                                MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.alertIcon);
                                MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.alertFab);
                                MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.insertMarkerIcon);
                                if (AppState.getFuelState().equals("258")) {
                                    MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.extraIcon);
                                }

                                if (getSignalIcon(MapsActivity.this).isShown()) {
                                    MapsActivity.getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                }
                                setImageViews(MapsActivity.this, MapsActivity.getMarkerImages(MapsActivity.this));
                            }

                            // Signal level 0 splits on the current user name. "0" sets alertMode,
                            // adds the pin icon and calls onStartup. Any other name adds alarmIcon
                            // when the last-seen time passes isNewerThan and AppState.online is
                            // true, or the pin icon (with alertMode cleared) only when the package
                            // name equals the literal compared here.
                            if (AppState.getSignalLevel() == 0) {
                                if (AppState.getCurrentUserName().equals("0")) {
                                    MapsActivity.this.alertMode = true;
                                    MapsActivity.getMarkerImages(MapsActivity.this).add(getPinIcon(MapsActivity.this));
                                    if (getSignalIcon(MapsActivity.this).isShown()) {
                                        MapsActivity.getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                    }

                                    setImageViews(MapsActivity.this, MapsActivity.getMarkerImages(MapsActivity.this));
                                    onStartup(MapsActivity.this);
                                } else {

                                    if (isNewerThan(MapsActivity.this, AppState.getLastSeenMillis())) {
                                        if (AppState.online) {
                                            MapsActivity.getMarkerImages(MapsActivity.this).add(MapsActivity.this.alarmIcon);
                                        } else if (MapsActivity.this.getPackageName()
                                                .equals("ir.ralvovio.iranavl.ralvovio")) {
                                            MapsActivity.getMarkerImages(MapsActivity.this).add(getPinIcon(MapsActivity.this));
                                            MapsActivity.this.alertMode = false;
                                        }
                                    }
                                    if (getSignalIcon(MapsActivity.this).isShown()) {
                                        MapsActivity.getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                    }
                                    setImageViews(MapsActivity.this, MapsActivity.getMarkerImages(MapsActivity.this));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while rebuilding the icons is reported as a toast that includes
                    // the exception message.
                    new StringBuilder().append("onDrawerSlide>>E_ ").append(ex.getMessage()).append("");
                    Toast.makeText(instance, "onDrawerSlide" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void c(View drawerView) {
                // Respond when the drawer is opened
                super.c(drawerView);
                // Opening fades the menu button out and shows the close image; the closing
                // override does the reverse with the fade-in animation and the menumap image.
                MapsActivity.this.menuButton.setAnimation(MapsActivity.this.fadeOutAnimation);
                MapsActivity.this.menuButton.setBackgroundResource(R.mipmap.close_menu);
            }

            @Override
            public void d(View drawerView) {
                // Respond when the drawer is closed
                super.d(drawerView);
                MapsActivity.this.menuButton.setAnimation(MapsActivity.this.fadeInAnimation);
                MapsActivity.this.menuButton.setBackgroundResource(R.mipmap.menumap);
            }
        };

        // Attach the listener to the DrawerLayout
        drawerLayout.a(drawerToggle);

        drawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // Closes the start-side drawer first when C reports it open; each branch
                        // below repeats the same check for Gravity.END before launching anything.
                        if (getDrawer(MapsActivity.this).C(Gravity.START)) {
                            getDrawer(MapsActivity.this).d(Gravity.START);
                        }
                        // The clicked item is the row's HashMap, whose toString includes its "txt"
                        // value, so each branch tests with contains against one label. Branches
                        // are tried in order and the first match wins, so reordering labels or
                        // branches changes which action a row runs.
                        if (adapterView.getItemAtPosition(position).toString().contains("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a")) {
                            try {

                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                // Every startActivity in this file is preceded by setting helper's
                                // alert-showing flag and enableFlag to true; the exit row sets
                                // only enableFlag.
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), SettingActivity.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0641\u0644\u0627\u06cc\u0646")) {
                            try {

                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                // The offline-data row needs at least one active device name and a
                                // live connection; otherwise it shows one of two toasts and
                                // launches nothing.
                                if (activeCarNames.length > 0) {
                                    if (NetworkChecker.isConnected(MapsActivity.this)) {
                                        helper.setAlertShowing(true);
                                        enableFlag = true;
                                        Intent i = new Intent(getApplicationContext(), pickDate.class);

                                        i.putExtra("CarName", activeCarNames);
                                        // SelectedItem is the current session token unless the
                                        // signal level is 0, where the literal "NoActive" is sent
                                        // instead; the same rule is repeated in each launch that
                                        // sets this extra.
                                        if (AppState.getSignalLevel() != 0) {
                                            i.putExtra("SelectedItem", AppState.getSessionToken());
                                        } else {
                                            i.putExtra("SelectedItem", "NoActive");
                                        }
                                        // pickDate serves several screens, and the "From" extra
                                        // tells it which one: "GetData" here, and "Photo",
                                        // "History", "Alert", "Distance" or "RportsDetails" from
                                        // the floating buttons.
                                        i.putExtra("From", "GetData");

                                        startActivity(i);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                    } else {
                                        Toast.makeText(MapsActivity.this,
                                                "\u062c\u0647\u062a \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0627\u06cc\u062f \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f.",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    Toast.makeText(MapsActivity.this,
                                            "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062c\u0632\u0626\u06cc\u0627\u062a \u067e\u06cc\u0627\u0645 \u0647\u0627")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                // Opens LogAlarms with no extras.
                                Intent i = new Intent(getApplicationContext(), LogAlarms.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u0648\u0631\u0627\u062a")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                // The SMS list row shares the offline row's empty-list guard but
                                // does not check the network.
                                if (activeCarNames.length > 0) {
                                    helper.setAlertShowing(true);
                                    enableFlag = true;
                                    Intent i = new Intent(getApplicationContext(), SmsList.class);
                                    if (AppState.getSignalLevel() != 0) {
                                        i.putExtra("SelectedItem", AppState.getSessionToken());
                                    } else {
                                        i.putExtra("SelectedItem", "NoActive");
                                    }
                                    i.putExtra("CarName", activeCarNames);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else {
                                    Toast.makeText(MapsActivity.this,
                                            "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u0645\u062f\u06cc\u0631\u06cc\u062a \u0631\u062f\u06cc\u0627\u0628 \u0647\u0627")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                // Opens CarList with no extras.
                                Intent i = new Intent(getApplicationContext(), CarList.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }

                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                // Sends the active device names; a failure shows a fixed error
                                // toast instead of the exception message used by the other rows.
                                Intent i = new Intent(getApplicationContext(), GeoFenceCarsList.class);
                                i.putExtra("CarName", activeCarNames);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                new StringBuilder().append("E_MA>>E_ ").append(ex.getMessage()).append("");
                                Toast.makeText(MapsActivity.this,
                                        "\u062e\u0637\u0627 \u062f\u0631 \u067e\u0631\u062f\u0627\u0632\u0634 \u0627\u0637\u0644\u0627\u0639\u0627\u062a",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0627\u062e\u0637\u0627\u0631 \u0641\u0639\u0627\u0644")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                // Opens CarsAlarmList with no extras.
                                Intent i = new Intent(getApplicationContext(), CarsAlarmList.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647")) {
                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                // Enters full-screen mode: exitFullScreenIcon is queued first so
                                // it appears among the marker images, bottomPanel2 and addButton
                                // are hidden, and statusText is centred. Setting fullScreen to
                                // true makes later drawer closes leave bottomPanel2, the menu and
                                // addButton hidden.
                                getMarkerImages(MapsActivity.this).add(exitFullScreenIcon);
                                bottomPanel2.setVisibility(View.GONE);
                                getActionMenu(MapsActivity.this).o(true);
                                statusText.setGravity(Gravity.CENTER);
                                if (MapsActivity.this.B() != null) {
                                    MapsActivity.this.B().l();
                                }

                                addButton.setVisibility(View.GONE);
                                fullScreen = true;
                                // The signal icon is carried over only when it is on screen at the
                                // moment the row is tapped.
                                if (getSignalIcon(MapsActivity.this).isShown())
                                    getMarkerImages(MapsActivity.this).add(getSignalIcon(MapsActivity.this));
                                setImageViews(MapsActivity.this, getMarkerImages(MapsActivity.this));

                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0645\u0634\u06a9\u0644 \u0627\u0646\u062c\u0627\u0645 \u0639\u0645\u0644\u06cc\u0627\u062a \u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647"
                                                + ex.getMessage(), Toast.LENGTH_LONG).show();
                                new StringBuilder().append("E_FullScreen>>E_ ").append(ex.getMessage()).append("");
                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627")) {

                            try {
                                if (getDrawer(MapsActivity.this).C(Gravity.END)) {
                                    getDrawer(MapsActivity.this).d(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), Contact_Us.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString().contains("\u062e\u0631\u0648\u062c")) {

                            // Logout path: clears the stored current user name, then finish and
                            // finishAffinity close this activity and the others below it in the
                            // same task.
                            enableFlag = true;
                            helper.setCurrentUserName("");
                            finish();
                            finishAffinity();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        }

                    }
                }
        );

        buyAccountIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Three cases. Map key "0" runs CheckRechargeTask with the stored user
                            // name and password (default "demo"). Otherwise && binds tighter than
                            // ||, so Payment opens when both userPassword and lastCommand differ
                            // from "0", or when the search filter is "testios" or "testios20" in
                            // any case. Anything else shows a toast.
                            if (AppState.getMapKey().equals("0")) {
                                new CheckRechargeTask(null).execute(new String[]{userPrefs.getString("UserName", "demo"),
                                        userPrefs.getString("Password", "demo")});
                            } else if (!(AppState.userPassword.equals("0")) && !(AppState.lastCommand.equals("0"))
                                    || AppState.getCarSearchFilter().equalsIgnoreCase("testios")
                                    || AppState.getCarSearchFilter().equalsIgnoreCase("testios20")) {
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), Payment.class);
                                // Payment receives the session token as the default car name, the
                                // device id as "Serial", the current alertMode and "Type" false.
                                i.putExtra("From", "MapsActivity");
                                i.putExtra("DefaultCarName", AppState.getSessionToken());
                                i.putExtra("Serial", AppState.getDeviceId());
                                i.putExtra("BuyAccountFromSerialBlackList", alertMode);
                                i.putExtra("Type", false);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            } else {
                                Toast.makeText(MapsActivity.this,
                                        "\u062f\u0631 \u062d\u0627\u0644 \u062d\u0627\u0638\u0631 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0631\u062f\u0627\u062e\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            StringBuilder builder = new StringBuilder().append("ivBuyAccount>>E_ ");
                            String message = ex.getMessage();
                            Objects.requireNonNull(message);
                            builder.append(message);
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

        );
        geoFenceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Signal level 0 blocks the geofence list with a long toast; any other
                            // level opens GeoFenceList with the active device names.
                            if (AppState.getSignalLevel() == 0) {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0627\u0645\u06a9\u0627\u0646 \u062b\u0628\u062a \u0645\u062d\u062f\u0648\u062f\u0647 \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                                        Toast.LENGTH_LONG).show();
                            } else {

                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), GeoFenceList.class);
                                i.putExtra("CarName", activeCarNames);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                            // Called after either outcome, so the menu's h(true) runs whether or
                            // not a screen was launched.
                            MapsActivity.getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            new StringBuilder().append("fbGeoFence>>E_ ").append(ex.getMessage()).append("");
                            Toast.makeText(MapsActivity.this, "\u062e\u0637\u0627 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

        );

        userDetailsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            helper.setAlertShowing(true);
                            enableFlag = true;
                            Intent i = new Intent(getApplicationContext(), UserDetails.class);
                            // Sends carNames rather than activeCarNames, so the user-details
                            // screen receives the full name array.
                            i.putExtra("CarName", carNames);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }

                }

        );

        userMarkersButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            helper.setAlertShowing(true);
                            enableFlag = true;
                            // h(true) runs once here only when w() is true and again
                            // unconditionally after the launch.
                            if (getActionMenu(MapsActivity.this).w()) {
                                getActionMenu(MapsActivity.this).h(true);
                            }
                            Intent i = new Intent(getApplicationContext(), UserMarkers.class);
                            i.putExtra("CarName", carNames);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }

                }

        );

        alertFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Only signal level 1 opens CarServicesOption. Inside this branch the
                            // level is 1, so the inner test always sends the session token as
                            // SelectedItem.
                            if (AppState.getSignalLevel() == 1) {
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (getActionMenu(MapsActivity.this).w()) {
                                    getActionMenu(MapsActivity.this).h(true);
                                }
                                Intent i = new Intent(getApplicationContext(), CarServicesOption.class);

                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getSessionToken());
                                } else {
                                    i.putExtra("SelectedItem", "NoActive");
                                }
                                i.putExtra("CarName", activeCarNames);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0627\u0645\u06a9\u0627\u0646 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0633\u0631\u0648\u06cc\u0633 \u0647\u0627\u06cc \u062f\u0648\u0631\u0647 \u0627\u06cc \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                                        Toast.LENGTH_LONG).show();

                            }

                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }

                }

        );

        // Handled by onAlertClick.
        alertIcon.setOnClickListener(this::onAlertClick
        );

        extraIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Throttles photo requests to more than 20 seconds apart, in whole
                            // seconds. Example: last accepted at 1000, a click at 1015 gives 15
                            // and only toasts, while a click at 1021 gives 21, calls
                            // refreshNavigation and stores 1021. Rejected clicks leave expireTime
                            // alone, so they do not push back the next allowed time.
                            long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

                            if (expireTime == null) {
                                expireTime = timestamp;
                                refreshNavigation(MapsActivity.this);
                            } else {

                                new StringBuilder().append(expireTime).append("");
                                new StringBuilder().append(timestamp).append("");
                                long difference = timestamp - expireTime;

                                if (difference > 20) {
                                    expireTime = timestamp;
                                    refreshNavigation(MapsActivity.this);
                                } else {
                                    Toast.makeText(MapsActivity.instance,
                                            "\u062d\u062f\u0627\u0642\u0644 \u0641\u0627\u0635\u0644\u0647 \u0632\u0645\u0627\u0646\u06cc \u0628\u06cc\u0646 \u062f\u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0639\u06a9\u0633 20 \u062b\u0627\u0646\u06cc\u0647 \u0645\u06cc\u0628\u0627\u0634\u062f",
                                            Toast.LENGTH_LONG).show();

                                }
                            }
                            MapsActivity.getActionMenu(MapsActivity.this).h(true);

                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a \u0639\u06a9\u0633\u0628\u0631\u062f\u0627\u0631\u06cc"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                            new StringBuilder().append("E_TakePicture>>E_ ").append(ex.getMessage());

                        }

                    }
                }

        );
        picManageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            // Each floating button reports a Google Analytics event with category
                            // "FabS" and its own action name before doing its work.
                            getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbPhoto").build());
                            // Device names come from getDeviceNamesOf rather than activeCarNames,
                            // and unlike the other pickDate launches there is no empty-list guard.
                            String[] names = getDeviceNamesOf(MapsActivity.this);

                            helper.setAlertShowing(true);
                            enableFlag = true;
                            Intent i = new Intent(getApplicationContext(), pickDate.class);

                            if (AppState.getSignalLevel() != 0) {
                                i.putExtra("SelectedItem", AppState.getSessionToken());
                            } else {
                                i.putExtra("SelectedItem", "NoActive");
                            }
                            i.putExtra("CarName", names);
                            i.putExtra("From", "Photo");
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } catch (Exception ex) {
                            ex.getMessage();
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                        }

                        // Outside the try, so the menu's h(true) runs even when the launch failed.
                        getActionMenu(MapsActivity.this).h(true);

                    }
                }

        );

        historyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbHistory").build());
                            // History, alert, distance and details-report all require activeCars
                            // to be non-empty and otherwise show the same long toast.
                            if (activeCars.size() > 0) {

                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getSessionToken());
                                } else {
                                    i.putExtra("SelectedItem", "NoActive");
                                }
                                i.putExtra("CarName", activeCarNames);
                                i.putExtra("From", "History");
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                                        Toast.LENGTH_LONG).show();

                            }

                            getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            ex.getMessage();
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }
                }

        );

        alertButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbAlert").build());
                            if (activeCars.size() > 0) {
                                // The intent is created before the two flags are set; all of this
                                // happens before startActivity, as in the other launches.
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getSessionToken());
                                } else {
                                    i.putExtra("SelectedItem", "NoActive");
                                }
                                i.putExtra("CarName", activeCarNames);
                                i.putExtra("From", "Alert");
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                                        Toast.LENGTH_LONG).show();

                            }

                            getActionMenu(MapsActivity.this).h(true);
                        } catch (
                                Exception ex) {
                            ex.getMessage();
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }

                }

        );

        distanceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbDistance").build());

                            if (activeCars.size() > 0) {
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getSessionToken());
                                } else {
                                    i.putExtra("SelectedItem", "NoActive");
                                }
                                i.putExtra("CarName", activeCarNames);
                                i.putExtra("From", "Distance");
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                                        Toast.LENGTH_LONG).show();

                            }
                            getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            ex.getMessage();
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    }
                }

        );

        insertMarkerIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Marker insertion is allowed only at signal level 1; any other level
                            // gets a long toast.
                            if (AppState.getSignalLevel() == 1) {

                                // Forces the keyboard open so the title field can be typed into at
                                // once; each dialog button toggles it again when the dialog ends.
                                InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                                getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("CarMarker").build());
                                LayoutInflater layoutInflater = LayoutInflater.from(MapsActivity.this);
                                final View adb3 = layoutInflater.inflate(R.layout.activity_adding_new_marker_setting, null);
                                AlertDialog.Builder adb2 = new AlertDialog.Builder(MapsActivity.this);
                                adb2.setView(adb3);
                                final EditText titleInput = (EditText) adb3.findViewById(R.id.etMarkerTitle);
                                final EditText descriptionInput = (EditText) adb3.findViewById(R.id.etDexcriptionTitle);
                                titleInput.requestFocus();
                                // Not cancelable, so back and outside touches do nothing and only
                                // the two buttons end the dialog; the negative button also calls
                                // cancel.
                                adb2.setCancelable(false)
                                        .setTitle("\u062b\u0628\u062a \u0645\u06a9\u0627\u0646 \u06a9\u0646\u0648\u0646\u06cc \u0631\u062f\u06cc\u0627\u0628")
                                        .setPositiveButton("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Position built from AppState.getCurrentLatitude and
                                        // AppState.getPinLatitude, then passed with the typed
                                        // title and description to addTrackingMarker in
                                        // "AddressNewMarker" mode.
                                        LatLng latLng = new LatLng(AppState.getCurrentLatitude(), AppState.getPinLatitude());

                                        addTrackingMarker(MapsActivity.this, "AddressNewMarker", false, latLng, titleInput.getText().toString(), descriptionInput.getText().toString(), null, null, null);
                                        InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                    }
                                }).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        dialog.cancel();
                                    }
                                });

                                AlertDialog ad2 = adb2.create();

                                ad2.show();

                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0627\u0645\u06a9\u0627\u0646 \u062f\u0631\u062c \u0639\u0644\u0627\u0645\u062a \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                                        Toast.LENGTH_LONG).show();

                            }

                        } catch (Exception ex) {
                            // On failure the keyboard toggle is repeated so the keyboard state is
                            // not left as forced open.
                            new StringBuilder().append("E_CarMarker>>E_ ").append(ex.getMessage()).append("");
                            Toast.makeText(MapsActivity.instance, "E_CarMarker" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        }

                    }
                }

        );
        detailsReportButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            getTracker(MapsActivity.this).send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbRportsDetails").build());

                            if (activeCars.size() > 0) {
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getSessionToken());
                                } else {
                                    i.putExtra("SelectedItem", "NoActive");
                                }
                                i.putExtra("CarName", activeCarNames);
                                i.putExtra("From", "RportsDetails");
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0647\u06cc\u0686 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644\u06cc \u062f\u0631 \u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                                        Toast.LENGTH_LONG).show();

                            }

                            getActionMenu(MapsActivity.this).h(true);
                        } catch (Exception ex) {
                            ex.getMessage();
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                        }

                    }
                }

        );

        try {
            // The queue is rebuilt from scratch each time onCreate runs.
            this.progressQueue = new LinkedList<>();

            for (ProgressState state : ProgressState.values()) {
                this.progressQueue.offer(state);
            }

            // Looks addButton up again. When it is missing, AssertionError is thrown; that is an
            // Error and not an Exception, so the catch below does not handle it and it leaves
            // onCreate.
            this.addButton = (FloatingActionButton) findViewById(R.id.fabUserLocation);

            if (this.addButton == null) {
                throw new AssertionError();
            }

            // setMax(100) sets the button's progress range to 0–100; setupMenuAnimation follows.
            this.addButton.setMax(100);
            setupMenuAnimation();

            //Follow spinner
            deviceSpinner = (Spinner) findViewById(R.id.spCarNum);

            statusText = (TextView) findViewById(R.id.txTimeCounter);

            // Refresh interval in ms. When the stored seconds are the default "2", a mapZoomLevel
            // of 100 or more gives 10000 and 30 or more gives 5000. Otherwise the stored value
            // times 1000 is used: "2" at zoom 10 gives 2000, and "7" gives 7000 at any zoom.
            // statusText then shows the value divided by 1000, such as "5".
            if (AppState.mapZoomLevel >= 100 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2")) {
                helper.setRefreshInterval(10 * 1000);
            } else if (AppState.mapZoomLevel >= 30 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2")) {
                helper.setRefreshInterval(5 * 1000);
            } else {
                helper.setRefreshInterval(Integer.parseInt(trackPrefs.getString("TrackAutoSeconds", "2")) * 1000);
            }
            statusText.setText(String.valueOf(AppState.getRefreshInterval() / 1000));

            // Retry delay taken directly from "TrackAutoUser", default 10; a non-numeric stored
            // value throws NumberFormatException, which the catch turns into a toast.
            helper.setRetryDelay(Integer.parseInt(autoUserPrefs.getString("TrackAutoUser", "10")));
            // One-time reset guarded by "ChangeAutoTrackSecondsUpdate": it writes "2" and clears
            // the guard. It runs after the interval was computed, so a stored "7" still drives
            // this launch, and "2" takes effect from the next one.
            if (this.cachePrefs2.getBoolean("ChangeAutoTrackSecondsUpdate", true)) {
                SharedPreferences.Editor editorTrackPrefs = this.trackPrefs.edit();
                editorTrackPrefs.putString("TrackAutoSeconds", "2");
                editorTrackPrefs.apply();

                SharedPreferences.Editor editorCachePrefs2 = this.cachePrefs2.edit();
                editorCachePrefs2.putBoolean("ChangeAutoTrackSecondsUpdate", false);
                editorCachePrefs2.apply();

            }
            // When the seconds setting is "2", the manual refresh button and the countdown text
            // are hidden; after the reset above this holds on the run where the reset happened.
            if (this.trackPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {

                this.refreshButton.setVisibility(View.GONE);
                this.statusText.setVisibility(View.GONE);

            }
            // An empty user name is passed straight to setCarSearchFilter; names equal to "demo"
            // in any case get the guest toast instead.
            String userName = this.userPrefs.getString("UserName", "demo");
            if (userName.equals("")) {
                this.helper.setCarSearchFilter(this.userPrefs.getString("UserName", "demo"));
            }

            if (userName.equalsIgnoreCase("demo")) {

                Toast.makeText(instance,
                        "\u0634\u0645\u0627 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0627\u0631\u0628\u0631 \u0645\u06cc\u0647\u0645\u0627\u0646 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u06cc\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0628\u0631\u062e\u06cc \u0645\u0646\u0648 \u0647\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a",
                        Toast.LENGTH_LONG).show();

            }
            // Last step of this block, so any throw above it, such as a bad number in the
            // preferences, skips loading the car list.
            loadCarList();
        } catch (Exception ex) {
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

        }

        //Demo msg
        try {
            // A demo user with at least three entries starts on index 1. This runs before the
            // selection listener is attached at the end of onCreate.
            if (deviceSpinner.getCount() >= 3 && this.userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                deviceSpinner.setSelection(1);
            }
        } catch (Exception ex) {
            new StringBuilder().append("E_Demo>>E_ ").append(ex.getMessage()).append("");
            Toast.makeText(instance, "E_Demo" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        deviceIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // From API 23, SMS send and receive must be granted at runtime. When
                            // both checks through a0.a_2.a return PERMISSION_GRANTED,
                            // auto-centring is set and the timer starts. Otherwise only the
                            // missing permissions are requested, with code 123466, and the timer
                            // is not started on this click.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (a0.a_2.a(MapsActivity.this, Manifest.permission.RECEIVE_SMS)
                                        == PackageManager.PERMISSION_GRANTED && a0.a_2.a(MapsActivity.this, Manifest.permission.SEND_SMS)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    autoCenter = true;
                                    onStartTimer(MapsActivity.this);
                                } else {
                                    int receiveSMS = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                                    int sendSMS = checkSelfPermission(Manifest.permission.SEND_SMS);
                                    List<String> permissions = new ArrayList<>();
                                    if (receiveSMS != PackageManager.PERMISSION_GRANTED) {
                                        permissions.add(Manifest.permission.RECEIVE_SMS);
                                    }
                                    if (sendSMS != PackageManager.PERMISSION_GRANTED) {
                                        permissions.add(Manifest.permission.SEND_SMS);
                                    }

                                    // The list can be empty when a0.a_2.a and checkSelfPermission
                                    // disagree; in that case no request is made.
                                    if (!permissions.isEmpty()) {
                                        String[] params = permissions.toArray(new String[0]);
                                        requestPermissions(params, 123466);

                                    }
                                }

                            } else {
                                // Below API 23 the permissions are granted at install time, so the
                                // timer starts directly.
                                autoCenter = true;

                                onStartTimer(MapsActivity.this);
                            }

                        } catch (Exception ex) {
                            new StringBuilder().append("IVSMSSEtting>>").append(ex.getMessage());
                            Toast.makeText(MapsActivity.this, "IVSMSSEtting>>" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }

        );

        // The recharge icon and the exit-full-screen icon are handled by onRechargeClick and
        // onRefreshClick.
        alarmIcon.setOnClickListener(this::onRechargeClick
        );
        exitFullScreenIcon.setOnClickListener(this::onRefreshClick
        );
        carSpinner2.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        try {
                            if (getActionMenu(MapsActivity.this).w()) {
                                getActionMenu(MapsActivity.this).h(true);
                            }
                            // Position maps to the items array: 0 normal, 1 satellite, 2 hybrid,
                            // and anything else falls back to normal. Normal uses one panel
                            // background colour, while satellite and hybrid share a second one.
                            if (getMap(MapsActivity.this) != null) {
                                switch (position) {
                                    case 0:
                                        getMap(MapsActivity.this).setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        bottomPanel.setBackgroundColor(Color.parseColor("#4d1b5c07"));

                                        break;
                                    case 1:
                                        getMap(MapsActivity.this).setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                        bottomPanel.setBackgroundColor(Color.parseColor("#CCf3f5f2"));

                                        break;
                                    case 2:
                                        getMap(MapsActivity.this).setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                        bottomPanel.setBackgroundColor(Color.parseColor("#CCf3f5f2"));
                                        break;
                                    default:
                                        getMap(MapsActivity.this).setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        bottomPanel.setBackgroundColor(Color.parseColor("#4d1b5c07"));

                                        break;
                                }
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u0646\u062c\u0627\u0645 \u0639\u0645\u0644\u06cc\u0627\u062a \u062a\u063a\u06cc\u06cc\u0631 \u0646\u0642\u0634\u0647",
                                        Toast.LENGTH_LONG).show();

                            }
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                            ex.getMessage();

                        }
                    }

                    // With no selection the map goes back to normal type but the panel colour is
                    // left unchanged.
                    public void onNothingSelected(AdapterView<?> adapter) {
                        try {
                            if (getMap(MapsActivity.this) != null) {
                                getMap(MapsActivity.this).setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            } else {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0646\u0642\u0634\u0647",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.instance,
                                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0639\u0645\u0644\u06cc\u0627\u062a"
                                            + ex.getMessage(), Toast.LENGTH_LONG).show();

                            ex.getMessage();

                        }
                    }
                }
        );

        // Focus changes on the search box go to setViewVisibility, and taps go to onSearchClick;
        // backButton, refreshButton and menuButton get their own method references below.
        carSearch.setOnFocusChangeListener((view, hasFocus) -> setViewVisibility(view, hasFocus)
        );

        carSearch.setOnClickListener(this::onSearchClick
        );

        backButton.setOnClickListener(this::onClearClick);
        refreshButton.setOnClickListener(this::refreshTracking);
        menuButton.setOnClickListener(this::toggleDrawer);
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Toggles between spinner mode and search mode using hasPendingAlert.
                            // Closing search hides the box, shows the spinner with the search
                            // image and hides the keyboard. Opening does the reverse and forces
                            // the keyboard up.
                            if (hasPendingAlert) {
                                carSearch.setAnimation(MapsActivity.this.fadeOutAnimation);
                                carSearch.setVisibility(View.GONE);
                                deviceSpinner.setAnimation(MapsActivity.this.fadeInAnimation);
                                deviceSpinner.setVisibility(View.VISIBLE);
                                actionButton.setAnimation(MapsActivity.this.fadeInAnimation);
                                actionButton.setBackgroundResource(R.mipmap.search);
                                hasPendingAlert = false;
                                InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            } else {

                                // Posted so the width is read after deviceSpinner is laid out,
                                // which gives the search box the same width as the spinner it
                                // replaces.
                                deviceSpinner.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                int width = deviceSpinner.getWidth();
                                                carSearch.getLayoutParams().width = width;

                                            }

                                        }
                                );

                                // The text is cleared before the box is shown, and that empty text
                                // triggers the delayed drop-down in afterTextChanged.
                                carSearch.setText("");
                                carSearch.setAnimation(MapsActivity.this.fadeInAnimation);
                                carSearch.setVisibility(View.VISIBLE);
                                deviceSpinner.setAnimation(MapsActivity.this.fadeOutAnimation);
                                deviceSpinner.setVisibility(View.GONE);
                                actionButton.setAnimation(MapsActivity.this.fadeOutAnimation);
                                actionButton.setBackgroundResource(R.mipmap.close);
                                carSearch.requestFocus();
                                MapsActivity.this.hasPendingAlert = true;
                                InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }

        );

        carSearch.addTextChangedListener(
                new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String name = s.toString();
                        // Replaces code point U+064A with U+06CC in the typed text before
                        // isDeviceValid checks it, so both forms of the character match the same
                        // device name.
                        name = name.replace("\u064a", "\u06cc");
                        if (MapsActivity.isDeviceValid(MapsActivity.this, name)) {
                            try {
                                new StringBuilder().append(deviceSpinner.getCount()).append("");
                                // Moves the spinner to the matched name's index; that selection
                                // change can also fire the spinner's own listener.
                                deviceSpinner.setSelection(findDeviceIndex(MapsActivity.this, name));
                                if (MapsActivity.getActionMenu(MapsActivity.this).w()) {
                                    MapsActivity.getActionMenu(MapsActivity.this).h(true);
                                }

                                // For the fixed label compared here, an active route blocks the
                                // request with a toast. Otherwise the all-in-one query runs, the
                                // marker-image row is cleared and the label is stored as the
                                // session token.
                                if (name.equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                    if (hasRoute) {

                                        Toast.makeText(instance,
                                                "\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f. \u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0639\u062a\u0628\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        MapsActivity.addTrackingMarker(MapsActivity.this, "GetAllInOneGetQuery", false, null, null, null, null, null, null);
                                        MapsActivity.setImageViews(MapsActivity.this, null);
                                        helper.setSessionToken("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                                    }
                                } else {
                                    // The countdown is cancelled before switching devices, and
                                    // timerRunning is cleared even when refreshTimer is null, so
                                    // the next device starts with no timer marked as running.
                                    if (timerRunning) {
                                        if (refreshTimer != null)
                                            refreshTimer.cancel();

                                    }
                                    timerRunning = false;
                                    onCarChanged(name);

                                    // Hides the keyboard once a single device has been chosen by
                                    // typing.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(MapsActivity.this.getCurrentFocus().getWindowToken(), 0);

                                }
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }

                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        new StringBuilder().append(deviceSpinner.getCount()).append("");

                    }

                    public void afterTextChanged(Editable s) {
                        try {
                            // When the box is emptied, the drop-down opens after 300 ms, which
                            // brings back the full suggestion list.
                            if (carSearch.length() == 0) {
                                carSearch.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        carSearch.showDropDown();
                                    }
                                }, 300);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }
                }

        );

        deviceSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Each selection first puts a new SectionFragment for position + 1 into
                    // R.id.container. The fixed label then switches to all-devices mode; any other
                    // entry starts tracking that one device.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String name;
                        try {
                            new StringBuilder().append(deviceSpinner.getCount()).append("");
                            if (MapsActivity.getActionMenu(MapsActivity.this).w()) {
                                MapsActivity.getActionMenu(MapsActivity.this).h(true);
                            }
                            MapsActivity.this.s().m().m(R.id.container, SectionFragment.newInstance(position + 1)).f();
                            name = (String) parent.getItemAtPosition(position);

                            new StringBuilder().append(deviceSpinner.getCount()).append("");
                            if ((String.valueOf(parent.getItemAtPosition(position))).equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                // All-devices mode stores the label as the session token, clears
                                // the marker-image row, sets allCarsSelected and runs the
                                // "GetAllInOneGetQuery" marker request.
                                helper.setSessionToken("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                                setImageViews(MapsActivity.this, null);
                                allCarsSelected = true;
                                addTrackingMarker(MapsActivity.this, "GetAllInOneGetQuery", false, null, null, null, null, null, null);
                            } else {
                                // Unlike the search path, timerRunning is cleared here only when a
                                // timer object exists.
                                if (timerRunning) {
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                        timerRunning = false;
                                    }
                                }
                                // GPS is marked active before onCarChanged receives the selected
                                // name.
                                helper.setGpsActive(true);
                                onCarChanged((String) parent.getItemAtPosition(position));
                            }
                        } catch (Exception ex) {
                            new StringBuilder().append("E_spCarName>>E_ ").append(ex.getMessage());
                            Toast.makeText(MapsActivity.instance, "E_spCarName" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }

                    // With no selection, only a long toast is shown.
                    public void onNothingSelected(AdapterView<?> adapter) {
                        Toast.makeText(instance,
                                "\u0647\u06cc\u0686  \u062e\u0648\u062f\u0631\u0648\u06cc\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                Toast.LENGTH_LONG).show();
                    }
                }

        );

        // Last statement of onCreate: assigns apiClient a GoogleApiClient built with only
        // AppIndex.API.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
}
