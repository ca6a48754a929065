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

import d.BaseActivity;

import s6.b_2;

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
    public ImageView exitFullScreenIcon,arrowView,arrowIcon,carIcon,deviceIcon,alarmIcon,batteryIcon,alertIcon,alertFab,buyAccountIcon,extraIcon;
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
            helper.setCurrentUserName("");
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
            if (fabMenu.w()) {
                fabMenu.h(true);
            }
            helper.setSearchQuery("");
            helper.setGpsActive(false);
        } catch (Exception e) {
            Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onServiceDialog(b_2 dialog, int which) {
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
        new b_2.l_2(this)
                .i(findViewById(R.id.ivRegularServices))
                .f("فعال/غیرفعال کردن سرویس های دوره ای")
                .h("امکان ثبت و تنظیمات سرویس های دوره ای مانند زمان تعویض روغن ، زمان تعویض لاستیک و... بصورت هوشمند در این بخش وجود دارد.")
                .g((dialog, which) -> {
                    activity.onServiceDialog(dialog, which);
                })
                .l();
    }

    public static void animateMarker(LatLng position, final Marker carMarker, final float rotationStart, final float rotationEnd,final boolean mode) {
        // A null marker skips the whole method, so no animator is created.
        if(carMarker!=null)
        try {
            // The animation always starts from this point, which is built from two AppState
            // getters rather than from the marker's current position. It does not matter where the
            // marker is before the call.
            final LatLng finalPosition = new LatLng(AppState.getPinLongitude(), AppState.getAccuracyMeters());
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
                if (fabMenu.w()) {
                    fabMenu.h(true);
                }
                // The device id is passed as "Serial" so the alert screen knows which device it is
                // configuring.
                Intent intent = new Intent(this.getApplicationContext(), AlertServiceSwitch.class);
                intent.putExtra("Serial", AppState.getDeviceId());
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                fabMenu.h(true);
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
                intent.putExtra("Tracker", AppState.getSessionToken());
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
}
