package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import app.db.AppState;
import app.db.CarMarker;
import app.LocalStore;
import b6.b_2;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.mapsforge.map.android.view.MapView;

public class OfflineMapMain extends d.d_2 {
    public ImageButton menuButton;
    public ImageButton carHistoryButton;
    public b_2 routeLine;
    public Spinner carSpinner;
    public Spinner dateSpinner;
    public SharedPreferences appPreferences;
    public SharedPreferences mapPrefs;
    public double centerLatitude;
    public double centerLongitude;
    public ImageView carFollowIcon;
    public List<q5.c_2> routePoints;
    public String mapName;
    public String mapPath;
    public FloatingActionMenu fabMenu;
    public ImageButton refreshButton;
    public String[] allCarNames;
    public ArrayList<CarMarker> carMarkers;
    public SharedPreferences userPrefs;
    public CarMarker selectedMarker;
    public MapView mapView;
    public y5.e_2 tileLayer;
    public d6.o_2 mapDataStore;
    public final Tracker tracker = null;
    public boolean routeActive = false;
    public boolean timerRunning = false;
    public boolean isLoading = false;
    public Boolean isFirstRun;
    public AppState appSettings;
    public Boolean autoTrack;
    public Boolean busyFlag;
    public final List<FloatingActionMenu> fabMenus;
    public LocalStore localStore;
    public final BroadcastReceiver smsReceiver;

