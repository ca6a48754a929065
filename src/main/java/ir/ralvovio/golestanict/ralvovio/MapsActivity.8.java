/*
 * Hosts a map screen that reads the user's cars from a local SQLite table, formats marker info
 * windows and starts fused location updates once the Google Play services client connects. The
 * activity shares plain fields across its callbacks. onConnected sets locationReady, busy and
 * backPending. setMarkerLabel reads locationReady. onBackPressed reads backPending. The one-time
 * activation dialog is gated by autoCenter. mainHandler posts the delayed steps of the progress
 * animation on the main thread. A static instance field serves as the Context for several toasts.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.LinkedList;

import base.BaseActivity;
import app.db.AppState;
import permissions.PermissionHelper;

/**
 * Receives map-ready, Play services connection and location callbacks; onConnected registers this
 * activity itself as the location listener.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set true in onConnected once location updates start; while true, a back press reselects the
     * session car instead of moving toward exit.
     */
    public boolean backPending = false;

    public Boolean connected;
    public GoogleMap map;
    public GoogleApiClient apiClient;
    public LocationRequest locationRequest;
    public static Spinner deviceSpinner;
    public String[] carNames;
    public ArrayList<String[]> carNameList;
    /**
     * Static, so it keeps the time of the last first back press for the two-second exit window.
     */
    public static long lastBackPressTime = 0;
    /**
     * Starts true and is cleared after the activation dialog is shown, so clearAll shows it at
     * most once.
     */
    public boolean autoCenter = true;
    public boolean autoCenter2 = true;
    public Boolean enableFlag;
    public AlertDialog alertDialog;
    public SharedPreferences userPrefs;
    public SharedPreferences mapPrefs;
    public SharedPreferences loginPrefs;
    public SharedPreferences alertPrefs;
    public AppState helper;
    public boolean busy = false;
    public boolean locationReady;
    public static MapsActivity instance;
    public CountDownTimer refreshTimer, refreshTimer2;
    public boolean isTracking;
    public Boolean fullScreen;
    public DrawerLayout drawerLayout;
    public FloatingActionButton addButton;
    public ImageButton backButton;
    public ImageButton menuButton;
    public ImageButton refreshButton;
    public ImageView batteryIcon;
    public ImageView lockIcon;
    public ImageView antennaIcon;
    public SupportMapFragment mapFragment;
    public ArrayList<Marker> markers;

    /**
     * animateProgress appends PROGRESS_NO_ANIMATION to progressQueue when a run passes 100.
     */
    public enum ProgressState {
        INDETERMINATE,
        PROGRESS_POSITIVE,
        PROGRESS_NEGATIVE,
        HIDDEN,
        PROGRESS_NO_ANIMATION,
        PROGRESS_NO_BACKGROUND
    }
    public LinkedList<ProgressState> progressQueue;
    /**
     * Bound to the main looper, so the delayed steps of animateProgress run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the activation instructions dialog once
     **/
    public final void clearAll() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ردیاب فعال نیست");
            builder.setCancelable(true);
            builder.setMessage("قبل از ارسال کدهای فعالسازی به نکات زیر توجه نمایید.\n" +
                    "1.ابتدا یک سیمکارت سالم بدون پین کد و دارای بسته اینترنتی و حداقل 1000 تومان شارژ ریالی داخل دستگاه قراردهید تا دستگاه روشن شود.\n" +
                    "2.پس از روشن شدن دستگاه گزینه ارسال کدهای فعالسازی را انتخاب نمایید و منتظر باشید تا عملیات فعالسازی به پایان برسد.\n" +
                    "3.برای سیمکارت داخل ردیاب یک بسته اینترنتی  تهیه فرمایید.\n" +
                    "4.پس از انجام عملیات راه اندازی، وسیله نصب شده را از نقطه سرپوشیده خارج و روی حالت ACC قرار دهید و یا کمی با وسیله مورد نظر حرکت کنید تا موقعیت جدید توسط ردیاب دریافت و نمایش داده شود ");
            builder.setPositiveButton("ارسال کدهای فعالسازی", (dialog, which) -> {
                // A missing UserName defaults to "demo", so users without a stored name are
                // treated as the guest and only get the refusal toast; the match ignores case.
                if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    // Only an 11-character GPS status proceeds to activation; any other length,
                    // such as 10, sets isTracking and calls stopRefresh instead.
                    if (AppState.getGpsStatus().length() == 11) {
                        MapsActivity.showMessage(this, AppState.getGpsStatus());
                        try {
                            isTracking = false;
                            // ActivationTask runs in the background, so the dialog is
                            // dismissed without waiting for the activation run.
                            new ActivationTask().execute(AppState.getDeviceId(), AppState.getGpsStatus());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    } else {
                        isTracking = true;
                        stopRefresh(this);
                    }
                } else {
                    Toast.makeText(MapsActivity.this,
                            "امکان انجام این عملیات برای کاربر میهمان مقدور نیست",
                            Toast.LENGTH_SHORT).show();
                }
                // Runs after every branch, so the dialog closes whether activation started,
                // tracking was stopped or a guest was refused.
                dialog.dismiss();
            });
            builder.setNegativeButton("انصراف", (dialog, which) -> cancelDialog(dialog, which));
            alertDialog = builder.create();
            // After the first show, autoCenter is false, so later calls still build a dialog but
            // never display it.
            if (!alertDialog.isShowing())
                if (autoCenter) {
                    alertDialog.show();
                    autoCenter = false;
                }
        } catch (Exception e) {
            // Any exception while building the dialog is swallowed, and the dialog is simply not
            // shown.
            new StringBuilder().append("SendSmsConfig>>E_ ").append(e.getMessage());
        }
    }

    /**
     * Gets the user's car names
     **/
    public final String[] getCarNames() {
        // Stays null if the query throws, so callers can get null; a query with no matching rows
        // yields a zero-length array instead.
        String[] carNames = null;
        try {
            SQLiteDatabase myDatabase =
                    openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            // The Ntetype filter is a fixed value written into the SQL, while the user name is
            // bound as a parameter.
            Cursor cursor = myDatabase.rawQuery("SELECT CarName FROM " + AppState.carTableName + " WHERE Ntetype = \'" + 258 + "\' AND UserName = ?",
                    new String[]{userPrefs.getString("UserName", "demo")});
            // The array is sized from the row count, and the loop reads exactly that many rows,
            // advancing the cursor after each one.
            carNames = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                for (int i = 0; i < carNames.length; i++) {
                    carNames[i] = cursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(carNames[i]);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            myDatabase.close();
        } catch (Exception e) {
            new StringBuilder().append("error get array>>E_ ").append(e.getMessage());
            Toast.makeText(instance, "error get array" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return carNames;
    }

    /**
     * Set marker label
     **/
    public final void setMarkerLabel(final Marker marker, final String address) {
        // Once the snippet contains this label text, the method changes nothing, so repeated calls
        // leave it as it is.
        if (!marker.getSnippet().contains("آدرس:")) {
            String[] snipArray = marker.getSnippet().split("\\r?\\n");
            String snip = "";
            int line = 0;
            for (String s : snipArray) {
                // The address goes in before the second line. Example: "A\nB\nC" becomes
                // "A\n<address>\nB\nC\n". A one-line snippet gets no address, and every line ends
                // with a newline.
                if (line == 1) {
                    snip += address + "\n";
                }
                snip += s + "\n";
                new StringBuilder().append(line).append("");
                ++line;
            }
            marker.setSnippet(snip);
            // Redraws only when GPS is active and location updates have not started. Hiding and
            // then showing an open window makes the new snippet visible.
            if (AppState.getGpsActive() && !locationReady) {
                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                } else {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Animate progress
     **/
    public final void animateProgress(final FloatingActionButton button, final int progress) {
        // Sets the value without animation and posts setFabState with progress + 1 after 10 ms.
        // For example, 100 is drawn and 101 is posted; a call with 101 takes the else branch.
        if (progress <= 100) {
            button.setProgress(progress, false);
            final int next = progress + 1;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFabState(MapsActivity.this, button, next);
                }
            }, 10);
        } else {
            // Past 100, the button call runs after 200 ms, but PROGRESS_NO_ANIMATION is queued
            // immediately.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.w();
                }
            }, 200);
            progressQueue.offer(ProgressState.PROGRESS_NO_ANIMATION);
        }
    }

    /**
     * Setup info window
     **/
    public final void setupInfoWindow() {
        // Returning null from getInfoWindow keeps the map's default frame and asks getInfoContents
        // for the body.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                try {
                    // Builds a vertical layout with a bold, centred black title above the blue
                    // snippet text on a fixed background colour.
                    LinearLayout info = new LinearLayout(getApplicationContext());
                    info.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(getApplicationContext());
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    TextView snippet = new TextView(getApplicationContext());
                    snippet.setTextColor(Color.BLUE);
                    snippet.setText(marker.getSnippet());
                    snippet.setBackgroundColor(Color.parseColor("#FFD0D7D1"));
                    info.addView(title);
                    info.addView(snippet);
                    return info;
                } catch (Exception e) {
                    Toast.makeText(MapsActivity.this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        });
    }

    /**
     * Check if the GPS is enabled at the system level
     **/
    public boolean isGpsEnabled() {
        // Reports only whether the system GPS provider is switched on; it checks neither
        // permission nor other providers.
        LocationManager locationManager2 = (LocationManager) this.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager2.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onBackPressed() {
        try {
            // Checks run in order: leave full screen, then close the drawer, then reselect the
            // session car, then the double-press exit. Boolean.TRUE.equals treats a null
            // fullScreen as false.
            if (Boolean.TRUE.equals(fullScreen)) {
                exitFullScreen();
            } else if (drawerLayout.C(Gravity.END)) {
                drawerLayout.d(Gravity.END);
            } else if (backPending) {
                // Keeps the activity open by selecting the spinner entry for the session token and
                // calling onCarChanged; backPending is left set.
                deviceSpinner.setSelection(findIndex(AppState.getSessionToken()));
                onCarChanged(AppState.getSessionToken());
                disableUserFollow();
            } else if (lastBackPressTime + 2 * 1000 > System.currentTimeMillis()) {
                super.onBackPressed();
                enableFlag = false;
                // Clears the current user name before finishing every activity in the task.
                helper.setCurrentUserName("");
                this.finish();
                finishAffinity();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                // A first press, or one after the window has passed, only warns the user and
                // records the time.
                Toast.makeText(MapsActivity.instance, "برای خروج مجددا دکمه بازگشت را فشار دهید", Toast.LENGTH_LONG).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Toast.makeText(MapsActivity.instance, "مشکل در بازگشت از تمام صفحه" + e.getMessage(), Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_BackFullScreen>>E_ ").append(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates fragment_main on each configuration change this activity handles itself.
        setContentView(R.layout.fragment_main);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Requests high-accuracy fixes every 2000 ms; the fastest interval is also 2000 ms, so
            // updates arrive no more often than that.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(2000);
        } catch (Exception e) {
            Toast.makeText(MapsActivity.instance, "بروز خطا در اتصال به GPS", Toast.LENGTH_SHORT).show();
            new StringBuilder().append("onConnected>>E_ ").append(e.getMessage());
        }
        // Either fine or coarse permission is enough; without both, no updates are requested and
        // the flags stay unchanged.
        if (PermissionHelper.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || PermissionHelper.checkPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            batteryIcon.setVisibility(View.VISIBLE);
            locationReady = true;
            // The three flags are set only after the update request, so other code sees them true
            // only once updates are requested.
            busy = true;
            backPending = true;
        }
    }
}
