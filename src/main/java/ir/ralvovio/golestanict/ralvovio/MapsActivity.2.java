/*
 * Holds the tracking map screen's state and the handlers that send SMS commands to a tracker and
 * request fresh positions. sendConfigSms builds a command, opens the shared AppState progress
 * dialog and hands the text to sendSms. sendSms registers one-shot receivers whose failure
 * branches close that dialog, and a countdown closes it after a timeout. refreshTracking reads the
 * spinner selection, stores it through helper and picks a query for addTrackingMarkerInternal. The
 * refresh paths share refreshTimer and timerRunning, and several error paths use the static
 * instance as their Toast context.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import d.d_2;
import app.db.AppState;
import app.db.NetworkChecker;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map-ready, Google API connection and location-listener callbacks. The static
 * instance field must be non-null before any error path that shows a Toast with it runs.
 */
public class MapsActivity extends d_2
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static MapsActivity instance;
    public GoogleMap map;
    public AppState helper;
    public Marker startMarker;
    public Marker endMarker;
    public List<String> activeCars;
    public DrawerLayout drawerLayout;
    public FloatingActionMenu fabMenu;
    public static Spinner deviceSpinner;
    public CountDownTimer refreshTimer;
    /**
     * Boxed flag that guards sendConfigSms; unboxing a null value there throws inside its try
     * block, so the method only logs the error.
     */
    public Boolean busyFlag;
    public Boolean connected;
    /**
     * Paired with refreshTimer: both refresh paths cancel the timer only when this is true and the
     * timer is non-null, then clear this flag.
     */
    public boolean timerRunning;
    public ImageButton refreshButton;
    /**
     * Subtracted from the refresh interval divided by 1000 in refreshTracking; see the worked
     * example there.
     */
    public long lastUpdateMillis;
    public TextView statusText;
    public SharedPreferences loginPrefs2;
    public SharedPreferences alertPrefs2;
    public SharedPreferences configPrefs;
    public SharedPreferences credentialPrefs;
    public ArrayList<Marker> markers2;
    public BroadcastReceiver connectivityReceiver;

    public Polyline routeLine;

    public final BroadcastReceiver exitReceiver;

    /**
     * Sends one text to destination and reports the send result and the delivery report as Toasts
     * through freshly registered receivers; any failure dismisses the shared progress dialog.
     */
    public void sendSms(String destination, String text) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // The segment count from divideMessage is logged and sets how many copies of each
            // PendingIntent go into the lists, e.g. 2 copies for a text that needs two SMS parts.
            int count = SmsManager.getDefault().divideMessage(text).size();
            Log.i("Message Count: ", Integer.toString(count));
            ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> receiveIntents = new ArrayList<PendingIntent>();
            PendingIntent sendIntent, recieveIntent;
            // Both PendingIntents use request code 0 and a fixed action, and the action strings
            // must equal the IntentFilter actions registered below, or the results never reach the
            // receivers.
            sendIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            recieveIntent = PendingIntent.getBroadcast(this, 0, new Intent("دستور به ردیاب رسید"), PendingIntent.FLAG_IMMUTABLE);
            for (int i = 0; i < count; i++) {
                sendIntents.add(sendIntent);
                receiveIntents.add(recieveIntent);
            }

            // A new pair of receivers is registered on every call to this method; each one
            // unregisters itself when its result arrives.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // The receiver removes itself on its first broadcast, so it reacts to at most
                    // one result.
                    unregisterReceiver(this);
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            Toast.makeText(getBaseContext(), "دستور ارسال شد.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        // Each failure code dismisses the shared progress dialog early; RESULT_OK
                        // leaves it showing, so the dialog stays up until the timer in
                        // sendConfigSms ends or something else closes it.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(getBaseContext(), "Generic failure",
                                    Toast.LENGTH_SHORT).show();
                            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                                AppState.getProgressDialog().dismiss();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(getBaseContext(), "عدم وجود سیگنال",
                                    Toast.LENGTH_SHORT).show();
                            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                                AppState.getProgressDialog().dismiss();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(getBaseContext(), "خطای نامعلوم",
                                    Toast.LENGTH_SHORT).show();
                            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                                AppState.getProgressDialog().dismiss();
                            }
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(getBaseContext(), "سیم کارت غیرفعال است",
                                    Toast.LENGTH_SHORT).show();
                            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                                AppState.getProgressDialog().dismiss();
                            }
                            break;
                    }
                }
            }, new IntentFilter("SMS_SENT"));

            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    // Delivery report: RESULT_OK and RESULT_CANCELED each show a message, and any
                    // other code shows nothing.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            Toast.makeText(getBaseContext(), "دستور توسط ردیاب دریافت شد",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case Activity.RESULT_CANCELED:
                            Toast.makeText(getBaseContext(), "دستور به دستگاه نرسید",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }

                }
            }, new IntentFilter("دستور به ردیاب رسید"));

            // Called only after both receivers are registered, so the send and delivery broadcasts
            // have listeners waiting when they arrive.
            smsManager.sendTextMessage(destination, null, text, sendIntent, recieveIntent);
        }catch(Exception ex){
            // Any exception here is logged and shown, and the progress dialog is dismissed so it
            // does not stay open with nothing pending.
            Log.e("E_SmsSending>>", "E_ " + ex.getMessage()+"");
            Toast.makeText(instance, "E_SmsSending"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                AppState.getProgressDialog().dismiss();
            }
        }
    }
    /**
     * Handles a manual refresh; it checks, in order, report mode, the active car list, the time
     * gap and network access before it issues a tracking query.
     */
    private void refreshTracking(View view) {
        try
        {
            // In report mode the screen shows an offline state, the refresh button is hidden and
            // the countdown is stopped, and no query is sent.
            if(AppState.getReportEnabled())
            {
                statusText.setTextColor(Color.RED);
                statusText.setGravity(Gravity.CENTER);
                statusText.setText("آفلاین");
                refreshButton.setAnimation(null);
                if(refreshButton.isShown()){refreshButton.setVisibility(View.GONE);}
                if(timerRunning && refreshTimer != null){refreshTimer.cancel();}
                timerRunning = false;
            }
            else{
                Log.i(AppState.getRefreshInterval()+"",lastUpdateMillis+"");
                if (activeCars.size() > 0) {
                    // at least 10 seconds between two manual refreshes
                    if (AppState.getRefreshInterval() / 1000 - lastUpdateMillis > 10){
                        if(drawerLayout.C(GravityCompat.END))
                        {
                            drawerLayout.d(GravityCompat.END);
                        }
                        if(fabMenu.w())
                        {
                            fabMenu.h(true);
                        }
                        // A null selection throws here, and the outer catch turns that into the
                        // tracking-error Toast.
                        helper.setSessionToken(deviceSpinner.getSelectedItem().toString());
                        if (NetworkChecker.isNetworkAvailable(this)) {
                            try {
                                // Any running countdown is cancelled and timerRunning cleared
                                // before the new query is issued.
                                if (timerRunning && refreshTimer != null){refreshTimer.cancel();}
                                timerRunning = false;
                                // The token stored just above is read back and compared with a
                                // fixed all-devices label: a match sends GetAllInOneGetQuery and
                                // any other value sends GetAllTracker.
                                if(AppState.getSessionToken().equals("همه دستگاه ها"))
                                {addTrackingMarkerInternal("GetAllInOneGetQuery", true, null, null, null,null,null,null);}
                                else
                                {
                                    addTrackingMarkerInternal("GetAllTracker", true, null, null, null,null,null,null);
                                }
                            }catch(Exception ex){
                                Log.e("E_GetAllTracker>>","E_ "+ex.getMessage());
                                Toast.makeText(instance, "E_GetAllTracker"+ ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(instance, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(instance, "حداقل زمان جهت دریافت موقعیت جدید 10 ثانیه میباشد", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(instance, "هیچ دستگاه فعالی جهت ردیابی وجود ندارد", Toast.LENGTH_LONG).show();
                }
            }

        }
        catch(Exception ex)
        {
            Log.e("E_errorRefresh>>","E_ "+ex.getMessage()+"");
            Toast.makeText(instance, "خطا در ردیابی"+ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Static accessor that returns the given activity's map field as it stands, which is null
     * until something assigns it.
     */
    public static GoogleMap getMap(MapsActivity mActivity) {
        return mActivity.map;
    }

    /**
     * Delegates to the activity's own isInKnownTitles check with the given name.
     */
    public static boolean isDeviceValid(MapsActivity mActivity, String deviceName) {
        return mActivity.isInKnownTitles(deviceName);
    }

    /**
     * Calls K or d on the drawer for the end edge depending on what C returns; any exception
     * becomes a Toast.
     */
    private void toggleDrawer(View view) {
        try {
            if (drawerLayout.C(GravityCompat.END)) {
                drawerLayout.d(GravityCompat.END);
            } else {
                drawerLayout.K(GravityCompat.END);
            }
        }catch(Exception ex){
            Toast.makeText(this, "بروز خطا"+ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a configuration command to the tracker at adminPhoneNumber, records it in AppState and
     * starts a timeout that closes the progress dialog if no reply has closed it first.
     */
    public final void sendConfigSms(final String adminPhoneNumber) {
        try
        {
            // While busyFlag is true the method does nothing; it is set to true before the dialog
            // opens and is not cleared in this method.
            if (!busyFlag) {
                String smsCommand = "ip 203.0.113.14 8000";
                int timeout = 60000;
                // The default command is replaced when the stored server IP contains the second
                // address, and smsStatus records which kind of command is pending.
                if( AppState.getServerIp().contains("203.0.113.198"))
                {
                    smsCommand = "ip 203.0.113.198 8000";
                }
                AppState.smsStatus = "ip and port";
                busyFlag = true;
                helper.createProgressDialog(this);
                AppState.getProgressDialog().setTitle(" در حال ارسال پیام");
                AppState.getProgressDialog().setMessage("در حال ارسال کدهای فعالسازی مجدد. صبر کنید...");
                AppState.getProgressDialog().setIndeterminate(true);
                AppState.getProgressDialog().setCanceledOnTouchOutside(false);
                if (!AppState.getProgressDialog().isShowing())
                {
                    AppState.getProgressDialog().show();
                }
                helper.setSmsBusy(true);
                helper.setAppContext(this);
                String s="";
                AppState.phoneNumberSuffix = s.toLowerCase();
                // When the second element of the returned array equals "True", ignoring case, the
                // command is replaced, smsStatus changes and the timeout doubles from 60000 to
                // 120000 ms.
                String[] deviceModelAndEncryptionInfo = helper.detectDeviceModel("12546", AppState.getDeviceId());
                if (deviceModelAndEncryptionInfo[1].equalsIgnoreCase("True"))
                {
                    smsCommand = "adminpassword13142324";
                    AppState.smsStatus = "adminpassword";
                    timeout = 120000;
                }
                AppState.adminPhoneNumber = adminPhoneNumber;
                sendSms(adminPhoneNumber, smsCommand);
                // Interval and total are both the timeout, so only onFinish matters; it warns and
                // dismisses only if the dialog is still showing at that time.
                new CountDownTimer((long) timeout, (long) timeout) {
                    public void onFinish() {
                        if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                            Toast.makeText(MapsActivity.this, "پاسخی از طرف ردیاب در زمان مناسب دریافت نشد.", Toast.LENGTH_SHORT).show();
                            AppState.getProgressDialog().dismiss();
                        }
                    }

                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }
        }catch(Exception ex){
            Log.e("sendSmsConfig>>", "E_ "+ex.getMessage());
        }
    }

    /**
     * Registers connectivityReceiver for connectivity-change broadcasts.
     */
    public final void registerConnectivityReceiver() {
        try {
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connectivityFilter);
        }catch(IllegalArgumentException ex1)
        {
            Log.e("IllegalArgumentException>>","E_ " + ex1.getMessage()+"");
        }catch(Exception ex1)
        {
            Log.e("registerNetworkChanges>>","E_ " + ex1.getMessage()+"");
            Toast.makeText(instance, "registerNetworkChanges " + ex1.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


}
