package ir.ralvovio.golestanict.ralvovio;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import b6.b_2;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;
import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.mapsforge.map.android.view.MapView;

/**
 * Activity for the offline map screen. Everything is wired up in onCreate, and the whole setup
 * runs inside one try block. If any step throws, the steps after it never run, and only a toast
 * shows the message.
 */
public class OfflineMapMain extends d.d_2 {

    private static final String TAG_TITLE = "txt";
    private static final String TAG_ICON = "pic";
    public static OfflineMapMain instance;
    public ImageButton erase;
    public ImageButton menuButton;
    public b_2 dataHelper;
    public Spinner carSpinner;
    public Spinner dateSpinner;
    public DrawerLayout drawerLayout;
    public SharedPreferences appPreferences;
    public SharedPreferences alarmPrefs;
    public SharedPreferences generalPrefs;
    public double longMyPos;
    public ImageView carFollowIcon;
    public FloatingActionMenu fabMenu;
    public String[] carNames;
    public LinkedList<ProgressState> progressStates;
    public ImageButton refreshButton;
    public ImageView exitFullScreenButton;
    public ImageView alertIcon;
    public ImageView alertIcon2;
    public ImageView compassIcon;
    public LinearLayout carInfoPanel;
    public LinearLayout bottomPanel;
    public ArrayList<CarMarker> carMarkers;
    public SharedPreferences alarmPrefs2;
    public SharedPreferences cachePrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences alertPrefs;
    public SharedPreferences alertPrefs2;
    public Animation fadeInAnim;
    public Animation BlinkAnimation;
    public CarMarker selectedMarker;
    public Toolbar mToolbar;
    public MapView mapView;
    public TextView statusText;
    public y5.e_2 tilCache1;
    public CountDownTimer countDownTimer;
    public AutoCompleteTextView searchText;
    public ImageButton menuButton2;
    public final Tracker analyticsTracker = null;
    public boolean updateUI = false;
    public boolean isLoading = false;
    public final Handler handler;
    public Boolean isFollowing;
    public AppState appSettings;
    public Boolean autoTrack;
    public Boolean busyFlag2;
    public final List<FloatingActionMenu> fabMenus;
    public DatabaseHelper databaseHelper;
    public BroadcastReceiver broadcastReceiver;

    public enum ProgressState {
        INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN,
        PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND
    }

