package ir.ralvovio.golestanict.ralvovio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.AppState;
import app.db.CarMarker;
import base.BaseActivity;
import bitmap.BitmapIcon;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import geo.CameraPosition;
import geo.GeoBounds;
import geo.GeoPoint;
import geo.ViewSize;
import graphics.AndroidGraphics;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import mapdata.MapSource;
import org.mapsforge.map.android.view.MapView;
import overlay.PolylineLayer;
import zoom.ZoomCalculator;

/**
 * Map screen that tracks devices and opens the feature screens from the floating action menu.
 */
public class OfflineMapMain extends BaseActivity {

    public final Tracker analyticsTracker = null;

    public CountDownTimer refreshTimer;

    public BroadcastReceiver networkReceiver;

    public Boolean isFollowing;

    public boolean isLoading = false;

    public ImageButton menuButton2;

    public SharedPreferences alertPrefs;

    public SharedPreferences cachePrefs;

    public SharedPreferences alertPrefs2;

    public Long lastRequestTime2;

    public final BroadcastReceiver smsReceiver;

    public List<String> activeCarList;

    public List<GeoPoint> points;

    public ArrayList<PolylineLayer> carMarkers2;

    public ArrayList<CarMarker> allMarkers;

    public ArrayList<CarMarker> addressMarkers;

    public CarMarker selectedMarker;

    public ImageView carFollowIcon;

    public Animation blinkAnimation;

    public SharedPreferences userPrefs;

    public String[] allCarNames;

    public String[] carNames;

    public Spinner carSpinner;

    public AutoCompleteTextView searchText;

    public Animation fadeInAnim;

    public Toolbar toolbar;

    public Boolean busyFlag;

    public FloatingActionMenu fabMenu;

    public TextView statusText;

    public SharedPreferences appPreferences;

    public Boolean autoTrack;

    public ImageView exitFullScreenButton;

    public AppState appSettings;

    public DrawerLayout drawerLayout;

    public MapView mapView;

    public MapSource mapSource;