    // Reloads the car rows from the local database, puts a marker with a status text on the map
    // for each car and stores the state of the user's own device.
    public class CarInfoTask extends AsyncTask<Boolean, Void, String> {
        public String deviceModel;
        public String markerText;
        public int isActive;
        public int ownIsActive;
        public Long expireTime;
        public Long ownExpireTime;
        public boolean autoRefresh;
        public CarInfoTask nextTask;
        public SQLiteDatabase database;
        public String carName;
        public double longitude;
        public double latitude;
        public double ownLongitude;
        public double ownLatitude;
        public float ownDirection;
        public String ownMileage;
        public String ownCarState;
        public String ownAlarmState;
        public String ownTeState;
        public String ownSpeed;
        public String ownDate;
        public float direction;
        public String mileage;
        public String carState;
        public String alarmState;
        public String teState;
        public String ownMobile;
        public String ownNetType;
        public String date;
        public String speed;
        public String ownerName;
        public String ownerTel;
        public String ownerAddress;
        public String remark;
        public String ownCarName;
        public String serial = "";
        public int activeCount = 0;
        public int noReportCount = 0;
        public int expiredCount = 0;
        public final ArrayList<String[]> alarmRows = new ArrayList<>();

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
                if (carMarkers.size() > 0) {
                    for (int i = 0; i < carMarkers.size(); i++) {
                        // Markers from the previous refresh are taken off the map layer and the
                        // list is emptied first, so each run shows exactly one marker per car
                        // instead of piling up duplicates.
                        OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().g().m(carMarkers.get(i));
                    }
                    carMarkers.clear();
                }
                String str = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime from " + AppState.carTableName + " WHERE UserName= ?";
                String[] queryArgs = {String.valueOf(userPrefs.getString("UserName", "demo"))};
                Cursor cursor = null;
                if (this.database != null) {
                    cursor = this.database.rawQuery(str, queryArgs);
                }
                if (cursor.moveToFirst()) {
                    do {
                        // The row whose Serial matches this device's id, ignoring case, is the
                        // user's own device. Its values go into appSettings and the loop
                        // continues, so the own device never gets a car marker here.
                        if (cursor.getString(1).equalsIgnoreCase(AppState.getDeviceId())) {
                            ownCarName = cursor.getString(0);
                            ownLatitude = Double.parseDouble(cursor.getString(2));
                            ownLongitude = Double.parseDouble(cursor.getString(3));
                            ownDate = cursor.getString(4);
                            ownSpeed = cursor.getString(5);
                            ownDirection = Float.parseFloat(cursor.getString(6));
                            ownMileage = cursor.getString(7);
                            ownAlarmState = cursor.getString(8);
                            ownCarState = cursor.getString(9);
                            ownTeState = cursor.getString(10);
                            ownMobile = cursor.getString(11);
                            ownNetType = cursor.getString(12);
                            ownerName = cursor.getString(13);
                            ownerTel = cursor.getString(14);
                            ownerAddress = cursor.getString(15);
                            remark = cursor.getString(16);
                            ownIsActive = Integer.parseInt(cursor.getString(17));
                            // ExpireTime is read as a Long. A missing or non-numeric value throws
                            // NumberFormatException, which the IllegalArgumentException handler
                            // below catches.
                            ownExpireTime = Long.valueOf(cursor.getString(18));
                            appSettings.setLastReply(ownDate);
                            appSettings.setLastBatteryState(ownSpeed);
                            appSettings.setIgnitionState(ownMileage);
                            appSettings.setDoorState(ownAlarmState);
                            appSettings.setEngineState(ownCarState);
                            appSettings.setAlarmState(ownTeState);
                            appSettings.setFuelState(ownNetType);
                            appSettings.setGpsStatus(ownMobile);
                            appSettings.setRelayState(ownerName);
                            appSettings.setLastAngle(ownerTel);
                            appSettings.setPanicState(ownerAddress);
                            appSettings.setTrunkState(remark);
                            appSettings.setEndTime(ownExpireTime);
                            appSettings.setAirConditionState(appSettings.detectDeviceModel(ownNetType, cursor.getString(1))[0]);
                            continue;
                        }
                        carName = cursor.getString(0);
                        serial = cursor.getString(1);
                        latitude = Double.parseDouble(cursor.getString(2));
                        longitude = Double.parseDouble(cursor.getString(3));
                        date = String.valueOf(cursor.getString(4));
                        speed = cursor.getString(5);
                        direction = Float.parseFloat(cursor.getString(6));
                        mileage = cursor.getString(7);
                        alarmState = cursor.getString(8);
                        carState = cursor.getString(9);
                        teState = cursor.getString(10);
                        // Only the first entry of the detected model array is used to choose the
                        // marker text layout further down.
                        deviceModel = appSettings.detectDeviceModel(cursor.getString(12), serial)[0];
                        isActive = Integer.parseInt(cursor.getString(17));
                        expireTime = Long.valueOf(cursor.getString(18));
                        new StringBuilder().append("ExpireTime").append(expireTime).append("");
                        // The current time is taken in seconds because the Date column is compared
                        // as epoch seconds below.
                        long now = Calendar.getInstance().getTimeInMillis() / 1000L;
                        String mileageText = appSettings.trimLastThree(mileage);
                        String stateText = appSettings.describeIgnition(carState);
                        String alarmText = appSettings.describeAlarm(alarmState);
                        String reportTime = appSettings.formatExpireDate(Long.parseLong(date));
                        int icon;
                        // Icon precedence is speed first, then state, then dark. A speed of 5 or
                        // more wins over the state text, and speed must parse as an int or the
                        // whole refresh aborts.
                        if (Integer.parseInt(speed) >= 5) {
                            icon = R.mipmap.cargreen;
                        } else if (stateText.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")) {
                            icon = R.mipmap.carblue;
                        } else {
                            icon = R.mipmap.cardark;
                        }
                        // A non-zero TEState overrides the movement colour. A non-zero alarm is
                        // checked after it, so it overrides both. For example, speed 10, TEState
                        // "1" and AlarmState "2" gives the red icon.
                        if (!teState.equals("0")) {
                            icon = R.mipmap.caryellow;
                        }
                        if (!alarmState.equals("0")) {
                            icon = R.mipmap.carred;
                        }
                        // a report older than a day, an inactive device or no position shows the car as out of service
                        long reportSeconds = Long.parseLong(date);
                        // 86400 is one day in seconds. A report 90000 s old, or any inactive
                        // device, gets the out icon and its direction reset to 0 regardless of the
                        // colours chosen above. A recent report at exactly 0,0 also gets the out
                        // icon.
                        if (now - reportSeconds <= 86400L && isActive != 0) {
                            if (latitude == 0.0d && longitude == 0.0d) {
                                icon = R.mipmap.carout;
                                direction = 0.0F;
                            }
                        } else {
                            icon = R.mipmap.carout;
                            direction = 0.0F;
                        }
                        // The demo user is never counted as expired, so demo accounts always fall
                        // through to the position checks.
                        if (isActive == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                            expiredCount++;
                            new StringBuilder().append(expiredCount).append("");
                            markerText = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: " + appSettings.formatExpireDate(expireTime) + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";

                            o5.b_2 temp2 = s5.c_2.r(OfflineMapMain.this.getResources().getDrawable(icon), null);
                            temp2.b();

                            // Expired and no-report markers are placed at 0,0 rather than the
                            // stored position. The negative half-height vertical offset is the
                            // same for all three marker kinds.
                            final CarMarker marker = new CarMarker(new q5.c_2(0.0, 0.0), temp2, 0, (-temp2.getHeight() / 2), direction);
                            marker.title = carName;
                            marker.snippet = markerText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().g().a(marker);
                            carMarkers.add(marker);
                            // Each marker kind gets its own tap handler: expired, failure or
                            // success. The marker is captured as final for the lambda.
                            marker.setTapAction(() -> showExpired(marker));
                            continue;
                        }
                        // Exactly 0,0 is treated as "never reported". Any other coordinate pair,
                        // however implausible, counts as active.
                        if (longitude == 0.0d && latitude == 0.0d) {
                            noReportCount++;
                            new StringBuilder().append(noReportCount).append("");
                            markerText = "\u0647\u06cc\u0686 \u06af\u0632\u0627\u0631\u0634\u06cc \u0627\u0632 \u0631\u062f\u06cc\u0627\u0628 \u0628\u0647 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u0634\u0631\u06a9\u062a \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";

                            o5.b_2 temp2 = s5.c_2.r(OfflineMapMain.this.getResources().getDrawable(icon), null);
                            temp2.b();

                            final CarMarker marker = new CarMarker(new q5.c_2(0.0, 0.0), temp2, 0, (-temp2.getHeight() / 2), direction);
                            marker.title = carName;
                            marker.snippet = markerText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().g().a(marker);
                            carMarkers.add(marker);
                            marker.setTapAction(() -> showFailure(marker));
                            continue;
                        }
                        activeCount++;
                        new StringBuilder().append(activeCount).append("");
                        String nameLine = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + carName;
                        String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + reportTime;
                        String speedLine = "\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                        String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileageText + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                        String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarmText;
                        String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + stateText;
                        // The device model decides the text layout. Only WT5, AS4 and AS5, plus a
                        // stored alarm state of AS3, take the battery branch. All other models
                        // show the state line.
                        if (!deviceModel.equalsIgnoreCase("WT5") && !deviceModel.equalsIgnoreCase("AS4") && !deviceModel.equalsIgnoreCase("AS5") && !AppState.getAlarmStateOrSet().equalsIgnoreCase("AS3")) {
                            // The alarm line is appended only when AlarmState is not "0".
                            if (!alarmState.equals("0")) {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n" + alarmLine;
                            } else {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                            }
                        } else {
                            // these device models report a battery charge instead of a state
                            String battery = appSettings.mapToPercent(AppState.getAlarmState());
                            String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: " + battery;
                            if (!alarmState.equals("0")) {
                                // A battery value of "0" drops the battery line entirely. A value
                                // containing "20" appends an extra warning line after the others.
                                if (battery.equals("0")) {
                                    markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                } else {
                                    markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                    if (battery.contains("20")) {
                                        markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                    }
                                }
                            } else if (battery.equals("0")) {
                                markerText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                            } else {
                                markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                                if (battery.contains("20")) {
                                    markerText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                }
                            }
                        }
                        o5.b_2 temp2 = s5.c_2.r(OfflineMapMain.this.getResources().getDrawable(icon), null);
                        temp2.b();

                        // Only active cars are placed at their real coordinates.
                        final CarMarker marker = new CarMarker(new q5.c_2(latitude, longitude), temp2, 0, (-temp2.getHeight() / 2), direction);
                        marker.title = carName;
                        marker.snippet = markerText;
                        OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().g().a(marker);
                        carMarkers.add(marker);
                        marker.setTapAction(() -> showSuccess(marker));
                    } while (cursor.moveToNext());
                }
                // The database is closed once the rows are processed, so a later task needs its
                // own open database handle.
                cursor.close();
                database.close();
                // The own device's fields keep their defaults when no row matched, which means
                // ownIsActive and both coordinates are 0. A non-demo user then lands in the
                // expired branch.
                if (ownIsActive == 0 && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    appSettings.setCurrentLatitude(0.0d);
                    appSettings.setPinLatitude(0.0d);
                    appSettings.setGpsSpeed(0.0F);
                    expiredCount++;
                    // An expired own device also has its stored current and pin latitudes cleared
                    // to 0 before the map is zoomed to 17.
                    OfflineMapMain.applyMapZoom(OfflineMapMain.this, 17.0F, false);
                } else if (ownLatitude == 0.0d && ownLongitude == 0.0d) {
                    OfflineMapMain.applyMapZoom(OfflineMapMain.this, 17.0F, false);
                    appSettings.setGpsSpeed(0.0F);
                    noReportCount++;
                } else {
                    activeCount++;
                    // If the stored position equals the new one and this is not the first run, the
                    // map keeps its current zoom level and nothing new is drawn.
                    if (ownLatitude == AppState.getCurrentLatitude() && ownLongitude == AppState.getPinLatitude().doubleValue() && !isFirstRun) {
                        appSettings.setTotalDistance(AppState.getCurrentLatitude());
                        appSettings.setAverageSpeed(AppState.getPinLatitude());
                        OfflineMapMain.applyMapZoom(OfflineMapMain.this, OfflineMapMain.getMapView(OfflineMapMain.this).getModel().d.p(), false);
                    } else {
                        // A two-point route from the previously stored position to the new one is
                        // drawn only during automatic refresh while a marker is selected.
                        if (autoRefresh && selectedMarker != null) {
                            activeCount++;
                            ArrayList<q5.c_2> me = new ArrayList<>();
                            me.add(new q5.c_2(AppState.getCurrentLatitude(), AppState.getPinLatitude().doubleValue()));
                            me.add(new q5.c_2(ownLatitude, ownLongitude));
                            drawRoute(me, 5.0F);
                        }
                        // The previous position is copied aside before being overwritten with the
                        // new one. Reversing these steps would lose the old value.
                        appSettings.setPinLongitude(AppState.getCurrentLatitude());
                        appSettings.setAccuracyMeters(AppState.getPinLatitude());
                        appSettings.setZoomFactor(direction);
                        appSettings.setCurrentLatitude(ownLatitude);
                        appSettings.setPinLatitude(ownLongitude);
                        appSettings.setGpsSpeed(ownDirection);
                        OfflineMapMain.applyMapZoom(OfflineMapMain.this, OfflineMapMain.getMapView(OfflineMapMain.this).getModel().d.p(), true);
                    }
                }
                // Clearing isFirstRun makes later refreshes take the unchanged-position shortcut
                // above.
                isFirstRun = busyFlag = Boolean.FALSE;
                // The three counters are saved for display elsewhere. The own device adds one to
                // whichever category it falls into.
                appSettings.setSelectedCarId(activeCount);
                appSettings.setRouteIndex(noReportCount);
                appSettings.setGeoFenceRadius(expiredCount);
                appSettings.setSmsUserId(ownCarName);
                new StringBuilder().append(activeCount).append("");
                new StringBuilder().append(noReportCount).append("");
                new StringBuilder().append(expiredCount).append("");
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                Toast.makeText(OfflineMapMain.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062aAllTrackers", Toast.LENGTH_SHORT).show();
            } finally {
                // The finally block stops the refresh animation even after a failure.
                if (refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
                // The periodic refresh is scheduled only once. timerRunning stays true afterwards,
                // so later runs never reschedule it.
                if (!timerRunning) {
                    OfflineMapMain.selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            }
        }
    }
}
