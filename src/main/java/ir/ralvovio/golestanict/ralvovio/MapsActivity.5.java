/*
 * A map screen for tracked devices. It runs a refresh countdown in a status label, saves
 * user-titled map markers to a local SQLite table, and stops following the user's own location.
 * When the selected car changes, it loads that car's row from the car table into AppState and
 * rebuilds the map overlays and icon set. AppState's static getters and the `helper` setters act
 * as shared state. `showDialogNow` and `onCarChanged` set the refresh interval before calling
 * `applyLayout`, and they cancel `refreshTimer` first because `applyLayout` overwrites it. Most
 * failures end as a Toast instead of propagating.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Geocoder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.db.AppState;
import app.db.DatabaseHelper;

import d.BaseActivity;

import tips.Prompt;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Several catch blocks use this static reference as their Toast context, so it has to be
     * assigned before those paths can run.
     */
    public static MapsActivity instance;
    public static Spinner deviceSpinner;
    public String[] carNames;
    public FloatingActionButton addButton;
    public ImageView alertFab, extraIcon, deviceIcon, alarmIcon, alertIcon, buyAccountIcon, arrowIcon, batteryIcon;
    public boolean followActive;
    public ImageButton refreshButton, backButton;
    public CountDownTimer refreshTimer;
    public AppState helper;
    public SharedPreferences userPrefs;
    public SharedPreferences trackPrefs, mapPrefs;
    public TextView statusText;
    public LinearLayout bottomPanel, bottomPanel2;
    public FloatingActionMenu fabMenu;
    /**
     * These are boxed Booleans. `onCarChanged` unboxes `suppressed` with `!`, so it must be
     * non-null by the time that branch is reached.
     */
    public Boolean connected, busyFlag, suppressed;
    public GoogleMap map;
    public float lastZoom;
    public boolean autoCenter = true;
    public Geocoder geocoder;
    public GoogleApiClient apiClient;
    public Marker carMarker, carMarker2, startMarker, endMarker;
    public Polyline routeLine, routeLine2;
    public boolean isTracking = false;
    public ArrayList<Polyline> polylines;
    public ArrayList<Marker> carMarkers;
    public boolean hasRoute;
    public Animation blinkAnimation;
    public ImageView exitFullScreenIcon;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public long lastUpdateMillis;
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();
    /**
     * `timerRunning` marks `refreshTimer` as live. Every tick sets it true, callers set it true
     * after `applyLayout`, and it goes false whenever the timer is cancelled.
     */
    public boolean timerRunning, autoCenter2 = true;
    public Tracker analyticsTracker;
    public SharedPreferences smsPrefs;
    public DatabaseHelper alertStore;
    public boolean alertMode = false;
    public boolean backPending;
    public ArrayList<Marker> markers2;
    public float maxZoom;
    public boolean busy = false;
    public final Handler handler = new Handler();
    public ArrayList<String> allowedUsers;

    /**
     * Registers this activity as both the connection callback and the failure listener, and adds
     * only the LocationServices API. The client is built here but not connected.
     */
    public synchronized void buildApiClient() {
        this.apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }


    /**
     * `i` is the countdown length in milliseconds, with one tick per second. The label shows `j /
     * 1000` truncated, so 9999 ms remaining displays as 9.
     */
    public final void applyLayout(int i) {
        try {
            // An interval of zero means auto refresh is off. In that case any live timer is
            // cancelled and the label turns red.
            if (AppState.getRefreshInterval() != 0) {
                this.statusText.setTextColor(Color.BLACK);
                // The previous `refreshTimer` is replaced without being cancelled here, which is
                // why `showDialogNow` and `onCarChanged` cancel it before calling this method.
                refreshTimer = new CountDownTimer((long) i, 1000L) {
                    public void onTick(long j) {
                        MapsActivity.this.timerRunning = true;
                        MapsActivity.this.statusText.setText(String.valueOf(j / 1000));
                        // Holds the same whole-second count shown in the label, not milliseconds.
                        MapsActivity.this.lastUpdateMillis = j / 1000;
                        String.valueOf(j / 1000);
                    }

                    // If the report flag is set when the countdown ends, the screen switches to
                    // the red centred offline state and the refresh button is hidden. Otherwise
                    // control passes to the static `updateCamera` with this activity.
                    public void onFinish() {
                        if (AppState.getReportEnabled()) {
                            MapsActivity.this.statusText.setTextColor(Color.RED);
                            // 17 is Gravity.CENTER.
                            MapsActivity.this.statusText.setGravity(17);
                            MapsActivity.this.statusText.setText("آفلاین");
                            // The animation is cleared first so the button does not keep animating
                            // once it is GONE.
                            MapsActivity.this.refreshButton.setAnimation(null);
                            if (MapsActivity.this.refreshButton.isShown()) {
                                MapsActivity.this.refreshButton.setVisibility(View.GONE);
                            }
                            return;
                        }
                        MapsActivity.updateCamera(MapsActivity.this);
                    }
                }.start();
            } else {
                if (timerRunning && refreshTimer != null) {
                    refreshTimer.cancel();
                }
                timerRunning = false;
                this.statusText.setTextColor(Color.RED);
                this.statusText.setText("غیرفعال");
            }
        } catch (Exception e) {
            new StringBuilder().append("E_CountTimer>>E_ ").append(e.getMessage()).append("");
            // Any failure here, such as a null `statusText`, is shown as a short Toast rather than
            // thrown.
            Toast.makeText(instance, "E_CountTimer" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does a case-insensitive linear scan of `carNames`. A null `str` matches nothing. A null
     * array or a null element throws inside the try, shows a Toast and returns false.
     */
    public final boolean isInKnownTitles(String str) {

        try {
            for (String s : carNames) {
                if (s.equalsIgnoreCase(str)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Toast.makeText(instance, "مشکل در پردازش" + e.getMessage(), Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_getIndex>>E_ ").append(e.getMessage()).append("");
        }
        return false;
    }

    /**
     * Arguments are the title, description, position and address. A marker is added only when the
     * title is new for this user and longer than two characters. It is then drawn, shown, kept in
     * `markers2`, and saved with Icon '0' and Date in epoch seconds.
     */
    public final void addLocationMarkerInternal(String str, String str2, LatLng latLng, String str3) {
        boolean booleanValue;
        try {
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("NewMarkerInMainPage").build());
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // The username is lower-cased and defaults to "demo" when no preference is stored, so
            // the duplicate check is scoped per user.
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Title from " + AppState.markersTable + " WHERE Username = ?", new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            // `carNames` is checked only when the user already has saved markers. With no rows,
            // the title counts as new straight away.
            if (rawQuery.moveToFirst()) {
                while (true) {
                    if (rawQuery.getString(0).equalsIgnoreCase(str)) {
                        booleanValue = true;
                        break;
                    }
                    if (!rawQuery.moveToNext()) {
                        booleanValue = false;
                        break;
                    }
                }
                // This runs even after a database match. It can only turn `booleanValue` true,
                // never false.
                for (String title : carNames) {
                    if (title.equalsIgnoreCase(str)) {
                        booleanValue = true;
                        break;
                    }
                }
            } else {
                booleanValue = false;
            }
            rawQuery.close();
            if (!booleanValue) {
                // A title of "ab" is rejected and "abc" is accepted.
                if (str.length() > 2) {
                    // Anchor (0, 1) pins the icon's bottom-left corner to the position. With
                    // `flat`, the icon lies on the map and rotates with it.
                    startMarker = map.addMarker(new MarkerOptions().position(latLng).title(str).anchor(0.0f, 1.0f).rotation(0.0f).flat(true).draggable(false).snippet(str2 + "\nآدرس: " + str3).icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    startMarker.showInfoWindow();
                    markers2.add(startMarker);
                    // Milliseconds are divided down to whole seconds, so 12,345 ms is stored as
                    // 12.
                    Long nowSeconds = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000L;
                    new StringBuilder().append(nowSeconds).append("");
                    // Values are bound through placeholders as strings, while Icon is fixed to '0'
                    // inside the SQL text.
                    String str4 = "INSERT INTO " + AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) VALUES (?,?,?,?,?,?,'0',?)";
                    Object[] insertArgs = new Object[]{String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), userPrefs.getString("UserName", "demo").toLowerCase(), str3, str, str2, String.valueOf(nowSeconds)};
                    new StringBuilder().append(str4).append("");
                    try {
                        // A failed insert only shows a Toast. The marker stays on the map and in
                        // `markers2`.
                        openOrCreateDatabase.execSQL(str4, insertArgs);
                    } catch (Exception e3) {
                        new StringBuilder().append("addMarker>>E_ ").append(e3.getMessage()).append("");
                        Toast.makeText(instance, "addMarker" + e3.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(instance, "عنوان وارد شده صحیح نمیباشد", Toast.LENGTH_LONG).show();
                }
                // The database is closed on both the accepted and the rejected-title paths.
                openOrCreateDatabase.close();
                return;
            }
            Toast.makeText(instance, "عنوان وارد شده قبلا ثبت شده است", Toast.LENGTH_LONG).show();
            openOrCreateDatabase.close();
        } catch (Exception e2) {
            Toast.makeText(instance, "مشکل در اجرای عملیات علامتگذاری", Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_Marker>>E_ ").append(e2.getMessage()).append("");
            Toast.makeText(instance, "E_Marker" + e2.getMessage(), Toast.LENGTH_SHORT).show();
            // `startMarker` holds the last marker this method added. If the failure came before a
            // new marker was assigned, the removed marker is one from an earlier call.
            Marker marker = startMarker;
            if (marker != null) {
                marker.remove();
            }
        }
    }

    /**
     * Chooses the refresh interval and restarts the countdown. If the report flag is set, the
     * countdown is stopped and the offline state is shown instead.
     */
    public final void showDialogNow() {
        String str = "2";
        try {
            if (AppState.getReportEnabled()) {
                this.statusText.setTextColor(Color.RED);
                this.statusText.setGravity(17);
                this.statusText.setText("آفلاین");
                this.refreshButton.setAnimation(null);
                if (this.refreshButton.isShown()) {
                    this.refreshButton.setVisibility(View.GONE);
                }
                if (this.timerRunning && this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                }
                this.timerRunning = false;
            } else {
                this.statusText.setTextColor(Color.BLACK);
                // 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT.
                this.statusText.setGravity(19);
                // When TrackAutoSeconds still equals "2", the interval follows
                // `AppState.mapZoomLevel`: at 100 or above it is 10000 ms, at 30 or above it is
                // 5000 ms, and otherwise it falls through to 2 × 1000 = 2000 ms. Any other stored
                // value n gives n × 1000 ms, for example "15" gives 15000. A non-numeric value
                // throws NumberFormatException, which ends as a Toast.
                if (AppState.mapZoomLevel >= 100 && this.trackPrefs.getString("TrackAutoSeconds", str).equals(str)) {
                    this.helper.setRefreshInterval(10000);
                } else if (AppState.mapZoomLevel >= 30 && this.trackPrefs.getString("TrackAutoSeconds", str).equals(str)) {
                    this.helper.setRefreshInterval(5000);
                } else {
                    this.helper.setRefreshInterval(Integer.parseInt(this.trackPrefs.getString("TrackAutoSeconds", str)) * 1000);
                }
                // The manual refresh button appears only when the user has chosen a value other
                // than "2".
                if (!this.trackPrefs.getString("TrackAutoSeconds", str).equalsIgnoreCase(str)) {
                    this.refreshButton.setVisibility(View.VISIBLE);
                }
                if (this.timerRunning && this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                }
                applyLayout(AppState.getRefreshInterval());
                this.timerRunning = true;
            }
        } catch (Exception e5) {
            Toast.makeText(this, "بروز خطا" + e5.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs at most once while `autoCenter` is true. It stores SmsSetting as false, clears
     * `autoCenter`, and 500 ms later shows a `tips.Prompt` pointing at the SMS settings view.
     */
    public final void showSmsPrompt() {
        if (deviceIcon.isShown() && autoCenter) {
            SharedPreferences.Editor edit = smsPrefs.edit();
            edit.putBoolean("SmsSetting", false);
            edit.apply();
            autoCenter = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new Prompt.Builder(MapsActivity.this).setTarget(MapsActivity.this.findViewById(R.id.ivSmsSetting)).setPrimaryText("فعالساز ردیاب").setSecondaryText("ردیاب شما فعال نیست. از این بخش اقدام به ارسال دستورات جهت فعالسازی نمایید.").show();
                }
            }, 500);
        }
    }

    /**
     * Location updates are removed only while `isTracking` is set. If that call throws, the catch
     * still clears `isTracking` and resets `addButton`, but the later flag resets and the marker
     * removal are skipped.
     */
    public final void disableUserFollow() {
        try {
            if (isTracking) {
                animateProgress(this.addButton, 0);
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
            }
            this.batteryIcon.setVisibility(View.GONE);
            this.followActive = false;
            this.busy = false;
            this.isTracking = false;
            // The field keeps its reference after `remove()`, so a repeat call removes the same
            // marker again.
            if (this.carMarker != null) {
                this.carMarker.remove();
            }
        } catch (Exception e) {
            new StringBuilder().append("DisableUserFollow>>E_ ").append(e.getMessage());
            Toast.makeText(instance, "DisableUserFollow" + e.getMessage(), Toast.LENGTH_SHORT).show();
            this.isTracking = false;
            animateProgress(this.addButton, 0);
        }
    }


    /**
     * The menu icon shrinks to 20% over 50 ms, then grows back over 150 ms. As the grow phase
     * starts, the image switches between the close and menu icons based on `fabMenu.w()`. The
     * overshoot tension of 2 makes the growth pass full size before it settles.
     */
    public final void setupMenuAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0F, 0.2F);
        ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0F, 0.2F);
        ObjectAnimator ofFloat3 = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2F, 1.0F);
        ObjectAnimator ofFloat4 = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2F, 1.0F);
        ofFloat.setDuration(50);
        ofFloat2.setDuration(50);
        ofFloat3.setDuration(150);
        ofFloat4.setDuration(150);
        ofFloat3.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                MapsActivity.getActionMenu(MapsActivity.this).getMenuIconView().setImageResource(MapsActivity.getActionMenu(MapsActivity.this).w() ? R.mipmap.ic_close : R.mipmap.ic_menu);
            }
        });
        animatorSet.play(ofFloat).with(ofFloat2);
        // Chaining with `after(ofFloat)` makes the grow pair wait until the shrink pair ends,
        // instead of all four running together.
        animatorSet.play(ofFloat3).with(ofFloat4).after(ofFloat);
        animatorSet.setInterpolator(new OvershootInterpolator(2));
        fabMenu.setIconToggleAnimatorSet(animatorSet);
    }

    public void onCarChanged(String carName) {
        try {
            this.autoCenter2 = true;
            // The old token is read before it is overwritten, because the `routeLine2` decision
            // below compares against it.
            String previousCar = AppState.getSessionToken();
            helper.setSessionToken(carName);
            // Following of the user's location stops before the map is rebuilt for the new car.
            this.disableUserFollow();

            // 8388613 is Gravity.END.
            if (drawerLayout.C(8388613)) {
                drawerLayout.d(8388613);
            }
            helper.setLastLocation(null);
            helper.setProcessingText("در حال پردازش...");
            helper.setLastHeadingText("در حال پردازش...");
            busyFlag = true;
            // routeLine2 is kept only when a route exists and the session pointed at carName
            // before this switch. In every other case it is removed.
            if (!hasRoute) {
                if (routeLine2 != null) {
                    routeLine2.remove();
                }
            } else if (!carName.equalsIgnoreCase(previousCar)) {
                if (routeLine2 != null) {
                    routeLine2.remove();
                }
            }
            // Every car marker is removed from the map, but the list keeps its entries.
            if (carMarkers != null) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    carMarkers.get(i).remove();
                }
            }
            // Polylines in `polylines` are removed only when `routeLine` is non-null.
            if (routeLine != null) {
                for (int i2 = 0; i2 < polylines.size(); i2++) {
                    polylines.get(i2).remove();
                }
            }
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // Queries by the session token that was just set to `carName`. Columns are read by
            // index below, so reordering this SELECT shifts every getter.
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{AppState.getSessionToken()});
            helper.setLastLocation(null);
            if (rawQuery.moveToFirst()) {
                // The Lat column goes to `setCurrentLatitude` and Lon to `setPinLatitude`, and
                // `moveCamera` later reads those two back as the coordinates. A non-numeric Lat,
                // Lon, Direction, IsActive or ExpireTime throws NumberFormatException, a subclass
                // of IllegalArgumentException. The first catch swallows it silently, so the
                // remaining setters never run.
                helper.setDeviceId(rawQuery.getString(0));// serial
                helper.setCurrentLatitude(Double.parseDouble(rawQuery.getString(1)));// lat
                helper.setPinLatitude(Double.valueOf(rawQuery.getString(2)));//lon
                helper.setLastBatteryState(rawQuery.getString(3));//time
                helper.setLastSpeedText(rawQuery.getString(4));//speed
                helper.setGpsSpeed(Float.parseFloat(rawQuery.getString(5)));//angle
                helper.setLastReply(rawQuery.getString(6));//mileage
                helper.setAlarmState(rawQuery.getString(7));//alarmstate
                helper.setEngineState(rawQuery.getString(8));
                helper.setDoorState(rawQuery.getString(9));
                helper.setGpsStatus(rawQuery.getString(10));
                helper.setFuelState(rawQuery.getString(11));
                helper.setCurrentUserName(rawQuery.getString(12));// ownername
                helper.setLastAngle(rawQuery.getString(13));//Owner Tel
                helper.setOwnerAddress(rawQuery.getString(14));// Owner Address
                helper.setRemark(rawQuery.getString(15));// Remark
                helper.setSignalLevel(Integer.parseInt(rawQuery.getString(16)));// IsActive
                helper.setEndTime(Long.valueOf(rawQuery.getString(17)));// ExpireTime
                helper.setTrunkState(rawQuery.getString(18));//IsValid303Serial
                helper.setMapKey(rawQuery.getString(19));
                new StringBuilder().append("serialLastLocation -->").append(AppState.getDeviceId());
                new StringBuilder().append("setValid303Serials -->").append(rawQuery.getString(18));
            }
            // For a non-demo user whose row has IsActive = 0, the position and heading are zeroed.
            // The camera then moves to 0, 0.
            if (rawQuery.moveToFirst() && Integer.parseInt(rawQuery.getString(16)) == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                helper.setCurrentLatitude(0.0d);
                helper.setPinLatitude(0.0d);
                helper.setGpsSpeed(0.0f);
            }
            rawQuery.close();
            openOrCreateDatabase.close();
            // Icons are chosen in priority order. Mileage "0" shows the device icon. Otherwise,
            // OwnerName "0" enters alert mode with the buy-account icon. Otherwise, IsActive 0
            // shows expiry-dependent icons. Otherwise the full control set is shown.
            // `visibleIcons` is only appended to here, never cleared.
            if (endMarker == null || carMarker2 == null) {
                addTrackingMarkerInternal("GetAllTracker", Boolean.valueOf(false), null, null, null, null, null, null);
            } else {
                if (AppState.getLastReply().equalsIgnoreCase("0")) {
                    this.visibleIcons.add(this.deviceIcon);
                    applyImageViews(this.visibleIcons);
                } else if (AppState.getCurrentUserName().equals("0")) {
                    this.alertMode = true;
                    this.visibleIcons.add(this.buyAccountIcon);
                    if (this.batteryIcon.isShown()) {
                        this.visibleIcons.add(this.batteryIcon);
                    }
                    if (!this.drawerLayout.C(8388613) && !this.suppressed) {
                        applyImageViews(this.visibleIcons);
                        this.hideSplash();
                    }
                } else if (AppState.getSignalLevel().intValue() == 0) {
                    applyImageViews(this.visibleIcons);
                    // An expired device shows the alarm icon when `AppState.online` is set. When
                    // offline, it shows the buy-account icon only if the package name equals the
                    // one compared here.
                    if (isExpired(AppState.getExpireTime())) {
                        if (AppState.online) {
                            this.visibleIcons.add(this.alarmIcon);
                        } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                            this.visibleIcons.add(this.buyAccountIcon);
                            this.alertMode = false;
                        }
                    }
                    applyImageViews(this.visibleIcons);
                    this.hideSplash();
                } else {
                    // The control icons are added only when IsActive is 1, the view is not
                    // suppressed, and the spinner is not on the all-devices entry.
                    if (!this.drawerLayout.C(8388613) && !this.suppressed && AppState.getSignalLevel().intValue() == 1 && !deviceSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                        this.visibleIcons.add(this.addButton);
                        this.visibleIcons.add(this.alertFab);
                        this.visibleIcons.add(this.alertIcon);
                        this.visibleIcons.add(this.arrowIcon);
                        // FuelState holds the Ntetype column, and only the value "258" adds
                        // `extraIcon`.
                        if (AppState.getFuelState().equals("258")) {
                            this.visibleIcons.add(this.extraIcon);
                        }
                        // The alert icon's background shows whether `alertStore` holds an alert
                        // for the current car.
                        if (this.alertStore.hasCarAlert(AppState.getSessionToken())) {
                            this.alertIcon.setBackgroundResource(R.mipmap.alerton);
                        } else {
                            this.alertIcon.setBackgroundResource(R.mipmap.alertoff);
                        }
                    }
                    applyImageViews(this.visibleIcons);
                }
            }
            // The camera recentres on the loaded position and keeps the current zoom.
            moveCamera(AppState.getCurrentLatitude(), AppState.getPinLatitude(), this.map.getCameraPosition().zoom, false);
            // The countdown is restarted with the stored interval only when a timer object exists
            // and is not marked running.
            if (!this.timerRunning && this.refreshTimer != null) {
                this.refreshTimer.cancel();
                applyLayout(AppState.getRefreshInterval());
                this.timerRunning = true;
            }
            new StringBuilder().append(AppState.getFuelState()).append("");
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e2) {
            new StringBuilder().append("IllegalArgumentException>>E_ ").append(e2.getMessage()).append("");
        } catch (RuntimeException e4) {
            new StringBuilder().append("RuntimeExceptionCarChange>>E_ ").append(e4.getMessage()).append("");
        } catch (Exception e3) {
            new StringBuilder().append("E_CarChange>>E_ ").append(e3.getMessage()).append("");
            Toast.makeText(instance, "E_CarChange " + e3.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
