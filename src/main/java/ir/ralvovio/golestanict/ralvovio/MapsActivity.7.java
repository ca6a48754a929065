/*
 * Runs the main map screen. It loads the signed-in user's cars from a local SQLite table into a
 * device spinner and a search box, moves the camera to a point and opens the matching marker's
 * info window, requests tracker data over the network, clears user markers, and restores the
 * normal, non-full-screen layout with a chosen set of status icons. Several pieces of state are
 * shared between these methods: carNames, which loadCarList fills and findIndex and the spinner
 * read; the refreshTimer and timerRunning pair, which requestAllTrackers cancels and moveCamera
 * restarts; and the AppState session token, which requestAllTrackers sets from the spinner and
 * moveCamera matches against marker titles. Each method catches its own exceptions and reports
 * them with a Toast instead of throwing.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.db.AppState;
import app.db.NetworkChecker;
import base.BaseActivity;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Every catch block here uses this static reference as its Toast context, so it must be set
     * before any error can be reported.
     */
    public static MapsActivity instance;
    /**
     * Its selected item decides which request runs: the fixed label stored at carNames[0] means
     * all devices, and any other entry means one car.
     */
    public static Spinner deviceSpinner;
    public LatLngBounds bounds;
    public Marker carMarker2;
    public ArrayList<String[]> carNameList;
    public FloatingActionMenu floatingActionMenu;
    public SharedPreferences alertPrefs;
    public GoogleMap map;
    public ImageView alertIcon;
    public ImageView alarmIcon;
    public SharedPreferences userPrefs;
    public String[] activeCarNames;
    public Animation fadeAnimation;
    public float lastZoom;
    public Toolbar toolbar;
    public TextView tree;
    /**
     * Rebuilt on each loadCarList call from the names whose IsActive column reads "1".
     */
    public List<String> activeCars;
    public CountDownTimer refreshTimer;
    /**
     * Rebuilt on each loadCarList call from rows with IsActive = 0 and IsValid303Serial = 1, and
     * then handed to helper.setAlertList.
     */
    public ArrayList<String> deactiveCarNames;
    public CountDownTimer refreshTimer2;
    public ImageView exitFullScreenIcon;
    public AutoCompleteTextView carSearch;
    public Polyline routeLine;
    public ImageButton navButton;
    public FloatingActionButton mAddFloatingActionButton;
    public ImageView batteryIcon;
    public ImageView extraIcon;
    public ImageView arrowIcon;
    public LinearLayout bottomPanelP;
    public LinearLayout bottomPanel;
    public DrawerLayout drawerLayout;
    public ImageView buyAccountIcon;
    /**
     * Entries for the spinner and the search box. When the user has more than one car, index 0
     * holds the all-devices label and the cars start at index 1.
     */
    public String[] carNames;
    public boolean alertMode = false;
    /**
     * Collects the views that exitFullScreen passes to applyImageViews. exitFullScreen appends to
     * this list without clearing it first.
     */
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();
    /**
     * Set to true when moveCamera restarts refreshTimer and to false when requestAllTrackers
     * cancels it, so the timer is restarted at most once between two tracker requests.
     */
    public boolean timerRunning;
    public AppState helper;
    public Boolean fullScreen;
    /**
     * The fallback marker that moveCamera uses when no car marker title matches the session token.
     */
    public Marker GpsTracker;
    /**
     * moveCamera searches these markers for a title equal to the session token, ignoring case.
     */
    public ArrayList<Marker> carMarkers;
    /**
     * User markers that clearUserMarkers removes from the map and then drops from this list.
     */
    public ArrayList<Marker> markers;
    public final List<FloatingActionMenu> floatingMenus = new ArrayList<>();
    public Tracker analyticsTracker;

    /**
     * Adapter shared by the device spinner and the search box. Items and dropdown rows both use
     * simple_list_item_1, and the dropdown rows can take a separate theme through
     * ThemedSpinnerAdapter.Helper.
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
        public final ThemedSpinnerAdapter.Helper dropDownHelper;

        public ThemedArrayAdapter(Context context, String[] names) {
            super(context, android.R.layout.simple_list_item_1, names);
            dropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. A new row is inflated with the helper's inflater
            // so that it takes the current dropdown theme.
            if (convertView == null) {
                convertView = dropDownHelper.getDropDownViewInflater()
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
            return convertView;
        }

        /**
         * The theme getter and setter only delegate to dropDownHelper, which owns the dropdown
         * theme.
         */
        @Override
        public Resources.Theme getDropDownViewTheme() {
            return dropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            dropDownHelper.setDropDownViewTheme(theme);
        }
    }

    /**
     * Builds a dialog that reads an 11-character numeric value, saves it through helper, and
     * starts ActivationTask with the device id and that value.
     */
    public final void showActivationDialog() {
        final EditText edittext = new EditText(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Set an EditText view to get user input
        edittext.setHint("09121234567");
        // setMaxEms limits only the field's width, not the number of characters; the 11-character
        // rule is checked when the positive button is clicked.
        edittext.setMaxEms(11);
        edittext.setSelectAllOnFocus(true);
        edittext.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setTextDirection(View.TEXT_DIRECTION_LTR);

        // The message and the input field are attached only when the stored value is not 11
        // characters long. Otherwise the dialog shows just the title and buttons.
        if(AppState.getGpsStatus().length() != 11) {
            alert.setMessage("\u0634\u0645\u0627\u0631\u0647 \u0633\u06cc\u0645\u06a9\u0627\u0631\u062a \u062f\u0627\u062e\u0644 \u0631\u062f\u06cc\u0627\u0628 \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f");
            alert.setView(edittext);
        }

        // The field is filled whether or not it is shown, so when a valid 11-character value is
        // already stored, the positive button submits that value unchanged.
        edittext.setText(AppState.getGpsStatus());

        alert.setTitle("\u0634\u0645\u0627\u0631\u0647 \u0631\u062f\u06cc\u0627\u0628");

        alert.setPositiveButton("\u0627\u0631\u0633\u0627\u0644 \u06a9\u062f\u0647\u0627\u06cc \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Any length other than exactly 11 is rejected: the refresh is stopped and a Toast
                // is shown instead of starting the activation.
                if(edittext.getText().length() == 11) {
                    helper.setGpsStatus(edittext.getText().toString());
                    // ActivationTask runs in the background, and the dialog is dismissed without
                    // waiting for it to finish.
                    new ActivationTask().execute(AppState.getDeviceId(), AppState.getGpsStatus());
                    dialog.dismiss();
                } else {
                    MapsActivity.stopRefresh(MapsActivity.this);
                    Toast.makeText(MapsActivity.this,
                            "\u0634\u0645\u0627\u0631\u0647 \u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The negative button is handled by the static method reference dismissDialog.
        alert.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", (MapsActivity::dismissDialog));
        alert.create().show();
    }

    /**
     * Shows the bottom panel, the floating menu and the top bar again and marks fullScreen as
     * FALSE. It then picks which status icons go into visibleIcons before passing them to
     * applyImageViews.
     */
    public final void exitFullScreen() {
        try {
            exitFullScreenIcon.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);
            floatingActionMenu.setVisibility(View.VISIBLE);
            floatingActionMenu.y(true);
            getTopBar().show();
            tree.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            fullScreen = Boolean.FALSE;
            // The single-device branch runs only when the spinner is not on the same all-devices
            // label that loadCarList puts at carNames[0], and the signal level is not 0.
            if (!deviceSpinner.getSelectedItem().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")
                    && AppState.getSignalLevel() != 0) {
                // An alert id of "0" leads to the alert-icon path and turns alertMode on. Any
                // other id leads to the path with the add button, battery and extra icons.
                if (AppState.getAlertId().equals("0")) {
                    alertMode = true;
                    visibleIcons.add(alertIcon);
                    if (alarmIcon.isShown()) {
                        visibleIcons.add(alarmIcon);
                    }
                    if (!drawerLayout.C(Gravity.END) && !fullScreen) {
                        applyImageViews(visibleIcons);
                        hideSplash();
                    } else if (isExpired(AppState.getExpireTime())) {
                        if (AppState.buyAccountEnabled) {
                            visibleIcons.add(buyAccountIcon);
                        } else if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                            visibleIcons.add(alertIcon);
                            alertMode = false;
                        }
                    }
                    if (alarmIcon.isShown()) {
                        visibleIcons.add(alarmIcon);
                    }
                    applyImageViews(visibleIcons);
                    hideSplash();
                } else {
                    visibleIcons.add(mAddFloatingActionButton);
                    visibleIcons.add(batteryIcon);
                    // The arrow icon is added only for device model "258".
                    if (AppState.getDeviceModel().equals("258")) {
                        visibleIcons.add(arrowIcon);
                    }
                    visibleIcons.add(extraIcon);
                    if (alarmIcon.isShown()) {
                        visibleIcons.add(alarmIcon);
                    }
                    applyImageViews(visibleIcons);
                }
            } else {
                // In the all-devices or zero-signal case, only the add button is made visible and
                // applyImageViews receives null rather than the list.
                mAddFloatingActionButton.setVisibility(View.VISIBLE);
                if (alarmIcon.isShown()) {
                    visibleIcons.add(alarmIcon);
                }
                applyImageViews(null);
            }
        } catch (Exception e) {
            new StringBuilder().append("E_exitFullScreen>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance, "E_exitFullScreen" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // The expire time is given in seconds since the epoch
    public final boolean isExpired(long expireTime) {
        // Compares whole seconds, since current milliseconds divided by 1000 truncate. For
        // example, with expireTime 1000, a clock reading of 1,000,500 ms gives 1000, which is not
        // expired, while 1,001,000 ms gives 1001, which is expired.
        return expireTime < Calendar.getInstance().getTimeInMillis() / 1000L;
    }

    /**
     * Performs a linear, case-insensitive search of carNames. For carNames {label, "Car1",
     * "car2"}, the name "CAR2" returns 2. If nothing matches, or an exception occurs, it returns
     * 0, the same index as the first entry.
     */
    public final int findIndex(String carName) {
        int index = 0;
        try {
            for (int i = 0; i < carNames.length; i++) {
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
            // Keeps the current map bearing unless the zoom is exactly 17.0, in which case the
            // view is turned back to north. Tilt is always reset to 0.
            float bearing = map.getCameraPosition().bearing;
            if (zoom == 17.0f) {
                bearing = 0;
            }

            // Move camera to location
            CameraPosition position = new CameraPosition.Builder().target(new LatLng(lat, lng))
                    .zoom(zoom)
                    .bearing(bearing)
                    .tilt(0.0f)
                    .build();
            // The move is animated over 1900 ms with no completion callback, so the code below
            // runs while the camera is still moving.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1900, null);

            // findMarker stays true unless a car marker's title matches the session token. That
            // search happens only when carMarker2 is set and the user is logged in.
            boolean findMarker = true;
            if (carMarker2 != null && AppState.getLoggedIn()) {
                for (int i = 0; i < carMarkers.size(); i++) {
                    Marker m = carMarkers.get(i);
                    if (m.getTitle().equalsIgnoreCase(AppState.getSessionToken())) {
                        findMarker = false;
                        if (m.getSnippet() != null) {
                            // The info window opens only when GPS is marked active or the caller
                            // passes showDialog. An address lookup for lat and lng is requested
                            // when the snippet lacks the fixed address label and the signal level
                            // is not 0.
                            if (AppState.getGpsActive() || showDialog) {
                                if (!m.isInfoWindowShown())
                                    m.showInfoWindow();
                                if (!m.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel() != 0 && AppState.getLoggedIn())
                                    addTrackingMarker("GetAnotherNewSelectedCarAddress", null, null, null, null, null, lat, lng);
                            }
                        }
                        new StringBuilder().append(m.getTitle()).append("");
                        break;
                    }
                }
            }

            // When no car marker matched, the same show-and-lookup steps run on GpsTracker, but
            // the address request for it passes no coordinates.
            if (findMarker) {
                if (AppState.getGpsActive() || showDialog) {
                    if (GpsTracker != null) {
                        if (!GpsTracker.isInfoWindowShown())
                            GpsTracker.showInfoWindow();
                        if (!GpsTracker.getSnippet().contains("\u0622\u062f\u0631\u0633:") && AppState.getSignalLevel() != 0 && AppState.getLoggedIn()) {
                            addTrackingMarker("GetMainMarkerAddress", null, null, null, null, null, null, null);
                        }
                    }
                }
            }
            // Reset the timer
            if (!timerRunning && refreshTimer != null) {
                // The timer restarts only once after each cancellation in requestAllTrackers. It
                // is cancelled, started again with the refresh interval from AppState, and then
                // flagged as running, so later camera moves leave it alone.
                refreshTimer.cancel();
                startRefreshTimer(AppState.getRefreshInterval());
                timerRunning = true;
            }

        } catch (Exception e) {
            new StringBuilder().append("E_MoveCamera2p>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance
                    , "E_MoveCamera2p" + e.getMessage()
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the spinner selection into the session token and requests tracker data for it:
     * GetAllInOneGetQuery for the all-devices label, and GetAllTracker for a single car. Without a
     * network connection it shows a Toast instead.
     */
    public final void requestAllTrackers() {
        try {
            if (NetworkChecker.isConnected(MapsActivity.this)) {
                try {
                    helper.setSessionToken(deviceSpinner.getSelectedItem().toString());
                    if (AppState.getSessionToken().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627"))
                        addTrackingMarker("GetAllInOneGetQuery", true, null, null, null, null, null, null);
                    else
                        addTrackingMarker("GetAllTracker", true, null, null, null, null, null, null);
                } catch (Exception e) {
                    new StringBuilder().append("E_GetAllTracker>>E_ ").append(e.getMessage());
                    Toast.makeText(MapsActivity.instance, "MapsActivity-->E_GetAllTracker>>" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // A failed request is also sent to analytics as an Error event, in addition to
                    // the Toast.
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error").setAction("E_AT_GetAllTracker")
                            .build());
                }
            } else {
                Toast.makeText(MapsActivity.instance
                        , "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_LONG).show();
            }
            // The refresh timer is cancelled and timerRunning cleared whether or not a request was
            // sent, which lets the next moveCamera call start it again.
            if (refreshTimer !=null){
                refreshTimer.cancel();
                timerRunning = false;
            }
        } catch (Exception e) {
            new StringBuilder().append("GetNewLocation>>E_ ").append(e);
        }
    }

    /**
     * Takes each marker off the map before emptying the list, because clearing the list alone
     * would leave the markers drawn. A null or empty list does nothing.
     */
    public final void clearUserMarkers() {
        try {
            // First clear any user markers that are shown
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++)
                    markers.get(i).remove();
            }

            if ((markers != null ? markers.size() : 0) > 0)
                markers.clear();
        } catch (Exception e) {
            new StringBuilder().append("E_GetUserMarker>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(MapsActivity.instance
                    , "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a \u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646 \u0639\u0644\u0627\u0645\u062a \u0647\u0627" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the car rows for the user name stored in userPrefs, with "demo" as the default. It
     * rebuilds carNames, activeCars and deactiveCarNames, then binds carNames to both the spinner
     * and the search box.
     */
    public final void loadCarList() {
        try {
            activeCars = new ArrayList<>();
            deactiveCarNames = new ArrayList<>();
            SQLiteDatabase mydatabase = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor carsCursor = mydatabase.rawQuery("SELECT CarName,IsActive FROM "
                    + AppState.carTableName
                    + " WHERE UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            Cursor deactiveCursor = mydatabase.rawQuery("SELECT CarName FROM "
                    + AppState.carTableName
                    + " WHERE IsActive = 0 AND IsValid303Serial = 1 AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            // helper receives the total row count for the user, not just the number of active
            // cars.
            helper.setActiveCarIndex(carsCursor.getCount());
            int i = 0;
            // With more than one car, the first entry selects all devices
            if (carsCursor.getCount()>1) {
                carNames = new String[carsCursor.getCount()+1];
                carNames[0] = "\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627";
                i = 1;
            }
            else
                carNames = new String[carsCursor.getCount()];
            if (carsCursor.moveToFirst()) {
                do {
                    // IsActive is read as a string and must equal "1" for the car to count as
                    // active, but every row still goes into carNames.
                    if (carsCursor.getString(1).equals("1"))
                        activeCars.add(carsCursor.getString(0));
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

            // Both cursors and the database are closed only on the success path; an exception
            // thrown earlier skips these calls.
            carsCursor.close();
            deactiveCursor.close();
            mydatabase.close();

            activeCarNames = new String[activeCars.size()];
            // toArray fills the array that was just sized to activeCars, giving activeCarNames in
            // query order.
            activeCarNames = activeCars.toArray(activeCarNames);

            helper.setAlertList(deactiveCarNames);

            deviceSpinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(),
                    carNames));

            carSearch.setAdapter(new ThemedArrayAdapter(toolbar.getContext(),
                    carNames));

            // helper receives a separate list copied from carNames.
            ArrayList<String> list = new ArrayList<>(Arrays.asList(carNames));
            helper.setCarNames(list);
            ViewGroup.LayoutParams params = deviceSpinner.getLayoutParams();
            // Each call lowers the width by one pixel and sets the params again, which makes the
            // spinner lay out again. A width of MATCH_PARENT (-1) would become -2, the
            // WRAP_CONTENT value.
            params.width -= 1;
            deviceSpinner.setLayoutParams(params);

        } catch (Exception e) {
            new StringBuilder().append("error get array>>E_ ").append(e.getMessage());
            Toast.makeText(MapsActivity.instance, "error get array" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
