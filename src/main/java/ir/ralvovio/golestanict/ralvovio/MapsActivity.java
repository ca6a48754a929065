package ir.ralvovio.golestanict.ralvovio;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AutoCompleteTextView;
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
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.NetworkChecker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import app.db.AddressResolver;
import app.db.AlarmNotifier;
import app.db.FontApplier;
import base.BaseActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.microsoft.appcenter.analytics.Analytics;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import locale.LocaleHelper;
import org.json.JSONArray;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public CountDownTimer refreshTimer;
    public CountDownTimer refreshTimer2;
    public SharedPreferences appPrefs;
    public SharedPreferences displayPrefs;
    public SharedPreferences alarmPrefs;
    public SharedPreferences loginPrefs;
    public SharedPreferences cachePrefs;
    public SharedPreferences smsPrefs;
    public SharedPreferences  serialPrefs;
    public SharedPreferences  alertServicePrefs;
    public SharedPreferences mapPrefs;
    public SharedPreferences mapPrefs2;
    public SharedPreferences cachePrefs2;
    public SharedPreferences alertPrefs;
    public SharedPreferences alertPrefs2;
    public SharedPreferences credentialPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences trackPrefs;
    public SharedPreferences loginPrefs2;
    public SharedPreferences configPrefs;
    public SharedPreferences autoUserPrefs;
    public static Spinner deviceSpinner;
    public Spinner carSpinner;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public Spinner carSpinner2;
    public static long lastBackPressTime;
    public boolean alertMode = false;
    public boolean backPending = false;
    public Boolean enableFlag = false;
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();
    public boolean handled=false;
    public int layoutId = R.layout.activity_maps;
    public ImageView exitFullScreenIcon,deviceIcon,alarmIcon,batteryIcon,alertIcon,alertFab,buyAccountIcon,extraIcon;
    public Animation fadeInAnimation,fadeAnimation;
    public TextView statusText;
    public LinearLayout bottomPanel,bottomPanel2;
    public ImageButton menuButton;
    public ImageButton backButton;
    public ImageButton refreshButton,actionButton;
    public static MapsActivity instance;
    public float currentZoom, maxZoom, lastZoom;
    public GoogleMap map;
    public boolean isTracking;
    public Marker carMarker2;
    public SupportMapFragment mapFragment;
    public GoogleApiClient apiClient,apiClient2;
    public LocationRequest locationRequest;
    public Boolean allCarsSelected;
    public String[] carNames;
    public String[] activeCarNames;
    public boolean hasRoute=false;
    public Boolean connected = true;
    public boolean autoCenter = true;
    public boolean autoCenter2 = true;
    public AlertDialog alertDialog;
    public boolean busy=false;
    public Boolean followEnabled =true,busyFlag=true;
    public boolean refreshPending=false;
    public int counter=0;
    public boolean apiConnectRequested=false;
    public final int pollInterval =100;
    public final Handler mainHandler = new Handler();
    public final Handler handler=new Handler();
    public boolean timerRunning=false;
    public Boolean hasPendingAlert =false;
    public long lastUpdateMillis;
    public ArrayList<String[]> carList;
    public ArrayList<String[]> carNameList;
    public ArrayList<String> allowedUsers;
    public AutoCompleteTextView carSearch;

    public AppState helper=new AppState();
    public Boolean fullScreen=false;

    public Marker startMarker=null;
    public Marker endMarker=null;
    public Marker carMarker = null;
    public ArrayList<Marker> carMarkers= new ArrayList<>();
    public ArrayList<Marker> markers= new ArrayList<>();// To keep track of markers
    public ArrayList<Marker> carMarkers2= new ArrayList<>();
    public ArrayList<Marker> markers2= new ArrayList<>();
    public ArrayList<Polyline> polylines = new ArrayList<>();
    public Polyline routeLine,routeLine2;

    public Geocoder geocoder;
    public boolean cancelTimerFlag=false;
    public final List<FloatingActionMenu> fabMenus = new ArrayList<>();
    public FloatingActionMenu fabMenu;
    public DatabaseHelper alertStore=new DatabaseHelper(this);
    public Long expireTime;
    public LinkedList<ProgressState> progressQueue;
    public LatLngBounds bounds;
    public List<String> activeCars;
    public FloatingActionButton addButton;
    public Tracker analyticsTracker=null;
    public ImageView zoomInIcon;
    public ImageView zoomOutIcon;
    public ImageView insertMarkerIcon;
    public Animation fadeOutAnimation;
    public boolean userMovedCamera;
    public boolean locating;
    public boolean initialLoad;
    public ArrayList<String> deactiveCarNames;
    private static final int Fine_Request_Code = 1234;
    private static final int Location_Request_Code = 12321;
    private static final int Location_Off_Code = 123466;

    // Switches offline mode on connectivity changes
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Connectivity changes are handled only while followEnabled is false. Otherwise
                // the broadcast is ignored.
                if(!followEnabled) {
                    if (NetworkChecker.isConnected(MapsActivity.this)) {
                        // When the device is online, report mode is turned off. The car serials
                        // are loaded only if none have been cached yet, which avoids reloading on
                        // every reconnect.
                        helper.setReportEnabled(false);
                        if (helper.getCarSerialsResponse() == null) {
                            helper.loadCarSerialsAsync(MapsActivity.this);
                        }
                    } else {
                        helper.setReportEnabled(true);
                        Toast.makeText(MapsActivity.this, "بدلیل عدم شناسایی اینترنت، برنامه بصورت آفلاین به کار خود ادامه میدهد.", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is shown after every handled change, whether the device went
                    // online or offline.
                    showDialogNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Foreground state and the current user name are cleared before the activity closes.
            helper.setInForeground(false);
            helper.setCarSearchFilter("");
            // This cast assumes the receiver was registered with an Activity context. Any other
            // context would throw a ClassCastException here.
            Activity activity = (Activity) context;
            // This check skips an activity that is already finishing, so a repeated broadcast does
            // not finish it twice.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity(); // بستن تمام اکتیویتی‌ها
            }
        }
    };

    // Interface برای انیمیشن LatLng
    public interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);
        class LinearLatLngInterpolator implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated linearly with no wrapping, because latitude stays
                // within [-90, 90] and does not wrap.
                double lat = a.latitude + fraction * (b.latitude - a.latitude);
                // Handle longitude wrapping around 180/-180
                double deltaLng = b.longitude - a.longitude;
                // When the two longitudes differ by more than 180 degrees, the shorter way round
                // crosses the antimeridian. For example, going from 170 to -170 gives a delta of
                // -340, which becomes +20, so the marker moves 20 degrees east instead of 340
                // degrees west.
                if (Math.abs(deltaLng) > 180) {
                    deltaLng -= Math.signum(deltaLng) * 360;
                }
                // The resulting longitude can go past 180, for example 170 + 0.5*20 = 180 and 170
                // + 20 = 190. LatLng wraps such values back into [-180, 180), so 190 is stored as
                // -170.
                double lng = a.longitude + fraction * deltaLng;
                return new LatLng(lat, lng);
            }
        }
    }

    private void resetMapState(LatLng zPosition) {
        try {
            // The floating menu is closed before the search query and GPS flag are reset.
            if (fabMenu.isOpened()) {
                fabMenu.close(true);
            }
            helper.setSearchQuery("");
            helper.setGpsActive(false);
        } catch (Exception e) {
            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onServiceDialog(MaterialTapTargetPrompt dialog, int which) {
        if (which == 5) {
            // The SMS prompt is shown only when all of these hold: the user is not the "demo"
            // account (compared ignoring case, and a missing name counts as demo), SMS settings
            // are enabled (the default is true), the device icon is visible, and the signal level
            // is 1. It only applies to the dialog choice 5.
            if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {   //not demo credit
                if (smsPrefs.getBoolean("SmsSetting", true)) {// نمایش تنظیمات sms
                    if(deviceIcon.isShown()&&AppState.getSignalLevel()==1) {
                        showSmsPrompt();
                    }
                }
            }
        }
    }

    private void showServicesTip() {
        final MapsActivity activity = MapsActivity.this;
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(findViewById(R.id.ivRegularServices))
                .setPrimaryText("فعال/غیرفعال کردن سرویس های دوره ای")
                .setSecondaryText("امکان ثبت و تنظیمات سرویس های دوره ای مانند زمان تعویض روغن ، زمان تعویض لاستیک و... بصورت هوشمند در این بخش وجود دارد.")
                .setPromptStateChangeListener((dialog, which) -> {
                    activity.onServiceDialog(dialog, which);
                })
                .show();
    }

    public static void animateMarker(LatLng position, final Marker carMarker, final float rotationStart, final float rotationEnd,final boolean mode) {
        // A null marker skips the whole method, so no animator is created.
        if(carMarker!=null)
        try {
            // The animation always starts from this point, which is built from two AppState
            // getters rather than from the marker's current position. It does not matter where the
            // marker is before the call.
            final LatLng finalPosition = new LatLng(AppState.getPreviousLatitude(), AppState.getPreviousLongitude());
            final LatLng destination = new LatLng(position.latitude, position.longitude);

            // The info window is opened only when GPS is active, the window is not already
            // showing, and mode is false.
            if (AppState.getGpsActive()) {
                if (!carMarker.isInfoWindowShown() && !mode) {
                    carMarker.showInfoWindow();
                }
            }
            final LatLngInterpolator interpolator = new LatLngInterpolator.LinearLatLngInterpolator();
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            // Each move takes 1900 ms and plays at a constant speed. A new call starts another
            // animator without stopping any earlier one that is still running.
            animator.setDuration(1900);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        float fraction = valueAnimator.getAnimatedFraction();
                        // Position and rotation share the same fraction, so the marker reaches its
                        // destination and its final heading at the same moment.
                        LatLng newPosition = interpolator.interpolate(fraction, finalPosition, destination);
                        carMarker.setPosition(newPosition);
                        carMarker.setRotation(interpolateAngle(fraction, rotationStart, rotationEnd));
                    } catch (Exception e) {
                        new StringBuilder().append("onAnimationUpdate>>E_ ").append(e.getMessage()).append("");
                        // A failure inside a frame is reported as a toast on the static instance,
                        // so a MapsActivity instance must exist before this runs. The animation
                        // keeps calling this listener on later frames after the failure.
                        Toast.makeText(instance, "E_error" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            animator.start();
        } catch (Exception e) {
            new StringBuilder().append("onAnimationUpdate>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(instance, "onAnimationUpdate>>E_ " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public enum ProgressState {
        INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN, PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void cancelDialog(DialogInterface dialog,int which) {
        // بستن دیالوگ
        dialog.dismiss();
    }

    private void onAlertClick(View view) {
        try {
            // Alert settings can be opened only when the signal level is 1. Any other level shows
            // a refusal toast.
            if(AppState.getSignalLevel()==1) {
                helper.setAlertShowing(true);
                enableFlag =true;
                if (fabMenu.isOpened()) {
                    fabMenu.close(true);
                }
                // The device id is passed as "Serial" so the alert screen knows which device it is
                // configuring.
                Intent intent = new Intent(this.getApplicationContext(), AlertServiceSwitch.class);
                intent.putExtra("Serial", AppState.getDeviceId());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                fabMenu.close(true);
            }else{
                Toast.makeText(instance, "امکان فعالسازی اخطارها برای دستگاه غیرفعال شده وجود ندارد", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onRechargeClick(View view) {
        try {
            // Only a value of 1 opens the recharge screen. A value of 0 explains why online
            // renewal is unavailable, and the two test accounts get a re-login message instead.
            // Any other value asks the user to log in again.
            if (AppState.getMaxRetries()==1) {
                helper.setAlertShowing(true);
                enableFlag =true;
                Intent intent = new Intent(getApplicationContext(), RechargeQuery.class);
                intent.putExtra("From", "Maps");
                intent.putExtra("Type", true);
                intent.putExtra("Tracker", AppState.getCarName());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if (AppState.getMaxRetries()==0) {
                if(AppState.getCarSearchFilter().equalsIgnoreCase("testios")||AppState.getCarSearchFilter().equalsIgnoreCase("testios20")){
                    Toast.makeText(this, "بروز خطا. لطفا مجددا وارد برنامه شوید", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "در حال حاظر امکان تمدید آنلاین میسر نمیباشد", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "بروز خطا. لطفا مجددا وارد برنامه شوید", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onRefreshClick(View view) {
        try {
            exitFullScreen();
        } catch (Exception e) {
            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSearchClick(View view) {
        if (!carSearch.isPopupShowing()) {
            carSearch.showDropDown();
        }
    }

    private void onClearClick(View view) {
        try {
            // routeLine2 is removed from the map, but the field keeps its reference, so a later
            // call will try to remove it again.
            if(routeLine2!=null)
            {
                routeLine2.remove();
            }
            // Markers and polylines are taken off the map first and then the lists are cleared.
            // Clearing only the lists would leave them drawn on the map.
            if(carMarkers!=null&&carMarkers.size()>0) {
                for(int i=0; i<carMarkers.size(); i++)
                {
                    carMarkers.get(i).remove();
                }
                carMarkers.clear();
            }
            if(polylines!=null&&polylines.size()>0){
                for(int i=0; i<polylines.size(); i++)
                {
                    polylines.get(i).remove();
                }
                polylines.clear();
            }
        }catch (Exception e){
            Toast.makeText(instance, "مشکل در هنگام پاکسازی نقشه"+ e.getMessage(), Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_ExceptionEraser>>E_ ").append(e.getMessage());
        }
    }

    public void sendSms(String destination, String text) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            int count = SmsManager.getDefault().divideMessage(text).size();
            Log.i("Message Count: ", Integer.toString(count));
            ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> receiveIntents = new ArrayList<PendingIntent>();
            PendingIntent sendIntent, recieveIntent;
            // Both PendingIntents use request code 0 and are told apart only by their action
            // strings. The receivers registered below match on those same strings.
            sendIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            recieveIntent = PendingIntent.getBroadcast(this, 0, new Intent("دستور به ردیاب رسید"), PendingIntent.FLAG_IMMUTABLE);
            // One intent per message part, as counted by divideMessage. The send call below passes
            // only the single intents.
            for (int i = 0; i < count; i++) {
                sendIntents.add(sendIntent);
                receiveIntents.add(recieveIntent);
            }

            // A new pair of receivers is registered on every call to this method; each one
            // unregisters itself when its result arrives.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    unregisterReceiver(this);
                    switch (getResultCode())
                    {
                        // On success the shared progress dialog stays open, so the later reply or
                        // the timeout in sendConfigSms can close it. Every failure code closes it
                        // at once.
                        case Activity.RESULT_OK:
                            Toast.makeText(getBaseContext(), "دستور ارسال شد.",
                                    Toast.LENGTH_SHORT).show();
                            break;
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
                    switch (getResultCode())
                    {
                        // RESULT_OK here means the delivery report said the message reached the
                        // recipient. RESULT_CANCELED means the report did not confirm delivery.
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

            // A null service centre address selects the default SMSC.
            smsManager.sendTextMessage(destination, null, text, sendIntent, recieveIntent);
        }catch(Exception ex){
            Log.e("E_SmsSending>>", "E_ " + ex.getMessage()+"");
            Toast.makeText(instance, "E_SmsSending"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            // An exception during sending closes the progress dialog, so the user is not left
            // waiting for a message that was never sent.
            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                AppState.getProgressDialog().dismiss();
            }
        }
    }
    private void refreshTracking(View view) {
        try
        {
            // With reporting enabled the screen switches to an offline state. The refresh button
            // is hidden and any running timer is stopped, so no automatic refresh continues.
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
                // With an empty activeCars list nothing is queried; only a toast is shown.
                if (activeCars.size() > 0) {
                    // at least 10 seconds between two manual refreshes
                    if (AppState.getRefreshInterval() / 1000 - lastUpdateMillis > 10){
                        if(drawerLayout.isDrawerOpen(GravityCompat.END))
                        {
                            drawerLayout.closeDrawer(GravityCompat.END);
                        }
                        if(fabMenu.isOpened())
                        {
                            fabMenu.close(true);
                        }
                        // The selected spinner item is stored before the network check, so it
                        // changes even when the refresh is then refused for lack of a connection.
                        helper.setCarName(deviceSpinner.getSelectedItem().toString());
                        if (NetworkChecker.isConnected(this)) {
                            try {
                                // The running timer is cancelled before a new query starts, so
                                // only one refresh cycle is active at a time.
                                if (timerRunning && refreshTimer != null){refreshTimer.cancel();}
                                timerRunning = false;
                                // This exact label in the spinner selects the combined query for
                                // all devices. Any other selection queries trackers one by one.
                                if(AppState.getCarName().equals("همه دستگاه ها"))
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
     * Static accessor for the map held by the given activity instance.
     */
    public static GoogleMap getMap(MapsActivity mActivity) {
        return mActivity.map;
    }

    /**
     * Delegates to isInKnownTitles on the given activity.
     */
    public static boolean isDeviceValid(MapsActivity mActivity, String deviceName) {
        return mActivity.isInKnownTitles(deviceName);
    }

    /**
     * Opens or closes the drawer on the END side, depending on its current state.
     */
    private void toggleDrawer(View view) {
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        }catch(Exception ex){
            Toast.makeText(this, "بروز خطا"+ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the configuration command to the tracker by SMS and keeps a progress dialog up until a
     * reply or a timeout. Nothing runs while an earlier command SMS still awaits its reply
     * (AppState.getSmsBusy()); the reply or the timeout ends that wait.
     */
    public final void sendConfigSms(final String adminPhoneNumber) {
        try
        {
            if (!AppState.getSmsBusy()) {
                String smsCommand = "ip 203.0.113.14 8000";
                int timeout = 60000;
                // The default command targets the first server. The second address is used only
                // when the configured server IP contains it.
                if( AppState.getServerIp().contains("203.0.113.198"))
                {
                    smsCommand = "ip 203.0.113.198 8000";
                }
                AppState.smsStatus = "ip and port";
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
                // Index 1 must exist. A shorter array throws, and the outer catch logs it after
                // the dialog is already showing.
                String[] deviceModelAndEncryptionInfo = helper.detectDeviceModel("12546", AppState.getDeviceId());
                // When that entry reads "True", a different command is sent and the wait doubles
                // from 60000 ms to 120000 ms.
                if (deviceModelAndEncryptionInfo[1].equalsIgnoreCase("True"))
                {
                    smsCommand = "adminpassword13142324";
                    AppState.smsStatus = "adminpassword";
                    timeout = 120000;
                }
                AppState.adminPhoneNumber = adminPhoneNumber;
                sendSms(adminPhoneNumber, smsCommand);
                // The tick interval equals the duration, so this timer does no periodic work and
                // only fires onFinish once, after 60 or 120 seconds.
                new CountDownTimer((long) timeout, (long) timeout) {
                    public void onFinish() {
                        // The dialog is dismissed only if it is still showing. If the reply
                        // already closed it, no timeout toast appears.
                        if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing()) {
                            Toast.makeText(MapsActivity.this, "پاسخی از طرف ردیاب در زمان مناسب دریافت نشد.", Toast.LENGTH_SHORT).show();
                            AppState.getProgressDialog().dismiss();
                        }
                        helper.setSmsBusy(false);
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
     * Listens for connectivity changes with connectivityReceiver.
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

    /**
     * Registers the camera, zoom, location and marker handlers on the map and the overlay buttons.
     * The map and every view used here must already be assigned, or the first set call throws
     * before any later handler is set.
     */
    public final void setupMapListeners() {
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                try {
                    // Only finger gestures mark the camera as moved by the user. Moves started by
                    // animateCamera calls in this class leave userMovedCamera unchanged, so
                    // following a device is not switched off by its own updates.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        userMovedCamera = true;
                        busy = false;
                        batteryIcon.setVisibility(View.VISIBLE);
                    }
                    // Zoom is read on every move start, whatever the reason, so the two zoom
                    // controls stay in step with programmatic moves too.
                    currentZoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    // The zoom-in control is disabled at or above maxZoom. For example, with
                    // maxZoom 21 and the camera at 21.0 it is disabled, and at 20.5 it is enabled.
                    boolean shouldDisableIn = currentZoom >= maxZoom;
                    // The zoom-out control is disabled at or below lastZoom, and also when the
                    // zoom is exactly 2.
                    boolean shouldDisableOut = currentZoom <= lastZoom || currentZoom == 2;
                    zoomInIcon.setEnabled(!shouldDisableIn);
                    zoomOutIcon.setEnabled(!shouldDisableOut);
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
                    // The periodic refresh is stopped before re-centering, so a refresh tick
                    // cannot move the camera during this animation.
                    if (timerRunning && refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    timerRunning = false;
                    disableUserFollow();
                    // The selected spinner entry is compared with one fixed label. When it
                    // matches, the camera fits all markers. Any other entry centers on the single
                    // device at zoom 17.
                    if (deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                        helper.setCarName("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                        applyImageViews(null);
                        if (endMarker != null && endMarker.isInfoWindowShown()) {
                            endMarker.hideInfoWindow();
                        }
                        // newLatLngBounds keeps 95 pixels of padding at the edges, so markers near
                        // the bounds are not drawn under the screen border.
                        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 95);
                        // The bounds animation waits for the map-loaded callback because a bounds
                        // update needs the map view to be laid out. Each click replaces the
                        // earlier callback instead of adding another one.
                        getMap(MapsActivity.this).setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                getMap(MapsActivity.this).animateCamera(boundsUpdate);
                            }
                        });
                        // timerRunning was cleared above, so unless resumeTracking set it again,
                        // the refresh timer is restarted here with the stored interval. The timer
                        // is restarted only in the all-markers branch.
                        if (!timerRunning && refreshTimer != null) {
                            refreshTimer.cancel();
                            applyLayout(AppState.getRefreshInterval());
                            timerRunning = true;
                        }
                    } else {
                        moveCamera(AppState.getCurrentLatitude(), AppState.getCurrentLongitude(), 17.0F, true);
                    }
                } catch (Exception except) {
                    except.getMessage();
                    Toast.makeText(MapsActivity.this, except.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        zoomInIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getMap(MapsActivity.this).animateCamera(CameraUpdateFactory.zoomIn());
                } catch (Exception e21) {
                    Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e21.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        zoomOutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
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
                    // Runtime location permissions apply only from API 23. A nonzero check result
                    // counts as not granted, and either missing permission blocks the refresh.
                    if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_FINE_LOCATION") != 0 || ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_COARSE_LOCATION") != 0)) {
                        Toast.makeText(MapsActivity.this, "\u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u062c\u0647\u062a \u0646\u0645\u0627\u06cc\u0634 \u0645\u0648\u0642\u0639\u06cc\u062a \u06a9\u0627\u0631\u0628\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0644\u0627\u0632\u0645 \u0631\u0627 \u0627\u0632 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0639\u0645\u0627\u0644 \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                        int hasFineLocation = MapsActivity.this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                        int hasCoarseLocation = MapsActivity.this.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                        List<String> permissions = new ArrayList<>();
                        // Only the missing permissions are requested. An empty list sends no
                        // request.
                        if (hasCoarseLocation != 0) {
                            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
                        }
                        if (hasFineLocation != 0) {
                            permissions.add("android.permission.ACCESS_FINE_LOCATION");
                        }
                        if (!permissions.isEmpty()) {
                            String[] permArray = permissions.toArray(new String[permissions.size()]);
                            // The grant result comes back with request code 12321, so any handler
                            // for it must use the same number.
                            MapsActivity.this.requestPermissions(permArray, 12321);
                        }
                        // The refresh is skipped until permission is granted. The user has to tap
                        // again after granting it.
                        return;
                    }
                    // Reached only when both location permissions are granted or the device runs
                    // below API 23.
                    refreshMap();
                } catch (Exception e22) {
                    new StringBuilder().append("fabUserLocation>>E_ ").append(e22.getMessage());
                    Toast.makeText(MapsActivity.this, "error " + e22.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        map.setOnMapClickListener(position -> resetMapState(position));
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng longPressPoint) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
                    // The keyboard is forced up so the title field can be typed into at once.
                    // Every way out of the dialog, including the catch block, toggles it back.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    LayoutInflater manufacturerLayoutInflater = LayoutInflater.from(MapsActivity.this);
                    final View dialogLayout = manufacturerLayoutInflater.inflate(R.layout.activity_adding_new_marker_setting, null);
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MapsActivity.this);
                    alertDialogBuilder.setView(dialogLayout);
                    final EditText etMarkerTitle = dialogLayout.findViewById(R.id.etMarkerTitle);
                    final EditText etMarkerDescription = dialogLayout.findViewById(R.id.etDexcriptionTitle);
                    etMarkerTitle.requestFocus();
                    // The dialog cannot be cancelled, so only its two buttons close it. Both
                    // buttons restore the keyboard state.
                    alertDialogBuilder.setCancelable(false).setTitle("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a \u062c\u062f\u06cc\u062f").setPositiveButton("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The long-pressed point becomes the new marker position, with the
                            // typed title and description. Empty text fields are passed on as
                            // empty strings.
                            addTrackingMarkerInternal("AddressNewMarker", null, longPressPoint, etMarkerTitle.getText().toString(), etMarkerDescription.getText().toString(), null, null, null);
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

            // Called by the negative button. It hides the keyboard before cancelling so the
            // keyboard does not stay open after the dialog closes.
            private void cancelDialog(DialogInterface dialog, int idx2) {
                ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dialog.cancel();
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true marks the click as handled. This suppresses the map's default marker
            // behavior, so this code alone moves the camera and shows info windows. Every path,
            // including the error path, returns true.
            public boolean onMarkerClick(final Marker marker) {
                boolean etMarkerTitle2 = true;
                try {
                    // A marker whose title equals one fixed label does nothing, but the click is
                    // still consumed.
                    if (marker.getTitle().equalsIgnoreCase("\u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627")) {
                    } else {
                        helper.setGpsActive(true);
                        busy = false;
                        if (fabMenu.isOpened()) {
                            fabMenu.close(true);
                        }
                        boolean etMarkerTitle3 = false;
                        // Every entry in markers2 with the clicked title is centered and shown at
                        // the current zoom. If several titles match, the last match ends up with
                        // the camera and the visible info window.
                        if (markers2 != null && markers2.size() > 0) {
                            for (int i = 0; i < markers2.size(); i++) {
                                if (markers2.get(i).getTitle().equals(marker.getTitle())) {
                                    batteryIcon.setVisibility(View.VISIBLE);
                                    userMovedCamera = true;
                                    CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(markers2.get(i).getPosition().latitude, markers2.get(i).getPosition().longitude), getMap(MapsActivity.this).getCameraPosition().zoom);
                                    getMap(MapsActivity.this).animateCamera(boundsUpdate);
                                    markers2.get(i).showInfoWindow();
                                    etMarkerTitle3 = true;
                                }
                            }
                        }
                        // A match in markers2 ends handling here, before any device lookup.
                        if (etMarkerTitle3) {
                            return true;
                        }
                        // When the spinner is on the fixed label, the click selects the device for
                        // display without changing the spinner selection.
                        if (deviceSpinner.getSelectedItem().toString().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                            helper.setSearchQuery(marker.getTitle());
                            if (!marker.isInfoWindowShown()) {
                                marker.showInfoWindow();
                            }
                            // The address is requested only when the snippet lacks a fixed address
                            // text, the car is active, and the map is in front.
                            // This avoids fetching an address that is already shown.
                            if (!marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel().intValue() != 0 && AppState.getLoggedIn()) {
                                addTrackingMarkerInternal("GetAddressCar", null, null, null, null, marker, marker.getPosition().latitude, marker.getPosition().longitude);
                            }
                            new StringBuilder().append(marker.getTitle()).append("snip(all)-->-->").append(marker.getSnippet()).append("");
                            helper.setSelectedLatLng(marker.getPosition());
                            // The device row is found by CarName, using the marker title as a
                            // bound parameter. Titles with quotes therefore need no escaping.
                            SQLiteDatabase etMarkerTitle4 = openOrCreateDatabase(AppState.dbName, 0, null);
                            // The getString indexes below follow this column order: 0 is Serial, 1
                            // is Lat, and so on up to 19 for ACheckExpired. Adding or reordering
                            // columns shifts every index.
                            Cursor etMarkerDescription2 = etMarkerTitle4.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{marker.getTitle()});
                            // The last location is cleared first, so an old value cannot stay
                            // attached to the newly selected device.
                            helper.setLastLocation(null);
                            if (etMarkerDescription2.moveToFirst()) {
                                helper.setDeviceId(etMarkerDescription2.getString(0));
                                // Text columns are parsed to numbers. A non-numeric value throws,
                                // and the catch below reports it.
                                helper.setCurrentLatitude(Double.parseDouble(etMarkerDescription2.getString(1)));
                                helper.setCurrentLongitude(Double.valueOf(etMarkerDescription2.getString(2)));
                                helper.setReportDate(etMarkerDescription2.getString(3));
                                helper.setSpeed(etMarkerDescription2.getString(4));
                                helper.setHeading(Float.parseFloat(etMarkerDescription2.getString(5)));
                                helper.setMileage(etMarkerDescription2.getString(6));
                                helper.setAlarmState(etMarkerDescription2.getString(7));
                                helper.setEngineState(etMarkerDescription2.getString(8));
                                helper.setBatteryLevel(etMarkerDescription2.getString(9));
                                helper.setTrackerSim(etMarkerDescription2.getString(10));
                                helper.setNteType(etMarkerDescription2.getString(11));
                                helper.setOwnerName(etMarkerDescription2.getString(12));
                                helper.setLastAngle(etMarkerDescription2.getString(13));
                                helper.setOwnerAddress(etMarkerDescription2.getString(14));
                                helper.setRemark(etMarkerDescription2.getString(15));
                                helper.setSignalLevel(Integer.parseInt(etMarkerDescription2.getString(16)));
                                helper.setExpireTime(Long.valueOf(etMarkerDescription2.getString(17)));
                                helper.setCurrentUserName(etMarkerDescription2.getString(18));
                                helper.setMapKey(etMarkerDescription2.getString(19));
                                helper.setCarName(marker.getTitle());
                                new StringBuilder().append("serialLastLocation -->").append(AppState.getDeviceId());
                                new StringBuilder().append("setValid303Serials -->").append(etMarkerDescription2.getString(18));
                            }
                            // When column 16 (IsActive) is 0 and the stored user name is not demo,
                            // the position and speed are set to zero. A missing UserName falls
                            // back to demo, so it is not zeroed.
                            if (Integer.parseInt(etMarkerDescription2.getString(16)) == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                                helper.setCurrentLatitude(0.0);
                                helper.setCurrentLongitude(0.0);
                                helper.setHeading(0.0F);
                            }
                            // The cursor and the database are closed before any button layout
                            // work, so they are not kept open while views change.
                            etMarkerDescription2.close();
                            etMarkerTitle4.close();
                            // The buttons shown for the device depend on the report date, then on
                            // IsActive and IsValid303Serial. Each branch builds the image list
                            // and then passes it to applyImageViews.
                            if (AppState.getReportDate().equalsIgnoreCase("0")) {
                                visibleIcons.add(deviceIcon);
                                applyImageViews(visibleIcons);
                            } else if (AppState.getSignalLevel().intValue() == 0) {
                                if (AppState.getCurrentUserName().equals("0")) {
                                    alertMode = true;
                                    visibleIcons.add(buyAccountIcon);
                                    if (batteryIcon.isShown()) {
                                        visibleIcons.add(batteryIcon);
                                    }
                                    if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen.booleanValue()) {
                                        applyImageViews(visibleIcons);
                                        hideSplash();
                                    }
                                } else {
                                    // The recharge icon or the buy-account icon is added only
                                    // when the car has expired. The buy-account icon is added only
                                    // for one specific package name.
                                    if (isExpired(AppState.getExpireTime())) {
                                        if (AppState.online) {
                                            visibleIcons.add(alarmIcon);
                                        } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                                            visibleIcons.add(buyAccountIcon);
                                            alertMode = false;
                                        }
                                    }
                                    applyImageViews(visibleIcons);
                                    hideSplash();
                                }
                            } else if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen.booleanValue() && AppState.getSignalLevel().intValue() == 1 && !deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                visibleIcons.add(addButton);
                                visibleIcons.add(alertFab);
                                visibleIcons.add(alertIcon);
                                visibleIcons.add(insertMarkerIcon);
                                // extraIcon is added only for device model 258.
                                if (AppState.getNteType().equals("258")) {
                                    visibleIcons.add(extraIcon);
                                }
                                // The alert icon background shows whether the current session has
                                // a car alert.
                                if (alertStore.hasCarAlert(AppState.getCarName())) {
                                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                                } else {
                                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                                }
                                applyImageViews(visibleIcons);
                            }
                            // A second pass looks at the snippet text. Certain fixed phrases
                            // change which buttons are added after the access-level branches
                            // above.
                            if (marker.getSnippet().contains("\u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646")) {
                                if (isExpired(AppState.getExpireTime())) {
                                    if (AppState.online) {
                                        visibleIcons.add(alarmIcon);
                                    } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                                        visibleIcons.add(buyAccountIcon);
                                        alertMode = false;
                                    }
                                }
                                applyImageViews(visibleIcons);
                                hideSplash();
                            } else if (marker.getSnippet().contains("\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc")) {
                                visibleIcons.add(deviceIcon);
                                if (batteryIcon.isShown()) {
                                    visibleIcons.add(batteryIcon);
                                }
                                applyImageViews(visibleIcons);
                            } else if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen.booleanValue() && !deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                addButton.setVisibility(View.VISIBLE);
                                visibleIcons.add(addButton);
                                visibleIcons.add(alertFab);
                                visibleIcons.add(alertIcon);
                                visibleIcons.add(insertMarkerIcon);
                                if (AppState.getNteType().equals("258")) {
                                    visibleIcons.add(extraIcon);
                                }
                                if (alertStore.hasCarAlert(AppState.getCarName())) {
                                    alertIcon.setBackgroundResource(R.mipmap.alerton);
                                } else {
                                    alertIcon.setBackgroundResource(R.mipmap.alertoff);
                                }
                                if (batteryIcon.isShown()) {
                                    visibleIcons.add(batteryIcon);
                                }
                                applyImageViews(visibleIcons);
                            }
                            return true;
                        }
                        // From here on, the spinner is not on the fixed label, so the search query
                        // is cleared.
                        helper.setSearchQuery("");
                        // The clicked marker is the current device.
                        if (AppState.getCarName().equalsIgnoreCase(marker.getTitle())) {
                            // The stored position is compared with exact double equality. Any
                            // difference, even a tiny one, counts as a user-moved camera and shows
                            // the follow icon.
                            if (!(marker.getPosition().latitude == AppState.getCurrentLatitude() && marker.getPosition().longitude == AppState.getCurrentLongitude().doubleValue())) {
                                etMarkerTitle2 = false;
                            }
                            if (etMarkerTitle2) {
                                batteryIcon.setVisibility(View.GONE);
                                userMovedCamera = false;
                            } else {
                                batteryIcon.setVisibility(View.VISIBLE);
                                userMovedCamera = true;
                            }
                            if (!marker.isInfoWindowShown()) {
                                marker.showInfoWindow();
                            }
                            new StringBuilder().append(marker.getTitle()).append("snip-->").append(marker.getSnippet()).append("");
                            CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), getMap(MapsActivity.this).getCameraPosition().zoom);
                            getMap(MapsActivity.this).animateCamera(boundsUpdate);
                            if (!marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel().intValue() != 0 && AppState.getLoggedIn()) {
                                addTrackingMarkerInternal("GetAddressCar", null, null, null, null, marker, marker.getPosition().latitude, marker.getPosition().longitude);
                                return true;
                            }
                            return true;
                        }
                        // A click on another device follows it again. The spinner is switched to
                        // that device, and the session token takes the spinner's new entry.
                        batteryIcon.setVisibility(View.GONE);
                        userMovedCamera = false;
                        deviceSpinner.setSelection(findIndex(marker.getTitle()));
                        helper.setCarName(deviceSpinner.getSelectedItem().toString());
                        // When search is enabled, the refresh timer is stopped and the device
                        // change is applied before the search box text is updated.
                        if (hasPendingAlert) {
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
                        // The address fetch is skipped when the snippet already has the address
                        // text, the car is inactive, or the map is not in front.
                        if (marker.getSnippet().contains("\u0622\u062f\u0631\u0633:") || AppState.getSignalLevel().intValue() == 0 || !AppState.getLoggedIn()) {
                            return true;
                        }
                        addTrackingMarkerInternal("GetAnotherNewSelectedCarAddress", null, null, null, null, null, marker.getPosition().latitude, marker.getPosition().longitude);
                        return true;
                    }
                } catch (Exception marker2) {
                    // Any failure while switching devices shows a toast, and the click still
                    // counts as handled.
                    Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0633\u062a\u06af\u0627\u0647", Toast.LENGTH_LONG).show();
                    new StringBuilder().append("E_exceptionOnmarkerClik>>E_ ").append(marker2.getMessage()).append("");
                }
                return true;
            }
        });
    }

    /*
    * this method only will call by the first time if the map has not created
     */
    public final void setUpMapIfNeeded() {

        try {
            // The map is requested only while no map is set; onMapReady, called back through this,
            // is expected to fill it, so repeat calls before that request it again.
            if (map == null) {
                // The fragment is looked up through the support fragment manager by the map view
                // id; a missing fragment throws and is shown in a toast.
                mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

                // Try to obtain the map from the SupportMapFragment.
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            String debug = "E_setUpMapIfNeeded>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "E_setUpMapIfNeeded" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

/*
put maplocation button on top of bottom buttons
 */
public final void positionLocationButton() {
        try {
            // The built-in location button is found through its view tag; its parent holds the map
            // control buttons, and the child at index 4 is taken as the location button.
            ViewGroup parent = ((ViewGroup) mapFragment.getView().findViewWithTag("GoogleMapMyLocationButton").getParent());
            // Posting to the parent defers the change until layout has run, so getHeight returns
            // the measured size instead of 0.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                   /*
                    margin left and right and top and bottom set on 20dp
                     */
                    View locationButton = parent.getChildAt(4);
                    // The button keeps a square size equal to its current height.
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(locationButton.getHeight(), locationButton.getHeight());
                    rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    // Passing 0 as the anchor removes the left-align rule, so the button is placed
                    // by the vertical-centre and above-ll1 rules.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    rlp.addRule(RelativeLayout.ABOVE, R.id.ll1);
                    rlp.setMargins(margin, margin, margin, margin);
                    locationButton.setLayoutParams(rlp);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "\u062e\u0637\u0627\u06cc \u0642\u0637\u0628 \u0646\u0645\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

/*
مارکر های انتخابی توسط کاربر را از پایگاه داده بازگردانی میکند
 */
public final void loadUserMarkers() {

        try {
            SQLiteDatabase dataBase = this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            String query = "SELECT Lat,Lon,Title,Description,Username,Address" +
                    " from " + AppState.markersTable + " WHERE Username = ?";
            Cursor cursor = dataBase.rawQuery(query,
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            if (cursor.moveToFirst()) {
                do {
                    startMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(cursor.getString(0)), Double.parseDouble(cursor.getString(1))))
                            .title(cursor.getString(2))
                            .anchor(0.0f, 1.0f)
                            .rotation(0.0f)
                            .flat(true)
                            .draggable(false)
                            .snippet(cursor.getString(3) + "\n" + "\u0622\u062f\u0631\u0633: " + cursor.getString(5))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    // Each added marker is kept in markers2 so the set can be cleared or reused
                    // later; startMarker ends up holding the last row's marker.
                    markers2.add(startMarker);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            dataBase.close();
        } catch (Exception e) {
            String debug = "E_GetUserMarker>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0639\u0644\u0627\u0645\u062a \u0647\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();

        }

    }
    public final void showHelp() {
        Handler delayHandler;
        try {
            delayHandler = new Handler();
            // The guide shown depends on the stored login count: counts 2 to 6 each post one
            // delayed hint and return, 1 does nothing, and any other value only runs the logged-in
            // checks. Every case returns, so the volume and menu-hint code after the switch is
            // reached by no path through it.
            switch (alertPrefs2.getInt("LogginCount", 0)) {
                case 1:
                    break;
                case 2:
                    // With more than one tracker the tracker-selector hint is shown first, and the
                    // SMS dialog is offered only after that hint closes with code 5; with a single
                    // tracker the SMS prompt is shown directly.
                    if (carNames.length > 1) { //if user has more than one tracker
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                                        .setTarget(findViewById(R.id.spCarNum))
                                        .setPrimaryText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0631\u062f\u06cc\u0627\u0628")
                                        .setSecondaryText("\u0631\u062f\u06cc\u0627\u0628 \u0647\u0627\u06cc \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u062c\u0647\u062a \u0631\u062f\u06cc\u0627\u0628\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                            @Override
                                            public void onPromptStateChanged(MaterialTapTargetPrompt guideView, int i2) {
                                                // The SMS dialog opens only when the guide closes
                                                // with code 5, the user is not the demo account, the
                                                // SMS setting is on (default true), the device icon
                                                // is visible and the signal level equals 1.
                                                if (i2 == 5) {
                                                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                                                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                                                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                                                if (AppState.getSignalLevel() == 1) {
                                                                    showSmsPrompt();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }).show();
                            }
                        }, 3000);
                        return;
                    }
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                if (AppState.getSignalLevel() == 1) {
                                    showSmsPrompt();
                                }
                            }
                        }
                    }
                    return;
                case 3:
                    // The hint is skipped while the spinner selection equals this all-devices
                    // label, since the targeted icon applies to a single device; it is also
                    // skipped when the icon is not on screen.
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && alertFab.isShown()) {
                        // The 3000 ms delay gives the layout time to show the target view before
                        // the guide attaches to it.
                        delayHandler.postDelayed(() -> showServicesTip(), 3000);
                        return;
                    }
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                if (AppState.getSignalLevel() == 1) {
                                    showSmsPrompt();
                                }
                            }
                        }
                    }
                    return;
                case 4:
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && alertIcon.isShown()) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                                        .setTarget(findViewById(R.id.ivAlertTracker))
                                        .setPrimaryText("\u0641\u0639\u0627\u0644/\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 \u0647\u0634\u062f\u0627\u0631\u0647\u0627")
                                        .setSecondaryText("\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0645\u0648\u0638\u0641 \u0628\u0647 \u0628\u0631\u0631\u0633\u06cc \u0645\u062f\u0627\u0648\u0645 \u0648\u0636\u0639\u06cc\u062a \u0648 \u0647\u0634\u062f\u0627\u0631\u0647\u0627\u06cc \u0631\u062f\u06cc\u0627\u0628 \u062d\u062a\u06cc \u062f\u0631 \u0635\u0648\u0631\u062a \u0628\u0633\u062a\u0647 \u0634\u062f\u0646 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                            @Override
                                            public void onPromptStateChanged(MaterialTapTargetPrompt guideView, int i2) {
                                            }
                                        }).show();
                            }
                        }, 3000);
                    }
                    return;
                case 5:
                    if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                            && insertMarkerIcon.isShown()) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                                        .setTarget(findViewById(R.id.ivInsertCarMarker))
                                        .setPrimaryText("\u062b\u0628\u062a \u0646\u0642\u0627\u0637 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647")
                                        .setSecondaryText("\u0628\u0627 \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0646 \u06a9\u0644\u06cc\u06a9 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u06cc\u0627 \u0632\u062f\u0646 \u0627\u06cc\u0646 \u0622\u06cc\u06a9\u0646 \u060c \u0646\u0642\u0627\u0637 \u0645\u0647\u0645 \u0631\u0627 \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u0639\u0644\u0627\u0645\u062a\u06af\u0630\u0627\u0631\u06cc \u06a9\u0646\u06cc\u062f.")
                                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                            @Override
                                            public void onPromptStateChanged(MaterialTapTargetPrompt guideView, int i2) {
                                            }
                                        }).show();
                            }
                        }, 3000);
                    }
                    return;

                case 6:
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                                    .setTarget(findViewById(R.id.spMapType))
                                    .setPrimaryText("\u0646\u0645\u0627\u06cc\u0634 \u062d\u0627\u0644\u062a \u0646\u0642\u0634\u0647")
                                    .setSecondaryText("\u0646\u0648\u0639 \u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647 \u0631\u0627 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
                                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                        @Override
                                        public void onPromptStateChanged(MaterialTapTargetPrompt guideView, int i2) {
                                        }
                                    }).show();
                        }
                    }, 3000);
                    return;

                default:
                    if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                        if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                            if (deviceIcon.isShown()) { //if the tracker can operate sms
                                // The signal level is read here but its value is not used, so this
                                // branch has no visible effect.
                                AppState.getSignalLevel().intValue();
                            }
                        }
                    }
                    return;
            }
        } catch (Exception e) {
            // Any failure in the guide logic ends the method silently, with no toast.
            e.getMessage();
            return;
        }
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Stream volumes are set as absolute index values with no flags, so no volume UI or
            // sound accompanies the change.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 10, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        } catch (Exception e) {
            String debug = "SetUpHelp>>E_ " + e.getMessage();
        }
        try {
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                            .setTarget(findViewById(R.id.ivMenu))
                            .setPrimaryText("\u0645\u0646\u0648\u06cc \u0628\u0631\u0646\u0627\u0645\u0647")
                            .setSecondaryText("\u0645\u0646\u0648\u06cc \u0627\u0635\u0644\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f.")
                            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(MaterialTapTargetPrompt guideView, int i2) {
                                    if (i2 == 5) {
                                        if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) { //if user logged in
                                            if (smsPrefs.getBoolean("SmsSetting", true)) { //if sms is enabled in settings
                                                if (deviceIcon.isShown()) { //if the tracker can operate sms
                                                    if (AppState.getSignalLevel() == 1) {
                                                        showSmsPrompt();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }).show();
                }
            }, 3000);
        } catch (Exception e) {
            e.getMessage();
        }
    }
    //A dialog in case of gps disabling!
    public final void showGpsDisabledDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS \u063a\u06cc\u0631\u0641\u0639\u0627\u0644");
            builder.setMessage(
                    "\u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628 (GPS) \u06af\u0648\u0634\u06cc \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a. \u062a\u0645\u0627\u06cc\u0644 \u0628\u0647 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u062f\u0627\u0631\u06cc\u062f\u061f")
                    .setPositiveButton("\u0631\u0648\u0634\u0646 \u0645\u06cc\u06a9\u0646\u0645",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    // Before leaving for the system location settings, the
                                    // force-refresh and alert-showing flags are set and enableFlag
                                    // becomes true so returning to the activity can be handled.
                                    apiConnectRequested = true;
                                    helper.setAlertShowing(true);
                                    enableFlag = true;
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            });
            builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling clears force refresh and resumes tracking without GPS
                            // enabled.
                            apiConnectRequested = false;
                            disableUserFollow();
                            dialog.cancel();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    public void unregisterLocationReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught so repeat calls are harmless.
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one fresh instance of every task type, asks each to cancel if running, then executes
     * only the task named by nextTaskName with the arguments that task expects. Arguments
     * unrelated to the chosen task are ignored.
     */
    public final void addTrackingMarkerInternal(String nextTaskName, Boolean setTarget, LatLng latLng, String carName, String IMEI, Marker currentMarker, Double newCarLatitude, Double newCarLongitude) {
        try {
            MapDataLoadTask self = new MapDataLoadTask();
            SearchTask nextTask = new SearchTask();
            AddressLookupTask currentTask = new AddressLookupTask();
            MainMarkerAddressTask another = new MainMarkerAddressTask();
            MarkerAddressTask markerNow = new MarkerAddressTask();
            SelectedCarAddressTask selectedCarNow = new SelectedCarAddressTask();
            MarkerSnippetAddressTask task = new MarkerSnippetAddressTask();
            // Each task object is constructed just above, so a RUNNING status is never seen here;
            // the cancel branches only matter if these locals are replaced by shared instances
            // that outlive one call.
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.task.onCancelled("10");
            }
            if (selectedCarNow.getStatus() == AsyncTask.Status.RUNNING) {
                selectedCarNow.task.onCancelled("10");
            }
            if (another.getStatus() == AsyncTask.Status.RUNNING) {
                another.task.onCancelled("10");
            }
            if (markerNow.getStatus() == AsyncTask.Status.RUNNING) {
                markerNow.task.onCancelled("10");
            }
            if (currentTask.getStatus() == AsyncTask.Status.RUNNING) {
                currentTask.currentTask.onCancelled("10");
            }
            if (nextTask.getStatus() == AsyncTask.Status.RUNNING) {
                nextTask.nextTask.onCancelled("10");
            }
            if (self.getStatus() == AsyncTask.Status.RUNNING) {
                self.self.onCancelled("10");
            }
            /*starts the task named by nextTaskName*/
            switch (nextTaskName) {
                case "GetAnotherNewSelectedCarAddress":
                    // Address lookups for the selected car, the main marker and a car marker are
                    // skipped while AppState reports reporting as enabled; new-marker, all-tracker
                    // and combined-query tasks run regardless.
                    if (!AppState.getReportEnabled())
                        selectedCarNow.execute(newCarLatitude, newCarLongitude);
                    break;
                case "AddressNewMarker":
                    currentTask.execute(latLng, carName, IMEI);
                    break;
                case "GetMainMarkerAddress":
                    if (!AppState.getReportEnabled())
                        another.execute();
                    break;
                case "GetAddressCar":
                    if (!AppState.getReportEnabled())
                        markerNow.execute(currentMarker, newCarLatitude, newCarLongitude);
                    break;
                case "GetAllTracker":
                    nextTask.execute(setTarget);
                    break;
                case "GetAllInOneGetQuery":
                    self.execute(setTarget);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            String debug = "E_Asyncs>>E_ " + e.getMessage() + "";
            Toast.makeText(MapsActivity.instance, "E_Asyncs " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
     @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so resources and configuration
        // come from the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    public synchronized void buildApiClient() {
        this.apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }


    /**
     * Starts a countdown of i milliseconds that ticks once a second, or stops the timer when the
     * refresh interval is 0. For example, i = 10000 shows roughly 9, 8, … 0 in statusText and then
     * calls onFinish.
     */
    public final void applyLayout(int i) {
        try {
            if (AppState.getRefreshInterval() != 0) {
                this.statusText.setTextColor(Color.BLACK);
                refreshTimer = new CountDownTimer((long) i, 1000L) {
                    public void onTick(long j) {
                        MapsActivity.this.timerRunning = true;
                        // j is the remaining time in milliseconds, so j / 1000 is whole seconds
                        // left. lastUpdateMillis holds seconds here, not milliseconds.
                        MapsActivity.this.statusText.setText(String.valueOf(j / 1000));
                        MapsActivity.this.lastUpdateMillis = j / 1000;
                        String.valueOf(j / 1000);
                    }

                    // When the countdown ends, report mode shows the offline state and hides the
                    // refresh button. Otherwise it hands over to requestAllTrackers, and the timer is
                    // not restarted here.
                    public void onFinish() {
                        if (AppState.getReportEnabled()) {
                            MapsActivity.this.statusText.setTextColor(Color.RED);
                            // 17 is the value of Gravity.CENTER. showDialogNow sets 19, which is
                            // CENTER_VERTICAL | LEFT.
                            MapsActivity.this.statusText.setGravity(17);
                            MapsActivity.this.statusText.setText("آفلاین");
                            MapsActivity.this.refreshButton.setAnimation(null);
                            if (MapsActivity.this.refreshButton.isShown()) {
                                MapsActivity.this.refreshButton.setVisibility(View.GONE);
                            }
                            return;
                        }
                        MapsActivity.this.requestAllTrackers();
                    }
                }.start();
            } else {
                // The old timer is cancelled only if it is flagged as running. Without this check,
                // cancel would be called on a timer that never started.
                if (timerRunning && refreshTimer != null) {
                    refreshTimer.cancel();
                }
                timerRunning = false;
                this.statusText.setTextColor(Color.RED);
                this.statusText.setText("غیرفعال");
            }
        } catch (Exception e) {
            new StringBuilder().append("E_CountTimer>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(instance, "E_CountTimer" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Case-insensitive match against carNames. If carNames is null, the exception is caught, a
     * toast is shown and the method returns false.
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
     * Adds a user marker and stores it in the markers table. It is rejected if the title already
     * exists, ignoring case, in this user's stored markers or in carNames.
     */
    public final void addLocationMarkerInternal(String str, String str2, LatLng latLng, String str3) {
        boolean booleanValue;
        try {
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("NewMarkerInMainPage").build());
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // The user name falls back to "demo" and is lowercased, so the lookup matches rows
            // inserted below with the same lowercasing.
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Title from " + AppState.markersTable + " WHERE Username = ?", new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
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
                // carNames is checked only after the stored titles loop; a title already in
                // carNames also counts as a duplicate.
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
                // Titles of two characters or fewer are refused with a message, and nothing is
                // drawn or stored.
                if (str.length() > 2) {
                    startMarker = map.addMarker(new MarkerOptions().position(latLng).title(str).anchor(0.0f, 1.0f).rotation(0.0f).flat(true).draggable(false).snippet(str2 + "\nآدرس: " + str3).icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_icon1)));
                    startMarker.showInfoWindow();
                    markers2.add(startMarker);
                    // Date is stored as Unix epoch seconds in string form, for example 1700000000,
                    // not milliseconds.
                    Long nowSeconds = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000L;
                    new StringBuilder().append(nowSeconds).append("");
                    // The Icon column is always written as '0'. The other values are bound as
                    // parameters, so titles and addresses containing quotes are stored as typed.
                    String str4 = "INSERT INTO " + AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) VALUES (?,?,?,?,?,?,'0',?)";
                    Object[] insertArgs = new Object[]{String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), userPrefs.getString("UserName", "demo").toLowerCase(), str3, str, str2, String.valueOf(nowSeconds)};
                    new StringBuilder().append(str4).append("");
                    try {
                        // An insert failure keeps the marker on the map but shows a toast. The
                        // database is still closed below.
                        openOrCreateDatabase.execSQL(str4, insertArgs);
                    } catch (Exception e3) {
                        new StringBuilder().append("addMarker>>E_ ").append(e3.getMessage()).append("");
                        Toast.makeText(instance, "addMarker" + e3.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(instance, "عنوان وارد شده صحیح نمیباشد", Toast.LENGTH_LONG).show();
                }
                openOrCreateDatabase.close();
                return;
            }
            Toast.makeText(instance, "عنوان وارد شده قبلا ثبت شده است", Toast.LENGTH_LONG).show();
            openOrCreateDatabase.close();
        } catch (Exception e2) {
            Toast.makeText(instance, "مشکل در اجرای عملیات علامتگذاری", Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_Marker>>E_ ").append(e2.getMessage()).append("");
            Toast.makeText(instance, "E_Marker" + e2.getMessage(), Toast.LENGTH_SHORT).show();
            // On any other failure the most recently assigned startMarker is removed from the map,
            // if one exists.
            Marker marker = startMarker;
            if (marker != null) {
                marker.remove();
            }
        }
    }

    /**
     * Picks the refresh interval and restarts the countdown. In report mode it shows the offline
     * state and stops the timer instead.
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
                this.statusText.setGravity(19);
                // While TrackAutoSeconds is at its default "2", the interval depends on
                // mapZoomLevel: 100 or more gives 10000 ms and 30 or more gives 5000 ms. Otherwise
                // the setting is used as seconds, so "15" gives 15000 ms.
                if (AppState.mapZoomLevel >= 100 && this.trackPrefs.getString("TrackAutoSeconds", str).equals(str)) {
                    this.helper.setRefreshInterval(10000);
                } else if (AppState.mapZoomLevel >= 30 && this.trackPrefs.getString("TrackAutoSeconds", str).equals(str)) {
                    this.helper.setRefreshInterval(5000);
                } else {
                    // A non-numeric TrackAutoSeconds throws NumberFormatException here. The outer
                    // catch shows a toast, and the timer is left as it was.
                    this.helper.setRefreshInterval(Integer.parseInt(this.trackPrefs.getString("TrackAutoSeconds", str)) * 1000);
                }
                // The manual refresh button appears only when the user chose an interval other
                // than the default "2".
                if (!this.trackPrefs.getString("TrackAutoSeconds", str).equalsIgnoreCase(str)) {
                    this.refreshButton.setVisibility(View.VISIBLE);
                }
                // Cancelling before restarting stops two countdowns from writing to statusText at
                // the same time.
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
     * Shows the tracker-activation hint at most once per activity instance, because autoCenter is
     * cleared. SmsSetting is saved as false before the prompt.
     */
    public final void showSmsPrompt() {
        if (deviceIcon.isShown() && autoCenter) {
            SharedPreferences.Editor edit = smsPrefs.edit();
            edit.putBoolean("SmsSetting", false);
            edit.apply();
            autoCenter = false;
            // The 500 ms delay runs the prompt after the current UI pass, so its target view can
            // be located.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new MaterialTapTargetPrompt.Builder(MapsActivity.this).setTarget(MapsActivity.this.findViewById(R.id.ivSmsSetting)).setPrimaryText("فعالساز ردیاب").setSecondaryText("ردیاب شما فعال نیست. از این بخش اقدام به ارسال دستورات جهت فعالسازی نمایید.").show();
                }
            }, 500);
        }
    }

    /**
     * Location updates are removed only while tracking is active. The catch path still clears
     * locating and resets the button progress, so the flags do not stay set after a failure.
     */
    public final void disableUserFollow() {
        try {
            if (locating) {
                animateProgress(this.addButton, 0);
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
            }
            this.batteryIcon.setVisibility(View.GONE);
            this.backPending = false;
            this.busy = false;
            this.locating = false;
            if (this.carMarker != null) {
                this.carMarker.remove();
            }
        } catch (Exception e) {
            new StringBuilder().append("DisableUserFollow>>E_ ").append(e.getMessage());
            Toast.makeText(instance, "DisableUserFollow" + e.getMessage(), Toast.LENGTH_SHORT).show();
            this.locating = false;
            animateProgress(this.addButton, 0);
        }
    }


    /**
     * The menu icon shrinks to 0.2 scale in 50 ms, then grows back to full size in 150 ms with
     * overshoot.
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
            // The icon image is swapped at the start of the grow phase, while the icon is at its
            // smallest, so the change is hard to see.
            public void onAnimationStart(Animator animator) {
                fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.mipmap.ic_close : R.mipmap.ic_menu);
            }
        });
        animatorSet.play(ofFloat).with(ofFloat2);
        animatorSet.play(ofFloat3).with(ofFloat4).after(ofFloat);
        animatorSet.setInterpolator(new OvershootInterpolator(2));
        fabMenu.setIconToggleAnimatorSet(animatorSet);
    }

    /**
     * Switches the displayed device: it clears follow mode, old markers and routes, reloads the
     * car row from the local table, updates the toolbar icons and recenters the camera.
     */
    public void onCarChanged(String carName) {
        try {
            this.autoCenter2 = true;
            String previousCar = AppState.getCarName();
            helper.setCarName(carName);
            this.disableUserFollow();

            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            }
            helper.setLastLocation(null);
            helper.setSpeed("در حال پردازش...");
            helper.setAddress("در حال پردازش...");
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
            if (carMarkers != null) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    carMarkers.get(i).remove();
                }
            }
            // The polylines list is cleared only when routeLine is non-null.
            if (routeLine != null) {
                for (int i2 = 0; i2 < polylines.size(); i2++) {
                    polylines.get(i2).remove();
                }
            }
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // The column order fixes the getString indices 0 to 19 below. Reordering, adding or
            // removing a column means updating every index.
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{AppState.getCarName()});
            helper.setLastLocation(null);
            if (rawQuery.moveToFirst()) {
                helper.setDeviceId(rawQuery.getString(0));// serial
                // The numeric columns are parsed strictly. A malformed value throws, and the whole
                // switch is abandoned by the catch blocks at the end of the method.
                helper.setCurrentLatitude(Double.parseDouble(rawQuery.getString(1)));// lat
                helper.setCurrentLongitude(Double.valueOf(rawQuery.getString(2)));//lon
                helper.setReportDate(rawQuery.getString(3));//time
                helper.setSpeed(rawQuery.getString(4));//speed
                helper.setHeading(Float.parseFloat(rawQuery.getString(5)));//angle
                helper.setMileage(rawQuery.getString(6));//mileage
                helper.setAlarmState(rawQuery.getString(7));//alarmstate
                helper.setEngineState(rawQuery.getString(8));
                helper.setBatteryLevel(rawQuery.getString(9));
                helper.setTrackerSim(rawQuery.getString(10));
                helper.setNteType(rawQuery.getString(11));
                helper.setOwnerName(rawQuery.getString(12));// ownername
                helper.setLastAngle(rawQuery.getString(13));//Owner Tel
                helper.setOwnerAddress(rawQuery.getString(14));// Owner Address
                helper.setRemark(rawQuery.getString(15));// Remark
                helper.setSignalLevel(Integer.parseInt(rawQuery.getString(16)));// IsActive
                helper.setExpireTime(Long.valueOf(rawQuery.getString(17)));// ExpireTime
                helper.setCurrentUserName(rawQuery.getString(18));//IsValid303Serial
                helper.setMapKey(rawQuery.getString(19));
                new StringBuilder().append("serialLastLocation -->").append(AppState.getDeviceId());
                new StringBuilder().append("setValid303Serials -->").append(rawQuery.getString(18));
            }
            // For a non-demo user, IsActive 0 zeroes both coordinates and the heading, so the
            // camera below moves to 0,0.
            if (rawQuery.moveToFirst() && Integer.parseInt(rawQuery.getString(16)) == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                helper.setCurrentLatitude(0.0d);
                helper.setCurrentLongitude(0.0d);
                helper.setHeading(0.0f);
            }
            rawQuery.close();
            openOrCreateDatabase.close();
            // Until both endMarker and carMarker2 exist, all trackers are fetched instead of
            // evaluating the icon rules.
            if (endMarker == null || carMarker2 == null) {
                addTrackingMarkerInternal("GetAllTracker", Boolean.valueOf(false), null, null, null, null, null, null);
            } else {
                // The icon rules run in priority order. Only the first matching state adds icons:
                // LastReply "0", then CurrentUserName "0", then SignalLevel 0, then everything
                // else.
                if (AppState.getReportDate().equalsIgnoreCase("0")) {
                    this.visibleIcons.add(this.deviceIcon);
                    applyImageViews(this.visibleIcons);
                } else if (AppState.getCurrentUserName().equals("0")) {
                    this.alertMode = true;
                    this.visibleIcons.add(this.buyAccountIcon);
                    if (this.batteryIcon.isShown()) {
                        this.visibleIcons.add(this.batteryIcon);
                    }
                    if (!this.drawerLayout.isDrawerOpen(Gravity.END) && !this.fullScreen) {
                        applyImageViews(this.visibleIcons);
                        this.hideSplash();
                    }
                } else if (AppState.getSignalLevel().intValue() == 0) {
                    applyImageViews(this.visibleIcons);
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
                    // Action icons are added only for a single selected device with SignalLevel 1,
                    // while the end drawer is closed and suppressed is false.
                    if (!this.drawerLayout.isDrawerOpen(Gravity.END) && !this.fullScreen && AppState.getSignalLevel().intValue() == 1 && !deviceSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                        this.visibleIcons.add(this.addButton);
                        this.visibleIcons.add(this.alertFab);
                        this.visibleIcons.add(this.alertIcon);
                        this.visibleIcons.add(this.insertMarkerIcon);
                        // extraIcon is added only when FuelState is exactly the string "258".
                        if (AppState.getNteType().equals("258")) {
                            this.visibleIcons.add(this.extraIcon);
                        }
                        // The alert icon background shows whether this car has a stored alert.
                        if (this.alertStore.hasCarAlert(AppState.getCarName())) {
                            this.alertIcon.setBackgroundResource(R.mipmap.alerton);
                        } else {
                            this.alertIcon.setBackgroundResource(R.mipmap.alertoff);
                        }
                    }
                    applyImageViews(this.visibleIcons);
                }
            }
            // The current zoom is kept when recentering, so switching cars does not reset the
            // user's zoom.
            moveCamera(AppState.getCurrentLatitude(), AppState.getCurrentLongitude(), this.map.getCameraPosition().zoom, false);
            // The countdown is restarted here only if it is not already running, so an active
            // countdown keeps its remaining time.
            if (!this.timerRunning && this.refreshTimer != null) {
                this.refreshTimer.cancel();
                applyLayout(AppState.getRefreshInterval());
                this.timerRunning = true;
            }
            new StringBuilder().append(AppState.getNteType()).append("");
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e2) {
            new StringBuilder().append("IllegalArgumentException>>E_ ").append(e2.getMessage()).append("");
        } catch (RuntimeException e4) {
            new StringBuilder().append("RuntimeExceptionCarChange>>E_ ").append(e4.getMessage()).append("");
        } catch (Exception e3) {
            new StringBuilder().append("E_CarChange>>E_ ").append(e3.getMessage()).append("");
            Toast.makeText(instance, "E_CarChange " + e3.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the current device as an unlisted serial. A null search filter is first replaced by
     * the string "null" so the query parameter is never null.
     */
    public class InvalidSerialTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... strings) {
            try {
                if (AppState.getCarSearchFilter() == null) {
                    helper.setCarSearchFilter("null");
                }

                // The request uses a 3000 timeout, and any failure, including an encoding error,
                // is swallowed and nothing is returned.
                AppState.httpGet("Unvalid303Serial/Unvalid303Serial?Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") + "&UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") + "&", MapsActivity.this, false, 3000);
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }

    /**
     * Toggles between two modes. If an action is pending, it returns to the selected car and stops
     * following the user. Otherwise it starts a location search.
     */
    public final void refreshMap() {
        if (backPending) {
            if (carMarker != null) {
                carMarker.remove();
            }
            deviceSpinner.setSelection(findIndex(AppState.getCarName()));
            onCarChanged(AppState.getCarName());
            disableUserFollow();
        } else {
            if (!isGpsEnabled()) {
                showGpsDisabledDialog();
            } else if (apiClient == null || !apiClient.isConnected()) {
                buildApiClient();
                apiClient.connect();
            } else {
                // The app closes only if neither the fine nor the coarse location permission is
                // granted.
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MapsActivity.instance, "برنامه مجوز دسترسی به موقعیت یابی را ندارد", 1).show();
                    finish();
                    finishAffinity();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                batteryIcon.setVisibility(View.VISIBLE);
                locating = true;
                busy = true;
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("fabUserLocation").setAction("serachLocation").build());
            }
            // The pending flag and the progress spinner are set on every path that reaches here,
            // including when GPS is disabled or when the client is only being connected.
            backPending = true;
            addButton.setShowProgressBackground(true);
            addButton.setIndeterminate(true);
            progressQueue.offer(ProgressState.INDETERMINATE);
        }
    }

    /**
     * Redraws the selected car's marker from the values in AppState and moves the camera to it.
     * The zoomLevel argument is used unless follow mode overrides it.
     */
    public final void displayMarker(float zoomLevel, boolean isRefresh) {
        try {
            // The position is built from getCurrentLatitude and getCurrentLongitude as latitude and
            // longitude, in that order. The branch that handles both being 0 depends on this same
            // pair.
            LatLng pos = new LatLng(AppState.getCurrentLatitude(), AppState.getCurrentLongitude());
            String diff = helper.trimLastThree(AppState.getMileage());
            String engine = helper.describeIgnition(AppState.getEngineState());
            String car = AppState.getCurrentUserName();
            String door = helper.describeStatusCode(AppState.getAlarmState());
            // The last reply must parse as a long here, so a non-numeric value aborts the whole
            // method before any marker is touched.
            String time = helper.formatTimestamp(Long.parseLong(AppState.getReportDate()));
            // epoch seconds
            long isOn = Calendar.getInstance().getTimeInMillis() / 1000L;

            int icon = R.mipmap.cardark;
            int offIcon = R.mipmap.carout;
            // Icon colour is decided by later checks overriding earlier ones. The battery check
            // overrides the engine check, and a door state other than "0" overrides both.
            if (engine.equalsIgnoreCase("خودرو روشن")) {
                icon = R.mipmap.carblue;
            }
            // This throws NumberFormatException if the stored value is not an integer. The catch
            // below then skips the rest of the method, but the finally block still runs.
            if (Integer.parseInt(AppState.getSpeed()) >= 5) {
                icon = R.mipmap.cargreen;
            }
            if (!AppState.getAlarmState().equals("0")) {
                icon = R.mipmap.carred;
            }
            // no report for more than a day
            if ((isOn - Long.parseLong(AppState.getReportDate())) > 86400 || AppState.getReportDate().equals("0") || AppState.getSignalLevel() == 0) {
                icon = offIcon;
            }

            // The branches are checked in this order: car name "0", then expiry, then no report
            // yet, then no position, then a normal report. Only the first match runs. Every branch
            // except the last places the marker at (0, 0) and has no arrow or route icons.
            if (car.equalsIgnoreCase("0")) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                // An AsyncTask instance can be executed only once, so a new task is created on
                // each call.
                InvalidSerialTask task = new InvalidSerialTask();
                task.execute();

                alertMode = true;
                visibleIcons.add(buyAccountIcon);
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen) {
                    applyImageViews(visibleIcons);
                    hideSplash();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getCarName()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("سریال این ردیاب در لیست سریال های مجاز این شرکت وجود ندارد.").icon(BitmapDescriptorFactory.fromResource(icon)));
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                pos = new LatLng(0, 0);
            } else if (isExpired(AppState.getExpireTime()) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                String expired = "این دستگاه بدلیل منقضی شدن اعتبار قابل ردیابی نیست.\n"
                        + "تاریخ انقضاء: " + helper.formatTimestamp(AppState.getExpireTime())
                        + "\n جهت برقراری ردیابی مجدد اقدام به تمدید اکانت خود نمایید.";
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getCarName()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet(expired).icon(BitmapDescriptorFactory.fromResource(icon)));
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                // This repeats the outer expiry check, so within this branch it is always true.
                // Which icon is shown depends only on the online flag and the package name.
                if (isExpired(AppState.getExpireTime())) {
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
                if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen) {
                    applyImageViews(visibleIcons);
                    hideSplash();
                }
            } else if (AppState.getReportDate().equalsIgnoreCase("0")) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getCarName()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("هیچ گزارشی از ردیاب به سرورهای شرکت ارسال نشده است.").icon(BitmapDescriptorFactory.fromResource(icon)));
                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    visibleIcons.add(deviceIcon);
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    applyImageViews(visibleIcons);
                    showSmsPrompt();
                }
            } else if (AppState.getCurrentLatitude() == 0 && AppState.getCurrentLongitude() == 0) {
                if (endMarker != null) {
                    endMarker.remove();
                }
                endMarker = map.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(AppState.getCarName()).anchor(0.5f, 0.5f).rotation(0.0f).flat(true).snippet("ارتباط با دستگاه برقرار شد. منتظر دریافت اطلاعات موقعیت از ردیاب").icon(BitmapDescriptorFactory.fromResource(icon)));

                if (AppState.getGpsActive() && !locating) {
                    endMarker.showInfoWindow();
                }
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                // Unlike the other branches, this one passes null, so the icons collected just
                // above are not applied here.
                applyImageViews(null);
            } else {

                // Per-car controls are shown only when a single device is selected, not the
                // all-devices entry, and the drawer and full-screen mode are both closed.
                if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen && !deviceSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                    visibleIcons.add(addButton);
                    visibleIcons.add(alertIcon);
                    visibleIcons.add(alertFab);
                    visibleIcons.add(insertMarkerIcon);

                    if (AppState.getNteType()
                            .equals("258")) {
                        visibleIcons.add(extraIcon);
                    }
                    if (alertStore.hasCarAlert(AppState.getCarName())) {
                        alertIcon.setBackgroundResource(R.mipmap.alerton);
                    } else {
                        alertIcon.setBackgroundResource(R.mipmap.alertoff);
                    }
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    applyImageViews(visibleIcons);

                }

                String infoWindowText;
                // Only a refresh rebuilds the snippet and replaces the marker. Otherwise the
                // existing marker is reused, and it must already exist when GPS is active, or the
                // snippet lookup throws.
                if (isRefresh) {
                    String time1 = "زمان گزارش: " + time;
                    String battery1 = "سرعت: " + AppState.getSpeed() + " کیلومتردرساعت";
                    String diff1 = "کارکرد: " + diff + " کیلومتر";
                    String door1 = "اخطار: " + door;
                    String engine1 = "وضعیت: " + engine;
                    if (AppState.getDeviceModel().equalsIgnoreCase("WT5") ||
                            AppState.getDeviceModel().equalsIgnoreCase("AS4") ||
                            AppState.getDeviceModel().equalsIgnoreCase("AS5") ||
                            AppState.getDeviceModel().equalsIgnoreCase("AS3") ||
                            AppState.getDeviceModel().equalsIgnoreCase("C108")) {
                        String fuel = helper.mapToPercent(AppState.getBatteryLevel());
                        String gas = "شارژ باطری: " + fuel;
                        if (!AppState.getAlarmState().equals("0")) {
                            // A fuel value of "0" leaves the battery line out. Any value
                            // containing "20" adds the low-battery warning line.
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
                    } else if (!AppState.getAlarmState().equals("0")) {
                        infoWindowText = time1 + "\n" + battery1 + "\n" + diff1 + "\n" + engine1 + "\n" + door1;
                    } else {
                        infoWindowText = time1 + "\n" + battery1 + "\n" + diff1 + "\n" + engine1;
                    }
                    // The previous marker is kept as a direction marker only when the position
                    // changed and the selected session is the SMS user. Otherwise it is removed
                    // before the new marker is added.
                    if (endMarker != null) {
                        endMarker.getId();
                        endMarker.getTitle();
                        if (!AppState.getPreviousLatitude().equals(AppState.getCurrentLatitude()) &&
                                !AppState.getCurrentLongitude().equals(AppState.getPreviousLongitude())) {
                            AppState.getCarName();
                            AppState.getUpdatedCarName();
                            if (AppState.getCarName().equals(AppState.getUpdatedCarName())) {
                                // The old marker's rotation is saved before the new marker is
                                // added. It is then passed to animateMarker as the starting
                                // heading.
                                helper.setPreviousHeading(endMarker.getRotation());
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
                    // Follow mode, or a pending handled flag, forces zoom 17 whatever the caller
                    // passed in.
                    if (followEnabled || handled) {
                        zoomLevel = 17.0f;
                    }
                    endMarker = map.addMarker(new MarkerOptions().title(AppState.getCarName()).anchor(0.5f, 0.5f).position(pos).rotation(AppState.getHeading()).snippet(infoWindowText).flat(true).icon(BitmapDescriptorFactory.fromResource(icon)));
                    if (!AppState.getPreviousLatitude().equals(AppState.getCurrentLatitude()) &&
                            !AppState.getCurrentLongitude().equals(AppState.getPreviousLongitude()) &&
                            AppState.getCarName().equals(AppState.getUpdatedCarName())) {
                        animateMarker(pos, endMarker, AppState.getPreviousHeading(), endMarker.getRotation(), locating);
                    }
                    // An address is requested only while the snippet lacks the address label. This
                    // stops a repeat request once the address has been added.
                    if (AppState.getGpsActive() &&
                            !endMarker.getSnippet().contains("آدرس:") &&
                            AppState.getSignalLevel() != 0 &&
                            AppState.getLoggedIn()) {
                        addTrackingMarkerInternal("GetMainMarkerAddress", null, null, null, null, null, null, null);
                    }
                    // Every replaced marker is kept in this list, so the list grows by one on each
                    // refresh.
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
            CameraPosition position = new CameraPosition.Builder()
                    .target(pos)
                    .zoom(zoomLevel)
                    .bearing(0.0f)
                    .tilt(0.0f)
                    .build();
            // The camera is not moved while the user's own location is being searched, so it does
            // not fight the location updates.
            if (!locating) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1900, null);
                String loc1 = "" + locating;
            }
            // The handled flag is cleared only on success. If an exception occurs, it stays set
            // and forces zoom 17 on the next refresh.
            handled = false;
        } catch (Exception e) {
            String ex1 = "E_DisplayMarker>>E_ " + e.getMessage() + "";
        } finally {
            // The refresh timer is started at most once. After that, timerRunning stays true and
            // later calls skip this block.
            if (!timerRunning && refreshTimer != null) {
                refreshTimer.cancel();
                applyLayout(AppState.getRefreshInterval());
                timerRunning = true;
            }
        }
    }

    public final void showActivationDialog() {
        final EditText edittext = new EditText(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Set an EditText view to get user input
        edittext.setHint("09121234567");
        // setMaxEms limits the field's width, not the number of digits. The 11-character rule is
        // enforced only in the positive button.
        edittext.setMaxEms(11);
        edittext.setSelectAllOnFocus(true);
        edittext.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setTextDirection(View.TEXT_DIRECTION_LTR);

        // The input box and prompt are added only when the stored number is not 11 characters
        // long. Otherwise the dialog shows just the title and buttons, and the positive button
        // reuses the stored number set below.
        if(AppState.getTrackerSim().length() != 11) {
            alert.setMessage("\u0634\u0645\u0627\u0631\u0647 \u0633\u06cc\u0645\u06a9\u0627\u0631\u062a \u062f\u0627\u062e\u0644 \u0631\u062f\u06cc\u0627\u0628 \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f");
            alert.setView(edittext);
        }

        // The stored number is copied into the field even when the field is not shown, so the
        // length check in the positive button still passes for a stored 11-character value.
        edittext.setText(AppState.getTrackerSim());

        alert.setTitle("\u0634\u0645\u0627\u0631\u0647 \u0631\u062f\u06cc\u0627\u0628");

        alert.setPositiveButton("\u0627\u0631\u0633\u0627\u0644 \u06a9\u062f\u0647\u0627\u06cc \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only an 11-character entry is saved and sent. Anything else asks again and
                // shows a message, and the dialog is not dismissed here.
                if(edittext.getText().length() == 11) {
                    helper.setTrackerSim(edittext.getText().toString());
                    // ActivationTask runs in the background, and the dialog is dismissed without
                    // waiting for it to finish.
                    new ActivationTask().execute(AppState.getDeviceId(), AppState.getTrackerSim());
                    dialog.dismiss();
                } else {
                    showActivationDialog();
                    Toast.makeText(MapsActivity.this,
                            "\u0634\u0645\u0627\u0631\u0647 \u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", (MapsActivity::dismissDialog));
        alert.create().show();
    }

    public final void exitFullScreen() {
        try {
            exitFullScreenIcon.setVisibility(View.GONE);
            bottomPanel2.setVisibility(View.VISIBLE);
            fabMenu.setVisibility(View.VISIBLE);
            fabMenu.showMenuButton(true);
            getSupportActionBar().show();
            statusText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // fullScreen is cleared before the checks below, so the !fullScreen test further down
            // is always true within this method.
            fullScreen = Boolean.FALSE;
            // The per-device icon layout applies only when a single device is selected and the
            // signal level is not zero. Otherwise only the add button and the follow icon are
            // handled.
            if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                    && AppState.getSignalLevel() != 0) {
                if (AppState.getCurrentUserName().equals("0")) {
                    alertMode = true;
                    visibleIcons.add(buyAccountIcon);
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen) {
                        applyImageViews(visibleIcons);
                        hideSplash();
                    } else if (isExpired(AppState.getExpireTime())) {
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
                    applyImageViews(visibleIcons);
                    hideSplash();
                } else {
                    visibleIcons.add(addButton);
                    visibleIcons.add(alertFab);
                    visibleIcons.add(alertIcon);
                    visibleIcons.add(insertMarkerIcon);
                    if (AppState.getNteType().equals("258")) {
                        visibleIcons.add(extraIcon);
                    }
                    if (batteryIcon.isShown()) {
                        visibleIcons.add(batteryIcon);
                    }
                    applyImageViews(visibleIcons);
                }
            } else {
                addButton.setVisibility(View.VISIBLE);
                if (batteryIcon.isShown()) {
                    visibleIcons.add(batteryIcon);
                }
                // Passing null here differs from the other branches, which pass the collected
                // visibleIcons.
                applyImageViews(null);
            }
        } catch (Exception e) {
            new StringBuilder().append("E_exitFullScreen>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance, "E_exitFullScreen" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // The expire time is given in seconds since the epoch
    public final boolean isExpired(long expireTime) {
        // expireTime is compared in whole seconds. Current millis of 5000999 give 5000, so an
        // expireTime of 4999 is expired while 5000 is not.
        return expireTime < Calendar.getInstance().getTimeInMillis() / 1000L;
    }

    public final int findIndex(String carName) {
        // When no name matches, or carNames fails to iterate, the method returns 0. That is the
        // same value as a match on the first entry.
        int index = 0;
        try {
            for (int i = 0; i < carNames.length; i++) {
                // Names match ignoring case, and the first match wins if two names differ only in
                // case.
                if (carNames[i].equalsIgnoreCase(carName))
                    return i;
            }
        } catch (Exception e) {
            Toast.makeText(MapsActivity.instance, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_getIndex>>E_ ").append(e.getMessage()).append("");
        }
        return index;
    }

    /**
     * Moves the camera to the given point and shows the info window of the selected marker.
     */
    public void moveCamera(double lat, double lng, float zoom, boolean showDialog) {

        try {
            float bearing = map.getCameraPosition().bearing;
            // Zoom 17 is treated as a reset request, so the camera turns back to bearing 0. Other
            // zooms keep the current bearing.
            if (zoom == 17.0f) {
                bearing = 0;
            }

            // Move camera to location
            CameraPosition position = new CameraPosition.Builder().target(new LatLng(lat, lng))
                    .zoom(zoom)
                    .bearing(bearing)
                    .tilt(0.0f)
                    .build();
            // The animation runs for 1900 ms with no completion callback, so the marker work below
            // runs while the camera is still moving.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1900, null);

            // This stays true unless a car marker titled with the current session token is found.
            // In that case the selected car's endMarker is used instead.
            boolean findMarker = true;
            if (carMarker2 != null && AppState.getLoggedIn()) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    Marker m = carMarkers.get(i);
                    if (m.getTitle().equalsIgnoreCase(AppState.getCarName())) {
                        findMarker = false;
                        if (m.getSnippet() != null) {
                            if (AppState.getGpsActive() || showDialog) {
                                if (!m.isInfoWindowShown())
                                    m.showInfoWindow();
                                // An address lookup is requested only when the snippet does not
                                // yet contain the address label. This avoids refetching once the
                                // address has been filled in.
                                if (!m.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel() != 0 && AppState.getLoggedIn())
                                    addTrackingMarkerInternal("GetAnotherNewSelectedCarAddress", null, null, null, null, null, lat, lng);
                            }
                        }
                        new StringBuilder().append(m.getTitle()).append("");
                        break;
                    }
                }
            }

            if (findMarker) {
                if (AppState.getGpsActive() || showDialog) {
                    if (endMarker != null) {
                        if (!endMarker.isInfoWindowShown())
                            endMarker.showInfoWindow();
                        if (!endMarker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel() != 0 && AppState.getLoggedIn()) {
                            addTrackingMarkerInternal("GetMainMarkerAddress", null, null, null, null, null, null, null);
                        }
                    }
                }
            }
            // Reset the timer
            if (!timerRunning && refreshTimer != null) {
                refreshTimer.cancel();
                applyLayout(AppState.getRefreshInterval());
                timerRunning = true;
            }

        } catch (Exception e) {
            new StringBuilder().append("E_MoveCamera2p>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance
                    , "E_MoveCamera2p" + e.getMessage()
                    , Toast.LENGTH_SHORT).show();
        }
    }

    public final void requestAllTrackers() {
        try {
            if (NetworkChecker.isConnected(MapsActivity.this)) {
                try {
                    // The spinner selection becomes the session token before branching, and
                    // moveCamera later matches marker titles against that token.
                    helper.setCarName(deviceSpinner.getSelectedItem().toString());
                    // Selecting the all-devices entry asks for every device in one query. Any
                    // other entry requests that tracker alone.
                    if (AppState.getCarName().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627"))
                        addTrackingMarkerInternal("GetAllInOneGetQuery", true, null, null, null, null, null, null);
                    else
                        addTrackingMarkerInternal("GetAllTracker", true, null, null, null, null, null, null);
                } catch (Exception e) {
                    new StringBuilder().append("E_GetAllTracker>>E_ ").append(e.getMessage());
                    Toast.makeText(MapsActivity.instance, "MapsActivity-->E_GetAllTracker>>" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error").setAction("E_AT_GetAllTracker")
                            .build());
                }
            } else {
                Toast.makeText(MapsActivity.instance
                        , "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_LONG).show();
            }
            // The timer is cancelled after every request attempt, even when there was no network,
            // so refreshing stops until moveCamera restarts it.
            if (refreshTimer !=null){
                refreshTimer.cancel();
                timerRunning = false;
            }
        } catch (Exception e) {
            new StringBuilder().append("GetNewLocation>>E_ ").append(e);
        }
    }

    public final void clearUserMarkers() {
        try {
            // First clear any user markers that are shown
            if (markers2 != null && markers2.size() > 0) {
                // Each marker is removed from the map before the list is cleared. Clearing first
                // would leave the markers drawn with no reference to remove them.
                for (int i = 0; i < markers2.size(); i++)
                    markers2.get(i).remove();
            }

            if ((markers2 != null ? markers2.size() : 0) > 0)
                markers2.clear();
        } catch (Exception e) {
            new StringBuilder().append("E_GetUserMarker>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance
                    , "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a \u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646 \u0639\u0644\u0627\u0645\u062a \u0647\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public final void loadCarList() {
        try {
            activeCars = new ArrayList<>();
            deactiveCarNames = new ArrayList<>();
            // Both queries bind the stored UserName and fall back to "demo" when none is saved, so
            // the two lists always describe the same user.
            SQLiteDatabase mydatabase = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor carsCursor = mydatabase.rawQuery("SELECT CarName,IsActive FROM "
                    + AppState.carTableName
                    + " WHERE UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            // The cursor collects cars that are inactive but flagged valid for the same user.
            // These are handed to helper.setAlertList below.
            Cursor deactiveCursor = mydatabase.rawQuery("SELECT CarName FROM "
                    + AppState.carTableName
                    + " WHERE IsActive = 0 AND IsValid303Serial = 1 AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            // This stores the raw row count of the user's cars, which never includes the extra
            // all-devices slot that carNames may get below.
            helper.setCarCount(carsCursor.getCount());
            int i = 0;
            // With more than one car, the first entry selects all devices
            if (carsCursor.getCount()>1) {
                // With more than one car the array gets one extra slot for the all-devices entry,
                // and i starts at 1 so car rows fill slots 1..count. Three cars give a length of
                // 4, while one car gives a length of 1 with no all-devices entry.
                carNames = new String[carsCursor.getCount()+1];
                carNames[0] = "\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627";
                i = 1;
            }
            else
                carNames = new String[carsCursor.getCount()];
            if (carsCursor.moveToFirst()) {
                do {
                    // A car goes into activeCars only when IsActive reads back as the string "1".
                    // carNames still lists every car, active or not.
                    if (carsCursor.getString(1).equals("1"))
                        activeCars.add(carsCursor.getString(0));
                    // Index i is shared with the all-devices offset chosen above, so carNames[i]
                    // never overwrites slot 0 when that slot is in use.
                    carNames[i] = carsCursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(carNames[i]);
                    i++;

                } while (carsCursor.moveToNext());
            }
            if (deactiveCursor.moveToFirst()) {
                do {
                    deactiveCarNames.add(deactiveCursor.getString(0));
                    new StringBuilder().append("DeactiveCarNames[i] -->").append(deactiveCursor.getString(0));

                } while (deactiveCursor.moveToNext());
            }

            // Both cursors and the database are closed only on the success path. An exception
            // above skips straight to the catch block.
            carsCursor.close();
            deactiveCursor.close();
            mydatabase.close();

            activeCarNames = new String[activeCars.size()];
            // The presized array is passed so toArray fills it and returns a String[] of exactly
            // activeCars.size() elements.
            activeCarNames = activeCars.toArray(activeCarNames);

            helper.setAlertList(deactiveCarNames);

            // The spinner and the search box share the same carNames array, so a position in one
            // matches the same name in the other.
            deviceSpinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(),
                    carNames));

            carSearch.setAdapter(new ThemedArrayAdapter(toolbar.getContext(),
                    carNames));

            ArrayList<String> list = new ArrayList<>(Arrays.asList(carNames));
            helper.setCarNames(list);
            ViewGroup.LayoutParams params = deviceSpinner.getLayoutParams();
            // Each call shrinks the spinner's layout width by one pixel before reapplying the
            // params, so repeated calls accumulate.
            params.width -= 1;
            deviceSpinner.setLayoutParams(params);

        } catch (Exception e) {
            new StringBuilder().append("error get array>>E_ ").append(e.getMessage());
            Toast.makeText(MapsActivity.instance, "error get array" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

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
                // Guest accounts are refused; a missing UserName preference counts as "demo", so a
                // user who never logged in is treated as a guest too.
                if (!userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    // Only a status string of exactly 11 characters starts activation; any other
                    // length sets isTracking and asks for the SIM number instead.
                    if (AppState.getTrackerSim().length() == 11) {
                        sendConfigSms(AppState.getTrackerSim());
                        try {
                            isTracking = false;
                            // ActivationTask runs in the background, so the dialog is
                            // dismissed without waiting for the activation run.
                            new ActivationTask().execute(AppState.getDeviceId(), AppState.getTrackerSim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    } else {
                        isTracking = true;
                        showActivationDialog();
                    }
                } else {
                    Toast.makeText(MapsActivity.this,
                            "امکان انجام این عملیات برای کاربر میهمان مقدور نیست",
                            Toast.LENGTH_SHORT).show();
                }
                // Every path dismisses the dialog here, so the earlier dismiss in the activation
                // branch is repeated rather than required.
                dialog.dismiss();
            });
            builder.setNegativeButton("انصراف", (dialog, which) -> cancelDialog(dialog, which));
            alertDialog = builder.create();
            // autoCenter doubles as a shown-once flag: after the first show it is false, and later
            // calls build the dialog but never display it.
            if (!alertDialog.isShowing())
                if (autoCenter) {
                    alertDialog.show();
                    autoCenter = false;
                }
        } catch (Exception e) {
            new StringBuilder().append("SendSmsConfig>>E_ ").append(e.getMessage());
        }
    }

    /**
     * Gets the user's car names
     **/
    public final String[] getCarNames() {
        // Stays null if opening the database or running the query throws, so callers must handle a
        // null result as well as an empty array.
        String[] carNames = null;
        try {
            SQLiteDatabase myDatabase =
                    openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            // The type 258 is concatenated into the SQL, while the user name is bound as a
            // parameter.
            Cursor cursor = myDatabase.rawQuery("SELECT CarName FROM " + AppState.carTableName + " WHERE Ntetype = \'" + 258 + "\' AND UserName = ?",
                    new String[]{userPrefs.getString("UserName", "demo")});
            // The array is sized from the row count before reading, so zero matching rows returns
            // an empty array rather than null.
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
        // A snippet that already holds the address marker text is left as it is, so repeated calls
        // do not insert the address twice.
        if (!marker.getSnippet().contains("آدرس:")) {
            String[] snipArray = marker.getSnippet().split("\\r?\\n");
            String snip = "";
            int line = 0;
            // The address goes in as a new second line: with snippet "A\nB" and address "X" the
            // result is "A\nX\nB\n". A one-line snippet gets no address, and every line ends with
            // a newline.
            for (String s : snipArray) {
                if (line == 1) {
                    snip += address + "\n";
                }
                snip += s + "\n";
                new StringBuilder().append(line).append("");
                ++line;
            }
            marker.setSnippet(snip);
            if (AppState.getGpsActive() && !locating) {
                // An info window does not redraw on its own after setSnippet, so an open one is
                // hidden and shown again to pick up the new text.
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
        // Each step sets one percent and schedules the next 10 ms later, so a run from 0 takes
        // about a second before the final step.
        if (progress <= 100) {
            button.setProgress(progress, false);
            final int next = progress + 1;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateProgress(button, next);
                }
            }, 10);
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.hideProgress();
                }
            }, 200);
            // Past 100 the progress loop stops and a no-animation state is queued for whoever
            // drains progressQueue.
            progressQueue.offer(ProgressState.PROGRESS_NO_ANIMATION);
        }
    }

    /**
     * Setup info window
     **/
    public final void setupInfoWindow() {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame, so only the contents below are
                // replaced.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                try {
                    // The title sits above the snippet in a vertical layout; the snippet's
                    // newlines give one text line per snippet line.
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
                    // With null returned, the map falls back to its default contents for this
                    // marker.
                    return null;
                }
            }
        });
    }

    /**
     * Check if the GPS is enabled at the system level
     **/
    public boolean isGpsEnabled() {
        LocationManager locationManager2 = (LocationManager) this.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager2.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back presses are handled in priority order: leave full screen, close the end drawer,
            // return to the session car, and only then exit.
            if (fullScreen) {
                exitFullScreen();
            } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else if (backPending) {
                deviceSpinner.setSelection(findIndex(AppState.getCarName()));
                onCarChanged(AppState.getCarName());
                disableUserFollow();
            } else if (lastBackPressTime + 2 * 1000 > System.currentTimeMillis()) {
                super.onBackPressed();
                enableFlag = false;
                // The stored user name is cleared before the activity closes, so the next launch
                // starts without a current user.
                helper.setCarSearchFilter("");
                this.finish();
                finishAffinity();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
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
        // The layout is inflated again on every configuration change, so views held in fields from
        // the earlier layout are no longer the ones on screen.
        setContentView(R.layout.fragment_main);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Both intervals are 2000 ms, so updates come about every two seconds and never
            // faster.
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(2000);
        } catch (Exception e) {
            Toast.makeText(MapsActivity.instance, "بروز خطا در اتصال به GPS", Toast.LENGTH_SHORT).show();
            new StringBuilder().append("onConnected>>E_ ").append(e.getMessage());
        }
        // Either fine or coarse permission is enough. Without both, no updates are requested and
        // the flags below stay unchanged.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            batteryIcon.setVisibility(View.VISIBLE);
            locating = true;
            busy = true;
            // backPending makes the next back press return to the session car rather than count
            // toward exiting.
            backPending = true;
        }
    }

    public static class SectionFragment extends Fragment {
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default locale and the base resources configuration are replaced before
        // setContentView. This way the layout inflates with this locale and the Geocoder below
        // uses it.
        Locale locale = new Locale("fa");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // layoutId keeps the value saved in the bundle across recreation. On a fresh start it
        // keeps its field value.
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_maps);
        }

        setContentView(layoutId);

        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));

        Analytics.trackEvent("MainMap");

        alarmIcon = findViewById(R.id.ivRechargeCarList);
        deviceIcon = findViewById(R.id.ivSmsSetting);
        instance = this;
        geocoder = new Geocoder(this, Locale.getDefault());

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

        try {
            // Any running ServiceCheck is stopped while the map screen is in the foreground.
            if (AppState.isServiceRunning(ServiceCheck.class, this)) {
                stopService(new Intent(this, ServiceCheck.class));
            }
            registerConnectivityReceiver();
            AppState.registerFinishReceiver(this, exitReceiver);
        } catch (Exception ex) {
            new StringBuilder().append("OnCreate>>E_ ").append(ex.getMessage());
        }

        //get Shared preference
        trackPrefs = getSharedPreferences("text", 0);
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

        bottomPanel2 = findViewById(R.id.ll1);
        toolbar = findViewById(R.id.Mapstoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // This throws a NullPointerException right away if no action bar was obtained.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);

        analyticsTracker = new AnalyticsApplication().getDefaultTracker();
        connected = false;

        // On the first run for a non-admin user with "CheckSMS" on, the notification stream volume
        // is set to 10 once. Storing "10" afterwards stops this from repeating on later launches.
        if (displayPrefs.getBoolean("CheckSMS", true) && !AppState.adminMode) {

            if (cachePrefs.getString("AlarmVolume", "100").equals("100")) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 10, 0);
                SharedPreferences.Editor editorMapAlarmInfo = cachePrefs.edit();
                editorMapAlarmInfo.putString("AlarmVolume", "10");
                editorMapAlarmInfo.apply();
            }
        }

        carSearch = findViewById(R.id.AutoTextViewMaps);
        actionButton = findViewById(R.id.ivSerachMaps);
        menuButton = findViewById(R.id.ivMenu);
        refreshButton = findViewById(R.id.ivGetDATA);
        backButton = findViewById(R.id.ivErase);
        batteryIcon = findViewById(R.id.ivCarFollow);
        exitFullScreenIcon = findViewById(R.id.ivexitFullScreen);
        extraIcon = findViewById(R.id.ivTakePhoto);

        carSpinner2 = findViewById(R.id.spMapType);
        carSpinner = findViewById(R.id.spItemFollow);
        bottomPanel = findViewById(R.id.linearLayoutspCounterBarTimer);
        //Building Google api client.
        buildApiClient();

        //Adding MapType Spinner
        final String[] items = new String[]{"\u062c\u0627\u062f\u0647 \u0627\u06cc",
                "\u0645\u0627\u0647\u0648\u0627\u0631\u0647 \u0627\u06cc", "\u062a\u0631\u06a9\u06cc\u0628\u06cc"};
        final ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        carSpinner2.setAdapter(spinnerAdapter);

        //Tracking mode
        final String[] spinnerMOdeArray = new String[]{"\u0631\u062f\u06cc\u0627\u0628\u06cc \u0647\u0631\u062f\u0648",
                "\u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u0646",
                "\u0631\u062f\u06cc\u0627\u0628\u06cc \u062e\u0648\u062f\u0631\u0648",
                "\u0647\u06cc\u0686\u06a9\u062f\u0627\u0645"};
        final ArrayAdapter spinnerModeAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, spinnerMOdeArray);
        spinnerModeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        carSpinner.setAdapter(spinnerModeAdapter);

        //Fab Menu
        fabMenu = findViewById(R.id.menu_green);
        // Every menu in fabMenus gets a delayed post in the loop below, so the menu must be added
        // before that loop runs.
        fabMenus.add(fabMenu);
        fabMenu.setClosedOnTouchOutside(true);

        zoomInIcon = findViewById(R.id.ivZoomIn);
        zoomOutIcon = findViewById(R.id.ivZoomOut);
        addButton = findViewById(R.id.fabUserLocation);

        final FloatingActionButton historyButton = findViewById(R.id.fbHistory);
        final FloatingActionButton alertButton = findViewById(R.id.fbAlert);
        final FloatingActionButton distanceButton = findViewById(R.id.fbDistance);
        final FloatingActionButton picManageButton = findViewById(R.id.fbPicManage);
        final FloatingActionButton detailsReportButton = findViewById(R.id.fbDetailsReport);
        final FloatingActionButton userMarkersButton = findViewById(R.id.fbUserMarkers);
        final FloatingActionButton geoFenceButton = findViewById(R.id.fbGeoFence);
        final FloatingActionButton userDetailsButton = findViewById(R.id.fbUserDetails);

        insertMarkerIcon = findViewById(R.id.ivInsertCarMarker);
        buyAccountIcon = findViewById(R.id.ivBuyAccount);
        alertIcon = findViewById(R.id.ivAlertTracker);
        alertFab = findViewById(R.id.ivRegularServices);
        fabMenu.close(false);
        try {
            // alertStore must already be set here. An exception is shown as a toast and does not
            // stop onCreate.
            if (alertStore.hasVt1000Device()) {
                picManageButton.showButtonInMenu(true);
            } else {
                picManageButton.hideButtonInMenu(true);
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
            for (final FloatingActionMenu menu : fabMenus) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable ignores the loop variable and acts on fabMenu each
                        // time.
                        fabMenu.showMenuButton(true);
                    }
                }, delay);
                delay += 150;
            }
            // menuItems and img are matched by index. They must keep the same length and order,
            // because the loop below reads img[i] for each menu item.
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
        // If the try above failed, menuItems is still null and this loop throws.
        for (int i = 0; i < menuItems.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("txt", menuItems[i]);
            hm.put("pic", Integer.toString(img[i]));
            aList.add(hm);
        }
        // The alarm sound URI comes from the "AlarmSelected" preference. When the preference is
        // unset, it falls back to a fixed raw resource id inside this package.
        helper.setMediaPlayer(MediaPlayer.create(this, Uri.parse(mapPrefs.getString("AlarmSelected",
                "android.resource://" + getPackageName() + "/2131755008"))));

        String[] from = {"pic", "txt"};
        int[] to = {R.id.ivListView, R.id.txt_name};
        SimpleAdapter adapter1 = new SimpleAdapter(getBaseContext(), aList,
                R.layout.mainmenulistview, from, to);
        // The online state is whether the lastOdometer value contains the stored user name, with
        // "demo" as the default.
        AppState.online = AppState.lastOdometer.contains(userPrefs.getString("UserName", "demo"));
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(adapter1);
        // The drawer cannot be opened by swiping. It opens only through menuButton.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerList.setSelector(R.drawable.drawable_selector);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Respond when the drawer's position changes
                super.onDrawerSlide(drawerView, slideOffset);
                double firstSlideOffset = slideOffset;
                try {

                    // Any slide offset above 0 hides the bottom panels, the action menu and the
                    // add button. These come back only once the drawer is fully closed at offset
                    // 0.
                    if (firstSlideOffset > 0) {
                        MapsActivity.this.bottomPanel.setVisibility(View.GONE);
                        MapsActivity.this.bottomPanel2.setVisibility(View.GONE);
                        fabMenu.setVisibility(View.GONE);
                        MapsActivity.this.addButton.setVisibility(View.GONE);
                        applyImageViews(null);

                        if (fabMenu.isOpened()) {
                            fabMenu.close(true);
                        }
                    } else {
                        MapsActivity.this.bottomPanel.setVisibility(View.VISIBLE);
                        // In full-screen mode only bottomPanel and the exit icon come back. The second panel, the
                        // menu and the add button stay hidden.
                        if (!MapsActivity.this.fullScreen) {
                            MapsActivity.this.bottomPanel2.setVisibility(View.VISIBLE);
                            fabMenu.setVisibility(View.VISIBLE);
                            MapsActivity.this.addButton.setVisibility(View.VISIBLE);

                            if (AppState.getReportDate().equalsIgnoreCase("0") && !deviceSpinner.getSelectedItem()
                                    .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                // This assumes endMarker exists and has a snippet. If not, the
                                // catch below shows a toast.
                                String snippet = MapsActivity.this.endMarker.getSnippet();
                                Objects.requireNonNull(snippet);
                                if (!snippet.contains("\u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632")) {
                                    visibleIcons.add(MapsActivity.this.deviceIcon);
                                    applyImageViews(visibleIcons);
                                    // This return skips the signal-level checks that follow, so
                                    // only deviceIcon is added in this case.
                                    return;
                                }
                            }

                            if (AppState.getSignalLevel() == 1 && !deviceSpinner.getSelectedItem()
                                    .equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                                    && !MapsActivity.this.fullScreen) {
                                visibleIcons.add(MapsActivity.this.alertIcon);
                                visibleIcons.add(MapsActivity.this.alertFab);
                                visibleIcons.add(MapsActivity.this.insertMarkerIcon);
                                if (AppState.getNteType().equals("258")) {
                                    visibleIcons.add(MapsActivity.this.extraIcon);
                                }

                                // The follow icon is added only while it is actually shown on
                                // screen.
                                if (batteryIcon.isShown()) {
                                    visibleIcons.add(batteryIcon);
                                }
                                applyImageViews(visibleIcons);
                            }

                            // At signal level 0 there are two paths. An IsValid303Serial of "0"
                            // turns on alertMode and reruns hideSplash. Otherwise icons are added
                            // only when the car has expired.
                            if (AppState.getSignalLevel() == 0) {
                                if (AppState.getCurrentUserName().equals("0")) {
                                    MapsActivity.this.alertMode = true;
                                    visibleIcons.add(buyAccountIcon);
                                    if (batteryIcon.isShown()) {
                                        visibleIcons.add(batteryIcon);
                                    }

                                    applyImageViews(visibleIcons);
                                    hideSplash();
                                } else {

                                    if (isExpired(AppState.getExpireTime())) {
                                        if (AppState.online) {
                                            visibleIcons.add(MapsActivity.this.alarmIcon);
                                        } else if (MapsActivity.this.getPackageName()
                                                .equals("ir.ralvovio.iranavl.ralvovio")) {
                                            visibleIcons.add(buyAccountIcon);
                                            MapsActivity.this.alertMode = false;
                                        }
                                    }
                                    if (batteryIcon.isShown()) {
                                        visibleIcons.add(batteryIcon);
                                    }
                                    applyImageViews(visibleIcons);
                                }
                            }
                        } else {
                            MapsActivity.this.exitFullScreenIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    new StringBuilder().append("onDrawerSlide>>E_ ").append(ex.getMessage()).append("");
                    Toast.makeText(instance, "onDrawerSlide" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Respond when the drawer is opened
                super.onDrawerOpened(drawerView);
                MapsActivity.this.menuButton.setAnimation(MapsActivity.this.fadeOutAnimation);
                MapsActivity.this.menuButton.setBackgroundResource(R.mipmap.close_menu);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Respond when the drawer is closed
                super.onDrawerClosed(drawerView);
                MapsActivity.this.menuButton.setAnimation(MapsActivity.this.fadeInAnimation);
                MapsActivity.this.menuButton.setBackgroundResource(R.mipmap.menumap);
            }
        };

        // Attach the listener to the DrawerLayout
        drawerLayout.addDrawerListener(drawerToggle);

        drawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // Each drawer item closes the start drawer first, so the new screen does
                        // not open behind an open drawer.
                        if (drawerLayout.isDrawerOpen(Gravity.START)) {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                        // Items are matched with contains() on their displayed text. Renaming an
                        // entry in menuItems without changing its branch here makes that item do
                        // nothing.
                        if (adapterView.getItemAtPosition(position).toString().contains("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a")) {
                            try {

                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                // Every navigation branch sets setAlertShowing(true) and
                                // enableFlag before it leaves this screen.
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

                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                // Screens that need a device are opened only when activeCarNames
                                // is not empty. Otherwise a toast is shown.
                                if (activeCarNames.length > 0) {
                                    if (NetworkChecker.isConnected(MapsActivity.this)) {
                                        helper.setAlertShowing(true);
                                        enableFlag = true;
                                        Intent i = new Intent(getApplicationContext(), pickDate.class);

                                        i.putExtra("CarName", activeCarNames);
                                        // A signal level of 0 passes "NoActive" instead of the
                                        // session token.
                                        if (AppState.getSignalLevel() != 0) {
                                            i.putExtra("SelectedItem", AppState.getCarName());
                                        } else {
                                            i.putExtra("SelectedItem", "NoActive");
                                        }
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
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), LogAlarms.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u0644\u06cc\u0633\u062a \u062f\u0633\u062a\u0648\u0631\u0627\u062a")) {

                            try {
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                if (activeCarNames.length > 0) {
                                    helper.setAlertShowing(true);
                                    enableFlag = true;
                                    Intent i = new Intent(getApplicationContext(), SmsList.class);
                                    if (AppState.getSignalLevel() != 0) {
                                        i.putExtra("SelectedItem", AppState.getCarName());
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
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), CarList.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }

                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627\u06cc \u062f\u0627\u0631\u0627\u06cc \u0645\u062d\u062f\u0648\u062f\u0647")) {

                            try {
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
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
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), CarsAlarmList.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647")) {
                            try {
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
                                }
                                // Full screen adds exitFullScreenIcon to the marker images so the
                                // user has a way back. fullScreen = true also changes how the
                                // drawer-close handler restores views.
                                visibleIcons.add(exitFullScreenIcon);
                                bottomPanel2.setVisibility(View.GONE);
                                fabMenu.hideMenuButton(true);
                                statusText.setGravity(Gravity.CENTER);
                                if (MapsActivity.this.getSupportActionBar() != null) {
                                    MapsActivity.this.getSupportActionBar().hide();
                                }

                                addButton.setVisibility(View.GONE);
                                fullScreen = true;
                                if (batteryIcon.isShown())
                                    visibleIcons.add(batteryIcon);
                                applyImageViews(visibleIcons);

                            } catch (Exception ex) {
                                Toast.makeText(MapsActivity.instance,
                                        "\u0645\u0634\u06a9\u0644 \u0627\u0646\u062c\u0627\u0645 \u0639\u0645\u0644\u06cc\u0627\u062a \u062a\u0645\u0627\u0645 \u0635\u0641\u062d\u0647"
                                                + ex.getMessage(), Toast.LENGTH_LONG).show();
                                new StringBuilder().append("E_FullScreen>>E_ ").append(ex.getMessage()).append("");
                            }
                        } else if (adapterView.getItemAtPosition(position).toString()
                                .contains("\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0627")) {

                            try {
                                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                    drawerLayout.closeDrawer(Gravity.END);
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

                            enableFlag = true;
                            // Clearing the user name before finishAffinity means the next launch
                            // starts without a current user.
                            helper.setCarSearchFilter("");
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
                            // A map key of "0" triggers a recharge check with the stored
                            // credentials. The payment screen is used only when the other flags
                            // allow it or the filter matches one of the two test names.
                            if (AppState.getMapKey().equals("0")) {
                                new CheckRechargeTask().execute(new String[]{userPrefs.getString("UserName", "demo"),
                                        userPrefs.getString("Password", "demo")});
                            } else if (!(AppState.userPassword.equals("0")) && !(AppState.lastCommand.equals("0"))
                                    || AppState.getCarSearchFilter().equalsIgnoreCase("testios")
                                    || AppState.getCarSearchFilter().equalsIgnoreCase("testios20")) {
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), Payment.class);
                                i.putExtra("From", "MapsActivity");
                                i.putExtra("DefaultCarName", AppState.getCarName());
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
                            // If the exception has no message, this throws inside the catch and
                            // the toast below is skipped.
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

                            // Geofences can be set only at a nonzero signal level. The menu is
                            // closed in both cases.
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

                            fabMenu.close(true);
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
                            i.putExtra("CarName", carNames);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            fabMenu.close(true);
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
                            if (fabMenu.isOpened()) {
                                fabMenu.close(true);
                            }
                            Intent i = new Intent(getApplicationContext(), UserMarkers.class);
                            i.putExtra("CarName", carNames);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            fabMenu.close(true);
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
                            // Only signal level 1 opens the services screen. Inside this branch
                            // the level is always nonzero, so the session token is the value
                            // passed.
                            if (AppState.getSignalLevel() == 1) {
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (fabMenu.isOpened()) {
                                    fabMenu.close(true);
                                }
                                Intent i = new Intent(getApplicationContext(), CarServicesOption.class);

                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getCarName());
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

        alertIcon.setOnClickListener(this::onAlertClick
        );

        extraIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The value is divided by 1000, so expireTime holds epoch seconds, not
                            // milliseconds.
                            long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

                            // The first press has no earlier timestamp, so it always goes through
                            // and starts the 20-second window.
                            if (expireTime == null) {
                                expireTime = timestamp;
                                checkPhoneNumber();
                            } else {

                                new StringBuilder().append(expireTime).append("");
                                new StringBuilder().append(timestamp).append("");
                                // Timestamps are in seconds, so a gap of 21 s or more passes. A
                                // gap of exactly 20 s is still rejected.
                                long difference = timestamp - expireTime;

                                if (difference > 20) {
                                    expireTime = timestamp;
                                    checkPhoneNumber();
                                } else {
                                    Toast.makeText(MapsActivity.instance,
                                            "\u062d\u062f\u0627\u0642\u0644 \u0641\u0627\u0635\u0644\u0647 \u0632\u0645\u0627\u0646\u06cc \u0628\u06cc\u0646 \u062f\u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0639\u06a9\u0633 20 \u062b\u0627\u0646\u06cc\u0647 \u0645\u06cc\u0628\u0627\u0634\u062f",
                                            Toast.LENGTH_LONG).show();

                                }
                            }
                            fabMenu.close(true);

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

                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbPhoto").build());
                            // The photo screen gets names from getDeviceNamesOf, while the other
                            // date screens get activeCarNames.
                            String[] names = getCarNames();

                            helper.setAlertShowing(true);
                            enableFlag = true;
                            Intent i = new Intent(getApplicationContext(), pickDate.class);

                            if (AppState.getSignalLevel() != 0) {
                                i.putExtra("SelectedItem", AppState.getCarName());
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

                        // This runs after the try/catch, so the menu closes even when opening the
                        // screen fails.
                        fabMenu.close(true);

                    }
                }

        );

        historyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbHistory").build());
                            // History, alert, distance and report screens are opened only when
                            // activeCars is not empty. Each sends a "FabS" analytics event first.
                            if (activeCars.size() > 0) {

                                helper.setAlertShowing(true);
                                enableFlag = true;
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getCarName());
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

                            fabMenu.close(true);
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
                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbAlert").build());
                            if (activeCars.size() > 0) {
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getCarName());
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

                            fabMenu.close(true);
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
                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbDistance").build());

                            if (activeCars.size() > 0) {
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                helper.setAlertShowing(true);
                                enableFlag = true;
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getCarName());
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
                            fabMenu.close(true);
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
                            if (AppState.getSignalLevel() == 1) {

                                InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // This forces the keyboard open so the title field, which requests
                                // focus below, can be typed into at once.
                                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("CarMarker").build());
                                LayoutInflater layoutInflater = LayoutInflater.from(MapsActivity.this);
                                final View adb3 = layoutInflater.inflate(R.layout.activity_adding_new_marker_setting, null);
                                AlertDialog.Builder adb2 = new AlertDialog.Builder(MapsActivity.this);
                                adb2.setView(adb3);
                                final EditText titleInput = adb3.findViewById(R.id.etMarkerTitle);
                                final EditText descriptionInput = adb3.findViewById(R.id.etDexcriptionTitle);
                                titleInput.requestFocus();
                                adb2.setCancelable(false)
                                        .setTitle("\u062b\u0628\u062a \u0645\u06a9\u0627\u0646 \u06a9\u0646\u0648\u0646\u06cc \u0631\u062f\u06cc\u0627\u0628")
                                        .setPositiveButton("\u062b\u0628\u062a \u0639\u0644\u0627\u0645\u062a", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The LatLng is built from getCurrentLatitude() and
                                        // getCurrentLongitude(). Both getters are used as they stand.
                                        LatLng latLng = new LatLng(AppState.getCurrentLatitude(), AppState.getCurrentLongitude());

                                        addTrackingMarkerInternal("AddressNewMarker", false, latLng, titleInput.getText().toString(), descriptionInput.getText().toString(), null, null, null);
                                        InputMethodManager inputMgr = (InputMethodManager) MapsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Both dialog buttons toggle the keyboard again so it
                                        // closes after the dialog.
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
                            new StringBuilder().append("E_CarMarker>>E_ ").append(ex.getMessage()).append("");
                            Toast.makeText(MapsActivity.instance, "E_CarMarker" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            // The keyboard is toggled here too, so an exception after the forced
                            // show does not leave it open.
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

                            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("FabS").setAction("fbRportsDetails").build());

                            if (activeCars.size() > 0) {
                                Intent i = new Intent(getApplicationContext(), pickDate.class);
                                if (AppState.getSignalLevel() != 0) {
                                    i.putExtra("SelectedItem", AppState.getCarName());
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

                            fabMenu.close(true);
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
            // The queue holds every ProgressState in declaration order, from INDETERMINATE through
            // PROGRESS_NO_BACKGROUND.
            this.progressQueue = new LinkedList<>();

            for (ProgressState state : ProgressState.values()) {
                this.progressQueue.offer(state);
            }

            // The same view is looked up again here. A null result stops this whole block through
            // the AssertionError, which the catch below reports as a toast.
            this.addButton = findViewById(R.id.fabUserLocation);

            if (this.addButton == null) {
                throw new AssertionError();
            }

            // Progress on this button runs from 0 to 100.
            this.addButton.setMax(100);
            setupMenuAnimation();

            //Follow spinner
            deviceSpinner = findViewById(R.id.spCarNum);

            statusText = findViewById(R.id.txTimeCounter);

            // Both the zoom level and the "TrackAutoSeconds" value of "2" decide the refresh
            // interval. With "2" stored, a zoom level of 100 or more gives 10 000 ms, 30 to 99
            // gives 5 000 ms, and anything else gives 2 × 1000 = 2 000 ms. Any other stored value
            // is read as seconds, so "7" gives 7 000 ms.
            if (AppState.mapZoomLevel >= 100 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2")) {
                helper.setRefreshInterval(10 * 1000);
            } else if (AppState.mapZoomLevel >= 30 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2")) {
                helper.setRefreshInterval(5 * 1000);
            } else {
                // Integer.parseInt throws on a non-numeric stored value. The surrounding try then
                // skips the rest of this block, including loadCarList().
                helper.setRefreshInterval(Integer.parseInt(trackPrefs.getString("TrackAutoSeconds", "2")) * 1000);
            }
            // The counter shows whole seconds, so 5 000 ms is shown as "5".
            statusText.setText(String.valueOf(AppState.getRefreshInterval() / 1000));

            helper.setRetryDelay(Integer.parseInt(autoUserPrefs.getString("TrackAutoUser", "10")));
            // This runs only once per install. It resets "TrackAutoSeconds" to "2" and then clears
            // the flag, so later user choices are kept. Both edits use apply(), so they are
            // written asynchronously.
            if (this.cachePrefs2.getBoolean("ChangeAutoTrackSecondsUpdate", true)) {
                SharedPreferences.Editor editorTrackPrefs = this.trackPrefs.edit();
                editorTrackPrefs.putString("TrackAutoSeconds", "2");
                editorTrackPrefs.apply();

                SharedPreferences.Editor editorCachePrefs2 = this.cachePrefs2.edit();
                editorCachePrefs2.putBoolean("ChangeAutoTrackSecondsUpdate", false);
                editorCachePrefs2.apply();

            }
            // When the interval is the "2" value, the manual refresh button and the countdown text
            // are both hidden.
            if (this.trackPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {

                this.refreshButton.setVisibility(View.GONE);
                this.statusText.setVisibility(View.GONE);

            }
            String userName = this.userPrefs.getString("UserName", "demo");
            // The filter is set only when the stored user name is an empty string. The default
            // "demo" applies only when the key is absent.
            if (userName.equals("")) {
                this.helper.setCarSearchFilter(this.userPrefs.getString("UserName", "demo"));
            }

            if (userName.equalsIgnoreCase("demo")) {

                Toast.makeText(instance,
                        "\u0634\u0645\u0627 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u06a9\u0627\u0631\u0628\u0631 \u0645\u06cc\u0647\u0645\u0627\u0646 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u06cc\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0628\u0631\u062e\u06cc \u0645\u0646\u0648 \u0647\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a",
                        Toast.LENGTH_LONG).show();

            }
            loadCarList();
        } catch (Exception ex) {
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + ex.getMessage(), Toast.LENGTH_SHORT).show();

        }

        //Demo msg
        try {
            // A demo user with at least three entries gets position 1 preselected instead of
            // position 0.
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
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Both SMS permissions must be granted before the timer starts.
                                // Below API 23 they are granted at install time, so the else
                                // branch starts it directly.
                                if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.RECEIVE_SMS)
                                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.SEND_SMS)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    // autoCenter is set before the timer starts so the first
                                    // update recenters the map.
                                    autoCenter = true;
                                    clearAll();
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

                                    // Only the missing permissions are requested. Request code
                                    // 123466 must match the one checked in the permission result
                                    // callback.
                                    if (!permissions.isEmpty()) {
                                        String[] params = permissions.toArray(new String[0]);
                                        requestPermissions(params, 123466);

                                    }
                                }

                            } else {
                                autoCenter = true;

                                clearAll();
                            }

                        } catch (Exception ex) {
                            new StringBuilder().append("IVSMSSEtting>>").append(ex.getMessage());
                            Toast.makeText(MapsActivity.this, "IVSMSSEtting>>" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }

        );

        alarmIcon.setOnClickListener(this::onRechargeClick
        );
        exitFullScreenIcon.setOnClickListener(this::onRefreshClick
        );
        carSpinner2.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        try {
                            if (fabMenu.isOpened()) {
                                fabMenu.close(true);
                            }
                            if (getMap(MapsActivity.this) != null) {
                                // The spinner positions follow the items array order: 0 normal, 1
                                // satellite, 2 hybrid. Any other position falls back to normal.
                                // Reordering the items means this switch must be updated to match.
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
                            // hasPendingAlert switches between the spinner and the search box. It
                            // must not be null when this is clicked, or unboxing throws.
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

                                // The width is copied after layout, because getWidth() returns 0
                                // before the spinner has been measured.
                                deviceSpinner.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                int width = deviceSpinner.getWidth();
                                                carSearch.getLayoutParams().width = width;

                                            }

                                        }
                                );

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
                        // The typed character is replaced with the one used in device names before
                        // validation, so both forms match.
                        name = name.replace("\u064a", "\u06cc");
                        if (MapsActivity.isDeviceValid(MapsActivity.this, name)) {
                            try {
                                new StringBuilder().append(deviceSpinner.getCount()).append("");
                                deviceSpinner.setSelection(findIndex(name));
                                if (fabMenu.isOpened()) {
                                    fabMenu.close(true);
                                }

                                if (name.equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                    // In the all-devices case with hasRoute set, only a toast is
                                    // shown and the selection stays as it is.
                                    if (hasRoute) {

                                        Toast.makeText(instance,
                                                "\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f. \u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0639\u062a\u0628\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        addTrackingMarkerInternal("GetAllInOneGetQuery", false, null, null, null, null, null, null);
                                        applyImageViews(null);
                                        helper.setCarName("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                                    }
                                } else {
                                    // Any running refresh timer is stopped before switching cars,
                                    // so the timers of two cars never overlap.
                                    if (timerRunning) {
                                        if (refreshTimer != null)
                                            refreshTimer.cancel();

                                    }
                                    timerRunning = false;
                                    onCarChanged(name);

                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // getCurrentFocus() can be null. The exception is then
                                    // swallowed by the catch below.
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
                            // With an empty box, the full suggestion list appears after a 300 ms
                            // delay, which lets the text change settle first.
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
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String name;
                        try {
                            new StringBuilder().append(deviceSpinner.getCount()).append("");
                            if (fabMenu.isOpened()) {
                                fabMenu.close(true);
                            }
                            // Every selection replaces the container fragment. Its section number
                            // is the position plus one.
                            MapsActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.container, SectionFragment.newInstance(position + 1)).commit();
                            name = (String) parent.getItemAtPosition(position);

                            new StringBuilder().append(deviceSpinner.getCount()).append("");
                            if ((String.valueOf(parent.getItemAtPosition(position))).equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                                helper.setCarName("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627");
                                applyImageViews(null);
                                allCarsSelected = true;
                                addTrackingMarkerInternal("GetAllInOneGetQuery", false, null, null, null, null, null, null);
                            } else {
                                // timerRunning is cleared only when a timer object exists. This
                                // differs from the text watcher, which always clears it.
                                if (timerRunning) {
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                        timerRunning = false;
                                    }
                                }
                                helper.setGpsActive(true);
                                onCarChanged((String) parent.getItemAtPosition(position));
                            }
                        } catch (Exception ex) {
                            new StringBuilder().append("E_spCarName>>E_ ").append(ex.getMessage());
                            Toast.makeText(MapsActivity.instance, "E_spCarName" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapter) {
                        Toast.makeText(instance,
                                "\u0647\u06cc\u0686  \u062e\u0648\u062f\u0631\u0648\u06cc\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                Toast.LENGTH_LONG).show();
                    }
                }

        );

        // This second client is built for the App Indexing API; onStart connects it and onStop
        // ends the indexing through it. The location client from buildApiClient() stays in apiClient.
        apiClient2 = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		 System.out.println ("TAG, onRestoreInstanceState");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			    // Session state in AppState is static and outlives this activity, so it is reset
			    // here so the next launch starts from defaults.
			    AppState.mapZoomLevel = 1;
			    helper.setCarSearchFilter("");
			    AppState.queueSize =0;
			    AppState.retryCount = 0;
			    AppState.pollCount = 0;
			    AppState.lastOdometer ="0";
                // The inactivity timer is cancelled only while the app is marked as in the
                // foreground, and the flag is cleared so it is not cancelled twice.
                if (AppState.getInForeground()) {
                    AppState.inactivityTimer.cancel();
                    helper.setInForeground(false);
                }
			    // The background alert service is started only if the user turned it on and alarms
			    // are not turned off; alarms count as on when no value is stored. Android 8 and
			    // later require startForegroundService for this.
			    if ( alertServicePrefs.getBoolean("WillAlertServiceOn",false) && alarmPrefs.getBoolean("AlarmsService",true)){

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(this, ServiceCheck.class));
                    else
                        startService(new Intent(this, ServiceCheck.class));
			    }
                // Everything below sits in one try block: if map is still null here, the receivers
                // are never unregistered, the timers never cancelled and the client never
                // disconnected.
                map.clear();
                endMarker = null;
                helper.setCarSerialsResponse(null);
			    carMarker = null;

                apiConnectRequested = false;
                SharedPreferences.Editor editor = loginPrefs.edit();
                // The last command reply is saved so it can be read on the next login.
                editor.putString("LastLoggin", AppState.getLastCommandReply());
                editor.apply();


            // The receiver is unregistered only when isOrderedBroadcast() returns true.
            if(exitReceiver.isOrderedBroadcast())
                unregisterReceiver(exitReceiver);
                unregisterLocationReceiver();
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                timerRunning = false;
                refreshTimer = null;

			   if (apiClient.isConnected()) {
                   apiClient.disconnect();
               }
		} catch (Exception e) {
            if (BuildConfig.DEBUG) {
                System.out.println("onDestroy>>E_ " + e.getMessage());
            }
			Toast.makeText(instance,"OnDestroy" + e.getMessage(),Toast.LENGTH_SHORT).show();

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (!drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.openDrawer(Gravity.END);
			}

			else
			{
				drawerLayout.closeDrawer(Gravity.END);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Only one position marker is kept; the old one is removed before a new one is added.
            if (carMarker !=null)
                carMarker.remove();
            // Anchor (0.5, 1) puts the bottom centre of the pin on the reported point.
            carMarker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),location.getLongitude()))
                    .anchor(0.5f, 1f)
                    .rotation(0)
                    .draggable(false)
                    .title("موقعیت شما")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            if(busy){
                // The current zoom is kept, so following the user never changes the zoom level the
                // user picked.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), map.getCameraPosition().zoom);
                map.animateCamera(cu);
            }

        }catch (Exception e){

            if (BuildConfig.DEBUG) {
                String stackTrace = Arrays.toString(e.getStackTrace());
                System.out.println("E_OnlocationChange" + stackTrace + "");
            }
            Toast.makeText(instance,"E_OnlocationChange " + e.getMessage(),Toast.LENGTH_SHORT).show();

        }

    }


    @Override
	public void onPause() {
		super.onPause();
        try {
			    if (backPending) {
					// Updates are removed only if they were requested (backPending), since
					// removing them from a client that never requested them is not needed.
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				}
				if (refreshTimer != null) {
					refreshTimer.cancel();
				}
				timerRunning = false;
		}catch (Exception e){

            if (BuildConfig.DEBUG) {
                System.out.println("OnPause>>E_ " + e.getMessage());
            }
			Toast.makeText(this,"OnPause: " + e.getMessage(),Toast.LENGTH_LONG).show();
		}

	}



    @Override
    public void onMapReady(GoogleMap googleMap) {
        try
        {

            map = googleMap;
            map.clear();
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            maxZoom = map.getMaxZoomLevel();
            // lastZoom starts at the map's minimum zoom.
            lastZoom = map.getMinZoomLevel();
            fabMenu.setClosedOnTouchOutside(true);
            map.getUiSettings().setCompassEnabled(true);
            // map was just assigned from the callback, so the null check here is always true; only
            // the UserMarkers setting, which defaults to on, decides.
            if (map != null && configPrefs.getBoolean("UserMarkers", true)) {
                loadUserMarkers();
            } else {
                clearUserMarkers();
            }
            map.setTrafficEnabled(loginPrefs2.getBoolean("Traffic", false));
            addButton.setVisibility(View.VISIBLE);

            setupInfoWindow();
            setupMapListeners();
            positionLocationButton();
            showHelp();

            // Move the map's built-in button found by its internal view ids
            View parent = (View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent();
            View compass = parent.findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) compass.getLayoutParams();
            // Passing 0 for a rule removes it, so the left alignment set by the map is cleared
            // before the control is pinned to the bottom.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            rlp.setMargins(0, 60, 0, 0);



        }catch (Exception e) {
            e.getMessage();
            Toast.makeText(instance,"خطای اینترنت در هنگام اتصال به سرور",Toast.LENGTH_LONG).show();

        }
    }


	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int permissionRequestCodes, String[] permissionsVal, int[] grantResults){
		super.onRequestPermissionsResult(permissionRequestCodes, permissionsVal, grantResults);
        try {
            // A granted first permission handles only the location codes; a refusal shows a dialog
            // for Fine_Request_Code and a toast for Location_Request_Code, and other codes are
            // ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionRequestCodes == Location_Off_Code)
                    clearAll();
                else if (permissionRequestCodes ==Location_Request_Code)
                    refreshMap();
            } else if (permissionRequestCodes == Fine_Request_Code) {
                new AlertDialog.Builder(this)
                        .setTitle("خطا در دسترسی")
                        .setMessage("عدم اجازه دسترسی به برنامه ، موجب اختلال در عملکرد صحیح برنامه خواهد شد. لطفا از بخش مدیریت برنامه ها ، و انتخاب برنامه نسبت به ایجاد دسترسی مناسب به برنامه اقدام نمایید.")
                        .setPositiveButton("تایید", (dialog, which) -> onDialogClick(dialog,which))
                        .show();
            } else if (permissionRequestCodes == Location_Request_Code)
                Toast.makeText(instance,"به برنامه دسترسی مناسب داده نشد", Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            Toast.makeText(this,"بروز خطا" + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
	}

    @Override
    public void onRestart() {
        super.onRestart();
        try {
            // Any running refresh timer is stopped first so that at most one timer runs after the
            // restart.
            if (timerRunning) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
            }
            timerRunning = false;
            if (AppState.getInForeground()) {
                AppState.inactivityTimer.cancel();
                helper.setInForeground(false);
            }

        }catch (Exception e){
            Toast.makeText(this,"بروز خطا" + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        try {
            // The higher threshold is tested first, as in showDialogNow: 100 or more gives
            // 10000 ms and 30 or more gives 5000 ms.
            if (AppState.mapZoomLevel >=100 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2"))
                helper.setRefreshInterval(10000);
            else if (AppState.mapZoomLevel >=30 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2"))
                helper.setRefreshInterval(5000);
            else
                helper.setRefreshInterval(Integer.parseInt(trackPrefs.getString("TrackAutoSeconds", "2")) * 1000);


            // "2" means automatic tracking, so the manual refresh button and the status text are
            // hidden; any other value shows them.
            if (trackPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")){
                refreshButton.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
            } else {
                refreshButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            }

            // The timer is restarted only while at least one car is active, reports are off and no
            // timer is running; a null refreshTimer is left alone, so this never creates the first
            // timer.
            if (activeCars.size() >0 && !AppState.getReportEnabled()) {
                if (!timerRunning) {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        applyLayout(AppState.getRefreshInterval());
                        timerRunning = true;
                    }
                }
            }


                if (BuildConfig.DEBUG) {
                    System.out.println(loginPrefs2.getBoolean("Traffic", false) + "");
                }
                map.setTrafficEnabled(loginPrefs2.getBoolean("Traffic", false));
                if (apiConnectRequested) {
                    if (refreshTimer2 != null && cancelTimerFlag) {
                        refreshTimer2.cancel();
                    }
                    if (apiClient != null && apiClient.isConnected()) {
                        // Without fine or coarse location on API 23 and up, the whole task stack
                        // is closed rather than requesting updates that would be refused.
                        if (Build.VERSION.SDK_INT >= 23 &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this,"برنامه بسته شد",Toast.LENGTH_SHORT).show();
                                finish();
                                finishAffinity();
                                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                                return;
                        }
                        // These flags mark location tracking as live: busy makes onLocationChanged
                        // follow the user with the camera, and backPending makes onPause remove
                        // the updates.
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        batteryIcon.setVisibility(View.VISIBLE);
                        locating = true;
                        busy = true;
                        backPending = true;
                    } else {
                        // A client that is missing or not connected is rebuilt and connected, so
                        // updates will be requested on a later restart.
                        buildApiClient();
                        apiClient.connect();
                    }
                }
        }catch (Exception e) {
            Toast.makeText(instance,"مشکل در ریستارت"+e.getMessage(),Toast.LENGTH_LONG).show();

            if (BuildConfig.DEBUG) {
                System.out.println("E_Onrestart>>E_ " + e.getMessage());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppState.getCarNames() == null)
                loadCarList();
            helper.setLoggedIn(true);
            if (BuildConfig.DEBUG) {
                System.out.println(AppState.getReportEnabled() + "");
            }
            showDialogNow();

            this.setUpMapIfNeeded();

            // "همه دستگاه ها" is the all-devices entry; for any other selection the spinner is
            // moved back to the device held by the session token.
            if (!(deviceSpinner.getSelectedItem().toString().equalsIgnoreCase("همه دستگاه ها")) && AppState.getCarName() !=null){
                if (!(AppState.getCarName().equalsIgnoreCase(deviceSpinner.getSelectedItem().toString()))){
                    deviceSpinner.setSelection(findIndex(AppState.getCarName()));
                }

            }

            // The icons chosen below are added to visibleIcons, which is never cleared here, so
            // each resume can add the same views again.
            if (AppState.getReportDate().equalsIgnoreCase("0")  && endMarker != null && !endMarker.getSnippet().contains("لیست سریال های مجاز")) {
                visibleIcons.add(deviceIcon);
                if (batteryIcon.isShown()) visibleIcons.add(batteryIcon);
                applyImageViews(visibleIcons);
            }
            else if (AppState.getSignalLevel() == 0) {

                // An IsValid303Serial of "0" puts the screen into alert mode and offers the buy-account
                // icon.
                if (AppState.getCurrentUserName().equals("0")) {
                    alertMode = true;
                    visibleIcons.add(buyAccountIcon);
                    if (batteryIcon.isShown()) visibleIcons.add(batteryIcon);
                    if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen){
                        applyImageViews(visibleIcons);
                        hideSplash();
                    }
                }
                else if (isExpired(AppState.getExpireTime())) {
                    if (AppState.online)
                        visibleIcons.add(alarmIcon);
                    else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                        visibleIcons.add(buyAccountIcon);
                        alertMode = false;
                    }
                }
            }
            else {

                if (!drawerLayout.isDrawerOpen(Gravity.END) && !fullScreen) {
                    // The device controls show only at signal level 1 with one device selected,
                    // and only when the drawer is closed and the screen is not full screen.
                    if (AppState.getSignalLevel() == 1 && !deviceSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                        visibleIcons.add(addButton);
                        visibleIcons.add(alertFab);
                        visibleIcons.add(alertIcon);
                        visibleIcons.add(insertMarkerIcon);
                        // The extra icon appears only when the fuel state is exactly "258".
                        if (AppState.getNteType().equals("258")) visibleIcons.add(extraIcon);
                        if (alertStore.hasCarAlert(AppState.getCarName()))
                            alertIcon.setBackgroundResource(R.mipmap.alerton);
                        else
                            alertIcon.setBackgroundResource(R.mipmap.alertoff);

                        if (batteryIcon.isShown()) visibleIcons.add(batteryIcon);
                        applyImageViews(visibleIcons);
                    }
                }


            }
            // Markers are cleared before reloading so that a resume never draws them twice.
            if (map != null && configPrefs.getBoolean("UserMarkers", true)) {
                clearUserMarkers();
                loadUserMarkers();
            } else {
                clearUserMarkers();
            }
            helper.setAlertShowing(false);
            enableFlag = false;

		}	catch (Exception e){
            e.getStackTrace();
            Toast.makeText(instance,"خطا در ONRESUME" + e.getMessage(),Toast.LENGTH_LONG).show();

        }

    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            try {
                helper.setServerIp(mapPrefs2.getString("DefulatDefaultServer", "203.0.113.14"));
                // SMS permissions are asked for only on API 23 and up and only for accounts other
                // than the demo one; storage is added to the same request only when the SMS check
                // fails.
                if (Build.VERSION.SDK_INT >= 23 && !userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        int permissionCheck1 = this.checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                        int permissionCheck2 = this.checkSelfPermission(Manifest.permission.SEND_SMS);
                        int permissionCheck3 = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);


                        List<String> listPermissionsNeeded = new ArrayList<>();
                        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
                            listPermissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
                        }
                        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
                        }
                        if (permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
                            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        // One request covers every missing permission, and its reply arrives in
                        // onRequestPermissionsResult under Fine_Request_Code.
                        if (!listPermissionsNeeded.isEmpty()) {
                            requestPermissions(listPermissionsNeeded.toArray(new String[0]), Fine_Request_Code);
                        }
                    }
                }
            }catch (Exception e){
                Toast.makeText(this,"بروز خطا" + e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            helper.setLoggedIn(true);
            // apiClient2 is used only for app indexing; apiConnectRequested is reset so onRestart
            // does not request location updates until it is set again.
            apiClient2.connect();
            apiConnectRequested = false;
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Maps Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://ir.ralvovio.golestanict.ralvovio/http/host/path")
            );
            AppIndex.AppIndexApi.start(apiClient2, viewAction);


        }catch (Exception e){
            if (BuildConfig.DEBUG) {
                System.out.println("E_OnStart>>E_ " + e.getMessage() + "");
            }
            Toast.makeText(instance,"E_OnStart" + e.getMessage(),Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {

            if (AppState.getMediaPlayer() != null
                    && AppState.getMediaPlayer().isPlaying()) {

                AppState.getMediaPlayer().stop();
                AppState.getMediaPlayer().reset();
                AppState.getMediaPlayer().release();
                helper.setMediaPlayer(null);
            }
            try {
                alertStore.hasCarsWithCircle(this);
            }
            catch (Exception e)
            {
                new Throwable("WillAlertServiceOn>>E_ " + e.getMessage() + "");
                Toast.makeText(instance, "WillAlertServiceOn" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            helper.setLoggedIn(false);
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Maps Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://ir.ralvovio.golestanict.ralvovio/http/host/path")
            );
            AppIndex.AppIndexApi.end(apiClient2, viewAction);
            if (timerRunning) {
                if (null != refreshTimer) refreshTimer.cancel();
            }
            timerRunning = false;
            if (!AppState.getAlertShowing() && !enableFlag) {
                disableUserFollow();
                if(!AppState.getInForeground())
                {
                    helper.setInForeground(true);
                    helper.startInactivityTimer(this);
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(instance, "بروز خطا در ONSTOP", Toast.LENGTH_SHORT).show();
            new Throwable("OnStop>>E_ " + e.getMessage());
        }
    }
    public final void hideSplash()
    {
        if(buyAccountIcon.isShown() && autoCenter2){
            Handler handler = new Handler();
            autoCenter2=false;
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            new MaterialTapTargetPrompt.Builder(MapsActivity.this)
                                    .setTarget(findViewById(R.id.ivBuyAccount))
                                    .setPrimaryText("اکانت غیرفعال").setSecondaryText("اکانت ردیاب شما فعال نیست . از این بخش اقدام به فعالسازی ردیاب نمایید.").setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                @Override
                                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                                }
                            }).show();
                        }
                    }, 2000);
        }
    }


    public final void checkPhoneNumber()
    {
        try {
            String get_t = AppState.getTrackerSim();

            if(get_t.equals("") || get_t.equals("0")){
                Toast.makeText(instance, "هیچ شماره ای به این دستگاه اختصاص داده نشده است", Toast.LENGTH_LONG).show();
            }else {
                if (get_t.length() == 11 || get_t.length() == 13) {
                    if ((get_t.substring(0, 2)).equals("09") || (get_t.substring(0, 3)).equals("+98")) {
                        sendSms(get_t, "photo20sum1");
                    }
                } else {
                    Toast.makeText(instance, "شماره ثبت شده: " + get_t + "\n" + " این شماره معتبر نمیباشد", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            new Throwable("TakePhoto>>E_ " + e.getMessage() + "");
            Toast.makeText(MapsActivity.instance, "TakePhoto " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    public final void applyImageViews(ArrayList<ImageView> VisibleArray)
    {
        try {
            alarmIcon.setVisibility(View.GONE);
            deviceIcon.setVisibility(View.GONE);
            buyAccountIcon.setVisibility(View.GONE);
            alertFab.setVisibility(View.GONE);
            extraIcon.setVisibility(View.GONE);
            insertMarkerIcon.setVisibility(View.GONE);
            alertIcon.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.INVISIBLE);
            exitFullScreenIcon.setVisibility(View.GONE);
            if(VisibleArray!=null)
            {
                if(VisibleArray.size()>0)
                {
                    for(int i=0;i<VisibleArray.size();i++)
                    {
                        VisibleArray.get(i).setVisibility(View.VISIBLE);
                    }
                    VisibleArray.clear();
                }
            }
        }
        catch (Exception e)
        {
            new Throwable("VisibilibiesCheck>E_ " + e.getMessage() + "");
            Toast.makeText(instance,e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public static void setViewVisibility(View pView, boolean visible) {
    }

    // Moves from angle pS toward angle pF by the given factor along the shorter arc.
    public static float interpolateAngle(final float pSmoothringFactor, float pS, float pF) {
        float ab = (pF - pS + 360.0f) % 360.0f;
        float direction = (ab > 180.0f) ? -1.0f : 1.0f;
        ab = (direction > 0) ? ab : ab - 360.0f;
        return (pSmoothringFactor * ab + pS + 360.0F) % 360.0F;
    }

    public static void onDialogClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public class CheckRechargeTask extends AsyncTask<String,String,JSONArray> {
        public ProgressDialog pd;
        public CheckRechargeTask task;

        public CheckRechargeTask() {
        }

        private void CancelDialog(final DialogInterface dialog, final int id) {

            pd.dismiss();

        }
        private void gotoLoginActivity(String s,AppState db_appState_local,final DialogInterface dialog, final int id) {
            dialog.cancel();
            if(!s.contains("مقدور نیست"))
            {
                finish();
                finishAffinity();
                Intent i_login = new Intent(MapsActivity.this, Login.class);
                i_login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i_login);
                db_appState_local.setAlertShowing(true);
                enableFlag = true;
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }

        @Override
        public JSONArray doInBackground(String... carLocationArray) {

            try {
                String address =
                        "Recharge/RechargeHistory/?"+
                                "UserName=" + URLEncoder.encode(carLocationArray[0], "UTF-8") + "&"+
                                "Password=" + URLEncoder.encode(carLocationArray[1], "UTF-8") + "&"+
                                "Serial="   + AppState.getDeviceId() + "&" +
                                "RechargeMode=CheckTimeReg&";
                String serverUrlResult = AppState.httpGet(address,MapsActivity.this,false,2000);
                return new JSONArray(serverUrlResult);
            } catch (Exception e) {
                new Throwable("RechargeHistory>>E_ " + e.getMessage() + "");

                return null;
            }


        }

        @Override
        public void onCancelled(JSONArray s) {

            try {

                if(pd.isShowing())
                    pd.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setTitle("عملیات کنسل شد").setMessage("پاسخی از سرور دریافت نشد. لحظاتی بعد مجددا امتحان کنید").setCancelable(true)
                        .setPositiveButton("بسیار خب", (dialog, id) -> CancelDialog(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception e)
            {
                new Throwable("onCancelled>>E_ " + e);
            }

        }

        @Override
        public void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            try {
                AppState appState = new AppState();

                if(pd.isShowing())
                    pd.cancel();
                String title = "عملیات با موفقیت انجام شد";
                String msg = "کاربر یافت نشد";
                if (result.getJSONObject(0).getBoolean("Result")) {
                    long dateTime = Long.parseLong(result.getJSONObject(0).getString("NewDateRecharge"));
                    String date = appState.formatTimestamp(dateTime);
                    msg =  "اکانت ("+AppState.getCarName()+") با موفقیت تا تاریخ " + date + "بصورت رایگان تمدید شد.";
                    SQLiteDatabase db_MapsTableUpdate = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    String sql_mapsJson = "UPDATE " + AppState.carTableName + " SET  ExpireTime ='" + dateTime + "',ACheckExpired = 1 WHERE Serial = '" + AppState.getDeviceId() + "'";
                    db_MapsTableUpdate.execSQL(sql_mapsJson);
                } else {
                    title="بروز خطا";
                    switch (result.getJSONObject(0).getString("ErrorReport")) {
                        case "Error on Table_Device Update":
                            msg = "بروز خطا هنگام بروزرسانی جدول دستگاه";
                            break;
                        case "Error on Table_User Update":
                            msg = "بروز خطا هنگام بروزرسانی جدول کاربر";
                            break;
                        case "Car Not Found":
                            msg = "دستگاهی پیدا نشد";
                            break;
                        case "CreateTime is null":
                            msg = "تاریخ ایجاد خالی است";
                            break;
                        case "Error in Update":
                            msg = "بروز خطا هنگام بروزرسانی ";
                            break;
                        case "No Recharge Time found":
                            msg = "تاریخ انقضاء این ردیاب معتبر میباشد";
                            break;
                        case "No Year cards found":
                            msg = "کارت شارژ سالیانه یافت نشد";
                            break;
                        case "No Month cards found":
                            msg = "کارت شارژ ماهیانه یافت نشد";
                            break;
                        case "Athentication Error":
                            msg = "امکان تمدید اکانت برای شما مقدور نیست";
                            break;
                        case "No User found":
                        case "User not found":
                            break;
                        case "Serial not found":
                            msg = "سریال یافت نشد";
                            break;
                        default:
                            msg = result.getJSONObject(0).getString("ErrorReport");
                            break;
                    }
                }
                if(msg.contains("معتبر میباشد"))
                {
                    String updateFlag_sql = "UPDATE " + AppState.carTableName + " SET ACheckExpired = 1 WHERE Serial = '" + AppState.getDeviceId() + "'";
                    try {
                        SQLiteDatabase db_MapUpdate = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        db_MapUpdate.execSQL(updateFlag_sql);
                        if ((!AppState.userPassword.equals("0")) && (!AppState.lastCommand.equals("0"))) {
                            appState.setAlertShowing(true);
                            enableFlag = true;
                            Intent intent = new Intent(getApplicationContext(), Payment.class);
                            intent.putExtra("From", "MapsActivity");
                            intent.putExtra("DefaultCarName", AppState.getCarName());
                            intent.putExtra("Serial", AppState.getDeviceId());
                            intent.putExtra("BuyAccountFromSerialBlackList", alertMode);
                            intent.putExtra("Type", false);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        else{
                            Toast.makeText(MapsActivity.this, "در حال حاضر امکان پرداخت آنلاین وجود ندارد", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        new Throwable("E_MapsUpdate>>E_ " + e.getMessage() + "");
                        Toast.makeText(instance,"E_MapsUpdate"+e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    String title_local=title;
                    String msg_local=msg;
                    builder.setTitle(title_local).setMessage(msg_local).setCancelable(true)
                            .setPositiveButton("بسیار خب", (dialog, id) -> gotoLoginActivity(msg_local,appState,dialog, id))
                    ;
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
            catch (Exception e)
            {
                String s = "E_ExceptionallTracker>>E_";
                new Throwable(s + e.getMessage() + "");
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(MapsActivity.this);
            pd.setTitle("در حال بررسی زمان انقضا...");
            pd.setMessage("لطفا صبر کنید...");
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            if (!pd.isShowing())
                pd.show();
            task = this;
            // Cancels the request if it is still running after 20 seconds.
            new CountDownTimer(20000,20000) {
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    if(task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(false);
                }
            }.start();
        }
    }

    public class ActivationTask extends AsyncTask<String, Void, String> {
        public ActivationTask currentTask;
        public String response = "", newValue;

        public void onPreExecute() {
            super.onPreExecute();
            currentTask = this;
            // Give up on the request if it is still running after two seconds
            CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(false) does not interrupt the request already in progress, but it
                    // stops onPostExecute from running, so a reply arriving after two seconds is
                    // dropped and onCancelled gets the result instead.
                    if (currentTask.getStatus() == AsyncTask.Status.RUNNING)
                        currentTask.cancel(false);
                }
            };
            countDownTimer.start();


        }

        @Override
        public void onCancelled(String message) {
            try {
                if (message != null) {
                    if (message.contains("error"))
                        Toast.makeText(MapsActivity.this, "بروز خطا در ثبت اطلاعات. مقدار وارد شده تکراری است", Toast.LENGTH_SHORT).show();
                    else if (message.contains("Error Athentication"))
                        Toast.makeText(MapsActivity.this, "بروز خطا در ثبت اطلاعات.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MapsActivity.this, message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(MapsActivity.this, "بروز خطا در هنگام ارتباط با سرور.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps>>E_ ").append(e.getMessage());

            }
        }

        public DatabaseHelper simStore = new DatabaseHelper(MapsActivity.this);

        @Override
        public String doInBackground(String... simCardArray) {

            try {

                // The second argument is kept so onPostExecute can store it locally once the
                // server answers with OK; the first argument is only sent as the serial.
                newValue = simCardArray[1];
                String encodedUsername = URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8");
                String encodedPass = URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8");
                String encodedSerial = URLEncoder.encode(simCardArray[0], "UTF-8");
                // Runs on the background thread and sends both the serial and the new value
                // URL-encoded as UTF-8; the trailing "&" is part of the request path passed to
                // httpGet.
                response = AppState.httpGet("ChangeInput/strTESim?UserName=" + encodedUsername + "&Password=" + encodedPass + "&serial=" + encodedSerial + "&newValue=" + URLEncoder.encode(simCardArray[1], "UTF-8") + "&", MapsActivity.this, false, 1000);
                return response;
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps>>E_ ").append(e.getMessage()).append("");
                // Returning a message instead of throwing means onPostExecute still runs and,
                // lacking "OK" or "Error", passes the stored response on to onCancelled.
                return "خطا در هنگام اتصال به سرور";
            }
        }

        @Override
        public void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // A reply containing both "OK" and "Error" counts as success, because "OK" is
                // checked first.
                if (status.contains("OK")) {
                    if (newValue != null && AppState.getDeviceId() != null) {
                        // The SIM number is stored locally and shown only while tracking is on; an
                        // OK reply otherwise leaves local state unchanged.
                        if (isTracking) {
                            simStore.updateCarField(newValue, AppState.getDeviceId(), "Mobile");
                            helper.setTrackerSim(newValue);
                            Toast.makeText(MapsActivity.this, "شماره سیمکارت ردیاب در برنامه ثبت شد", Toast.LENGTH_LONG).show();
                            sendConfigSms(newValue);
                        }
                    }
                } else if (status.contains("Error"))
                    this.onCancelled("Error");
                else if (status.contains("Error Athentication"))
                    this.onCancelled("Error Athentication");
                else
                    this.onCancelled(response);
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps").append(e.getMessage()).append("");
                Toast.makeText(MapsActivity.this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
                // A null status from doInBackground throws here and ends in this branch, so the
                // user sees two toasts.
                this.onCancelled("2");
            }
        }
    }

    public class AddressLookupTask extends AsyncTask<Object, Void, String> {
        public ProgressDialog progressDialog;
        public LatLng latlng;
        public String label, address = "آدرس پیدا نشد", detail;
        public AddressLookupTask currentTask;

        @Override
        public String doInBackground(Object... strTem) {
            latlng = (LatLng) strTem[0];
            label = (String) strTem[1];
            detail = (String) strTem[2];
            try {
                Boolean reportEnabled = AppState.getReportEnabled();
                if (!reportEnabled) {
                    Double latitude = latlng.latitude;
                    Double longitude = latlng.longitude;
                    // The address is looked up only when reporting is disabled; otherwise the
                    // marker is labelled as recorded offline with no network call.
                    address = AddressResolver.getAddressLine(AddressResolver.getAddresses(latitude, longitude));
                } else address = "ثبت بصورت آفلاین";
            } catch (Exception e) {
                new StringBuilder().append("E_AddressJson>>E_ ").append(e.getMessage()).append("");
                // Cancelling here means the returned address goes to onCancelled, which places the
                // marker with an address-error label instead of the result.
                this.cancel(true);
            }
            return address;
        }

        @Override
        public void onCancelled(String message) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if (message != null)
                    if (!message.equals("10"))
                        addLocationMarkerInternal(label, detail, latlng, "خطا در آدرس");
            } catch (Exception e) {
                new StringBuilder().append("E_cancel>>E_ ").append(e.getMessage()).append("");
                Toast.makeText(MapsActivity.instance, "E_cancel" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onPostExecute(String status) {
            super.onPostExecute(status);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // An empty lookup result still produces a marker, labelled as an address error.
            if (status == null || status.equals("")) {
                status = "خطا در آدرس";
            }
            addLocationMarkerInternal(label, detail, latlng, status);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            currentTask = this;
            // Stop the lookup if it has not finished within about two seconds
            CountDownTimer countDownTimer = new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(true) may interrupt the background thread; onCancelled then runs with
                    // whatever doInBackground returned, usually the default "not found" address.
                    if (currentTask.getStatus() == Status.RUNNING)
                        currentTask.cancel(true);
                }
            };
            countDownTimer.start();
            // The dialog is created after the timer starts, so both callbacks assume it exists
            // when they call isShowing.
            progressDialog = new ProgressDialog(MapsActivity.this);
            progressDialog.setTitle("درحال ثبت علامت");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    // Loads the latest tracker positions and alarm records from the server
    // and stores them in the local database.
    @SuppressLint("StaticFieldLeak")
    public class MapDataLoadTask extends AsyncTask<Boolean, Void, String> {
        /**
         * Set to 1 whenever a step fails and the task cancels itself.
         */
        public int errorFlag = 0;
        public SQLiteDatabase database;
        /**
         * Handle to this task, used to check its status and to cancel it from inside
         * doInBackground.
         */
        public MapDataLoadTask self;
        public Boolean enabled;

        public double elapsed;
        public String carType;

        public double lat;
        public double lon;
        public String carState;
        public int isActive;
        public String phone;
        public String snippet;
        public String address;
        public String mileage;
        public String message;
        public float direction;
        public String key;
        public String date;
        public LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // cars placed at their reported position
        public int normalCount=0;

        // cars without a valid serial, report or position
        public int invalidCount=0;
        // cars whose account has expired
        public int expiredCount=0;
        public String carName;
        public String serialNumber="";
        public Long expireTime;

        /**
         * Runs on the UI thread before the background work, so the animation and the route and
         * history list resets happen before any loading starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MapsActivity activity = MapsActivity.this;
            activity.handled = true;
            Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.action_serach_animator);
            // The search animation only starts when the refresh button is visible on screen.
            if (MapsActivity.this.refreshButton.isShown()) {
                MapsActivity.this.refreshButton.startAnimation(animation);
            }
            database = MapsActivity.this.openOrCreateDatabase(AppState.dbName, 0, null);
            // Route and history rows are replaced with new empty lists, so rows from an earlier
            // load never mix with this one.
            carList = new ArrayList<>();
            carNameList = new ArrayList<>();
            // Keeps a self reference for code that runs outside this callback.
            self = this;
            AppState.getRefreshInterval();
        }

        @Override
        public String doInBackground(Boolean... en) {
            try {
                // While a report or follow mode is active, no network or database work is done.
                // The outer finally still clears both row lists.
                if (AppState.getReportEnabled() || followEnabled) {
                    return "2";
                }

                // Only read after the early return, so enabled stays unset in report or follow
                // mode.
                enabled = en[0];

                // Serial loading is started only when no response is cached yet. This task does
                // not wait for it.
                if (AppState.getCarSerialsResponse() == null)
                    helper.loadCarSerialsAsync(MapsActivity.this);

                String JSON_String = AppState.httpGet("MainGetAllTracker/GetTrackers?" + "UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&", MapsActivity.this, false, 3000);
                final JSONArray J_ = new JSONArray(JSON_String);
                for (int J = 0; J < J_.length(); J++) {
                    String TeId = J_.getJSONObject(J).getString("strTEID");
                    String date = J_.getJSONObject(J).getString("nTime");
                    String longitude = J_.getJSONObject(J).getString("dbLon");
                    String latitude = J_.getJSONObject(J).getString("dbLat");
                    String speed = J_.getJSONObject(J).getString("nSpeed");
                    String mileage = J_.getJSONObject(J).getString("nMileage");
                    String carState = J_.getJSONObject(J).getString("nCarState");
                    String direction = J_.getJSONObject(J).getString("nDirection");
                    String TEstate = J_.getJSONObject(J).getString("nTEState");
                    String Alarm = J_.getJSONObject(J).getString("nAlarmState");
                    String GsmSgnal = J_.getJSONObject(J).getString("nGSMSignal");
                    String GPSSignal = J_.getJSONObject(J).getString("nGPSSignal");
                    String Fuel = J_.getJSONObject(J).getString("nFuel");
                    String Temp = J_.getJSONObject(J).getString("nTemp");

                    // Row layout shared by both lists: 0 serial, 1 time, 2 lon, 3 lat, 4 speed, 5
                    // mileage, 6 car state, 7 direction, 8 TE state, 9 alarm, 10 GSM, 11 GPS, 12
                    // fuel, 13 temp. The INSERT statements bind this array positionally, so their
                    // column list must keep the same order and count of 14.
                    carList.add(new String[]{TeId, date, longitude, latitude, speed, mileage, carState, direction, TEstate, Alarm, GsmSgnal, GPSSignal, Fuel, Temp});
                }

                // Alarms are fetched only when a serial list was saved and the alarm service flag
                // is on. That flag counts as on when it was never set.
                if (!serialPrefs.getString("LastSerials", "").equalsIgnoreCase("") && alarmPrefs.getBoolean("AlarmsService", true)) {
                    // Dashes are turned into underscores before URL encoding, the same mapping
                    // used for table names.
                    String serials = URLEncoder.encode(serialPrefs.getString("LastSerials", "0").replace("-", "_"), "UTF-8");

                    String JSON_StringAlarm = AppState.httpGet("ServiceAlarm/GettrackersService?" + "UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serials=" + serials + "&", MapsActivity.this, false, 3000);
                    final JSONArray J_Alarm = new JSONArray(JSON_StringAlarm);
                    for (int J_A = 0; J_A < J_Alarm.length(); J_A++) {
                        String TeId = J_Alarm.getJSONObject(J_A).getString("strTEID");
                        String date = J_Alarm.getJSONObject(J_A).getString("nTime");
                        String longitude = J_Alarm.getJSONObject(J_A).getString("dbLon");
                        String latitude = J_Alarm.getJSONObject(J_A).getString("dbLat");
                        String speed = J_Alarm.getJSONObject(J_A).getString("nSpeed");
                        String mileage = J_Alarm.getJSONObject(J_A).getString("nMileage");
                        String carState = J_Alarm.getJSONObject(J_A).getString("nCarState");
                        String direction = J_Alarm.getJSONObject(J_A).getString("nDirection");
                        String TEstate = J_Alarm.getJSONObject(J_A).getString("nTEState");
                        String Alarm = J_Alarm.getJSONObject(J_A).getString("nAlarmState");
                        String GsmSgnal = J_Alarm.getJSONObject(J_A).getString("nGSMSignal");
                        String GPSSignal = J_Alarm.getJSONObject(J_A).getString("nGPSSignal");
                        String Fuel = J_Alarm.getJSONObject(J_A).getString("nFuel");
                        String Temp = J_Alarm.getJSONObject(J_A).getString("nTemp");

                        carNameList.add(new String[]{TeId, date, longitude, latitude, speed, mileage, carState, direction, TEstate, Alarm, GsmSgnal, GPSSignal, Fuel, Temp});
                    }
                    // The alarm rows go to a separate handle on AppState.dbName. Its transaction
                    // is committed or rolled back on its own, before the position transaction
                    // starts.
                    SQLiteDatabase alarmDatabase = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);

                    alarmDatabase.beginTransaction();
                    try {
                        // Every alarm device table is created before any insert, so the insert
                        // loop below can assume the table exists.
                        for (int J = 0; J < carNameList.size(); J++) {
                            // check if the table exists
                            Cursor cursor = alarmDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"tbl_" + ((String[]) carNameList.get(J))[0].replace("-", "_")});
                            if (cursor.getCount() == 0) {
                                // create table with 0 record
                                String SQL = "CREATE TABLE IF " + " NOT EXISTS " + serialTable(((String[]) carNameList.get(J))[0]) + " (" +
                                        "     ID        INTEGER PRIMARY KEY," +
                                        "    Serial    TEXT    DEFAULT ( 0 )," +
                                        "    Date      TEXT    UNIQUE" +
                                        "                      DEFAULT ( 0 )," +
                                        "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                        "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                        "    direction TEXT    DEFAULT ( 0 )," +
                                        "    Speed     TEXT    DEFAULT ( 0 )," +
                                        "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                        "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                        "    Fuel      TEXT    DEFAULT ( 0 )," +
                                        "    Mileage   TEXT    DEFAULT ( 0 )," +
                                        "    TEMP    TEXT    DEFAULT ( 0 )," +
                                        "    CarState  TEXT    DEFAULT ( 0 )," +
                                        "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                        "    Alarm     TEXT    DEFAULT ( 0 )," +
                                        "    Other     TEXT    DEFAULT ( 0 )" +
                                        " );";
                                try {
                                    alarmDatabase.execSQL(SQL);
                                } catch (Exception ex) {
                                    runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_ServiceCheck" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                    // Cancelling is only attempted while the task is still
                                    // running, so repeated failures in one pass do not cancel it
                                    // twice.
                                    if (self.getStatus() == Status.RUNNING) {
                                        errorFlag = 1;
                                        self.cancel(true);
                                    }
                                }
                            }
                            cursor.close();
                        }
                        for (int J = 0; J < carNameList.size(); J++) {
                            // only insert records whose date is not stored yet
                            String query = "SELECT Date FROM " + serialTable(((String[]) carNameList.get(J))[0]) + " WHERE Date  = ?";
                            Cursor cursor = alarmDatabase.rawQuery(query, new String[]{((String[]) carNameList.get(J))[1]});
                            if (cursor.getCount() == 0) {
                                // Date is UNIQUE in each device table. A second insert of the same
                                // time would throw, so the SELECT above filters out times that are
                                // already stored.
                                String SQL2 = "INSERT INTO " + serialTable(((String[]) carNameList.get(J))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                try {
                                    alarmDatabase.execSQL(SQL2, (String[]) carNameList.get(J));
                                } catch (Exception ex) {
                                    runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                    if (self.getStatus() == Status.RUNNING) {
                                        errorFlag = 1;
                                        self.cancel(true);
                                    }
                                }
                            }
                            cursor.close();
                        }

                        // Commits the alarm inserts. Any exception that reaches the catch below
                        // leaves them rolled back by endTransaction.
                        alarmDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.getStackTrace();
                        if (self.getStatus() == Status.RUNNING) {
                            errorFlag = 1;
                            self.cancel(true);
                        }
                    } finally {
                        alarmDatabase.endTransaction();
                        alarmDatabase.close();
                    }

                    try {
                        // Notification is skipped when the alarm response held no rows. A failure
                        // here does not undo the alarm rows already committed.
                        if (carNameList.size() > 0)
                            new AlarmNotifier().notifyAlarms(carNameList, MapsActivity.this);
                    } catch (Exception ex) {
                        runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "MA_Ch " + ex.getMessage(), Toast.LENGTH_SHORT).show());
                        if (self.getStatus() == Status.RUNNING) {
                            errorFlag = 1;
                            self.cancel(true);
                        }
                    }
                }

                // database must already be open before the task runs; this method never opens it.
                database.beginTransaction();
                try {
                    // Updates the latest position per serial in the car table. A serial with no
                    // matching row updates nothing, without an error.
                    for (int J = 0; J < carList.size(); J++) {
                        String UQ = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,CarState = ?,Direction = ?,Mileage = ?,Speed = ?,TEState = ?,Fuel = ?,Temp = ? WHERE Serial = ?";
                        // Values are reordered from the row layout to match the SET clause. Lat is
                        // index 3 and Lon is index 2. The serial at index 0 goes last, for WHERE.
                        Object[] values = {
                                ((String[]) carList.get(J))[3],
                                ((String[]) carList.get(J))[2],
                                ((String[]) carList.get(J))[1],
                                ((String[]) carList.get(J))[9],
                                ((String[]) carList.get(J))[6],
                                ((String[]) carList.get(J))[7],
                                ((String[]) carList.get(J))[5],
                                ((String[]) carList.get(J))[4],
                                ((String[]) carList.get(J))[8],
                                ((String[]) carList.get(J))[12],
                                ((String[]) carList.get(J))[13],
                                ((String[]) carList.get(J))[0]};
                        try {
                            database.execSQL(UQ, values);
                        } catch (Exception ex) {
                            runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                            if (self.getStatus() == Status.RUNNING) {
                                errorFlag = 1;
                                self.cancel(true);
                            }
                        }
                    }
                    // Tables are created for all devices before the insert loop, as in the alarm
                    // path above.
                    for (int J = 0; J < carList.size(); J++) {
                        // check if the table exists
                        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"tbl_" + ((String[]) carList.get(J))[0].replace("-", "_")});
                        if (cursor.getCount() == 0) {
                            // create table with 0 record
                            String SQL = "CREATE TABLE IF " + " NOT EXISTS " + serialTable(((String[]) carList.get(J))[0]) + " (" +
                                    "     ID        INTEGER PRIMARY KEY," +
                                    "    Serial    TEXT    DEFAULT ( 0 )," +
                                    "    Date      TEXT    UNIQUE" +
                                    "                      DEFAULT ( 0 )," +
                                    "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                    "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                    "    direction TEXT    DEFAULT ( 0 )," +
                                    "    Speed     TEXT    DEFAULT ( 0 )," +
                                    "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                    "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                    "    Fuel      TEXT    DEFAULT ( 0 )," +
                                    "    Mileage   TEXT    DEFAULT ( 0 )," +
                                    "    TEMP    TEXT    DEFAULT ( 0 )," +
                                    "    CarState  TEXT    DEFAULT ( 0 )," +
                                    "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                    "    Alarm     TEXT    DEFAULT ( 0 )," +
                                    "    Other     TEXT    DEFAULT ( 0 )" +
                                    " );";
                            try {
                                database.execSQL(SQL);
                            } catch (Exception ex) {
                                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_Loggin" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                if (self.getStatus() == Status.RUNNING) {
                                    errorFlag = 1;
                                    self.cancel(true);
                                }
                            }
                        }
                        // The cursor is closed whether or not the table had to be created.
                        cursor.close();
                    }
                    for (int J = 0; J < carList.size(); J++) {
                        // only insert records whose date is not stored yet
                        String query = "SELECT Date FROM " + serialTable(((String[]) carList.get(J))[0]) + " WHERE Date  = ?";
                        Cursor cursor = database.rawQuery(query, new String[]{((String[]) carList.get(J))[1]});
                        if (cursor.getCount() == 0) {
                            // Same positional binding as the alarm insert. Other is always stored
                            // as an empty string.
                            String SQL2 = "INSERT INTO " + serialTable(((String[]) carList.get(J))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            try {
                                database.execSQL(SQL2, (String[]) carList.get(J));
                            } catch (Exception ex) {
                                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                errorFlag = 1;
                                this.cancel(true);
                                // Returning here skips setTransactionSuccessful. The finally
                                // block's endTransaction therefore rolls back every update and
                                // insert made in this run. The outer finally still clears both row
                                // lists.
                                return "err";
                            }
                        }
                        cursor.close();
                    }
                    // Only reached when no statement threw out of the loops. Errors caught per
                    // statement inside the loops still let the transaction commit.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // the transaction is rolled back by endTransaction below
                } finally {
                    database.endTransaction();
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
                // Any failure marks errorFlag and cancels the task. The returned value is then
                // delivered to onCancelled rather than onPostExecute.
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } catch (java.lang.RuntimeException ex) {
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } catch (Exception ex) {
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } finally {
                // The row lists are filled with add on each run, so clearing them here stops rows
                // from piling up across refreshes. This also runs after the early return and after
                // failures.
                carList = null;
                carNameList = null;
            }
            return "2";
        }

        /**
         * The background step returns nothing, so all the database reading and map drawing run
         * here, on the UI thread, where map objects may be touched.
         */
        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // Everything drawn by an earlier run is removed first, so each refresh starts from an
            // empty map instead of stacking duplicate markers and lines.
            try {
                if (routeLine2!=null)routeLine2.remove();
                if(routeLine!=null && polylines.size()>0){
                    for (int polyCount = 0; polyCount < polylines.size(); polyCount++) {
                        polylines.get(polyCount).remove();
                    }
                }
                if(carMarkers!=null&&carMarkers.size()>0){

                    for (int i = 0; i < carMarkers.size(); i++) {
                        carMarkers.get(i).remove();
                    }

                }
                // Until a car is chosen again, the shared last location is cleared and the speed
                // and heading texts show a "processing" placeholder.
                helper.setLastLocation(null);
                helper.setSpeed("در حال پردازش...");
                helper.setAddress("در حال پردازش...");
                if(carMarker2!=null&&carMarkers2.size()>0){
                    for (int i = 0; i < carMarkers2.size(); i++) {
                        carMarkers2.get(i).remove();
                    }
                    carMarkers2.clear();
                }
                if (endMarker!=null){
                    endMarker.remove();
                    endMarker=null;
                }
                if(markers.size()>0){
                    for (int iep = 0; iep < markers.size(); iep++) {
                        markers.get(iep).remove();
                    }
                    markers.clear();
                }

                // Column positions are read by index below, so this list and the getString indexes
                // must change together. Speed is read into key, AlarmState into address, TEState
                // into phone, and IsValid303Serial into message.
                String selectQuery = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM " + AppState.carTableName+" WHERE UserName = ?"   ;
                // Only cars saved under the current user name are read. A missing name falls back
                // to "demo", which also turns off the expiry check further down.
                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(userPrefs.getString("UserName","demo"))});
                if (cursor.moveToFirst()) {
                    do {
                        carName=cursor.getString(0);
                        serialNumber=cursor.getString(1);
                        // A value that does not parse as a number throws NumberFormatException,
                        // which is an IllegalArgumentException. The first catch below takes it,
                        // and the remaining rows are not drawn.
                        lat = Double.parseDouble(cursor.getString(2));
                        lon = Double.parseDouble(cursor.getString(3));
                        date=String.valueOf(cursor.getString(4));
                        key=cursor.getString(5);
                        direction = Float.parseFloat(cursor.getString(6));
                        mileage = cursor.getString(7);
                        address = cursor.getString(8);
                        carState = cursor.getString(9);
                        phone=cursor.getString(10);
                        carType=helper.detectDeviceModel(cursor.getString(12),serialNumber)[0];
                        isActive=Integer.parseInt(cursor.getString(17));
                        expireTime=Long.valueOf(cursor.getString(18));
                        message=cursor.getString(19);
                        // Icon rules are applied in order, and each later rule overrides an
                        // earlier one. Ignition gives blue or dark, a speed of 5 or more gives
                        // green, any alarm code other than "0" gives red, and a stale, inactive or
                        // zero-position car always ends up as carout.
                        int draw = R.mipmap.carout;
                        String exptime="ExpireTime"+expireTime+"";
                        // Both this value and the stored report date are in seconds. For example,
                        // a report 90000 seconds old is past the 86400 second limit, so the car is
                        // drawn as carout.
                        long currentTimestamp = Calendar.getInstance().getTimeInMillis()/1000;
                        String lastPosition=helper.describeIgnition(carState);
                        if(lastPosition.equalsIgnoreCase("خودرو روشن")){
                            draw=R.mipmap.carblue;
                        }
                        else {
                            draw=R.mipmap.cardark;
                        }
                        if(Integer.parseInt(key)>=5){
                            draw=R.mipmap.cargreen;
                        }
                        if(!address.equals("0")){
                            draw=R.mipmap.carred;
                        }

                        if(currentTimestamp-Long.parseLong(date)>86400L ||date=="0" ||isActive==0||(lat ==0&&lon==0)){ //24*60*60=86400
                            draw=R.mipmap.carout;
                        }

                        // Only one category applies to each car, checked in this order: serial not
                        // allowed, account expired, no report ever, no position yet, and finally a
                        // normal car. Each of the first four is placed at 0,0 with an explanatory
                        // snippet and is left out of the camera bounds.
                        if(message.equalsIgnoreCase("0")){
                            invalidCount++;
                            String serialcount=invalidCount+"";
                            snippet="سریال این ردیاب در لیست سریال های مجاز این شرکت وجود ندارد.";
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(0, 0))
                                    .rotation(0)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                        }
                        else if(isExpired(expireTime) && !userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")){
                            expiredCount++;
                            String serialcount=expiredCount+"";
                            snippet="این دستگاه بدلیل منقضی شدن اعتبار قابل ردیابی نیست.\nتاریخ انقضاء: "+helper.formatTimestamp(expireTime)+"\n جهت برقراری ردیابی مجدد اقدام به تمدید اکانت خود نمایید.";
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(0, 0))
                                    .rotation(0)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                        }
                        else if(date.equalsIgnoreCase("0")){
                            invalidCount++;
                            String serialcount=invalidCount+"";
                            snippet="هیچ گزارشی از ردیاب به سرورهای شرکت ارسال نشده است.";
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(0, 0))
                                    .rotation(0)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                        }
                        else if(lat ==0&&lon==0){
                            invalidCount++;
                            String serialcount=invalidCount+"";
                            snippet="ارتباط با دستگاه برقرار شد. منتظر دریافت اطلاعات موقعیت از ردیاب";
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(0, 0))
                                    .rotation(0)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                        }
                        else {
                            // A normal car is the only case counted in normalCount, placed at its
                            // real position and rotated to its reported direction.
                            String mileageText = helper.trimLastThree(mileage);
                            String carpayam = helper.describeStatusCode(address);
                            String reportTime=helper.formatTimestamp(Long.parseLong(date));
                            normalCount++;
                            String serialcount=normalCount+"";
                            // For these device types the snippet shows battery charge in place of
                            // the ignition line. A zero battery value hides the charge line. A
                            // value containing "20" adds a low-battery warning, either after the
                            // alarm text or as the warning itself.
                            if(carType.equalsIgnoreCase("WT5")|| carType.equalsIgnoreCase("AS4")||carType.equalsIgnoreCase("AS5")|| carType.equalsIgnoreCase("AS3") ||carType.equalsIgnoreCase("C108")) {
                                // devices that report their battery charge
                                String exactBat=helper.mapToPercent(phone);
                                snippet="زمان گزارش: " + reportTime;
                                if(!exactBat.equals("0")){
                                    snippet += "\n" + "شارژ باطری: " + exactBat;
                                }
                                snippet += "\n" + "سرعت: " + key +" کیلومتردرساعت";
                                snippet += "\n" + "کارکرد: " +mileageText+ "کیلومتر";
                                if(!address.equals("0")){
                                    snippet += "\n" + "اخطار: " + carpayam;
                                    if(!exactBat.equals("0") && exactBat.contains("20")){
                                        snippet += "\n" + "هشدار کاهش شارژ باطری";
                                    }
                                }
                                else if(!exactBat.equals("0") && exactBat.contains("20")){
                                    snippet += "\n" + "اخطار: " + "هشدار کاهش شارژ باطری";
                                }
                            }
                            else {
                                snippet="زمان گزارش: " + reportTime;
                                snippet += "\n" + "سرعت: " + key +" کیلومتردرساعت";
                                snippet += "\n" + "کارکرد: " +mileageText+ "کیلومتر";
                                snippet += "\n" + "وضعیت: " + lastPosition;
                                if(!address.equals("0")){
                                    snippet += "\n" + "اخطار: " + carpayam;
                                }
                            }
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(lat, lon))
                                    .rotation(direction)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                            // Only positioned cars feed the bounds, so the camera frames real
                            // locations and ignores the 0,0 placeholders.
                            builder.include(carMarker2.getPosition());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The three counts are handed to the shared state after the loop, so they cover
                // every row read in this run.
                helper.setActiveCarCount(normalCount);
                helper.setUnsentCount(invalidCount);
                helper.setGeoFenceRadius(expiredCount);
                // If no car had a real position, build() throws IllegalStateException. That
                // exception is caught below, so the camera is not moved and the search step is
                // skipped, while the finally block still runs.
                bounds = builder.build();
                // The 95 pixel padding keeps markers at the frame edge from being cut off.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 95);
                getMap(MapsActivity.this).setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The camera fits all cars only when this is not the initial load or when
                        // all cars were requested. The flag is then reset, so later refreshes do
                        // not keep pulling the view away from the user.
                        if(!initialLoad || allCarsSelected){
                            getMap(MapsActivity.this).animateCamera(cu);
                            allCarsSelected = false;
                        }
                    }
                });

                // With a non-empty search text, the first marker whose title matches it, ignoring
                // case, is sent to tracking at its current position.
                if(carMarkers2.size()>0&&!AppState.getSearchQuery().equalsIgnoreCase("")){
                    for(int i=0;i<carMarkers2.size();i++){
                        Marker singleMarker=carMarkers2.get(i);
                        if(singleMarker.getTitle().equalsIgnoreCase(AppState.getSearchQuery())){
                            addTrackingMarkerInternal("GetAddressCar", null, null, null, null,singleMarker,singleMarker.getPosition().latitude,singleMarker.getPosition().longitude);
                            break;
                        }
                    }
                }
                // Following a single car is turned off after every full redraw.
                followEnabled=false;
            }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException IllegalArgumentException) {
                String log = "IllegalArgumentException>>E_ "+IllegalArgumentException.getMessage()+"";
            }catch (RuntimeException RuntimeExceptionGetAllinGet) {
                String log = "RuntimeExceptionGetAllinGet>>E_ "+RuntimeExceptionGetAllinGet.getMessage()+"";
            }catch (Exception E_GetAllTracker) {
                String log = "E_GetAllTracker>>"+E_GetAllTracker.getMessage()+"";
                Toast.makeText(MapsActivity.instance,"E_GetAllTracker"+E_GetAllTracker.getMessage(), Toast.LENGTH_SHORT).show();
            }finally {
                if (database.isOpen()) database.close();
                if (refreshButton!=null && refreshButton.isShown()){
                    refreshButton.setAnimation(null);
                }
                // An already running timer is cancelled before a new one starts, so only one
                // countdown drives the refreshes.
                if(timerRunning && refreshTimer !=null) refreshTimer.cancel();
                final int sec = AppState.getRefreshInterval();
                applyLayout(sec);
                timerRunning=true;

            }
        }

        @Override
        public void onCancelled(String result) {
            try {
                if (database.isOpen())
                    database.close();
            } catch (Exception e) {
                // a failed close does not stop the reset below
            } finally {
                // Only a result of "10" skips the reset. For every other result, the refresh timer
                // is restarted with the configured interval and the refresh button's animation is
                // stopped.
                if (!result.equals("10")) {
                    // Any pending countdown is cancelled first, so a second timer is not left
                    // running beside the new one.
                    if (refreshTimer != null) refreshTimer.cancel();
                    applyLayout(AppState.getRefreshInterval());
                    timerRunning = true;

                    // The animation is cleared only while the button is on screen.
                    if (refreshButton != null && refreshButton.isShown()) {
                        refreshButton.setAnimation(null);
                    }
                }
            }
        }
    }

    // Quoted per-device table name for a tracker serial.
    private static String serialTable(String serial) {
        // Builds a double-quoted identifier, so a serial can never end the name early. Dashes
        // become underscores and embedded quotes are doubled. For example AB-12 becomes
        // "tbl_AB_12", and A"B becomes "tbl_A""B". The sqlite_master checks search for the
        // unquoted form, tbl_ plus the serial with dashes replaced, which is the same stored name.
        return "\"tbl_" + serial.replace("-", "_").replace("\"", "\"\"") + "\"";
    }

    /**
     * Fetches an address for a given marker and writes it into that marker's title, and into
     * endMarker's title when endMarker has a snippet.
     */
    public class MarkerAddressTask extends AsyncTask<Object, Void, String> {

        public String address = "";
        public MarkerAddressTask task;
        public Marker marker;
        public double lat;
        public double lng;

        public MarkerAddressTask() {
        }

        @Override
        public String doInBackground(Object... params) {
            try {
                marker = (Marker) params[0];
                lat = (double) params[1];
                lng = (double) params[2];
                address = AddressResolver.getAddressLine(AddressResolver.getAddresses(lat, lng));
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        /**
         * The self reference lets the anonymous timer below check and cancel this task.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty reply is turned into the "Error" sentinel, which blocks every title
                // update below while helper still receives it.
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setAddress(result);

                // endMarker is only relabelled when it exists and already has a snippet.
                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        setMarkerLabel(endMarker, "آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }
                if (!result.equals("Error"))
                    setMarkerLabel(marker, "آدرس: " + result);
                System.out.println("" + marker.getTitle());

            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same lookup as MarkerAddressTask, except that endMarker receives the address in its snippet
     * instead of its title.
     */
    public class MarkerSnippetAddressTask extends AsyncTask<Object, Void, String> {

        public String address = "";
        public MarkerSnippetAddressTask task;
        public Marker marker;
        public double lat;
        public double lng;

        public MarkerSnippetAddressTask() {
        }

        @Override
        public String doInBackground(Object... params) {
            try {
                marker = (Marker) params[0];
                lat = (double) params[1];
                lng = (double) params[2];
                address = AddressResolver.getAddressLine(AddressResolver.getAddresses(lat, lng));
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setAddress(result);

                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        endMarker.setSnippet("آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }
                if (!result.equals("Error"))
                    setMarkerLabel(marker, "آدرس: " + result);
                System.out.println("" + marker.getTitle());

            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class MainMarkerAddressTask extends AsyncTask<Void, Void, String> {

        /**
         * Looks up the address for the main pin and writes it only onto endMarker; unlike the
         * other lookups it takes no parameters and reads its coordinates from AppState.
         */
        public String address = "";
        public MainMarkerAddressTask task;

        public MainMarkerAddressTask() {
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                address = AddressResolver.getAddressLine(AddressResolver.getAddresses(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
            } catch (Exception e) {
                System.out.println("E_GetMainMarker>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_GetMainMarker" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        @Override
        public void onCancelled(String result) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(true);
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setAddress(result);

                if (endMarker != null && endMarker.getSnippet() != null) {
                    if (!result.equals("Error"))
                        setMarkerLabel(endMarker, "آدرس: " + result);
                    System.out.println("" + endMarker.getTitle());
                    System.out.println("" + endMarker.getSnippet());
                    System.out.println("" + result);
                }

            } catch (Exception e) {
                System.out.println("E_GetMainMarker>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_GetMainMarker" + e.getMessage(), Toast.LENGTH_SHORT).show();
                // On a failure while showing the result the task marks itself cancelled, so a
                // later getStatus check or isCancelled call sees it as abandoned.
                this.cancel(true);
            }
        }
    }

    /**
     * Resolves the address of the selected car and puts it on the car marker whose title equals
     * the session token, falling back to endMarker for the info window.
     */
    public class SelectedCarAddressTask extends AsyncTask<Double, Void, String> {

        public String address = "";
        public SelectedCarAddressTask task;
        /**
         * Decided on the UI thread in onPreExecute; when it stays false, doInBackground does no
         * network call and returns the empty address.
         */
        public Boolean shouldFetch = false;
        /**
         * Cleared whenever a matching car marker handled the info window, so endMarker is only
         * shown when no car marker did.
         */
        public Boolean showInfo = true;
        public Marker listMarker;

        public SelectedCarAddressTask() {
        }

        /**
         * params[0] is the latitude and params[1] the longitude; fewer than two values ends in the
         * ArrayIndexOutOfBoundsException branch with an empty address.
         */
        @Override
        public String doInBackground(Double... params) {
            try {
                if (shouldFetch) {
                    address = AddressResolver.getAddressLine(AddressResolver.getAddresses(params[0], params[1]));
                    System.out.println("GetAddressJson.getLoc--> " + address);
                }
            } catch (IllegalArgumentException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (IllegalStateException ex) {
                System.out.println("IllegalArgumentException>>E_ " + ex.getMessage() + "");
            } catch (RuntimeException e) {
                System.out.println("RuntimeExceptionAnotherAddress>>E_ " + e.getMessage() + "");
            } catch (Exception e) {
                System.out.println("E_AnotherAddress>>E_ " + e.getMessage() + "");
                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_AnotherAddress" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return address;
        }

        /**
         * Reached instead of onPostExecute when the timer cancels the task; because it cancels
         * with false, the lookup runs to completion and its result arrives here.
         */
        @Override
        public void onCancelled(String result) {
            try {
                // The literal "10" is handled like a missing result, and no marker is touched.
                if (result != null && !result.equals("10")) {
                    if (carMarker2 != null) {
                        for (int i = 0; i < carMarkers2.size(); i++) {
                            listMarker = carMarkers2.get(i);
                            if (listMarker.getTitle().equalsIgnoreCase(AppState.getCarName())) {
                                if (listMarker.getSnippet() != null && listMarker.getSnippet().contains("درحال جستجو...")) {
                                    // Replies of eight characters or fewer are treated as a failed
                                    // lookup, and the searching placeholder becomes the address
                                    // error text instead.
                                    if (result.length() > 8) {
                                        listMarker.setSnippet(listMarker.getSnippet().replace("درحال جستجو...", result));
                                    } else {
                                        listMarker.setSnippet(listMarker.getSnippet().replace("درحال جستجو...", "خطا در آدرس"));
                                    }
                                }
                                // Google Maps draws an info window as a snapshot, so an already
                                // open one is hidden and shown again to redraw the changed
                                // snippet.
                                if (AppState.getGpsActive() && !listMarker.isInfoWindowShown()) {
                                    listMarker.showInfoWindow();
                                    showInfo = false;
                                } else if (AppState.getGpsActive()) {
                                    listMarker.hideInfoWindow();
                                    listMarker.showInfoWindow();
                                    showInfo = false;
                                }
                            }
                        }
                    }
                    // Only when no car marker matched does endMarker get its info window opened or
                    // redrawn.
                    if (AppState.getGpsActive() && showInfo)
                        if (!endMarker.isInfoWindowShown()) {
                            endMarker.showInfoWindow();
                        } else {
                            endMarker.hideInfoWindow();
                            endMarker.showInfoWindow();
                        }
                }
            } catch (Exception e) {
                System.out.println("GetAnotherNewSelectedCarAddress>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "GetAnotherNewSelectedCarAddress " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            task = this;
            // The loop over carMarkers2 runs only once carMarker2 has been set.
            if (carMarker2 != null) {
                for (int i = 0; i < carMarkers2.size(); i++) {
                    listMarker = carMarkers2.get(i);
                    System.out.println(listMarker.getTitle() + "");
                    // A fetch is needed only for the session's own marker, while logged in, with a
                    // non-null snippet that has no address yet, and with a signal level other than
                    // zero.
                    if (listMarker.getTitle().equalsIgnoreCase(AppState.getCarName()) && !(listMarker.getSnippet() == null || listMarker.getSnippet().contains("آدرس:") || AppState.getSignalLevel() == 0) && AppState.getLoggedIn()) {
                        shouldFetch = true;
                    }
                }
            }
            // Cancels the lookup if it is still running after about two seconds.
            new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(false);
                    }
                }

            }.start();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty address is turned into the "Error" sentinel; every later check compares
                // against that word, and helper still receives it.
                if (result.equals("")) {
                    result = "Error";
                }
                MapsActivity.this.helper.setAddress(result);
                if (carMarker2 != null) {
                    for (int i = 0; i < carMarkers2.size(); i++) {
                        listMarker = carMarkers2.get(i);
                        if (listMarker.getTitle().equalsIgnoreCase(AppState.getCarName())) {
                            // Markers without a snippet and failed lookups keep their title, yet
                            // showInfo is cleared for any matching marker.
                            if (listMarker.getSnippet() != null && !result.equals("Error"))
                                setMarkerLabel(listMarker, "آدرس: " + result);
                            System.out.println(listMarker.getTitle() + "");
                            showInfo = false;
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("E_AnotherSelect>>E_ " + e.getMessage() + "");
                Toast.makeText(MapsActivity.instance, "E_AnotherSelect" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static String quotedTableName(String serial) {
        // Dashes become underscores and embedded double quotes are doubled, so the serial can sit
        // inside a quoted SQLite identifier. For example, serial A-1"x gives "tbl_A_1""x". The
        // sqlite_master lookups build the bare name with only the dash replacement, so the two
        // name forms match only while a serial contains no double quote.
        return "\"tbl_" + serial.replace("-", "_").replace("\"", "\"\"") + "\"";
    }

    /**
     * Reads the stored tracker rows for the current user and redraws the map from them.
     * onPostExecute runs on the UI thread, so all map and marker calls here happen on that thread.
     */
    public class SearchTask extends AsyncTask<Boolean, Void, String> {
        public String driverName;
        public String deviceId;
        public String city;
        public String mobile;
        public int activeFlag;
        public int isActive;
        public Long endTime;
        public Long expireTime;
        public SearchTask nextTask;
        public SQLiteDatabase database;
        public String alarmState;
        public double startLatitude;
        public double startLongitude;
        public double endLatitude;
        public double endLongitude;
        public String carState;
        public String aCheckExpired;
        public String direction;
        public String speed;
        public String postalCode;
        public String ignition;
        public String ownerAddress;
        public String carName;
        public String carName2;
        public String carModel;
        public String date;
        public String alarmStateText;
        public String carStateText;
        public String message;
        public String dateText;
        public String label;
        public String note;
        public String statusText;
        public String remark;
        public float heading = 0f;
        public float lastHeading = 0f;
        public String emptyText = "";
        public int expiredCount = 0;
        public int errorCount = 0;
        public int cancelRequested = 0;
        public int activeCount = 0;
        public boolean flag;
        public SQLiteDatabase db;
        public double latitude, longitude, amount;
        public int errorCode = 0;
        public String teState;
        public float direction2 = 0;
        public String ownCarName, ownDate, ownSpeed, ownMileage, ownAlarmState, ownCarState, ownTeState,
                ownMobile, ownNteType, ownerName, ownerTel;
        public int ownActiveFlag;
        public Long ownExpireTime;

        public SearchTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Both lists are cleared before a new search starts, so rows from a previous search
            // are not shown while this one is still running.
            carList = new ArrayList();
            carNameList = new ArrayList();

            Animation myFadeInAnimation = AnimationUtils.loadAnimation
                    (MapsActivity.this.getApplicationContext(), ir.ralvovio.golestanict.ralvovio.R.anim.action_serach_animator);
            // The animation only starts when the button is actually visible; starting it on a
            // hidden view would have no visible effect.
            if (refreshButton.isShown()) {

                refreshButton.startAnimation(myFadeInAnimation);
            }
            // Opened in private mode on the main thread before any background work runs, so the
            // task's work can read the same database handle; closing it is left to whoever uses
            // the field.
            database = openOrCreateDatabase(
                    AppState.dbName, android.content.Context.MODE_PRIVATE,
                    null);
            // The task stores a reference to itself, so anything holding the task can later reach
            // the same instance.
            nextTask = this;
            AppState.getRefreshInterval();
        }

        @Override
        public String doInBackground(Boolean... flag) {
            try {
                this.flag = flag[0].booleanValue();
                // When following is enabled, no network or database work is done and "5" is
                // returned at once.
                if (followEnabled.booleanValue()) return "5";
                // The serials load only starts when no response is cached yet, and this method
                // does not wait for it to finish.
                if (AppState.getCarSerialsResponse() == null) {
                    helper.loadCarSerialsAsync(MapsActivity.this);
                }
                // Missing credentials fall back to "demo". Both values are URL-encoded before
                // being placed in the query string.
                String apiResponse1 = AppState.httpGet("MainGetAllTracker/GetTrackers?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&", MapsActivity.this, false, 3000);
                JSONArray trackerArray = new JSONArray(apiResponse1);
                for (int i = 0; i < trackerArray.length(); i++) {

                    String serial = trackerArray.getJSONObject(i).getString("strTEID");
                    String date = trackerArray.getJSONObject(i).getString("nTime");
                    String lon = trackerArray.getJSONObject(i).getString("dbLon");
                    String lat = trackerArray.getJSONObject(i).getString("dbLat");
                    String speed = trackerArray.getJSONObject(i).getString("nSpeed");
                    String mileage = trackerArray.getJSONObject(i).getString("nMileage");
                    String carState = trackerArray.getJSONObject(i).getString("nCarState");
                    String direction = trackerArray.getJSONObject(i).getString("nDirection");
                    String nteState = trackerArray.getJSONObject(i).getString("nTEState");
                    String alarmState = trackerArray.getJSONObject(i).getString("nAlarmState");
                    String gsmSignal = trackerArray.getJSONObject(i).getString("nGSMSignal");
                    String gpsSignal = trackerArray.getJSONObject(i).getString("nGPSSignal");
                    String fuel = trackerArray.getJSONObject(i).getString("nFuel");
                    String temp = trackerArray.getJSONObject(i).getString("nTemp");
                    carList.add(new String[]{serial, date, lon, lat, speed, mileage, carState, direction, nteState, alarmState, gsmSignal, gpsSignal, fuel, temp});
                }
                // Alarm rows are fetched only when a non-empty LastSerials value is stored and the
                // alarm service setting is on, which it is by default.
                if (!serialPrefs.getString("LastSerials", "").equalsIgnoreCase("") && alarmPrefs.getBoolean("AlarmsService", true)) {
                    // Dashes are mapped to underscores before sending, matching the form used in
                    // the table names.
                    String serialsString = serialPrefs.getString("LastSerials", "0").replace("-", "_");
                    String urlSerials = URLEncoder.encode(serialsString, "utf-8");
                    String apiResponse2 = AppState.httpGet("ServiceAlarm/GettrackersService?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serials=" + urlSerials + "&", MapsActivity.this, false, 3000);
                    JSONArray serviceArray = new JSONArray(apiResponse2);
                    for (int i = 0; i < serviceArray.length(); i++) {
                        String serial = serviceArray.getJSONObject(i).getString("strTEID");
                        String date = serviceArray.getJSONObject(i).getString("nTime");
                        String lon = serviceArray.getJSONObject(i).getString("dbLon");
                        String lat = serviceArray.getJSONObject(i).getString("dbLat");
                        String speed = serviceArray.getJSONObject(i).getString("nSpeed");
                        String mileage = serviceArray.getJSONObject(i).getString("nMileage");
                        String carState = serviceArray.getJSONObject(i).getString("nCarState");
                        String direction = serviceArray.getJSONObject(i).getString("nDirection");
                        String nteState = serviceArray.getJSONObject(i).getString("nTEState");
                        String alarmState = serviceArray.getJSONObject(i).getString("nAlarmState");
                        String gsmSignal = serviceArray.getJSONObject(i).getString("nGSMSignal");
                        String gpsSignal = serviceArray.getJSONObject(i).getString("nGPSSignal");
                        String fuel = serviceArray.getJSONObject(i).getString("nFuel");
                        String temp = serviceArray.getJSONObject(i).getString("nTemp");
                        carNameList.add(new String[]{serial, date, lon, lat, speed, mileage, carState, direction, nteState, alarmState, gsmSignal, gpsSignal, fuel, temp});
                    }
                    SQLiteDatabase database = MapsActivity.this.openOrCreateDatabase(AppState.dbName, 0, null);
                    database.beginTransaction();
                    try {
                        // A failure while storing alarm rows only skips the rest of this transaction
                        try {
                            for (int i2 = 0; i2 < carNameList.size(); i2++) {
                                String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                                Cursor cursor = database.rawQuery(query, new String[]{"tbl_" + ((String[]) carNameList.get(i2))[0].replace("-", "_")});
                                // A table is only created when sqlite_master reports none under
                                // the bare name.
                                if (cursor.getCount() == 0) {
                                    String createServiceQuery = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(((String[]) carNameList.get(i2))[0]) + " " +
                                            "(     ID        INTEGER PRIMARY KEY," +
                                            "    Serial    TEXT    DEFAULT ( 0 )," +
                                            "    Date      TEXT    UNIQUE" +
                                            "                      DEFAULT ( 0 )," +
                                            "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                            "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                            "    direction TEXT    DEFAULT ( 0 )," +
                                            "    Speed     TEXT    DEFAULT ( 0 )," +
                                            "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                            "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                            "    Fuel      TEXT    DEFAULT ( 0 )," +
                                            "    Mileage   TEXT    DEFAULT ( 0 )," +
                                            "    TEMP    TEXT    DEFAULT ( 0 )," +
                                            "    CarState  TEXT    DEFAULT ( 0 )," +
                                            "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                            "    Alarm     TEXT    DEFAULT ( 0 )," +
                                            "    Other     TEXT    DEFAULT ( 0 ) );";

                                    try {
                                        database.execSQL(createServiceQuery);
                                    } catch (Exception e) {
                                        runOnUiThread(() -> Toast.makeText(instance, "E_ServiceCheck" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                        // A failed create cancels the chained task only while it
                                        // is running, and errorCode is set to 1 only in that case.
                                        if (nextTask.getStatus() == Status.RUNNING) {
                                            nextTask.cancel(true);
                                            errorCode = 1;
                                        }
                                    }
                                }
                                cursor.close();
                            }
                            for (int i2 = 0; i2 < carNameList.size(); i2++) {
                                String query = "SELECT Date FROM " + quotedTableName(((String[]) carNameList.get(i2))[0]) + " WHERE Date  = ?";
                                Cursor cursor = database.rawQuery(query, new String[]{((String[]) carNameList.get(i2))[1]});
                                // The lookup by Date avoids inserting a duplicate timestamp. Date
                                // is also declared UNIQUE, so a duplicate that got past this check
                                // would still fail in execSQL.
                                if (cursor.getCount() == 0) {
                                    // The fourteen placeholders bind the row array in stored
                                    // order, so the column list has to keep the index order of the
                                    // JSON fields read above. Other is always written as an empty
                                    // string.
                                    String insertServiceQuery = "INSERT INTO " + quotedTableName(((String[]) carNameList.get(i2))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    String[] insertServiceArgs = (String[]) carNameList.get(i2);
                                    try {
                                        database.execSQL(insertServiceQuery, insertServiceArgs);
                                    } catch (Exception e) {
                                        runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                    }
                                }
                                cursor.close();
                            }
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } finally {
                        database.endTransaction();
                        database.close();
                    }
                    try {
                        // Notification is skipped when the service call returned no rows. A
                        // failure while notifying does not stop the route update below.
                        if (carNameList.size() > 0) {
                            new AlarmNotifier().notifyAlarms(carNameList, MapsActivity.this);
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(instance, "MA_Ch" + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }
                // This handle is kept in the field so that onCancelled can close it.
                db = MapsActivity.this.openOrCreateDatabase(AppState.dbName, 0, null);
                db.beginTransaction();
                try {
                    // Each fetched tracker's latest fix overwrites its row in the car table,
                    // matched by Serial. Trackers with no row there are left unchanged.
                    for (int i2 = 0; i2 < carList.size(); i2++) {
                        String[] row = (String[]) carList.get(i2);
                        String query = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,CarState = ?,Direction = ?,Mileage = ?,Speed = ?,TEState = ?,Fuel = ?,Temp = ? WHERE Serial = ?";
                        // The order of these arguments must follow the placeholders in the SET
                        // clause, not the order of the row array. Row indices are 0 serial, 1
                        // date, 2 lon, 3 lat, 4 speed, 5 mileage, 6 carState, 7 direction, 8
                        // nteState, 9 alarmState, 10 gsm, 11 gps, 12 fuel and 13 temp. Serial
                        // comes last because it binds the WHERE clause.
                        String[] updateArgs = new String[]{row[3], row[2], row[1], row[9], row[6], row[7], row[5], row[4], row[8], row[12], row[13], row[0]};
                        try {
                            db.execSQL(query, updateArgs);
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                            if (nextTask.getStatus() == Status.RUNNING) {
                                nextTask.cancel(true);
                                errorCode = 1;
                            }
                        }
                    }

                    // Per-serial history tables are created on first sight, in the same
                    // transaction as the updates, so a rollback undoes both.
                    for (int i2 = 0; i2 < carList.size(); i2++) {
                        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor cursor = db.rawQuery(query, new String[]{"tbl_" + ((String[]) carList.get(i2))[0].replace("-", "_")});
                        if (cursor.getCount() == 0) {
                            String createQuery = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(((String[]) carList.get(i2))[0]) + " " +
                                    "(     ID        INTEGER PRIMARY KEY," +
                                    "    Serial    TEXT    DEFAULT ( 0 )," +
                                    "    Date      TEXT    UNIQUE" +
                                    "                      DEFAULT ( 0 )," +
                                    "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                    "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                    "    direction TEXT    DEFAULT ( 0 )," +
                                    "    Speed     TEXT    DEFAULT ( 0 )," +
                                    "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                    "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                    "    Fuel      TEXT    DEFAULT ( 0 )," +
                                    "    Mileage   TEXT    DEFAULT ( 0 )," +
                                    "    TEMP    TEXT    DEFAULT ( 0 )," +
                                    "    CarState  TEXT    DEFAULT ( 0 )," +
                                    "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                    "    Alarm     TEXT    DEFAULT ( 0 )," +
                                    "    Other     TEXT    DEFAULT ( 0 ) );";

                            try {
                                db.execSQL(createQuery);
                            } catch (Exception e) {
                                runOnUiThread(() -> Toast.makeText(instance, "E_Loggin" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                if (nextTask.getStatus() == Status.RUNNING) {
                                    nextTask.cancel(true);
                                    errorCode = 1;
                                }
                            }
                        }
                        cursor.close();
                    }

                    for (int i2 = 0; i2 < carList.size(); i2++) {
                        String query = "SELECT Date FROM " + quotedTableName(((String[]) carList.get(i2))[0]) + " WHERE Date  = ?";
                        Cursor cursor = db.rawQuery(query, new String[]{((String[]) carList.get(i2))[1]});
                        if (cursor.getCount() == 0) {
                            // Same column-to-index contract as the alarm insert: positions 0 to 13
                            // of the row array map to Serial through Temp.
                            String insertQuery = "INSERT INTO " + quotedTableName(((String[]) carList.get(i2))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            String[] insertArgs = (String[]) carList.get(i2);
                            try {
                                db.execSQL(insertQuery, insertArgs);
                            } catch (SQLException e) {
                                runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                if (nextTask.getStatus() == Status.RUNNING) {
                                    nextTask.cancel(true);
                                    errorCode = 1;
                                }
                            }
                        }
                        cursor.close();
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // "5" marks a completed refresh. Every caught exception falls through to the "1"
                // returned at the end, after the chained task has been cancelled and errorCode
                // set.
                return "5";
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException error) {
                nextTask.cancel(true);
                errorCode = 1;
            } catch (RuntimeException error) {
                nextTask.cancel(true);
                errorCode = 1;
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(instance, "E_GetAllTracker" + error.getMessage(), Toast.LENGTH_SHORT).show());
                nextTask.cancel(true);
                errorCode = 1;
            } finally {
                // Both shared row lists are cleared on every exit path, whether the method returns
                // or throws, so the next run never reuses rows from this one.
                carList = null;
                carNameList = null;
            }
            return "1";
        }

        @Override
        public void onCancelled(String status) {
            try {
                // A null status or "10" suppresses the connection-error toast.
                if (status != null && !status.equals("10")) {
                    Toast.makeText(MapsActivity.this, "خطای اتصال به اینترنت", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cleanup runs even if showing the toast throws. The database is closed only
                // when it is still open.
                if (db != null && db.isOpen()) {
                    db.close();
                }
                // The running refresh timer is cancelled before the layout is reapplied with the
                // refresh interval. timerRunning is then set to true.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                applyLayout(AppState.getRefreshInterval());
                timerRunning = true;
                if (refreshButton != null && refreshButton.isShown()) {
                    MapsActivity.this.refreshButton.setAnimation(null);
                }
            }
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Markers from the previous pass are removed first, so each pass leaves one marker
                // per other tracker. The list is cleared only when carMarker2 is set, which
                // happens whenever at least one marker was added.
                if (carMarker2 != null) {
                    for (int i = 0; i < carMarkers2.size(); i++) {
                        carMarkers2.get(i).remove();
                    }
                    carMarker2 = null;
                    carMarkers2.clear();
                }

                String query = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.carTableName + " WHERE UserName= ?";
                // When no user name is stored, "demo" is used. The same default appears in the
                // demo checks further down.
                final Cursor cur = database != null ? database.rawQuery(query, new String[]{userPrefs.getString("UserName", "demo")}) : null;
                if (cur.moveToFirst()) {
                    do {
                        // Other trackers of the user; the selected device is handled in the else branch
                        if (!cur.getString(1).equalsIgnoreCase(AppState.getDeviceId())) {
                            carName = cur.getString(0);
                            deviceId = cur.getString(1);
                            latitude = Double.parseDouble(cur.getString(2));
                            longitude = Double.parseDouble(cur.getString(3));
                            date = String.valueOf(cur.getString(4));
                            speed = cur.getString(5);
                            direction2 = Float.parseFloat(cur.getString(6));
                            aCheckExpired = cur.getString(7);
                            alarmState = cur.getString(8);
                            carState = cur.getString(9);
                            teState = cur.getString(10);
                            carModel = helper.detectDeviceModel(cur.getString(12), deviceId)[0];
                            activeFlag = Integer.parseInt(cur.getString(17));
                            expireTime = Long.valueOf(cur.getString(18));
                            carName2 = cur.getString(19);
                            message = cur.getString(20);
                            new StringBuilder().append("ExpireTime").append(expireTime).append("");
                            // The clock is cut to seconds because the date column is parsed as a
                            // long and compared against 86400, which is one day in seconds.
                            long now = Calendar.getInstance().getTimeInMillis();
                            now = (now / 1000);
                            String displayMileage = helper.trimLastThree(aCheckExpired);
                            String displayCarState = helper.describeIgnition(carState);
                            String formattedAlarm = helper.describeStatusCode(alarmState);
                            String formattedSpeed = helper.formatTimestamp(Long.parseLong(date));

                            // The icon checks run in order and each later match overrides the
                            // earlier ones. For example, a moving car with an alarm ends up red,
                            // but the same car with a report two days old ends up with the out
                            // icon.
                            int marker = R.mipmap.carblue;
                            // The ignition-on text returned by describeIgnition keeps the blue
                            // icon; any other state turns it dark.
                            if (!displayCarState.equalsIgnoreCase("خودرو روشن")) {
                                marker = R.mipmap.cardark;
                            }
                            // Speed is parsed as an integer; 5 or more counts as moving.
                            if (Integer.parseInt(speed) >= 5)
                                marker = R.mipmap.cargreen;
                            if (!alarmState.equals("0"))
                                marker = R.mipmap.carred;
                            // For example, now = 1000000 and date = 913000 gives 87000 seconds,
                            // which is over one day, so the out icon is used.
                            if ((now - Long.parseLong(date)) > 86400) {
                                marker = R.mipmap.carout;
                            }
                            if (date == "0" || activeFlag == 0 || (latitude == 0 && longitude == 0)) {
                                marker = R.mipmap.carout;
                            }

                            // The branches are checked in this order: serial allowed, account
                            // expiry (skipped for demo), any report, then a position fix. Only the
                            // last branch places the marker at the real position. The others put
                            // it at 0,0 with no rotation, so the title and snippet carry the
                            // status message.
                            if (carName2.equalsIgnoreCase("0")) {
                                // Serial not in the company's list of allowed serials
                                errorCount += 1;
                                new StringBuilder().append(errorCount).append("");
                                statusText = "سریال این ردیاب در لیست سریال های مجاز این شرکت وجود ندارد.";
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(0, 0))
                                        .rotation(0)
                                        .anchor(0.5f, 0.5f)
                                        .title(carName)
                                        .snippet(statusText)
                                        .flat(true)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            } else if (isExpired(expireTime) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                                // Expired account
                                expiredCount += 1;
                                new StringBuilder().append(expiredCount).append("");
                                statusText = "این دستگاه بدلیل منقضی شدن اعتبار قابل ردیابی نیست.\nتاریخ انقضاء: " + helper.formatTimestamp(expireTime) + "\n جهت برقراری ردیابی مجدد اقدام به تمدید اکانت خود نمایید.";
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(0, 0))
                                        .rotation(0)
                                        .anchor(0.5f, 0.5f)
                                        .flat(true)
                                        .title(carName)
                                        .snippet(statusText)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            } else if (date.equalsIgnoreCase("0")) {
                                // No report sent by tracker
                                errorCount += 1;
                                new StringBuilder().append(errorCount).append("");
                                statusText = "هیچ گزارشی از ردیاب به سرورهای شرکت ارسال نشده است.";
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(0, 0))
                                        .rotation(0)
                                        .anchor(0.5f, 0.5f)
                                        .flat(true)
                                        .title(carName)
                                        .snippet(statusText)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            } else if (longitude == 0 && latitude == 0) {
                                // Waiting for location data from tracker
                                errorCount += 1;
                                new StringBuilder().append(errorCount).append("");
                                statusText = "ارتباط با دستگاه برقرار شد. منتظر دریافت اطلاعات موقعیت از ردیاب";
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(0, 0))
                                        .rotation(0)
                                        .anchor(0.5f, 0.5f)
                                        .flat(true)
                                        .title(carName)
                                        .snippet(statusText)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            } else {
                                // Normal report processing and popup text formatting
                                activeCount += 1;
                                new StringBuilder().append(activeCount).append("");

                                // Create multiline text with Persian labels
                                String timeInfo = "زمان گزارش: " + formattedSpeed;
                                String speedInfo = "سرعت: " + speed + " کیلومتردرساعت";
                                String kmInfo = "کارکرد: " + displayMileage + " کیلومتر";
                                String alarmInfo = "اخطار: " + formattedAlarm;
                                String stateInfo = "وضعیت: " + displayCarState;

                                // WT5 and the air-condition models are taken from this row's model.
                                boolean isWT5 = carModel.equalsIgnoreCase("WT5");
                                boolean isAC = carModel.equalsIgnoreCase("AS4")
                                        || carModel.equalsIgnoreCase("AS5")
                                        || carModel.equalsIgnoreCase("AS3")
                                        || carModel.equalsIgnoreCase("C108");

                                // Models that report battery show a battery line instead of the
                                // ignition line.
                                if (isWT5 || isAC) {
                                    String batteryPercent = helper.mapToPercent(teState);
                                    String batteryInfo = "شارژ باطری: " + batteryPercent;

                                    // Battery-reporting models, with a low battery warning
                                    if (!alarmState.equals("0")) {
                                        // A battery value of "0" leaves the battery line out. Any
                                        // value whose text contains "20" adds the low-battery
                                        // warning line.
                                        if (batteryPercent.equals("0")) {
                                            statusText = timeInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + alarmInfo;
                                        } else {
                                            statusText = timeInfo + "\n" + batteryInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + alarmInfo;
                                            if (batteryPercent.contains("20"))
                                                statusText = timeInfo + "\n" + batteryInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + alarmInfo + "\n" + "هشدار کاهش شارژ باطری";
                                        }
                                    } else {
                                        if (batteryPercent.equals("0")) {
                                            statusText = timeInfo + "\n" + speedInfo + "\n" + kmInfo;
                                        } else {
                                            statusText = timeInfo + "\n" + batteryInfo + "\n" + speedInfo + "\n" + kmInfo;
                                            if (batteryPercent.contains("20"))
                                                statusText = timeInfo + "\n" + batteryInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + "اخطار: هشدار کاهش شارژ باطری";
                                        }
                                    }
                                } else {
                                    // General (non-WT5/non-AC) devices
                                    if (!alarmState.equals("0")) {
                                        statusText = timeInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + stateInfo + "\n" + alarmInfo;
                                    } else {
                                        statusText = timeInfo + "\n" + speedInfo + "\n" + kmInfo + "\n" + stateInfo;
                                    }
                                }

                                // Add marker to map
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .rotation(direction2)
                                        .anchor(0.5f, 0.5f)
                                        .flat(true)
                                        .title(carName)
                                        .snippet(statusText)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            }
                        } else {
                            // Selected device: store its latest state
                            ownCarName = cur.getString(0);
                            endLongitude = Double.parseDouble(cur.getString(2));
                            amount = Double.parseDouble(cur.getString(3));
                            ownDate = cur.getString(4);
                            ownSpeed = cur.getString(5);
                            // A direction of 0 leaves the previous heading in place, so the arrow
                            // keeps its last bearing.
                            if (Float.parseFloat(cur.getString(6)) != 0) {
                                heading = Float.parseFloat(cur.getString(6));
                            }
                            ownMileage = cur.getString(7);
                            ownAlarmState = cur.getString(8);
                            ownCarState = cur.getString(9);
                            ownTeState = cur.getString(10);
                            ownMobile = cur.getString(11);
                            ownNteType = cur.getString(12);
                            ownerName = cur.getString(13);
                            ownerTel = cur.getString(14);
                            ownerAddress = cur.getString(15);
                            remark = cur.getString(16);
                            ownActiveFlag = Integer.parseInt(cur.getString(17));
                            ownExpireTime = Long.valueOf(cur.getString(18));
                            // The selected device's full state is stored in helper, so other
                            // screens read this pass's values.
                            helper.setReportDate(ownDate);
                            helper.setSpeed(ownSpeed);
                            helper.setMileage(ownMileage);
                            helper.setAlarmState(ownAlarmState);
                            helper.setEngineState(ownCarState);
                            helper.setBatteryLevel(ownTeState);
                            helper.setNteType(ownNteType);
                            helper.setTrackerSim(ownMobile);
                            helper.setOwnerName(ownerName);
                            helper.setLastAngle(ownerTel);
                            helper.setOwnerAddress(ownerAddress);
                            helper.setRemark(remark);
                            helper.setExpireTime(ownExpireTime);
                            helper.setMapKey(cur.getString(20));
                            helper.setDeviceModel(helper.detectDeviceModel(ownNteType, cur.getString(1))[0]);
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
                // These checks run once after the loop and cover the selected device. For a
                // non-demo user, an inactive device clears its stored position and speed and
                // counts as expired.
                if ((ownActiveFlag == 0) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    helper.setCurrentLatitude(0.0);
                    helper .setCurrentLongitude(0.0);
                    helper.setHeading(0f);
                    expiredCount += 1;
                    float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    displayMarker(zoom, false);
                } else if (endLongitude == 0 && amount == 0) {
                    float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    displayMarker(zoom, false);
                    errorCount += 1;
                } else {
                    activeCount += 1;
                    // If the position has not changed and no refresh is pending, the point is
                    // stored and the zoom is re-applied without drawing.
                    if (endLongitude == AppState.getCurrentLatitude() && amount == AppState.getCurrentLongitude() && !busyFlag) {
                        helper.setPreviousLatitude(AppState.getCurrentLatitude());
                        helper.setPreviousLongitude(AppState.getCurrentLongitude());
                        float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                        displayMarker(zoom, false);
                    } else {
                        // A segment from the previously stored point to the new one is added only
                        // while a route is shown and its end marker exists. Each segment is kept
                        // in polylines so it can be removed later.
                        if (hasRoute && endMarker != null) {
                            ArrayList<LatLng> triangleCoords = new ArrayList<>();
                            triangleCoords.add(new LatLng(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
                            triangleCoords.add(new LatLng(endLongitude, amount));

                            PolylineOptions rectOptions = new PolylineOptions().width(8).color(Color.parseColor("#2F4198"));
                            rectOptions.addAll(triangleCoords);

                            routeLine = getMap(MapsActivity.this).addPolyline(rectOptions);
                            polylines.add(routeLine);
                            helper.setLastLocation(null);
                        }
                        // The old point is copied to the previous-position fields before being overwritten.
                        // Swapping these steps would make both ends of the next segment the same
                        // point.
                        helper.setPreviousLatitude(AppState.getCurrentLatitude());
                        helper.setPreviousLongitude(AppState.getCurrentLongitude());
                        helper.setPreviousHeading(direction2);
                        helper.setCurrentLatitude(endLongitude);
                        helper.setCurrentLongitude(amount);
                        // A zero heading is not stored, so the last known heading stays.
                        if (heading != 0)
                            helper.setHeading(heading);
                        float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                        // This is the only path that calls displayMarker with true, after a new
                        // position has been stored.
                        displayMarker(zoom, true);
                    }
                    helper.setUpdatedCarName(ownCarName);
                }
                // Both flags are cleared after every successful pass, so the next refresh starts
                // without pending state.
                MapsActivity.this.busyFlag = MapsActivity.this.followEnabled = false;
                // The active, error and expired counts for this pass are handed to helper.
                helper.setActiveCarCount(activeCount);
                helper.setUnsentCount(errorCount);
                helper.setGeoFenceRadius(expiredCount);

                new StringBuilder().append(activeCount).append("");
                new StringBuilder().append(errorCount).append("");
                new StringBuilder().append(expiredCount).append("");
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException ex) {
                new StringBuilder().append("IllegalArgumentException>>E_ ").append(ex.getMessage()).append("");
                Toast.makeText(instance, "بروز خطا هنگام دریافت اطلاعاتAllTrackers", Toast.LENGTH_LONG).show();
                if (nextTask.getStatus() == Status.RUNNING) {
                    nextTask.cancel(true);
                    cancelRequested = 1;
                }
            } catch (RuntimeException ex) {
                new StringBuilder().append("RuntimeExceptionGetAllTracker>>E_ ").append(ex.getMessage()).append("");
                Toast.makeText(instance, "بروز خطا هنگام دریافت اطلاعاتAllTrackers" + ex.getMessage(), Toast.LENGTH_LONG).show();
                if (nextTask.getStatus() == Status.RUNNING) {
                    nextTask.cancel(true);
                    cancelRequested = 1;
                }
            } catch (Exception ex) {
                new StringBuilder().append("AllTrackers>>E_ ").append(ex.getMessage()).append("");
                Toast.makeText(instance, "بروز خطا هنگام دریافت اطلاعاتAllTrackers" + ex.getMessage(), Toast.LENGTH_LONG).show();
                if (nextTask.getStatus() == Status.RUNNING) {
                    nextTask.cancel(true);
                    cancelRequested = 1;
                }
            } finally {
                // The database is closed after every pass, whether or not it succeeded. The next
                // task must therefore open its own connection.
                if (database.isOpen()) {
                    database.close();
                }
                // The refresh animation is stopped only while the button is on screen.
                if (refreshButton != null && refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
            }
        }
    }

    /*
      Themed ArrayAdapter implementation. This allows us to apply a custom theme to the items of the Dropdown actionbar
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {

        public final ThemedSpinnerAdapter.Helper themeHelper;

        public ThemedArrayAdapter(Context context, String[] data) {
            super(context, android.R.layout.simple_list_item_1, data);

            themeHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row is reused as it is; only a new row is inflated through the helper, so
            // the dropdown theme applies to new rows.
            if (convertView == null) {
                LayoutInflater inflater = themeHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            // This relies on the row layout having a view with the id text1, which the simple list
            // item layout provides.
            final TextView textView = view.findViewById(android.R.id.text1);

            //Get the text from parent adapter call, apply it to the current view
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return themeHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            themeHelper.setDropDownViewTheme(theme);
        }

    }
}
