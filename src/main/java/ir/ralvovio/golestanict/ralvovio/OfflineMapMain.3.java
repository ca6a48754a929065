package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import app.db.NetworkChecker;
import b6.b_2;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import o5.u_2;
import org.mapsforge.map.android.view.MapView;

public class OfflineMapMain extends d.d_2 {
    public static OfflineMapMain instance;
    public static long back_pressed;
    public b_2 dataHelper;
    public Spinner carSpinner;
    public DrawerLayout drawerLayout;
    public SharedPreferences appPreferences;
    public SharedPreferences alarmPrefs;
    public double centerLatitude;
    public double centerLongitude;
    public String mapPath;
    public FloatingActionMenu actionMenu;
    public String[] carNames;
    public List<String> activeCarNames;
    public ImageView exitFullScreenButton;
    public ImageView alertIcon2;
    public LinearLayout carInfoPanel;
    public String[] allCarNames;
    public SharedPreferences alertPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences alarmPrefs2;
    public CarMarker selectedMarker;
    public Toolbar toolbar;
    public MapView mapView;
    public TextView statusText;
    public y5.e_2 tileCache;
    public CountDownTimer refreshTimer;
    public d6.o_2 carsTask;
    public AutoCompleteTextView searchText;
    public final Tracker tracker = null;
    public boolean recenterPending = false;
    public boolean timerRunning = false;
    public boolean isLoading = false;
    public AppState appSettings;
    public Boolean autoTrack;
    public Boolean busyFlag;
    public Boolean busyFlag2;
    public ArrayList<CarMarker> carLayers;
    public ArrayList<CarMarker> allMarkers;
    public ArrayList<b_2> carMarkers2;
    public DatabaseHelper alertChecker;
    public BroadcastReceiver messageReceiver;
    public final BroadcastReceiver updateReceiver;

