/*
 * Runs the offline map screen. onStart checks for the map file in the app's files directory,
 * builds carsTask over it and registers it with the MapView's layer manager; onDestroy unregisters
 * and releases the same objects. onResume and onRestart sync the car spinner, alert icons, user
 * markers and refresh interval from AppState and SharedPreferences. onStop starts the AppState
 * inactivity timer, which onRestart cancels. The clear methods take marker lists off the layer
 * manager, and the inner AsyncTasks run the address lookup and the serial report off the UI
 * thread.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.AddressResolver;
import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import b6.b_2;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.mapsforge.map.android.view.MapView;

// Offline map screen that shows the tracked devices on a mapsforge map.
public class OfflineMapMain extends d.d_2 {

    /**
     * Hidden together with refreshButton when the TrackAutoSeconds setting is the default "2", and
     * shown for any other value (see onRestart).
     */
    public TextView statusText;

    /**
     * onStop cancels this only while timerRunning is true, then resets the flag so the cancel is
     * not repeated.
     */
    public CountDownTimer refreshTimer;
    public boolean timerRunning = false;
    /**
     * Set to true when the user drags on the screen (ACTION_MOVE in onTouchEvent).
     */
    public boolean isLoading = false;

    public SharedPreferences cachePrefs,generalPrefs,alarmPrefs,userPrefs;
    public String cityName ,streetName;
    public AppState appSettings ;
    /**
     * Built anew in each onStart over iran.map and registered with the map's layer manager;
     * onStart and onDestroy both take it off the layer manager before calling its g().
     */
    public d6.o_2 carsTask;
    /**
     * Passed to carsTask's constructor in onStart and released with a() in onDestroy.
     */
    public y5.e_2 tileCache;
    /**
     * Boxed flag read in onResume to decide whether to start a data task, and in onStop to decide
     * whether to run the timer cleanup; onResume resets it to false at the end of every call.
     */
    public Boolean autoTrack;
    public CarMarker selectedMarker;
    public ImageButton refreshButton;
    public ImageView compassIcon,carFollowIcon,alertIcon,alertIcon2;
    public DatabaseHelper alertChecker;
    public Animation blinkAnimation;

    /**
     * clearOverlays takes every entry of these lists off the map's layer manager and empties them;
     * addressMarkers is handled separately by clearUserMarkers.
     */
    public  ArrayList<b_2> carMarkers2;
    public  ArrayList<CarMarker> carMarkers;
    public  ArrayList<CarMarker> carLayers;
    public  ArrayList<CarMarker> allMarkers;
    public  ArrayList<CarMarker> addressMarkers;

    public final List<FloatingActionMenu> fabMenus;
    public final BroadcastReceiver broadcastReceiver;

    /**
     * AddressTask reads the map center when doInBackground runs, not when the task is created.
     */
    public double centerLatitude;
    public double centerLongitude;
    /**
     * Static reference to the screen, used as the Toast context in the permission callback and on
     * the map-file error path.
     */
    public static OfflineMapMain instance;
    public MapView mapView;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * carSpinner holds device names plus the entry "همه دستگاه ها" (all devices), which onResume
     * treats as the case with no single device.
     */
    public Spinner dateSpinner,carSpinner;
    public SharedPreferences alertPrefs;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown runs in one try block in a fixed order: carsTask is taken off the layer manager
        // before its own g() call, and then the receiver and caches are released. An exception at
        // any step skips every later step and is swallowed.
        try {
            selectedMarker=null;
            this.mapView.getLayerManager().g().m(this.carsTask);
            this.carsTask.g();
            // Pairs with the registerConnectivityReceiver call at the start of onStart.
            unregisterConnectivityReceiver();
            tileCache.a();
            this.mapView.getModel().d.a();
            this.mapView.c();
            s5.c_2.p();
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
            // Only grantResults[0] is checked. A grant shows the success toast only for request
            // code 123466; a grant under any other code does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 123466) {

                    Toast.makeText(instance, "مجوزها با موفقیت اعمال شد", Toast.LENGTH_SHORT).show();
                }
            } else if ( requestCode == 1234) {

                // A denial or an empty result for 1234, the code onStart uses for its SMS and
                // storage request, opens a dialog that tells the user to grant access from the app
                // settings; its button calls the empty onDialogConfirm.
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
                // A denial for 12321 only shows a short toast.
                Toast.makeText(instance, "به برنامه دسترسی مناسب داده نشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The setting is stored as a string of seconds and converted to milliseconds: "5" gives
        // 5000, and the default "2" gives 2000.
        appSettings.setRefreshInterval(Integer.parseInt(generalPrefs.getString("TrackAutoSeconds", "2")) * 1000);
        if (generalPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
            refreshButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }

        // Undoes what onStop set up: the AppState flag that onStop turned on is cleared, and the
        // shared AppState.inactivityTimer is cancelled.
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

            updateStatusDisplay();
            appSettings.setLoggedIn(true);

            // If AppState's session token names a device other than the spinner's current item,
            // the spinner is moved to that device through indexOfCar.
            if (AppState.getSessionToken() != null && !AppState.getSessionToken().equalsIgnoreCase(carSpinner.getSelectedItem().toString())) {
                carSpinner.setSelection(indexOfCar(AppState.getSessionToken()));
            }

            // For the all-devices entry the per-device icons are hidden. Otherwise the compass is
            // shown, alertIcon2 is shown only when AppState's fuel state equals "258", and
            // alertIcon's image comes from alertChecker.hasCarAlert for the selected name.
            if (carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                alertIcon.setVisibility(View.GONE);
                compassIcon.setVisibility(View.GONE);
                alertIcon2.setVisibility(View.GONE);
            } else {
                compassIcon.setVisibility(View.VISIBLE);
                if (AppState.getFuelState().equals("258")) {
                    alertIcon2.setVisibility(View.VISIBLE);
                } else {
                    alertIcon2.setVisibility(View.GONE);
                }
                if (alertChecker.hasCarAlert(carSpinner.getSelectedItem().toString())) {
                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                } else {
                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                }

            }

                // With UserMarkers on (default true), markers are removed before they are reloaded
                // so they are not drawn twice; with it off, they are only removed.
                if (cachePrefs.getBoolean("UserMarkers", true)) {
                    clearUserMarkers();
                    loadAddressMarkers();
                } else {
                    clearUserMarkers();
                }


            // The query name depends on the session token: the all-devices token runs
            // GetAllInOneGetQuery and any single device runs GetAllTracker, both with true as the
            // second argument.
            if (autoTrack) {
                if (AppState.getSessionToken().equals("همه دستگاه ها"))
                    startDataTask("GetAllInOneGetQuery", true);
                else
                    startDataTask("GetAllTracker", true);
            }

        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // These resets come after the try block, so they run even when an exception stopped the
        // steps above.
        appSettings.setAlertShowing(false);
        autoTrack = false;
    }

    /**
     * Click handler of the permission-denied dialog; it does nothing, so the positive button only
     * closes the dialog.
     */
    public static void onDialogConfirm(DialogInterface dialog, int id) {
    }

    public static void onViewFocusChange(View view, boolean hasFocus) {
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            registerConnectivityReceiver();

            // The map must already exist at IranAvl/iran.map under the app's files directory;
            // without it the screen closes and the rest of onStart is skipped.
            File mapFile = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.map");
            if (!mapFile.exists()) {

                Toast.makeText(this, "نقشه آفلاین برنامه پیدا نشد. لطفا ابتدا نقشه را بارگزاری نمایید", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // On a later onStart, the previous carsTask is taken off the layer manager and its g()
            // is called before a new one is built, so only one stays registered.
            if (carsTask != null) {
                this.mapView.getLayerManager().g().m(carsTask);
                carsTask.g();
            }
            g6.d_2 mapDataStore = new g6.d_2(mapFile);
            carsTask = new d6.o_2(tileCache, mapDataStore
                    , this.mapView.getModel().d, s5.c_2.c) {


            };
            carsTask.x(i6.a_2.OSMARENDER);
            this.mapView.getLayerManager().g().a(carsTask);


            try {
                // The runtime request runs only on API 23 or later, and only when the stored
                // UserName is not "demo"; a missing UserName defaults to "demo" and is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")) {

                        int permissionCheck = a0.a_2.a(this, Manifest.permission.RECEIVE_SMS);

                        if (permissionCheck != 0 || a0.a_2.a(this, Manifest.permission.SEND_SMS) != 0
                                || a0.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {

                            // Code 1234 ties this request to the denial dialog in
                            // onRequestPermissionsResult.
                            int MyReadPermissionsRequestCode = 1234;
                            int READ_SMSVersion = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                            int SendSMSVersion = checkSelfPermission(Manifest.permission.SEND_SMS);
                            int WRITE_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Only the permissions still missing are collected: with SEND_SMS
                            // already granted, for example, the request asks for RECEIVE_SMS and
                            // WRITE_EXTERNAL_STORAGE only. An empty list sends no request.
                            List<String> listPermissionsNeeded = new ArrayList<>();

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
            // When the error message mentions "invalid file size" or "cannot read file", both
            // iran.zip and iran.map are deleted, so the next start reports the map as missing and
            // the user is asked to download it again.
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
            // Cleanup runs only when AppState's alert flag is off and autoTrack is false. It stops
            // the refresh timer and, if the AppState foreground flag is not already on, sets it
            // and starts the inactivity timer that onRestart later cancels.
            if (!AppState.getAlertShowing() && autoTrack == false) {
              if(timerRunning) {
                  refreshTimer.cancel();
                  timerRunning = false;
              }
                if (!AppState.getInForeground()) {
                    appSettings.setInForeground(true);
                    appSettings.startInactivityTimer(this);
                }
            }
            // The logged-in flag is cleared on every stop and set again in onResume.
            appSettings.setLoggedIn(false);
        } catch (Exception e) {
            e.getMessage();

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A drag shows the follow icon and sets isLoading. A release raises the value read
            // with d.p() to at least 5 (3 becomes 5, 7 stays 7). Both events are consumed;
            // ACTION_DOWN and other actions fall through to the default handling.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    this.carFollowIcon.setVisibility(View.VISIBLE);
                    isLoading = true;
                    return true;

                case MotionEvent.ACTION_UP:
                    if (this.mapView.getModel().d.p() < 5) {
                        this.mapView.getModel().d.i((byte) 5);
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
        // Each list is walked and every entry removed from the layer manager before the list is
        // emptied. Null lists are skipped, and an exception stops the remaining lists from being
        // cleared.
        try {
            if (carMarkers2 != null) {
                for (int i = 0; i < carMarkers2.size(); i++) {
                    this.mapView.getLayerManager().g().m(carMarkers2.get(i));
                }
                carMarkers2.clear();
            }
            if (carMarkers != null) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    this.mapView.getLayerManager().g().m(carMarkers.get(i));
                }
                carMarkers.clear();
            }
            if (carLayers != null && carLayers.size() > 0) {
                for (int i = 0; i < carLayers.size(); i++) {
                    this.mapView.getLayerManager().g().m(carLayers.get(i));
                }
                carLayers.clear();
            }
            if (allMarkers != null && allMarkers.size() > 0) {
                for (int i = 0; i < allMarkers.size(); i++) {
                    this.mapView.getLayerManager().g().m(allMarkers.get(i));
                }
                allMarkers.clear();
            }
            // Clearing selectedMarker keeps it from pointing at a marker that is no longer on the
            // map.
            selectedMarker = null;
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Takes every address marker off the layer manager, leaving the entries in addressMarkers; a
     * failure shows a toast saying the marks could not be cleared.
     */
    public final void clearUserMarkers() {
        try {
            if (addressMarkers != null && addressMarkers.size() > 0) {
                for (int i = 0; i < addressMarkers.size(); i++) {
                    this.mapView.getLayerManager().g().m(addressMarkers.get(i));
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
            AppState.getDevicePhone();
            AppState.getFuelState();
            // An empty or "0" number means no number is assigned. Otherwise the value must be 11
            // or 13 characters long and start with "09" or "+98" before photo20sum1 is sent; a
            // value of valid length with another prefix sends nothing and shows no message.
            String phone = AppState.getDevicePhone();
            if (!phone.equals("") && !phone.equals("0")) {
                if (phone.length() != 11 && phone.length() != 13) {
                    Toast.makeText(this, "شماره ثبت شده: " + phone
                            + "\n این شماره معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                } else if (phone.startsWith("09") || phone.startsWith("+98")) {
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
        /**
         * point, city and street are captured in doInBackground and reused by onCancelled and
         * onPostExecute to place the marker.
         */
        public q5.c_2 point;
        public String city;
        public String street;
        public ProgressDialog progressDialog;
        /**
         * Reference to this task, so the timer started in onPreExecute can check its status and
         * cancel it.
         */
        public AddressTask self;
        /**
         * Default text, kept when no lookup result replaces it.
         */
        public String address = "آدرس پیدا نشد";

        public AddressTask() {
        }

        @Override
        public String doInBackground(Object... params) {
            point = new q5.c_2(centerLatitude, centerLongitude);
            city = cityName;
            street = streetName;
            try {
                // When AppState's report flag is set, no lookup is made and the fixed offline
                // label "ثبت بصورت آفلاین" is used instead.
                if (!AppState.getReportEnabled()) {
                    address = AddressResolver.parseAddress(AddressResolver.fetchAddress(point.b, point.c));
                } else {
                    address = "ثبت بصورت آفلاین";
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                // A failed lookup cancels the task, so onCancelled rather than onPostExecute
                // receives the returned text.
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
                // The marker is still placed, with the address-error label, unless the result is
                // null or "10"; a cancel from the timer in onPreExecute also ends up here.
                if (result != null && !result.equals("10")) {
                    invokeAddMarker(OfflineMapMain.this, city, street, point, "خطا در آدرس");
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
            // A null or empty result falls back to the address-error label before the marker is
            // added.
            String text = result == null || result.equals("") ? "خطا در آدرس" : result;
            invokeAddMarker(OfflineMapMain.this, city, street, point, text);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            self = this;
            // Cancel the lookup if it is still running after about two seconds.
            new CountDownTimer(1999L, 1999L) {
                @Override
                public void onFinish() {
                    // Cancelling interrupts doInBackground and routes its result to onCancelled,
                    // which still places a marker; a task that has already finished is left alone.
                    if (AddressTask.this.self.getStatus() == AsyncTask.Status.RUNNING) {
                        AddressTask.this.self.cancel(true);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
            // The dialog is created after the timer starts and is dismissed by whichever of
            // onPostExecute or onCancelled runs.
            progressDialog = new ProgressDialog(OfflineMapMain.this);
            progressDialog.setTitle("درحال ثبت علامت");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * Sends the device serial together with AppState's car search filter to Unvalid303Serial
     * through AppState.httpGet on a background thread, and always returns null.
     */
    public class SerialCheckTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            try {

                // URLEncoder.encode throws on a null string, so a missing filter is first stored
                // as the text "null".
                if (AppState.getCarSearchFilter() == null) {
                    OfflineMapMain.this.appSettings.setCarSearchFilter("null");
                }
                AppState.httpGet(
                        "Unvalid303Serial/" +
                                "Unvalid303Serial?" +
                                "Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") +
                                "&" + "UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") +"&"
                                  , OfflineMapMain.this, false, 2500);

            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }

    /**
     * The suppression covers the lint warning for an inner AsyncTask, which keeps a reference to
     * the enclosing screen.
     */
    @SuppressLint("StaticFieldLeak")
    public class CarLoadTask extends AsyncTask<Boolean, Void, String> {
        public String query;
        public double latitude, longitude;
        public SQLiteDatabase database;
        public float heading;
        public String date, message;
        public String serialValid;
        public String carName;
        public String mileage;
        public String key;
        public String carState;
        public String state;
        public Boolean forceRefresh;
        public String alarmState;
        public int count;
        public Long expireTime;
        public CarLoadTask next;

        /**
         * rows and alarmRows are created once per task and hold string arrays; the three counters
         * start at zero for each new task.
         */
        public final ArrayList<String[]> rows = new ArrayList<>();
        public final ArrayList<String[]> alarmRows = new ArrayList<>();
        public String serial = "";
        public int activeCount = 0;
        public int errorCount = 0;
        public int expiredCount = 0;
    }
}