    /**
     * Swaps the device spinner and the search box and flips isFollowing, which here records
     * whether the search box is open. Any exception, including unboxing a null isFollowing, is
     * swallowed, so the views keep their current state.
     */
    private void toggleSearch(final View view) {
        try {
            // True means the search box is showing, so this branch closes it, restores the spinner
            // and hides the keyboard.
            if (isFollowing) {
                searchText.setAnimation(fadeInAnim);
                searchText.setVisibility(View.GONE);
                carSpinner.setAnimation(blinkAnimation);
                carSpinner.setVisibility(View.VISIBLE);
                menuButton2.setAnimation(blinkAnimation);
                menuButton2.setBackgroundResource(R.mipmap.search);
                isFollowing = false;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getRootView().getWindowToken(), 0);
            } else {
                // the search box takes the width of the spinner it replaces
                carSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        searchText.getLayoutParams().width = carSpinner.getWidth();
                    }
                });
                // The box is emptied each time it opens, so no earlier query is shown again.
                searchText.setText("");
                searchText.setAnimation(blinkAnimation);
                searchText.setVisibility(View.VISIBLE);
                carSpinner.setAnimation(fadeInAnim);
                carSpinner.setVisibility(View.GONE);
                menuButton2.setAnimation(fadeInAnim);
                menuButton2.setBackgroundResource(R.mipmap.close);
                searchText.requestFocus();
                isFollowing = true;
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Zooms in only while the level is at most 17, so the highest reachable level is 18.
     */
    private void zoomInMap(final View view) {
        if (mapView.getModel().d.p() <= 17)
            mapView.getModel().d.zoomIn();
    }

    /**
     * Zooms out only while the level is above 5, so the lowest reachable level is 5.
     */
    private void zoomOutMap(final View view) {
        if (mapView.getModel().d.p() > 5)
            mapView.getModel().d.zoomOut();
    }

    /**
     * Centres the map on every tracked point when the session token equals the all-devices label,
     * or otherwise on the current device at zoom 17.
     */
    private void showDeviceTrack(final View view) {
        try {
            if (AppState.getSessionToken().equals("همه دستگاه ها")) {
                // The bounds are built from points, so that list must hold the positions before
                // this runs.
                GeoBounds bounds = new GeoBounds(points);
                ViewSize size = mapView.getModel().c.F();
                mapView.getModel().d.g(new CameraPosition(bounds.getCenter(), ZoomCalculator.zoomToFit(size, bounds, mapView.getModel().a.K())));
            } else {
                // A fixed zoom of 17 is set before the map is moved to the device position.
                mapView.getModel().d.i((byte) 17);
                mapView.getModel().d.f(new GeoPoint(AppState.getCurrentLatitude(), AppState.getCurrentLongitude()));
            }
            exitFullScreenButton.setVisibility(View.GONE);
            isLoading = false;
            // If selectedMarker is null, the exception is caught and its message is shown as a
            // toast. The two lines above have already run by then.
            selectedMarker.setVisible(true);
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the alert-showing flag and autoTrack before leaving, then opens the user details screen
     * with every car name.
     */
    private void openUserDetails(View view) {
        appSettings.setAlertShowing(true);
        autoTrack = true;
        Intent i = new Intent(getApplicationContext(), UserDetails.class);
        i.putExtra("CarName", allCarNames);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        fabMenu.h(true);
    }

    private void openUserMarkers(View view) {
        appSettings.setAlertShowing(true);
        autoTrack = true;
        // Closes the menu first when it is open. It is closed again after the new screen starts.
        if (fabMenu.w())
            fabMenu.h(true);
        Intent i = new Intent(getApplicationContext(), UserMarkers.class);
        i.putExtra("CarName", allCarNames);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        fabMenu.h(true);
    }

    private void openCarServices(View view) {
        // Only signal level 1 may open periodic services. Any other level shows the expired-device
        // message.
        if (AppState.getSignalLevel() == 1) {
            appSettings.setAlertShowing(true);
            autoTrack = true;

            if (fabMenu.w())
                fabMenu.h(true);
            if (carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                Intent localIntent = new Intent(getApplicationContext(), CarServicesOption.class);
                // A signal level of 0 sends "NoActive" in place of the session token, so the next
                // screen can tell there is no active device.
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getSessionToken());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Intent localIntent = new Intent(getApplicationContext(), CarServicesOption.class);
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getSessionToken());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } else {
            Toast.makeText(this, "امکان فعالسازی سرویس های دوره ای برای دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

        }
    }

    private void openAlertService(View view) {
        if (AppState.getSignalLevel() == 1) {
            // Alerts need one specific device. The all-devices entry in the spinner is refused.
            if (!carSpinner.getSelectedItem().equals("همه دستگاه ها")) {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                if (fabMenu.w())
                    fabMenu.h(true);
                Intent localIntent = new Intent(getApplicationContext(), AlertServiceSwitch.class);
                localIntent.putExtra("Serial", AppState.getDeviceId());
                startActivity(localIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                fabMenu.h(true);
            } else {
                Toast.makeText(this, "دستگاه انتخاب شده معتبر نمیابشد", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "امکان فعالسازی اخطارها برای دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a photo request at most once every 20 seconds.
     */
    private void requestPhoto(View view) {
        try {
            // The time is in whole seconds, to match the stored lastRequestTime2.
            long dateUTC = Calendar.getInstance().getTimeInMillis() / 1000;
            // at most one photo request every 20 seconds
            if (lastRequestTime2 == null) {
                // The first request after the activity starts always goes through.
                lastRequestTime2 = dateUTC;
                registerPhone();
            } else {
                new StringBuilder().append(lastRequestTime2).append("");
                new StringBuilder().append(dateUTC).append("");
                // The gap must be strictly more than 20. With a last request at 100 s, a request
                // at 120 s is refused and one at 121 s is sent.
                if (dateUTC - lastRequestTime2 > 20) {
                    lastRequestTime2 = dateUTC;
                    registerPhone();
                } else {
                    Toast.makeText(this, "حداقل فاصله زمانی بین دو درخواست عکس 20 ثانیه میباشد", Toast.LENGTH_SHORT).show();
                }
            }
            fabMenu.h(true);
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای عملیات عکسبرداری", Toast.LENGTH_SHORT).show();
            e.getMessage();
        }
    }

    private void openPhotoDatePicker(View view) {
        try {
            // This screen receives the names from loadSpecialCarNames, not carNames as the history
            // picker does.
            String[] names = loadSpecialCarNames();
            appSettings.setAlertShowing(true);
            autoTrack = true;
            Intent localIntent = new Intent(getApplicationContext(), pickDate.class);
            if (AppState.signalLevel != 0)
                localIntent.putExtra("SelectedItem", AppState.getSessionToken());
            else
                localIntent.putExtra("SelectedItem", "NoActive");
            localIntent.putExtra("CarName", names);
            localIntent.putExtra("From", "Photo");
            startActivity(localIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "مشکل در اجرای عملیات", Toast.LENGTH_SHORT).show();
        }
        fabMenu.h(true);
    }


    private void openHistoryPicker(View view) {
        try {
            // An empty activeCarList shows a toast and no picker. The menu is closed in either
            // case.
            if (activeCarList.size() > 0) {
                appSettings.setAlertShowing(true);
                autoTrack = true;
                Intent localIntent = new Intent(getApplicationContext(), pickDate.class);
                if (AppState.signalLevel != 0)
                    localIntent.putExtra("SelectedItem", AppState.getSessionToken());
                else
                    localIntent.putExtra("SelectedItem", "NoActive");
                localIntent.putExtra("CarName", carNames);
                localIntent.putExtra("From", "History");
                startActivity(localIntent);


                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(this, "هیچ دستگاه فعالی در لیست دستگاه ها پیدا نشد", Toast.LENGTH_SHORT).show();
            }
            fabMenu.h(true);
        } catch (Exception localException2) {
            new StringBuilder().append(localException2.getMessage()).append("");
            Toast.makeText(this, "مشکل در اجرای عملیات", Toast.LENGTH_SHORT).show();
        }
    }


    private void showMarkerSnippet(CarMarker m) {
        Toast.makeText(this, m.snippet, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves a new titled marker for the current user and puts it on the map. A title is refused if
     * it is 2 characters or shorter, or if it matches an existing one ignoring case.
     */
    public final void addMarker(String Title, String Description, GeoPoint p, String Address) {
        try {
            if (analyticsTracker != null) {
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("UserMarkers").setAction("NewMarkerInMainPage").build());
            }
            boolean check = false;
            SQLiteDatabase DB = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            // The username is lowercased here and in the insert, so the lookup matches the stored
            // rows. "demo" is used when no username is saved.
            Cursor resultSet = DB.rawQuery("SELECT Title FROM " + AppState.markersTable + " WHERE Username = ?",
                    new String[]{userPrefs.getString("UserName", "demo").toLowerCase()});
            // a title is taken if a stored marker or a car already uses it
            if (resultSet.moveToFirst()) {
                do {
                    String title = resultSet.getString(0);
                    // The match ignores case, so "Home" and "home" count as the same title.
                    if (title.equalsIgnoreCase(Title)) {
                        check = true;
                        break;
                    }
                } while (resultSet.moveToNext());
                for (String carName : allCarNames) {
                    if (carName.equalsIgnoreCase(Title)) {
                        check = true;
                        break;
                    }
                }
            }
            resultSet.close();
            if (check == false) {
                // A title needs at least 3 characters.
                if (Title.length() > 2) {
                    BitmapIcon icon = AndroidGraphics.drawableToBitmap(this.getResources().getDrawable(R.mipmap.marker_icon1), null);
                    icon.retain();
                    GeoPoint point = new GeoPoint(p.latitude, p.longitude);
                    // The vertical offset is minus half the icon height. For a 48 px icon that is
                    // -24.
                    final CarMarker marker = new CarMarker(point, icon, 0, -icon.getHeight() / 2, 0f);
                    marker.title = Title;
                    marker.snippet = Description + "\nآدرس: " + Address;
                    mapView.getLayerManager().g().a(addressMarkers.get(0));
                    addressMarkers.add(marker);
                    marker.setOnTapListener(() -> onMarkerTapped(marker));
                    Calendar c = Calendar.getInstance(TimeZone.getDefault());
                    // The marker date is stored as seconds since the epoch.
                    long dateUTC = c.getTimeInMillis() / 1000;
                    new StringBuilder().append(dateUTC).append("");
                    String sql = "INSERT INTO " +
                            AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) VALUES (?,?,?,?,?,?,'0',?)";
                    new StringBuilder().append(sql).append("");
                    try {
                        // A failed insert is ignored, so the marker can show on the map without a
                        // stored row.
                        DB.execSQL(sql, new Object[]{
                                String.valueOf(p.latitude), String.valueOf(p.longitude),
                                userPrefs.getString("UserName", "demo").toLowerCase(),
                                Address, Title, Description,
                                String.valueOf(dateUTC)});
                    } catch (Exception e) {
                        new StringBuilder().append(e.getMessage()).append("");
                    }
                } else {
                    Toast.makeText(this, "عنوان وارد شده صحیح نمیباشد", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "عنوان وارد شده قبلا ثبت شده است", Toast.LENGTH_SHORT).show();
            }
            // The database is closed on every path that reaches here, including a duplicate or
            // too-short title. An exception thrown earlier skips this line.
            DB.close();
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای عملیات علامتگذاری", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Builds the menu button's icon toggle: the icon shrinks to 20% in 50 ms, then grows back in
     * 150 ms with an overshoot, for 200 ms in total.
     */
    public final void animateMenuIcon() {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // swap the icon when the grow-back animation starts
        scaleInX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The menu's open state is read when the grow-back starts, so the close icon shows
                // while the menu is open and the menu icon otherwise.
                fabMenu.getMenuIconView().setImageResource(fabMenu.w() ? R.mipmap.ic_close : R.mipmap.ic_menu);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow-back starts only after the shrink finishes, which is when the icon is swapped.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // An overshoot tension of 2 makes the icon pass full size a little before it settles.
        set.setInterpolator(new OvershootInterpolator(2));

        fabMenu.setIconToggleAnimatorSet(set);
    }

}