    /**
     * Setup order matters here. The layout must be inflated before any findViewById call.
     * carSpinner is looked up only after the drawer toggle is built, and before the first code
     * that reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // This runs before setContentView, so it happens before any view in the layout exists.
            s5.c_2.t(getApplication());
            setContentView(R.layout.activity_offline_map_main);
            // Google Analytics screen view
            AnalyticsApplication tracker = new AnalyticsApplication();
            Tracker tracker2 = tracker.getDefaultTracker();
            tracker2.setScreenName("Activity~" + "OfflineMapMain");
            tracker2.send(new HitBuilders.ScreenViewBuilder().build());

            // The font is applied once, to the content root, right after inflation. Views added to
            // the tree later are not covered by this pass.
            FontApplier fontApplier = new FontApplier(getAssets(), this);
            View root = findViewById(android.R.id.content);
            fontApplier.apply((ViewGroup) root);

            // All the preference fields below open the same file, "text", in mode 0. Reads and
            // writes through any of them share one set of keys.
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
            // fadeInAnim is loaded from the platform fade_out resource and BlinkAnimation from
            // fade_in. Later code uses fadeInAnim when a view goes away and BlinkAnimation when
            // one comes back.
            fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
            BlinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            searchText = findViewById(R.id.OfflineMapAutoTextViewMaps);
            menuButton2 = findViewById(R.id.OfflineMapivSerachMaps);
            menuButton = findViewById(R.id.OfflineMapivMenu);
            compassIcon = findViewById(R.id.OfflineMapivRegularServices);
            alertIcon2 = findViewById(R.id.OfflineMapivTakePhoto);
            erase = findViewById(R.id.ivEraseOffline);
            Analytics.L("OfflineMapMain");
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

            mToolbar = findViewById(R.id.OfflineMapMapstoolbar);
            J(mToolbar);
            B().t(false);

            // The three entries for dateSpinner, in display order. Their position is the selection
            // index.
            String[] data = {"\u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u0646",
                    "\u0631\u062f\u06cc\u0627\u0628\u06cc \u062e\u0648\u062f\u0631\u0648",
                    "\u0647\u06cc\u0686\u06a9\u062f\u0627\u0645"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, data);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
            dateSpinner.setAdapter(adapter);
            ImageView btZoomIn = findViewById(R.id.OfflineMapivZoomIn);
            ImageView btZoomOut = findViewById(R.id.OfflineMapivZoomOut);
            mapView = findViewById(R.id.OfflineMapmapViewmapsforge);
            // The two corner points are given as (latitude, longitude) pairs. They set the box the
            // map position is limited to by the call below.
            List<q5.c_2> mPoint = new ArrayList<q5.c_2>();
            mPoint.add(new q5.c_2(39.96, 43.84));
            mPoint.add(new q5.c_2(24.29, 63.37));
            q5.a_2 bounds = new q5.a_2(mPoint);
            mapView.setClickable(true);
            mapView.getMapScaleBar().k(false);
            mapView.setBuiltInZoomControls(false);
            // The zoom controls are limited to levels 5 through 18. The start zoom of 7, set
            // further down, lies inside this range.
            mapView.getMapZoomControls().setZoomLevelMin((byte) 5);
            mapView.getMapZoomControls().setZoomLevelMax((byte) 18);
            mapView.getModel().d.s(bounds);

            // The tile cache uses the name "mapcache" and a scale factor of 1. Its tile size and
            // screen ratio come from the map model, so the cache follows the model's current
            // values.
            tilCache1 = u5.a_2.c(this, "mapcache", mapView.getModel().a.K(), 1f, mapView.getModel().b.F());

            // The menu is closed without animation before it is added to fabMenus. The delayed
            // open loop below runs once per entry in that list.
            fabMenu.h(false);
            fabMenus.add(fabMenu);
            fabMenu.setClosedOnTouchOutside(true);

            // The stored value is a number of seconds, held as a string. It is multiplied by 1000
            // to get milliseconds. A stored value that is not a whole number throws
            // NumberFormatException here, which ends the rest of setup. For example, "2" gives
            // 2000.
            appSettings.setTrackInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "2")) * 1000);
            // The label shows the refresh interval in whole seconds, so milliseconds are divided
            // by 1000. For example, 3000 shows as "3".
            statusText.setText(String.valueOf(AppState.getRefreshInterval() / 1000));

            if (databaseHelper.isPhotoManageEnabled()) {
                fbManagePhoto.K(true);
            } else {
                fbManagePhoto.v(true);
            }

            // The first open is posted 400 ms after setup, and each later menu 150 ms after the
            // one before it. With two menus the posts land at 400 and 550 ms. Each post calls
            // openFabMenu; the loop variable is not passed to it.
            int btnDelay = 400;
            for (final FloatingActionMenu menu : fabMenus) {
                handler.postDelayed(OfflineMapMain.this::openFabMenu, btnDelay);
                btnDelay += 150;
            }

            // The titles and aMenuImagesID are paired by index. Both arrays must stay the same
            // length and in the same order, or the loop below reads past the end of the icon array
            // or pairs the wrong icon.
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

            // Each row map holds the title under TAG_TITLE and the icon resource id as a decimal
            // string under TAG_ICON. SimpleAdapter can bind a numeric string to an ImageView as a
            // resource id.
            List<Map<String, String>> data2 = new ArrayList<Map<String, String>>();//برای ساخت منوی کناری

            for (int i = 0; i < listTitles.length; i++) {//برای ساخت منوی کناری
                Map<String, String> item = new HashMap<String, String>();
                item.put(TAG_TITLE, listTitles[i]);
                item.put(TAG_ICON, Integer.toString(aMenuImagesID[i]));
                data2.add(item);
            }
            // from and to are matched by position: the icon goes to ivListView and the title to
            // txt_name.
            String[] from = new String[]{TAG_ICON, TAG_TITLE};//برای ساخت منوی کناری
            int[] to = new int[]{R.id.ivListView, R.id.txt_name};//برای ساخت منوی کناری
            SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), data2, R.layout.mainmenulistview, from, to);
            drawerLayout = findViewById(R.id.OfflineMapdrawer_layout);
            ListView android_listview = findViewById(R.id.OfflineMapleft_drawer);
            android_listview.setAdapter(simpleAdapter);
            // The drawer starts locked closed, so a swipe does not open it. Opening it is left to
            // the code behind menuButton.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            android_listview.setSelector(R.drawable.drawable_selector);

            final d.b_2 mDrawerToggle = new d.b_2(
                    this,
                    drawerLayout,
                    mToolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
            ) {
                @Override
                public void b(View drawerView, float slideOffset) {
                    super.b(drawerView, slideOffset);

                    try {
                        if (slideOffset > 0) {
                            carInfoPanel.setVisibility(View.GONE);
                            bottomPanel.setVisibility(View.GONE);
                            OfflineMapMain.getFabMenu(OfflineMapMain.this).setVisibility(View.GONE);
                            alertIcon.setVisibility(View.GONE);
                            compassIcon.setVisibility(View.GONE);
                            if (OfflineMapMain.getFabMenu(OfflineMapMain.this).w()) {
                                OfflineMapMain.getFabMenu(OfflineMapMain.this).h(true);
                            }
                        } else {
                            carInfoPanel.setVisibility(View.VISIBLE);
                            // busyFlag2 is a Boolean. If it is null, unboxing it throws, and the
                            // catch below swallows the error, so the bottom panel and fab menu
                            // stay hidden.
                            if (!busyFlag2) {
                                bottomPanel.setVisibility(View.VISIBLE);
                                OfflineMapMain.getFabMenu(OfflineMapMain.this).setVisibility(View.VISIBLE);
                                // The alert and compass icons are brought back only when the
                                // signal level is 1 and the selected car is not the fixed label
                                // compared here. The isShown checks skip views that are already
                                // displayed.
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
                public void c(View drawerView) {
                    super.c(drawerView);
                    menuButton.setAnimation(fadeInAnim);
                    menuButton.setBackgroundResource(R.mipmap.close_menu);
                }

                @Override
                public void d(View drawerView) {
                    super.d(drawerView);
                    menuButton.setAnimation(BlinkAnimation);
                    menuButton.setBackgroundResource(R.mipmap.menumap);
                }
            };


            try {
                // The start view is zoom 7, centered on the point below. A failure here is caught
                // on its own, so the rest of setup still runs.
                mapView.getModel().d.i((byte) 7);
                mapView.getModel().d.h(new q5.c_2(33.94, 53.42));

            } catch (Exception ex) {
                ex.getMessage();
            }
            carSpinner = findViewById(R.id.OfflineMapspCarNum);

            // The interval set earlier is written again, this time with "3" as the default when
            // the key is missing. The visibility check below uses "2" as its default. So with no
            // stored value, the refresh controls are hidden while the interval is 3000 ms.
            appSettings.setTrackInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "3")) * 1000);
            // The value "2" is treated as the automatic mode. In that mode the manual refresh
            // button and the countdown label are hidden. Any other stored value shows them.
            if (generalPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
                refreshButton.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);

            } else {
                refreshButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            }

            // A missing UserName reads as "demo". The user name is copied into appSettings only
            // when the stored value is an empty string.
            String isDemoUser = userPrefs.getString("UserName", "demo");
            if (Objects.equals(isDemoUser, ""))
                appSettings.setUserName(userPrefs.getString("UserName", "demo"));
            if (isDemoUser.equalsIgnoreCase("demo"))
                Toast.makeText(OfflineMapMain.this, "\u0634\u0645\u0627 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0627\u0631\u0628\u0631 \u0645\u06cc\u0647\u0645\u0627\u0646 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u06cc\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0628\u0631\u062e\u06cc \u0645\u0646\u0648 \u0647\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();

            // A failure while loading cars is reported and setup goes on. The spinner may then
            // have fewer entries than the selection step below expects.
            try {
                loadCarsFromDatabase();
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

            // The toggle is attached only after the cars are loaded. The slide callback reads
            // carSpinner, which is assigned above.
            drawerLayout.a(mDrawerToggle);
            android_listview.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(parent, view, position, id));
            carFollowIcon.setOnClickListener((view -> onCarFollowClick(view)));

            erase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The success toast is shown only when clearMap returns without throwing.
                        OfflineMapMain.clearMap(OfflineMapMain.this);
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
                        // The order of the checks sets the message shown: the fixed label is
                        // checked first, then signal level 0, then whether a marker is selected.
                        // With no marker selected, nothing opens, but the menu still closes.
                        if (carSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            Toast.makeText(OfflineMapMain.this, "\u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f", Toast.LENGTH_SHORT).show();
                        } else if (AppState.getSignalLevel() == 0)//اگر دسگاه منقضی شده باشه
                            Toast.makeText(OfflineMapMain.this, "\u0627\u0645\u06a9\u0627\u0646 \u062b\u0628\u062a \u0645\u062d\u062f\u0648\u062f\u0647 \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_SHORT).show();
                        else if (selectedMarker != null) {
                            // These flags are set before GeoFenceList starts, so they hold when
                            // that activity begins. The whole carNames array goes as the "CarName"
                            // extra.
                            appSettings.setAlertShowing(true);
                            autoTrack = true;
                            Intent intent = new Intent(getApplicationContext(), GeoFenceList.class);
                            intent.putExtra("CarName", carNames);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        OfflineMapMain.getFabMenu(OfflineMapMain.this).h(true);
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
            // The queue is filled with every ProgressState in declaration order, and
            // animateMenuIcon runs after it is filled.
            progressStates = new LinkedList<>();
            for (ProgressState p : ProgressState.values()) {
                progressStates.offer(p);
            }
            animateMenuIcon();
            exitFullScreenButton.setOnClickListener((view -> onLocateClick(view)));

            searchText.setOnFocusChangeListener((view, isFocused) -> setEnabledState(view, isFocused));
            searchText.setOnClickListener((view -> onSearchClick(view)));
            refreshButton.setOnClickListener((view -> onTrackClick(view)));
            menuButton.setOnClickListener((view -> onDrawerToggleClick(view)));
            menuButton2.setOnClickListener((view -> toggleSearch(view)));
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    String i = "";
                    i += carSpinner.getCount() + "";
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Before lookup, the character U+064A is replaced with U+06CC. Text typed with
                    // either form then matches the stored car names.
                    String resSearch = s.toString().replace("\u064a", "\u06cc");
                    // The switch back to the spinner happens only when the text matches a known
                    // car. Partial text leaves the search field as it is.
                    if (OfflineMapMain.isKnownCar(OfflineMapMain.this, resSearch)) try {
                        searchText.setAnimation(fadeInAnim);
                        searchText.setVisibility(View.GONE);
                        carSpinner.setAnimation(BlinkAnimation);
                        carSpinner.setVisibility(View.VISIBLE);
                        menuButton2.setAnimation(BlinkAnimation);
                        menuButton2.setBackgroundResource(R.mipmap.search);

                        isFollowing = false;
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchText.getRootView().getWindowToken(), 0);
                        String ii = "";
                        ii += carSpinner.getCount() + "";
                        if (OfflineMapMain.getFabMenu(OfflineMapMain.this).w()) {
                            OfflineMapMain.getFabMenu(OfflineMapMain.this).h(true);
                        }
                        // The fixed label and a normal car name both set the session token and
                        // move the spinner to the matching position. They differ only in the order
                        // of those two calls.
                        if (resSearch.equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            appSettings.setSessionToken("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                            carSpinner.setSelection(OfflineMapMain.getCarPosition(OfflineMapMain.this, "\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627"));
                        } else {
                            carSpinner.setSelection(OfflineMapMain.getCarPosition(OfflineMapMain.this, resSearch));
                            appSettings.setSessionToken(resSearch);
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
                    // When the field is cleared, the dropdown is shown again after 300 ms. Calling
                    // it at once, inside the text callback, could be undone by the ongoing text
                    // change.
                    if (searchText.length() == 0) {
                        searchText.postDelayed(this::showDropDown, 300);
                    }
                }
            });


            carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Choosing the fixed label requests all cars with "GetAllInOneGetQuery".
                        // Any other choice swaps the fragment in OfflineMapcontainer, using the
                        // 1-based position, and shows that car's data.
                        if (parent.getSelectedItem().toString().equalsIgnoreCase("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            appSettings.setSessionToken(parent.getSelectedItem().toString());
                            OfflineMapMain.requestData(OfflineMapMain.this, "GetAllInOneGetQuery", true);
                        } else {
                            if (OfflineMapMain.getFabMenu(OfflineMapMain.this).w()) {
                                OfflineMapMain.getFabMenu(OfflineMapMain.this).h(true);
                            }
                            s().m().m(R.id.OfflineMapcontainer,
                                    MapsActivity.SectionFragment.newInstance(position + 1)).f();
                            String item = (String) parent.getItemAtPosition(position);
                            String ii = "";
                            ii += carSpinner.getCount() + "";
                            showCarData(parent.getSelectedItem().toString());
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // The platform calls this when the selection goes away, for example when the
                    // adapter becomes empty.
                    Toast.makeText(OfflineMapMain.this, "\u0647\u06cc\u0686  \u062f\u0633\u062a\u06af\u0627\u0647\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                }
            });
            btZoomIn.setOnClickListener((view -> zoomInMap(view)));
            btZoomOut.setOnClickListener((view -> zoomOutMap(view)));
        } catch (Exception ex) {
            // This toast uses the static instance, which is not assigned in onCreate. If it is
            // still null, building the toast can itself throw.
            Toast.makeText(instance, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.getMessage();
        }
    }
}
