/*
 * Shows one vehicle position on a Google map as a marker whose info window lists user, message,
 * time, address, mileage and coordinates taken from the launching intent. Coordinates come either
 * from a map link, by taking the first two decimal numbers in it, or from "Lat"/"Lon" double
 * extras. The marker is drawn at once with a placeholder address, and AddressLookupTask later
 * swaps the placeholder in the snippet for the resolved address, with a three-second timer that
 * cancels a slow lookup. Lifecycle hooks share exitRequested, source and AppState flags to decide
 * whether stopping runs the database check or simply finishes the screen.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.microsoft.appcenter.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.AddressResolver;
import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.PersianDate;

public class MapsLocationActivity extends FragmentActivity implements OnMapReadyCallback
{
    public Marker marker;
    /**
     * This initial value is the placeholder that onPostExecute and onCancelled search for in the
     * snippet, so changing it without changing those searches breaks the replacement.
     */
    public String addressText = "درحال جستجو...";
    /**
     * Stay zero until onMapReady parses them; when parsing fails the marker is drawn at 0,0.
     */
    public double latitude = 0, longitude = 0;
    public String userName = "", carName = "", infoText = "", dateText = "نامشخص", extraText = "", mileage = "",googleLink="";
    public GoogleMap map;
    /**
     * Keeps "from" unless a "From" extra overrides it; onStop runs the database check only when
     * this equals "from" ignoring case.
     */
    public String source = "from";
    public Boolean exitRequested = false;
    public AppState appHelper = new AppState();
    /**
     * Saved in onSaveInstanceState and restored in onCreate so a recreated activity inflates the
     * same layout.
     */
    public int layoutId = R.layout.activity_maps_location;

    // Closes the receiving activity when the broadcast arrives
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            appHelper.setInForeground(false);
            // The cast holds because the receiver is registered with this activity in onCreate,
            // and a dynamically registered receiver gets that context.
            Activity activity = (Activity) context;
            if (!activity.isFinishing())
            {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_maps_location);
        }
        setContentView(layoutId);
        AppState.registerFinishReceiver(this, finishReceiver);

        SupportMapFragment m =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLocation);
        // All data loading happens in onMapReady, so no marker exists until the map is ready.
        Objects.requireNonNull(m).getMapAsync(this);
        Analytics.trackEvent("MapsLocation");//---MS-Analytics

        AnalyticsApplication application = new AnalyticsApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~" + "MapsLocation");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public final void setupInfoWindow()
    {
        // Returning null from getInfoWindow keeps the default frame, while getInfoContents
        // supplies a bold centred title over a plain TextView so the multi-line snippet is shown
        // in full.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker arg0)
            {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                // Creating the marker title
                LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.BLUE);
                snippet.setText(marker.getSnippet());
                snippet.setBackgroundColor(Color.parseColor("#FFD0D7D1"));

                linearLayout.addView(title);
                linearLayout.addView(snippet);

                // Returning the view containing InfoWindow contents
                return linearLayout;
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;

        setupInfoWindow();

        // Every extra is optional; a missing one leaves the field default, for example dateText
        // stays at its unknown-date text.
        Intent intent = getIntent();
        try
        {
            if (intent.getStringExtra("googleLink") != null)
            {
                googleLink=intent.getStringExtra("googleLink");
            }
            if (intent.getStringExtra("Mileage") != null)
            {
                mileage = appHelper.trimLastThree(intent.getStringExtra("Mileage"));
            }
            if (intent.getStringExtra("Date") != null)
            {
                // The extra holds seconds since the epoch, which formatDate converts to
                // milliseconds; a non-numeric value throws here, shows the error toast and returns
                // without drawing any marker.
                dateText = formatDate(Long.parseLong(intent.getStringExtra("Date"))+0);
            }
            if (intent.getStringExtra("From") != null)
            {
                source = intent.getStringExtra("From");
            }
            if (intent.getStringExtra("CarName") != null)
            {
                carName = AppState.lastSerial + intent.getStringExtra("CarName");
            }
            if (intent.getStringExtra("Extra") != null)
            {
                // The trailing newline keeps the following time line on its own row in the
                // snippet.
                extraText = "پیام: " + intent.getStringExtra("Extra") + "\n";
            }
        }
        catch(Exception ex)
        {
            String g = ex.getMessage()+"";
            Toast.makeText(this,"خطا در نمایش موقعیت",Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            if(googleLink!=null && !googleLink.isEmpty())
            {
                userName="نام کاربری: " + intent.getStringExtra("UserName") + "\n";
                List<String> matches = new ArrayList<String>();
                // The pattern takes two digits, a dot and further digits; for a link containing
                // 36.8412,54.4321 the first match gives latitude 36.8412 and the second longitude
                // 54.4321. Fewer than two matches makes matches.get(1) throw, which is caught and
                // leaves both coordinates at zero.
                Matcher m = Pattern.compile("(\\d\\d\\.\\d+)").matcher(googleLink);
                while (m.find())
                {
                    String s=m.group(0);
                    matches.add(m.group(0));
                }
                latitude=Double.parseDouble(matches.get(0));
                longitude=Double.parseDouble(matches.get(1));
            }
            else
            {
                Bundle bundle = getIntent().getExtras();
                // Bundle.getDouble returns 0.0 for a missing key, so absent extras put the marker
                // at 0,0.
                latitude = bundle.getDouble("Lat");
                longitude = bundle.getDouble("Lon");
                userName=bundle.getString("UserName");

            }
        }
        catch(Exception ex)
        {
            ex.getMessage();
        }

        try
        {
            String d=latitude+"";
            String f=longitude+"";

            // The lookup starts before the marker exists, but its result is delivered on the main
            // thread, which cannot happen until onMapReady returns and marker is assigned.
            new AddressLookupTask().execute(latitude, longitude); //Get the address based on the lat LON

            LatLng car_loc = new LatLng(latitude, longitude);
            // Built with addressText, which still holds the placeholder that the lookup task
            // replaces later.
            String mark_snippet = userName + extraText + "زمان: " + dateText + "\n" + "آدرس: " + addressText + "\n" + "کارکرد: " + mileage + " کیلومتر"
                    + "\n" + "طول جغرافیایی: " + longitude + "\n" + "عرض جغرافیایی: " + latitude;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude), 17);
            // Anchor 0.5,1.0 puts the bottom centre of the icon on the position; the info window
            // is opened immediately so the details show without a tap.
            marker = map.addMarker(new MarkerOptions().position(car_loc)
                    .anchor(0.5f, 1.0f).rotation(0).draggable(false).title("ردیاب " + AppState.lastSerial)
                    .snippet(mark_snippet).icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_location_)));
            map.animateCamera(cameraUpdate);
            marker.showInfoWindow();
        }
        catch (Exception ex)
        {
            String g = ex.getMessage()+"";
            Toast.makeText(this,"خطا در نمایش موقعیت",Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class AddressLookupTask extends AsyncTask<Object, Void, String>
    {
        public double lat, lng;
        public String result;
        /**
         * Lets the timer's anonymous class reach this task to check its status and cancel it.
         */
        public AddressLookupTask self;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            self = this; // Save reference to self

            // After three seconds a still-running lookup is cancelled without interrupting it;
            // AsyncTask then calls onCancelled instead of onPostExecute once doInBackground
            // returns, so a late address is discarded.
            new CountDownTimer(3000, 3000)     // set timer to kill thread. Here it's 3 second.
            {
                public void onTick(long p1)
                {
                }

                public void onFinish()
                {
                    if (self.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        self.cancel(false);                 // Don't interrupt running task
                    }
                }
            }.start();
        }

        @Override
        public String doInBackground(Object... params)
        {
            try
            {
                // Arguments arrive as boxed Doubles in the order passed to execute: latitude
                // first, then longitude.
                lat = (Double) params[0];
                lng = (Double) params[1];
                List<Address> addresses = AddressResolver.getAddresses(lat, lng);
                result =  AddressResolver.getAddressLine(addresses);

            }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException reason)
            {
                String df = reason.getMessage()+"";
                result="خطا...";
            }
            catch (RuntimeException reason)
            {
                String df = reason.getMessage()+"";
                result="خطا...";
            }
            catch (Exception reason)
            {
                String df = reason.getMessage()+"";
                result="خطا...";
            }
            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                // An empty address is shown as the error text rather than leaving a blank after
                // the address label.
                if (result.equals(""))
                {
                    result="خطا...";
                }

                // Replaces the placeholder with the result; if the snippet already shows the error
                // text, that is replaced instead.
                if(marker.getSnippet().contains("درحال جستجو..."))
                {
                    marker.setSnippet(marker.getSnippet().replace("درحال جستجو...", result));
                }
                else
                {
                    if (marker.getSnippet().contains("خطا..."))
                    {
                        marker.setSnippet(marker.getSnippet().replace("خطا...", result));
                    }
                }
                String yty=marker.getTitle()+"";
                String ouo=marker.getSnippet()+"";
                // An open info window does not redraw when the snippet changes, so it is hidden
                // and shown again to display the new text.
                if (!marker.isInfoWindowShown())
                {
                    marker.showInfoWindow();
                }
                else
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
            catch (Exception ex)
            {
                String s= ex.getMessage()+"";
                addressText = "خطا...";
            }
        }

        @Override
        public void onCancelled(String addr)
        {
            try
            {
                // addr is whatever doInBackground returned before cancellation; only then is the
                // placeholder switched to the error text, even if a real address had been found.
                if (addr != null)
                {
                    if(marker.getSnippet().contains("درحال جستجو..."))
                    {
                        marker.setSnippet(marker.getSnippet().replace("درحال جستجو...", "خطا..."));
                    }
                }

                if (!marker.isInfoWindowShown())
                {
                    marker.showInfoWindow();
                }
                else
                {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
            catch (Exception ex)
            {
                String s= ex.getMessage()+"";
            }
        }
    }

    /**
     * Formats seconds-since-epoch as a Gregorian year/month/day and HH:mm in the default locale
     * and time zone, passes the three date parts to PersianDate, and returns its text followed by
     * the time in parentheses. Any failure shows a toast and returns "0/0/0".
     */
    public final String formatDate(Long daTe)
    {
        String result="0/0/0";
        try
        {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat td = new SimpleDateFormat("HH:mm",Locale.getDefault());

            // The value is multiplied by 1000 because Date expects milliseconds, so 90 seconds
            // becomes 90000.
            String date=sd.format(new Date(daTe*1000));
            String time=td.format(new Date((daTe*1000)));

            String[] dateArr = date.split("/");

            String year=dateArr[0];
            String month=dateArr[1];
            String day=dateArr[2];

            PersianDate cal = new PersianDate();
            cal.setGregorianDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            result=cal+ " ("+time+")";

            String logText = "persiancalender-->"+cal;
        }
        catch (Exception ex)
        {
            Toast.makeText(MapsLocationActivity.this,"مشکل در اجرای تاریخ",Toast.LENGTH_SHORT).show();
            String f= ex.getMessage()+"";
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // On returning to the screen, the foreground flag is cleared and the shared inactivity
        // timer cancelled, so it does not fire while the map is visible.
        if(AppState.getInForeground())
        {
            appHelper.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // The database check runs only when the screen stops without an alert, without the
            // user pressing back, and when it was opened with source "from"; in every other case
            // the activity finishes instead of staying in the back stack.
            if (!AppState.getAlertShowing() && !exitRequested && source.equalsIgnoreCase("from"))
            {
                appHelper.setInForeground(true);
                DatabaseHelper databaseHelper=new DatabaseHelper(this);
                databaseHelper.hasCarsWithCircle(this);
            }
            else
            {
                MapsLocationActivity.this.finish();
            }
        }
        catch(Exception ex)
        {
            String f=ex.getMessage();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
            // The alert flag and exitRequested are set before finish so the onStop that follows
            // takes the finish branch instead of running the database check.
            appHelper.setAlertShowing(true);
            exitRequested = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        catch(Exception ex)
        {
            String d=ex.getMessage();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing the alert flag on resume lets a later onStop run the database check again.
        appHelper.setAlertShowing(false);
    }
}
