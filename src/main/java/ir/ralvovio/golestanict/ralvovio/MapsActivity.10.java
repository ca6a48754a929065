/*
 * Activity that shows tracked cars and the user's own position on a Google map and keeps that view
 * in step with the Android lifecycle. onStart asks for SMS and storage permissions and starts app
 * indexing, and onResume rebuilds the overlay icons and user markers from the shared AppState.
 * onRestart recomputes the refresh interval, restarts the refresh timer and requests fused
 * location updates, which onLocationChanged turns into a single green marker. onPause and
 * onDestroy undo that work, and onDestroy also resets static AppState fields and may restart
 * ServiceCheck. The flags timerRunning, backPending, busy and apiConnectRequested carry state
 * between these callbacks.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.AppState;
import app.db.DatabaseHelper;

public class MapsActivity extends d.d_2 implements
        OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener {

    /**
     * Request code for the SMS and storage request made in onStart; if it is denied,
     * onRequestPermissionsResult shows an explanatory dialog.
     */
    private static final int Fine_Request_Code = 1234;
    /**
     * When granted, onRequestPermissionsResult calls refreshMap; when denied, it shows a short
     * toast.
     */
    private static final int Location_Request_Code = 12321;
    /**
     * When granted, onRequestPermissionsResult calls clearAll; a denial is ignored.
     */
    private static final int Location_Off_Code = 123466;
    /**
     * Used as the Toast context in several catch blocks, so those toasts need it to be assigned
     * first.
     */
    public static MapsActivity instance;
    public AppState helper;
    public SharedPreferences userPrefs;
    public static Spinner deviceSpinner;
    public List<String> activeCars;

    public Boolean fullScreen;
    public boolean alertMode = false;
    /**
     * Set in onRestart once location updates are requested; onPause removes updates only while
     * this is true and does not reset it.
     */
    public boolean backPending = false;
    /**
     * Collects the icons chosen in onResume before they are passed together to applyImageViews.
     */
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();
    /**
     * When true, each location fix also recenters the camera; onRestart sets it along with the
     * update request.
     */
    public boolean busy = false;




    public Boolean hasPendingAlert;
    public SharedPreferences configPrefs,mapPrefs2;
    public SharedPreferences loginPrefs2,trackPrefs;
    public SharedPreferences alertServicePrefs;
    public SharedPreferences alarmPrefs;
    public Boolean enableFlag;


    public GoogleMap map;
    public Marker carMarker;
    public Marker endMarker;

    public ArrayList<String> allowedUsers;
    public float lastZoom;
    public float maxZoom;
    public ImageView arrowIcon;
    public TextView statusText;
    public CountDownTimer refreshTimer;
    public ImageButton actionButton;
    public SupportMapFragment mapFragment;
    public LocationRequest locationRequest;
    public GoogleApiClient apiClient;
    public GoogleApiClient apiClient2;
    public ImageButton refreshButton;
    public Polyline routeLine2;
    public LinearLayout bottomPanel;
    public FloatingActionMenu fabMenu;

    public ImageView buyAccountIcon;
    public ImageView deviceIcon,alarmIcon,alertIcon;
    public FloatingActionButton addButton;
    public ImageView extraIcon;
    public ImageView batteryIcon;
    public ImageView alertFab;
    public CountDownTimer refreshTimer2;
    public boolean locationActive;
    /**
     * Cleared in onStart and onDestroy; onRestart starts location work only while it is true.
     */
    public boolean apiConnectRequested;
    public boolean cancelTimerFlag;

    /**
     * Tracks whether refreshTimer is counting, so onRestart does not start a second run.
     */
    public boolean timerRunning;
    public Animation fadeAnimation;
    public DrawerLayout drawerLayout;
    public DatabaseHelper alertStore;
    public SharedPreferences  loginPrefs;
    public final BroadcastReceiver exitReceiver;

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		 System.out.println ("TAG, onRestoreInstanceState");
	}

	@Override
	public void onDestroy() {
		// The superclass runs first; the cleanup below is wrapped so that a failing step only
		// produces a toast instead of a crash.
		super.onDestroy();

		try {
			    // Puts the static session values back to their starting values, so a new activity
			    // instance does not inherit zoom, counters or odometer from this one.
			    AppState.sharedMapZoom = 1;
			    helper.setCurrentUserName("");
			    AppState.queueSize =0;
			    AppState.retryCount = 0;
			    AppState.gPollCount = 0;
			    AppState.lastOdometer ="0";
                // The inactivity timer is cancelled only when the foreground flag is set, and the
                // flag is then cleared so the check is not repeated.
                if (AppState.getInForeground()) {
                    AppState.inactivityTimer.cancel();
                    helper.setInForeground(false);
                }
			    // ServiceCheck is started only when the alert service was requested (default
			    // false) and alarms are enabled (default true).
			    if ( alertServicePrefs.getBoolean("WillAlertServiceOn",false) && alarmPrefs.getBoolean("AlarmsService",true)){

                    // On Android O and later a background start must use startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(this, ServiceCheck.class));
                    else
                        startService(new Intent(this, ServiceCheck.class));
			    }
                // Dropping both marker references after clear keeps later callbacks from calling
                // remove on markers that no longer exist.
                map.clear();
                endMarker = null;
                helper.setCarSerialsResponse(null);
			    carMarker = null;

                apiConnectRequested = false;
                // Stores the last command reply under the "LastLoggin" key so it survives the
                // activity being destroyed.
                SharedPreferences.Editor editor = loginPrefs.edit();
                editor.putString("LastLoggin", AppState.getLastCommandReply());
                editor.apply();


            if(exitReceiver.isOrderedBroadcast())
                unregisterReceiver(exitReceiver);
                // The receiver is unregistered and the timer is stopped before the client
                // disconnects, so no refresh tick or location update arrives after teardown.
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
            // Any exception skips every cleanup step after the one that threw; the message is
            // printed in debug builds and always shown as a toast.
            if (BuildConfig.DEBUG) {
                System.out.println("onDestroy>>E_ " + e.getMessage());
            }
			Toast.makeText(instance,"OnDestroy" + e.getMessage(),Toast.LENGTH_SHORT).show();

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the end-side drawer and consumes the event; every other
		// key goes to the superclass.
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
            // Removing the old marker before adding the new one leaves exactly one position marker
            // on the map.
            if (carMarker !=null)
                carMarker.remove();
            // An anchor of (0.5, 1) places the bottom centre of the green pin on the reported
            // coordinates.
            carMarker = map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),location.getLongitude()))
                    .anchor(0.5f, 1f)
                    .rotation(0)
                    .draggable(false)
                    .title("موقعیت شما")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            // Recentering keeps the current zoom, so a user who zoomed in stays at that level
            // while the view follows each fix.
            if(busy){
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), map.getCameraPosition().zoom);
                map.animateCamera(cu);
            }

        }catch (Exception e){

            // Failures are printed with the full stack trace in debug builds and always shown as a
            // short toast.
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
			    // Updates are removed only if onRestart requested them; calling remove without a
			    // connected client would throw and land in the catch below.
			    if (backPending) {
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				}
				// The timer is stopped on every pause, and clearing timerRunning lets onRestart
				// start it again.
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

            // Every other callback that uses map depends on this assignment, so map is null until
            // the map is ready.
            map = googleMap;
            map.clear();
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // The zoom limits are read from the map itself; lastZoom starts at the minimum level.
            maxZoom = map.getMaxZoomLevel();
            lastZoom = map.getMinZoomLevel();
            fabMenu.setClosedOnTouchOutside(true);
            map.getUiSettings().setCompassEnabled(true);
            // User markers are loaded when the "UserMarkers" setting is on (default true);
            // otherwise any existing ones are cleared.
            if (map != null && configPrefs.getBoolean("UserMarkers", true)) {
                loadUserMarkers();
            } else {
                clearUserMarkers();
            }
            // Traffic display follows the "Traffic" preference, default off, and onRestart
            // reapplies it later.
            map.setTrafficEnabled(loginPrefs2.getBoolean("Traffic", false));
            addButton.setVisibility(View.VISIBLE);

            // The info window, listeners, location button and help are set up only after map has
            // been assigned above.
            setupInfoWindow();
            setupMapListeners();
            positionLocationButton();
            showHelp();

            // Move the map's built-in button found by its internal view ids
            View parent = (View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent();
            // The compass is looked up in the same parent view and re-anchored to the bottom with
            // a 60-pixel top margin; because the parameters are changed in place, no extra layout
            // call is made here.
            View compass = parent.findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) compass.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            rlp.setMargins(0, 60, 0, 0);



        }catch (Exception e) {
            // Any failure here, whatever its cause, produces the same fixed network-error toast.
            e.getMessage();
            Toast.makeText(instance,"خطای اینترنت در هنگام اتصال به سرور",Toast.LENGTH_LONG).show();

        }
    }


	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int permissionRequestCodes, String[] permissionsVal, int[] grantResults){
		super.onRequestPermissionsResult(permissionRequestCodes, permissionsVal, grantResults);
        try {
            // Only the first result is read; an empty result array counts as a denial and goes to
            // the else branches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A granted Fine_Request_Code matches neither inner branch and does nothing.
                if (permissionRequestCodes == Location_Off_Code)
                    clearAll();
                else if (permissionRequestCodes ==Location_Request_Code)
                    refreshMap();
            } else if (permissionRequestCodes == Fine_Request_Code) {
                // The dialog's only button passes the click to onDialogClick.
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
            // Any running refresh countdown is stopped first so the interval computed below can
            // take effect.
            if (timerRunning) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
            }
            timerRunning = false;
            // Coming back to the activity ends the inactivity countdown, as onDestroy also does.
            if (AppState.getInForeground()) {
                AppState.inactivityTimer.cancel();
                helper.setInForeground(false);
            }

        }catch (Exception e){
            Toast.makeText(this,"بروز خطا" + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        try {
            // The interval comes from "TrackAutoSeconds" (default "2") times 1000 ms; for example
            // "5" gives 5000 ms, and "2" at zoom 1 gives 2000 ms. With the value "2" and
            // sharedMapZoom of at least 30, the first branch sets 5000 ms. A value that is not a
            // number makes parseInt throw, which is caught below.
            if (AppState.sharedMapZoom >=30 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2"))
                helper.setRefreshInterval(5000);
            else if (AppState.sharedMapZoom >=100 && trackPrefs.getString("TrackAutoSeconds", "2").equals("2"))
                helper.setRefreshInterval(10000);
            else
                helper.setRefreshInterval(Integer.parseInt(trackPrefs.getString("TrackAutoSeconds", "2")) * 1000);


            // With the value "2", refreshing is automatic, so the manual refresh button and status
            // text are hidden; any other value shows them.
            if (trackPrefs.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")){
                refreshButton.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
            } else {
                refreshButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            }

            // The timer is restarted with the new interval only when at least one car is active,
            // reports are off, the timer is not already running and a timer object exists.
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
                // Reapplies the traffic preference in case it changed while the activity was
                // stopped.
                map.setTrafficEnabled(loginPrefs2.getBoolean("Traffic", false));
                if (apiConnectRequested) {
                    // The second timer is cancelled only when cancelTimerFlag allows it.
                    if (refreshTimer2 != null && cancelTimerFlag) {
                        refreshTimer2.cancel();
                    }
                    if (apiClient != null && apiClient.isConnected()) {
                        // On API 23 and later, if the checks for both location permissions fail,
                        // the activity finishes, clears its task affinity, fades out and returns
                        // before any update request.
                        if (Build.VERSION.SDK_INT >= 23 &&
                                a0.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED && a0.a_2.a(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this,"برنامه بسته شد",Toast.LENGTH_SHORT).show();
                                finish();
                                finishAffinity();
                                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                                return;
                        }
                        // Starting updates also shows the battery icon and sets busy and
                        // backPending, which make fixes move the camera and make onPause remove
                        // the updates.
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        batteryIcon.setVisibility(View.VISIBLE);
                        locationActive = true;
                        busy = true;
                        backPending = true;
                    } else {
                        // A client that is missing or disconnected is rebuilt and connected here
                        // instead of requesting updates.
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
            // The car list is loaded only once, while AppState has no car names.
            if (AppState.getCarNames() == null)
                loadCarList();
            helper.setLoggedIn(true);
            if (BuildConfig.DEBUG) {
                System.out.println(AppState.getReportEnabled() + "");
            }
            // The dialog is shown and the map set up before the spinner and marker code below,
            // which reads map.
            showDialogNow();

            this.setUpMapIfNeeded();

            // When a specific device is selected and a session token exists, the spinner moves to
            // the token's entry if it shows a different one.
            if (!(deviceSpinner.getSelectedItem().toString().equalsIgnoreCase("همه دستگاه ها")) && AppState.getSessionToken() !=null){
                if (!(AppState.getSessionToken().equalsIgnoreCase(deviceSpinner.getSelectedItem().toString()))){
                    deviceSpinner.setSelection(findIndex(AppState.getSessionToken()));
                }

            }

            // Icon choice works in order: the first branch needs a last reply of "0" and an
            // existing end marker whose snippet does not contain the allowed-serials text; the
            // second needs signal level 0; any other level falls through to the final branch.
            if (AppState.getLastReply().equalsIgnoreCase("0")  && endMarker != null && !endMarker.getSnippet().contains("لیست سریال های مجاز")) {
                visibleIcons.add(deviceIcon);
                // The battery icon joins the set only while it is already shown, so it stays
                // visible once the set is applied.
                if (batteryIcon.isShown()) visibleIcons.add(batteryIcon);
                applyImageViews(visibleIcons);
            }
            else if (AppState.getSignalLevel() == 0) {

                // A user name of "0" switches on alert mode and shows the buy-account icon; the
                // icons and splash are applied only when the drawer is closed and the view is not
                // full screen.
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
                    // The full control set is shown only at signal level 1 with a specific device
                    // selected, and only when the drawer is closed and the view is not full
                    // screen.
                    if (AppState.getSignalLevel() == 1 && !deviceSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                        visibleIcons.add(addButton);
                        visibleIcons.add(alertFab);
                        visibleIcons.add(alertIcon);
                        visibleIcons.add(arrowIcon);
                        // The extra icon is added only when the fuel state string equals "258".
                        if (AppState.getFuelState().equals("258")) visibleIcons.add(extraIcon);
                        // The alert icon background shows whether alertStore holds an alert for
                        // the current session token.
                        if (alertStore.hasCarAlert(AppState.getSessionToken()))
                            alertIcon.setBackgroundResource(R.mipmap.alerton);
                        else
                            alertIcon.setBackgroundResource(R.mipmap.alertoff);

                        if (batteryIcon.isShown()) visibleIcons.add(batteryIcon);
                        applyImageViews(visibleIcons);
                    }
                }


            }
            // Markers are cleared before loading so that repeated resumes do not stack duplicates.
            if (map != null && configPrefs.getBoolean("UserMarkers", true)) {
                clearUserMarkers();
                loadUserMarkers();
            } else {
                clearUserMarkers();
            }
            // Clears the alert-showing state and enableFlag at the end of each resume.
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
                // The server address comes from map preferences, with a built-in default when none
                // is stored.
                helper.setServerIp(mapPrefs2.getString("DefulatDefaultServer", "203.0.113.14"));
                // Demo users, and users whose stored name defaults to "demo", are never asked for
                // these permissions.
                if (Build.VERSION.SDK_INT >= 23 && !userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")) {
                    if (a0.a_2.a(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED || a0.a_2.a(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        int permissionCheck1 = this.checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                        int permissionCheck2 = this.checkSelfPermission(Manifest.permission.SEND_SMS);
                        int permissionCheck3 = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);


                        // Only permissions that checkSelfPermission reports as not granted are
                        // listed, and they are requested in one call under Fine_Request_Code; an
                        // empty list sends no request.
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
                        if (!listPermissionsNeeded.isEmpty()) {
                            requestPermissions(listPermissionsNeeded.toArray(new String[0]), Fine_Request_Code);
                        }
                    }
                }
            }catch (Exception e){
                Toast.makeText(this,"بروز خطا" + e.getMessage(),Toast.LENGTH_SHORT).show();
            }
            helper.setLoggedIn(true);
            // apiClient2 is connected before AppIndexApi.start receives it, and
            // apiConnectRequested is cleared so onRestart skips location work until something sets
            // it again.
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

}