    /**
     * Checks the device serial against the server with a GET request. This runs from showCarOnMap
     * when the serial state is "0".
     */
    public class SerialCheckTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... Queryts) {
            try {
                // The literal string "null" is stored so that the encode call below always gets a
                // non-null user name.
                if (AppState.getCarSearchFilter() == null) {
                    appSettings.setCarSearchFilter("null");
                }

                AppState.httpGet("Unvalid303Serial/Unvalid303Serial?Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") + "&UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") + "&", OfflineMapMain.this, false, 2500);
            } catch (Exception e) {
                // Any failure is ignored, and the task always returns null.
                e.getMessage();
            }
            return null;
        }
    }


    /**
     * A string adapter whose drop-down theme is supplied by ThemedSpinnerAdapter.Helper. It is
     * used for both the car spinner and the search box.
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String>
            implements ThemedSpinnerAdapter {
        public final ThemedSpinnerAdapter.Helper mThemedHelper;

        public ThemedArrayAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);

            mThemedHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = mThemedHelper.getDropDownViewInflater();
                convertView = inflater.inflate(
                        android.R.layout.simple_list_item_activated_1, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return convertView;
        }


        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mThemedHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mThemedHelper.setDropDownViewTheme(theme);
        }
    }

    /**
     * Draws a stroked line through the given points at the given width and adds it as a map layer.
     * Each call replaces dataHelper, but every line drawn is kept in carMarkers2.
     */
    public b_2 drawRoute(List<q5.c_2> geoPoints, float zoomFactor2) {

        o5.q_2 stroke = s5.c_2.c.i();
        stroke.p(u_2.STROKE);
        stroke.m(Color.parseColor("#772F4198"));
        stroke.l(zoomFactor2);
        dataHelper = new b_2(stroke, s5.c_2.c);
        dataHelper.p().addAll(geoPoints);

        mapView.getLayerManager().g().a(dataHelper);
        // The layer manager is called again after the layer is added.
        mapView.getLayerManager().a();
        carMarkers2.add(dataHelper);
        return dataHelper;
    }

    public final void showCarOnMap(float zoomLevel, boolean showDetails) {
        try {
            LatLng position = new LatLng(AppState.getLatitude(), AppState.getLongitude());
            String mileage = appSettings.formatMileage(AppState.getMileage());
            String engineState = appSettings.formatEngineState(AppState.getEngineState());
            float heading = AppState.getHeading();
            String serialState = AppState.getSerialState();
            String alarm = appSettings.formatAlarm(AppState.getAlarm());
            String reportTime = appSettings.formatDate(Long.parseLong(AppState.getReportTime()));
            long now = Calendar.getInstance().getTimeInMillis() / 1000L;
            // Icon by speed and engine state; battery and alarm states take precedence,
            // and a report older than a day or an inactive device shows as out of service.
            int movingIcon = Integer.parseInt(AppState.getSpeed()) >= 5
                    ? R.mipmap.cargreen
                    : engineState.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")
                    ? R.mipmap.carblue
                    : R.mipmap.cardark;
            // The checks are layered so each one overrides the one before it: the moving or engine
            // icon, then battery, then alarm, then the out-of-service icon. Any battery or alarm
            // value other than "0" counts as set.
            int batteryIcon = !AppState.getBattery().equals("0") ? R.mipmap.caryellow : movingIcon;
            int alarmIcon = !AppState.getAlarm().equals("0") ? R.mipmap.carred : batteryIcon;
            // The report time is parsed as epoch seconds, matching now, which was divided by 1000.
            // 86400 is one day in seconds. For example, with now at 1,000,000 and a report at
            // 900,000 the gap is 100,000, which is over 86400, so the car shows as out of service.
            // A subscription state of 0 also forces this icon, whatever the alarm, battery or
            // speed.
            int icon = now - Long.parseLong(AppState.getReportTime()) > 86400L || AppState.getSubscriptionState().intValue() == 0
                    ? R.mipmap.carout : alarmIcon;
            o5.b_2 markerBitmap = s5.c_2.r(getResources().getDrawable(icon), null);
            // Only one of these branches runs, in this order. An unregistered serial wins over an
            // expired subscription, which wins over a never-reported position. The last two are
            // skipped for the "demo" user, and also when no user name is stored, because "demo" is
            // the default.
            if (serialState.equalsIgnoreCase("0")) {
                // The device serial is not registered for this company
                if (selectedMarker != null) {
                    mapView.getLayerManager().g().m(selectedMarker);
                }
                // This check is sent on a background task, and its result is not read here; the
                // marker below is drawn straight away.
                new SerialCheckTask().execute(new String[0]);
                // The marker is placed at 0,0 and offset vertically by half the bitmap height.
                // Unlike the other branches, it is not kept in selectedMarker, so a later call
                // cannot remove it through that field.
                CarMarker invalidMarker = new CarMarker(new q5.c_2(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                invalidMarker.title = AppState.getSessionToken();
                invalidMarker.description = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                mapView.getLayerManager().g().a(invalidMarker);
            } else if (AppState.getSubscriptionState().intValue() == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                // The device's credit has expired
                String expiredMessage = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: "
                        + appSettings.formatDate(AppState.getExpireDate())
                        + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc  \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                if (selectedMarker != null) {
                    mapView.getLayerManager().g().m(selectedMarker);
                }
                selectedMarker = new CarMarker(new q5.c_2(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                selectedMarker.title = AppState.getSessionToken();
                selectedMarker.description = expiredMessage;
                mapView.getLayerManager().g().a(selectedMarker);
            } else if (AppState.getLatitude() == 0.0 && AppState.getLongitude().doubleValue() == 0.0
                    && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                // The device has never reported a position
                if (selectedMarker != null) {
                    mapView.getLayerManager().g().m(selectedMarker);
                }
                selectedMarker = new CarMarker(new q5.c_2(0.0, 0.0), markerBitmap, 0, -markerBitmap.getHeight() / 2, 0.0F);
                selectedMarker.title = AppState.getSessionToken();
                selectedMarker.description = "\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc \u0627\u0632 \u0631\u062f\u06cc\u0627\u0628 \u0628\u0647 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u0634\u0631\u06a9\u062a \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                mapView.getLayerManager().g().a(selectedMarker);
            } else if (showDetails) {
                String deviceName = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + AppState.getSessionToken();
                String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + reportTime;
                String speedLine = "\u0633\u0631\u0639\u062a: " + AppState.getSpeed()
                        + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileage
                        + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarm;
                String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + engineState;
                String details;
                if (!AppState.getDeviceModel().equalsIgnoreCase("WT5") && !AppState.getDeviceModel().equalsIgnoreCase("AS4")
                        && !AppState.getDeviceModel().equalsIgnoreCase("AS5") && !AppState.getDeviceModel().equalsIgnoreCase("AS3")) {
                    details = !AppState.getAlarm().equals("0") ? deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n" + alarmLine
                            : deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                } else {
                    // These models report a battery level
                    String battery = appSettings.formatBattery(AppState.getBattery());
                    String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: " + battery;
                    if (!AppState.getAlarm().equals("0")) {
                        if (battery.equals("0")) {
                            details = deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                        } else {
                            details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                            if (battery.contains("20")) {
                                details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine
                                        + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                            }
                        }
                    } else if (battery.equals("0")) {
                        details = deviceName + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                    } else {
                        details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                        if (battery.contains("20")) {
                            details = deviceName + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                    + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                        }
                    }
                }
                if (selectedMarker != null) {
                    // Both latitude and longitude must differ from the previous report. If only
                    // one of them changed, the old marker is removed rather than kept.
                    if (!AppState.getPrevLatitude().equals(AppState.getLatitude()) && !AppState.getLongitude().equals(AppState.getPrevLongitude())) {
                        new StringBuilder().append(AppState.getSessionToken()).append("");
                        new StringBuilder().append(AppState.getPrevSessionToken()).append("");
                        // Only when the same car has moved is the old marker turned into a
                        // direction arrow and left on the map. It is recorded in carLayers so it
                        // can be found later. A different car's old marker is removed instead.
                        if (AppState.getSessionToken().equals(AppState.getPrevSessionToken())) {
                            // Same car moved: keep the previous marker as a direction trail point
                            appSettings.setHeading(heading);
                            o5.b_2 directionBitmap = s5.c_2.r(getResources()
                                    .getDrawable(R.mipmap.direction_down),
                                    null);
                            directionBitmap.b();
                            selectedMarker.u(0);
                            selectedMarker.v(5);
                            selectedMarker.t(directionBitmap);
                            carLayers.add(selectedMarker);
                        } else {
                            mapView.getLayerManager().g().m(selectedMarker);
                        }
                    } else {
                        mapView.getLayerManager().g().m(selectedMarker);
                    }
                }
                selectedMarker = new CarMarker(new q5.c_2(position.latitude, position.longitude), markerBitmap, 0, -markerBitmap.getHeight() / 2, heading);
                selectedMarker.title = AppState.getSessionToken();
                selectedMarker.description = details;
                selectedMarker.u(0);
                selectedMarker.v(5);
                mapView.getLayerManager().g().a(selectedMarker);
                selectedMarker.setOnTapAction(() -> showMarkerDetails());
                if (!isLoading) {
                    Toast.makeText(this, selectedMarker.description, Toast.LENGTH_LONG).show();
                }
            } else {
                // When details are not requested, the existing marker is removed and added again,
                // which keeps its position and text as they were.
                mapView.getLayerManager().g().m(selectedMarker);
                mapView.getLayerManager().g().a(selectedMarker);
            }
            // Every marker shown is appended, including the one re-added in the previous branch,
            // so the same marker can appear here more than once.
            allMarkers.add(selectedMarker);
            // busyFlag is unboxed here, so a null value throws into the outer catch. If either
            // flag is set, the map is forced to zoom 17 on the marker, and both flags are cleared
            // so this happens once.
            if (!busyFlag && !recenterPending) {
                if (showDetails && !isLoading) {
                    // The zoom level is truncated to an int and then narrowed to a byte.
                    mapView.getModel().d.i((byte) (int) zoomLevel);
                    mapView.getModel().d.f(new q5.c_2(AppState.getLatitude(), AppState.getLongitude()));
                }
            } else {
                mapView.getModel().d.i((byte) 17);
                mapView.getModel().d.f(selectedMarker.r());
                busyFlag = Boolean.FALSE;
                recenterPending = false;
            }
            // The countdown is started only once. carRefresh cancels it and clears timerRunning,
            // so the next call here starts it again with the current interval.
            if (!timerRunning) {
                startCountdown(AppState.getRefreshInterval());
                timerRunning = true;
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Leaves full-screen mode: the exit button is hidden, and the info panel, the action menu and
     * the app bar are shown again. busyFlag2 is then cleared.
     */
    public final void showInfoPanel() {
        try {

            exitFullScreenButton.setVisibility(View.GONE);

            carInfoPanel.setVisibility(View.VISIBLE);
            // State "258" is the same code that getFuelCarNames filters on, so the extra icon
            // appears only for those cars.
            if (AppState.getFuelState().equals("258")) {
                alertIcon2.setVisibility(View.VISIBLE);
            } else {
                alertIcon2.setVisibility(View.GONE);
            }
            actionMenu.setVisibility(View.VISIBLE);
            actionMenu.y(true);
            B().x();
            statusText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            busyFlag2 = Boolean.FALSE;
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
        }
    }

    /**
     * Returns the first entry that matches regardless of case. It returns 0 when nothing matches
     * or when allCarNames is null, which cannot be told apart from a match on the first entry.
     */
    public final int indexOfCar(String query) {
        int x = 0;
        try {
            for (int i = 0; i < allCarNames.length; i++) {
                if (allCarNames[i].equalsIgnoreCase(query)) {
                    x = i;
                    break;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show();
        }
        return x;
    }


    /**
     * Reloads data for the car chosen in the spinner. The first list entry chooses the all-devices
     * query, and any other entry chooses the single-tracker query.
     */
    public final void carRefresh() {
        if (NetworkChecker.isConnected(this)) {
            try {
                appSettings.setSessionToken(carSpinner.getSelectedItem().toString());
                if (AppState.getSessionToken().equals("\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627")) {
                    startDataTask("GetAllInOneGetQuery", true);
                } else {
                    startDataTask("GetAllTracker", true);
                }
            } catch (Exception ex) {
                ex.getMessage();
                if (tracker != null) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Error").setAction("E_AT_GetAllTracker").build());
                }
            }
        } else {
            Toast.makeText(this, "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
        }
        // The timer is cancelled even when there is no network or the request failed, so the next
        // map update restarts it.
        refreshTimer.cancel();
        timerRunning = false;
    }

    /**
     * Builds the spinner and search lists from every car of the stored user, active or not.
     * carNames keeps only the cars whose IsActive is "1".
     */
    public final void loadCarNames() {
        try {
            activeCarNames = new ArrayList<>();
            SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor cursor = database.rawQuery("SELECT CarName,IsActive FROM " + AppState.carTableName + " WHERE UserName = ?",
                    new String[]{userPrefs.getString("UserName", "demo")});
            Cursor activeCursor = database.rawQuery("SELECT IsActive FROM " + AppState.carTableName
                    + " WHERE IsActive = 1 AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            appSettings.setCarCount(cursor.getCount());
            int index;
            // With more than one active car the list starts with an "all devices" entry
            if (activeCursor.getCount() > 1) {
                allCarNames = new String[cursor.getCount() + 1];
                allCarNames[0] = "\u0647\u0645\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0627";
                index = 1;
            } else {
                allCarNames = new String[cursor.getCount()];
                index = 0;
            }
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals("1")) {
                        activeCarNames.add(cursor.getString(0));
                    }
                    allCarNames[index] = cursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(allCarNames[index]);
                    index++;
                } while (cursor.moveToNext());
            }
            activeCursor.close();
            cursor.close();
            database.close();
            carNames = activeCarNames.toArray(new String[activeCarNames.size()]);
            carSpinner.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), allCarNames));
            searchText.setAdapter(new ThemedArrayAdapter(toolbar.getContext(), allCarNames));
            ArrayList<String> list = new ArrayList<>(Arrays.asList(allCarNames));
            appSettings.setCarNames(list);
            ViewGroup.LayoutParams layoutParams = carSpinner.getLayoutParams();
            // The width is reduced by one on each call, so the spinner is given new layout params
            // every time.
            layoutParams.width--;
            carSpinner.setLayoutParams(layoutParams);
            // The first entry is always selected. With several active cars this is the all-devices
            // entry, which carRefresh treats as the all-in-one query.
            carSpinner.setSelection(0);
            appSettings.setSessionToken(carSpinner.getSelectedItem().toString());
        } catch (Exception e) {
            new StringBuilder().append("error get array-->").append(e.getMessage());
        }
    }

    public final String[] getFuelCarNames() {
        String[] names = null;
        try {
            SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor cursor = database.rawQuery("SELECT CarName FROM " + AppState.carTableName
                    + " WHERE Ntetype = '258' AND UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
            names = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    names[index] = cursor.getString(0);
                    new StringBuilder().append("CarName[i] -->").append(names[index]);
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            new StringBuilder().append("error get array-->").append(e.getMessage());
        }
        return names;
    }
}
