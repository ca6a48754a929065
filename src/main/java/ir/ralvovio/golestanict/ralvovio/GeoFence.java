/*
 * Lets the user draw one circular area on a Google Map, by tapping to set its centre and dragging
 * a seek bar to set its radius in metres, then passes the name, radius and coordinates as strings
 * to GeoFenceReg. The intent extra FROM picks the mode: NEW starts at AppState's current location
 * with a 500 m circle, while EDIT restores a saved area from the extras. The map listeners and the
 * seek bar share mCircle, currentPosition and the radiusValue, latValue and lonValue strings,
 * which the Register button reads. Leaving the screen without Back, Cancel or an alert starts an
 * inactivity timer in onStop, and onRestart cancels it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import base.BaseActivity;
import app.db.AppState;
import app.db.FontApplier;

public class GeoFence extends BaseActivity implements OnMapReadyCallback
{
    /**
     * Set to this instance in onCreate.
     */
    public static Activity currentActivity;

    public Tracker mTracker = null;

    public Circle mCircle;
    public TextView tvMeterText;
    public LatLng currentPosition;
    public SeekBar sbRange;
    public EditText etGeoFenceName;
    public Button btnCancel;
    public Button btnRegister;
    public static final LatLng defaultLocation = new LatLng(33.455, -112.0668);

    /**
     * Filled from intent extras in onCreate; the saved-area fields are read only in EDIT mode and
     * stay null otherwise.
     */
    public String carName[], geoName, lat, lon, radius, inGeo, outGeo, serial, id, from;

    public SharedPreferences prefs, textPrefsB, textPrefs, prefAlt;
    public Boolean alertShowing = false;
    public AppState serviceHelper = new AppState();
    /**
     * Set by Back and Cancel so that onStop, which runs after finish, does not start the
     * inactivity timer.
     */
    public Boolean exit = false;
    /**
     * Written in onSaveInstanceState and read back in onCreate, so a recreated activity inflates
     * the same layout.
     */
    public int layoutId = R.layout.activity_geo_fence;
    public ArrayList<Marker> markers = new ArrayList<Marker>();
    public ArrayList<Marker> otherMarkers = new ArrayList<Marker>();
    public Marker mark = null;
    public boolean mapReady = true;
    public final List<FloatingActionMenu> menus = new ArrayList<FloatingActionMenu>();

    // Closes the activity when the exit broadcast arrives
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            serviceHelper.setInForeground(false);
            Activity activity = (Activity) context;
            // The isFinishing check keeps a repeated broadcast from finishing the activity twice;
            // finishAffinity also closes the activities below it that share its task affinity.
            if (!activity.isFinishing())
            {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
            // Both flags are set before finish so that the coming onStop skips the inactivity
            // timer.
            serviceHelper.setAlertShowing(true);
            exit = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }catch (Exception e){ String msg = e.getMessage(); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The locale is applied to the base context's resources before setContentView, so the
        // inflated layout uses it.
        Locale locale = new Locale("fa_");
        Locale.setDefault(locale);
        // Create a new configuration object
        Configuration config = new Configuration();
        // Set the locale of the new configuration
        config.locale = locale;
        // Update the configuration of the base context
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        if (savedInstanceState != null)
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_geo_fence);

        setContentView(layoutId);

        ViewGroup contentMain = findViewById(android.R.id.content);
        FontApplier fontApplier = new FontApplier(this.getAssets(), this);
        // Runs after setContentView because it walks the already inflated content view.
        fontApplier.overrideDefaultFont(contentMain);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapGeoFence);
        // The map arrives later in onMapReady, so googleMap is null until then; the seek bar
        // handler catches the failure if it fires earlier.
        mapFragment.getMapAsync(this);
        currentActivity = this;
        Analytics.trackEvent("GeoFEnce");
        AppState.registerFinishReceiver(this, finishReceiver);

        sbRange = findViewById(R.id.sbGeoFence);
        etGeoFenceName = findViewById(R.id.etGeoFencename);
        tvMeterText = findViewById(R.id.tvGeoenceMeter);
        btnCancel = findViewById(R.id.btnGeoFenceCancell);
        btnRegister = findViewById(R.id.btnGeoFenceOK);
        textPrefsB = getSharedPreferences("text", Context.MODE_PRIVATE);

        textPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);

        try
        {
            // The comparison ignores case, so "edit" also selects EDIT mode.
            if (getIntent().getStringExtra("FROM").equalsIgnoreCase("EDIT"))
            {
                geoName = getIntent().getStringExtra("GeoName");
                lat = getIntent().getStringExtra("Lat");
                lon = getIntent().getStringExtra("Lon");
                radius = getIntent().getStringExtra("Radius");
                inGeo = getIntent().getStringExtra("InGeo");
                outGeo = getIntent().getStringExtra("OutGeo");
                serial = getIntent().getStringExtra("Serial");
                id = getIntent().getStringExtra("ID");
            }

            carName = getIntent().getStringArrayExtra("CarName");
            from = getIntent().getStringExtra("FROM");

        } catch (Exception e)
        {
            String msg = e.getMessage() + "";
            carName[0] = "test";
        }
        prefs = getSharedPreferences("text", Context.MODE_PRIVATE);
        prefAlt = getSharedPreferences("text", Context.MODE_PRIVATE);
        AnalyticsApplication app = new AnalyticsApplication();
        mTracker = app.getDefaultTracker();
        sbRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                try
                {
                    // The old circle is removed before a new one is added, so the map holds a
                    // single circle; for example, progress 750 draws a 750 m circle at
                    // currentPosition, shows 750 in the label and stores "750".
                    if (mCircle != null)
                        mCircle.remove();
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(currentPosition);
                    circleOptions.radius(progress);
                    circleOptions.strokeColor(Color.BLACK);
                    circleOptions.fillColor(0x30ff0000);
                    circleOptions.strokeWidth(1f);
                    mCircle = googleMap.addCircle(circleOptions);
                    tvMeterText.setText("شعاع: " + seekBar.getProgress() + " متر");
                    // Kept as text because Register passes it on unchanged as a string extra.
                    radiusValue = progress + "";
                } catch (Exception e)
                {
                    String msg = e.getMessage();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

                // Recentres only when the drag ends so the camera does not animate on every tick;
                // skipped while no map or circle exists.
                if (googleMap != null && mCircle != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCircle.getCenter(), zoomForRadius(mCircle)));
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                serviceHelper.setAlertShowing(true);
                exit = true;
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Only an empty name is rejected; any name of one character or more opens the
                    // next screen.
                    if (etGeoFenceName.length() < 1)
                        etGeoFenceName.setError("یک نام حداقل با 2 کاراکتر برای محدوده انتخابی وارد نمایید.");
                    else
                    {
                        Intent nextScreen = new Intent(GeoFence.this, GeoFenceReg.class);
                        nextScreen.putExtra("CarName", carName);
                        nextScreen.putExtra("GeoName", etGeoFenceName.getText().toString());
                        nextScreen.putExtra("Radius", radiusValue);
                        nextScreen.putExtra("Lat", latValue);
                        nextScreen.putExtra("Lon", lonValue);
                        // In EDIT mode the saved area's extras go along so the next screen can
                        // tell which record to update.
                        if (from.equalsIgnoreCase("EDIT"))
                        {
                            nextScreen.putExtra("InGeo", inGeo);
                            nextScreen.putExtra("OutGeoI", outGeo);
                            nextScreen.putExtra("Serial", serial);
                            nextScreen.putExtra("ID", id);
                            nextScreen.putExtra("FROM", "EDIT");
                        }
                        else
                            nextScreen.putExtra("FROM", "NEW");

                        startActivity(nextScreen);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    }
                } catch (Exception e)
                {
                    String msg = e.getMessage()+"";
                }
            }
        });
    }

    /**
     * Pads the radius by half and halves the zoom step for each doubling: for 500 m, 750 / 500 =
     * 1.5, log2 1.5 ≈ 0.585, and 16 − 0.585 = 15.4 truncates to 15; for 1000 m it gives 14. A zero
     * radius makes log(0) negative infinity, and the int cast then yields Integer.MAX_VALUE.
     */
    public int zoomForRadius(Circle circle)
    {
        if (circle != null)
        {
            double radius = circle.getRadius() + circle.getRadius() / 2;
            double scale = radius / 500;
            int zoom = (int) (16 - Math.log(scale) / Math.log(2));
            return zoom;
        }
        // With no circle there is nothing to fit, so a fixed zoom of 11 is used.
        return 11;
    }

    public final void setupMapClick()
    {
        // Each tap records the new centre and its coordinate strings; an existing circle is moved
        // in place, keeping its radius, and the camera refits it.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                if (mCircle != null)
                {
                    mCircle.setCenter(latLng);
                    currentPosition = latLng;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCircle.getCenter(), zoomForRadius(mCircle)));
                } else
                {
                    currentPosition = latLng;
                }
                latValue = String.valueOf(latLng.latitude);
                lonValue = String.valueOf(latLng.longitude);
            }
        });
    }

    public final void setupInfoWindow()
    {
        // Returning null from getInfoWindow keeps the default frame, and getInfoContents fills it
        // with a bold, centred title above the snippet shown in blue on a light grey-green
        // background.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                // Return null here, so that the default frame is used with getInfoContents().
                return null;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                final LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                final TextView tv = new TextView(getApplicationContext());
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setText(marker.getTitle());
                final TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.BLUE);
                snippet.setText(marker.getSnippet());
                String backC = "#FFD0D7D1";
                snippet.setBackgroundColor(Color.parseColor(backC));
                linearLayout.addView(tv);
                linearLayout.addView(snippet);

                return linearLayout;
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the current layout id to the Bundle
        savedInstanceState.putInt("layoutId", layoutId);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Null until onMapReady assigns it; the listeners and getMap read this field.
     */
    public GoogleMap googleMap;

    /**
     * Shared between the tap and seek bar listeners and the Register button; they are null until
     * onMapReady or a tap sets them.
     */
    public String radiusValue, latValue, lonValue;

    @Override
    public void onMapReady(GoogleMap map)
    {
        try
        {
            googleMap = map;
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            // Enables the my-location layer when fine or coarse location is granted.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                googleMap.setMyLocationEnabled(true);
            }

            // Installed only after googleMap is assigned, because both setup methods dereference
            // it.
            setupInfoWindow();
            setupMapClick();

            if (from.equalsIgnoreCase("NEW"))
            {
                // currentPosition is set before setProgress below, because a changed progress runs
                // onProgressChanged, which draws a circle at that position.
                currentPosition = new LatLng(AppState.getCurrentLatitude(), AppState.getCurrentLongitude());
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(new LatLng(currentPosition.latitude, currentPosition.longitude), 13);
                googleMap.animateCamera(cameraUpdate);
                sbRange.setProgress(500);
                // The camera ends at zoom 15 on the current position.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
                latValue = String.valueOf(currentPosition.latitude);
                lonValue = String.valueOf(currentPosition.longitude);
                radiusValue = "500";

                try
                {
                    // Removes the circle drawn by the setProgress callback above, so exactly one
                    // 500 m circle remains.
                    if (mCircle != null)
                        mCircle.remove();
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(currentPosition);
                    circleOptions.radius(500);
                    circleOptions.strokeColor(Color.BLACK);
                    circleOptions.fillColor(0x30ff0000);
                    circleOptions.strokeWidth(1f);
                    mCircle = googleMap.addCircle(circleOptions);
                    tvMeterText.setText("شعاع: " + 500 + " متر");
                } catch (Exception e)
                {
                    String msg = e.getMessage();
                }
            }
            else // Edit Mode
            {
                // Double.valueOf throws on null or non-numeric extras; the outer catch then shows
                // the short error toast and the map stays without a circle.
                currentPosition = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(currentPosition);
                circleOptions.radius(Double.valueOf(radius));
                circleOptions.strokeColor(Color.BLACK);
                circleOptions.fillColor(0x30ff0000);
                circleOptions.strokeWidth(1f);
                mCircle = googleMap.addCircle(circleOptions);
                tvMeterText.setText("شعاع: " + radius + " متر");
                CameraUpdate center;
                center = CameraUpdateFactory.newLatLngZoom(mCircle.getCenter(), zoomForRadius(mCircle));
                googleMap.animateCamera(center);

                // Integer.valueOf needs a whole number, so a radius such as "250.5" throws here
                // after the circle is already drawn; a changed progress also redraws the circle
                // through onProgressChanged.
                sbRange.setProgress(Integer.valueOf(radius));
                etGeoFenceName.setText(geoName);
                latValue = lat;
                lonValue = lon;
                radiusValue = radius;
            }

        } catch (Exception e)
        {
            String msg = e.getMessage() + "";
            Toast.makeText(this, "خطا", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // The foreground flag is only set by onStop when it starts the timer, so this branch
        // cancels that timer when the user comes back.
        if (AppState.getInForeground())
        {
            serviceHelper.setInForeground(false);
            AppState.inactivityTimer.cancel();

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared on each resume so that a later onStop can start the inactivity timer again.
        serviceHelper.setAlertShowing(false);
        // Whenever AppState.okLabel differs from "OK" (ignoring case), the name field shows the
        // duplicate-name error on each resume, for example when returning from GeoFenceReg.
        if (!AppState.okLabel.equalsIgnoreCase("OK"))
            etGeoFenceName.setError("نام وارد شده از قبل برای ردیاب به ثبت رسیده است.");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // The empty branches are the cases that must not start the timer: an alert is showing,
            // the user left through Back or Cancel, or a timer is already running.
            if (AppState.getAlertShowing())
            {
            } else if (exit)
            {
            } else
            {
                if (AppState.getInForeground())
                {
                } else // Activity was left without exiting, so start the inactivity timer
                {
                    // The flag is set before the timer starts, so a second onStop does not start
                    // another one and onRestart knows to cancel it.
                    serviceHelper.setInForeground(true);
                    serviceHelper.startInactivityTimer(this);
                }
            }
        }catch (Exception e){ String msg = e.getMessage(); }
    }

    /**
     * Returns null if onMapReady has not yet run for that activity.
     */
    public static GoogleMap getMap(GeoFence activity)
    {
        return activity.googleMap;
    }

}
