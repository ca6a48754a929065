/*
 * Refreshes the map's markers for every tracker of the logged-in user from a local SQLite table
 * once a background search finishes, and records the selected device's latest state in the shared
 * AppState helper. The task's onPostExecute first removes the previous marker set, then reads the
 * user's rows. For each other device it builds a colored, rotated marker with a multi-line Persian
 * snippet; for the selected device it copies the row into helper setters. It then either zooms in
 * place or draws a route segment from the previous to the new position, stores counts of active,
 * error and expired devices, and in a finally block closes the database and stops the refresh
 * button's animation.
 */
package ir.ralvovio.golestanict.ralvovio;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.db.AppState;

/**
 * The activity's public fields are the state that SearchTask reads and rewrites: the map, the
 * marker and polyline lists it fills, and the busy and follow flags it resets after each pass.
 */
public class MapsActivity extends d.d_2 implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Used as the Toast context in SearchTask's error handlers, so it must be set before a task
     * can fail.
     */
    public static MapsActivity instance = null;
    public boolean backPending = false, alertMode = false, handled = false;
    public AppState helper;
    public boolean autoCenter = true, autoCenter2 = true;
    public boolean busy = false;
    public boolean isTracking;
    /**
     * Boxed flags. busyFlag is unboxed by !busyFlag in SearchTask's route branch, so a null there
     * throws and lands in the RuntimeException handler.
     */
    public Boolean busyFlag, followEnabled, connected;
    public GoogleMap map;
    public SupportMapFragment mapFragment;
    public Spinner carSpinner, carSpinner2;
    public SharedPreferences credentialPrefs, userPrefs, serialPrefs, loginPrefs2, smsPrefs, displayPrefs, cachePrefs2;
    public ImageButton refreshButton, actionButton, backButton;
    public Toolbar toolbar;
    public FloatingActionMenu fabMenu;
    public ImageView buyAccountIcon;
    public Marker carMarker2, startMarker, endMarker;
    /**
     * carMarkers2 collects the markers for the user's other devices; each SearchTask pass removes
     * them from the map and clears the list before adding new ones.
     */
    public ArrayList<Marker> carMarkers, carMarkers2, markers2;
    public ArrayList<String[]> carList, carNameList;
    public List<String> activeCars;
    public Long expireTime;
    public Polyline routeLine;
    public LatLngBounds bounds;
    public float lastZoom;
    public int layoutId;
    public float currentZoom;
    /**
     * Route segments drawn by SearchTask are appended here, one per position change while a route
     * is shown.
     */
    public ArrayList<Polyline> polylines;
    public boolean hasRoute, routeDrawn;
    public final ArrayList<ImageView> visibleIcons = new ArrayList<>();

    public ImageView deviceIcon, alarmIcon, arrowView;
    public Animation fadeAnimation;
    public CountDownTimer refreshTimer2;

    /**
     * Runs the tracker query on the main thread in onPostExecute, since it touches the map and
     * views. Its fields act as per-row scratch values plus the selected device's last row.
     */
    public class SearchTask extends AsyncTask<Boolean, Void, String> {

        /**
         * latitude and longitude hold the current other-device row. endLongitude and amount hold
         * columns 2 (Lat) and 3 (Lon) of the selected device's row.
         */
        public double latitude, longitude, amount, endLongitude;
        public String carName, deviceId = "", carModel, carName2, message, statusText;
        public String date, speed, aCheckExpired, alarmState, carState, teState;
        public float direction2 = 0;
        public float heading = 0;
        public String ownCarName, ownDate, ownSpeed, ownMileage, ownAlarmState, ownCarState, ownTeState,
                ownMobile, ownNteType, ownerName, ownerTel, ownerAddress, remark;
        /**
         * The three counters classify devices across one pass and are written to the helper at the
         * end; cancelRequested becomes 1 when an error handler cancels nextTask.
         */
        public int activeFlag, ownActiveFlag,
                activeCount = 0, errorCount = 0, expiredCount = 0, cancelRequested = 0;
        public Long expireTime, ownExpireTime;
        public boolean hasRoute;
        /**
         * Cancelled by the error handlers when it is still running.
         */
        public SearchTask nextTask;
        /**
         * May be null, in which case no cursor is opened; it is closed in the finally block
         * whenever it is open.
         */
        public SQLiteDatabase database;

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // carMarker2 always points to the most recently added marker, so a non-null value
                // means an earlier pass left markers on the map to remove.
                if (carMarker2 != null) {
                    for (int i = 0; i < carMarkers2.size(); i++) {
                        carMarkers2.get(i).remove();
                    }
                    carMarker2 = null;
                    carMarkers2.clear();
                }

                // Column order matters, because rows are read by index: 0 CarName, 1 Serial, 2
                // Lat, 3 Lon, 4 Date, 5 Speed, 6 Direction, 7 Mileage, 8 AlarmState, 9 CarState,
                // 10 TEState, 11 Mobile, 12 Ntetype, 13–16 owner fields and Remark, 17 IsActive,
                // 18 ExpireTime, 19 IsValid303Serial, 20 ACheckExpired.
                String query = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial,ACheckExpired FROM " + AppState.carTableName + " WHERE UserName= ?";
                // Rows are filtered by the stored UserName, which defaults to "demo" when none is
                // saved.
                final Cursor cur = database != null ? database.rawQuery(query, new String[]{userPrefs.getString("UserName", "demo")}) : null;
                // With no rows the loop is skipped, and the selected-device fields keep their
                // defaults (ownActiveFlag 0, endLongitude and amount 0).
                if (cur.moveToFirst()) {
                    do {
                        // Other trackers of the user; the selected device is handled in the else branch
                        if (!cur.getString(1).equalsIgnoreCase(AppState.getDeviceId())) {
                            carName = cur.getString(0);
                            deviceId = cur.getString(1);
                            // A non-numeric value throws NumberFormatException, an
                            // IllegalArgumentException, which stops the whole pass in the first
                            // catch block.
                            latitude = Double.parseDouble(cur.getString(2));
                            longitude = Double.parseDouble(cur.getString(3));
                            date = String.valueOf(cur.getString(4));
                            speed = cur.getString(5);
                            direction2 = Float.parseFloat(cur.getString(6));
                            // Column 7 (Mileage) is stored in aCheckExpired; it feeds
                            // displayMileage below.
                            aCheckExpired = cur.getString(7);
                            alarmState = cur.getString(8);
                            carState = cur.getString(9);
                            teState = cur.getString(10);
                            carModel = helper.detectDeviceModel(cur.getString(12), deviceId)[0];
                            activeFlag = Integer.parseInt(cur.getString(17));
                            expireTime = Long.valueOf(cur.getString(18));
                            // Column 19 (IsValid303Serial) lands in carName2; the value "0"
                            // selects the invalid-serial branch.
                            carName2 = cur.getString(19);
                            message = cur.getString(20);
                            new StringBuilder().append("ExpireTime").append(expireTime).append("");
                            long now = Calendar.getInstance().getTimeInMillis();
                            // Converts milliseconds to seconds so the current time can be compared
                            // with the report date, which is parsed as seconds.
                            now = (now / 1000);
                            String displayMileage = helper.trimLastThree(aCheckExpired);
                            String displayCarState = helper.describeIgnition(carState);
                            String formattedAlarm = helper.describeStatusCode(alarmState);
                            String formattedSpeed = helper.formatTimestamp(Long.parseLong(date));

                            // Later checks override earlier ones. The icon is blue by default,
                            // dark unless the ignition text equals the "on" string, green at speed
                            // 5 or more, red for any non-"0" alarm, and carout for stale or
                            // unusable rows. For example, speed 40 with alarm "3" in a report two
                            // days old becomes green, then red, then carout.
                            int marker = R.mipmap.carblue;
                            if (!displayCarState.equalsIgnoreCase("خودرو روشن")) {
                                marker = R.mipmap.cardark;
                            }
                            if (Integer.parseInt(speed) >= 5)
                                marker = R.mipmap.cargreen;
                            if (!alarmState.equals("0"))
                                marker = R.mipmap.carred;
                            // 86400 seconds is one day, so any report older than a day shows the
                            // carout icon.
                            if ((now - Long.parseLong(date)) > 86400) {
                                marker = R.mipmap.carout;
                            }
                            // An inactive device or a 0,0 position also forces the carout icon,
                            // whatever its speed or alarm.
                            if (date == "0" || activeFlag == 0 || (latitude == 0 && longitude == 0)) {
                                marker = R.mipmap.carout;
                            }

                            // The branches are tried in order: invalid serial, expired account
                            // (non-demo users only), no report yet, no position yet, then a normal
                            // report. The first four place the marker at 0,0 with rotation 0 and
                            // add to errorCount or expiredCount.
                            if (carName2.equalsIgnoreCase("0")) {
                                // Serial not in the company's list of allowed serials
                                errorCount += 1;
                                new StringBuilder().append(errorCount).append("");
                                statusText = "سریال این ردیاب در لیست سریال های مجاز این شرکت وجود ندارد.";
                                // The marker is still added so that its title and snippet carry
                                // the status text; it goes into carMarkers2 to be removed on the
                                // next pass.
                                carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                        .position(new LatLng(0, 0))
                                        .rotation(0)
                                        .anchor(0.5f, 0.5f)
                                        .title(carName)
                                        .snippet(statusText)
                                        .flat(true)
                                        .icon(BitmapDescriptorFactory.fromResource(marker)));
                                carMarkers2.add(carMarker2);
                            } else if (isNewerThan(MapsActivity.this, expireTime) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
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

                                // isWT5 depends only on this row's model, but isAC also tests the
                                // helper's global air-condition state, so the AS3 and C108 cases
                                // apply to every row at once.
                                boolean isWT5 = carModel.equalsIgnoreCase("WT5");
                                boolean isAC = carModel.equalsIgnoreCase("AS4")
                                        || carModel.equalsIgnoreCase("AS5")
                                        || AppState.getAirConditionState().equalsIgnoreCase("AS3")
                                        || AppState.getAirConditionState().equalsIgnoreCase("C108");

                                // Battery-reporting models add a battery line unless the mapped
                                // percent string is "0". A percent string containing "20" appends
                                // a low-battery warning, and the alarm line appears only when
                                // alarmState is not "0".
                                if (isWT5 || isAC) {
                                    String batteryPercent = helper.mapToPercent(teState);
                                    String batteryInfo = "شارژ باطری: " + batteryPercent;

                                    // Battery-reporting models, with a low battery warning
                                    if (!alarmState.equals("0")) {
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
                            // heading changes only for a non-zero Direction, so a zero reading
                            // keeps the value it already had, initially 0.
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
                            // Pushes the selected device's fields into the shared helper so the
                            // rest of the activity can read the latest state.
                            helper.setLastDate(ownDate);
                            helper.setLastSpeed(ownSpeed);
                            helper.setMileage(ownMileage);
                            helper.setAlarmState(ownAlarmState);
                            helper.setCarState(ownCarState);
                            helper.setTeState(ownTeState);
                            helper.setNteType(ownNteType);
                            helper.setMobile(ownMobile);
                            helper.setOwnerName(ownerName);
                            helper.setOwnerTel(ownerTel);
                            helper.setOwnerAddress(ownerAddress);
                            helper.setRemark(remark);
                            helper.setExpireTime(ownExpireTime);
                            helper.setACheckExpired(cur.getString(20));
                            helper.setDeviceModel(helper.detectDeviceModel(ownNteType, cur.getString(1))[0]);
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
                // A non-demo user whose selected device is inactive, or was never found
                // (ownActiveFlag stays 0), has the stored position and GPS speed reset to zero and
                // counts as expired. The camera keeps its current zoom.
                if ((ownActiveFlag == 0) && !userPrefs.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    helper.setCurrentLatitude(0.0);
                    helper .setPinLatitude(0.0);
                    helper.setGpsSpeed(0f);
                    expiredCount += 1;
                    float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    applyZoom(MapsActivity.this, zoom, false);
                } else if (endLongitude == 0 && amount == 0) {
                    float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                    applyZoom(MapsActivity.this, zoom, false);
                    errorCount += 1;
                } else {
                    activeCount += 1;
                    // When the new position equals the stored one and no refresh is busy, the
                    // camera is only re-zoomed (false) and the route is not extended.
                    if (endLongitude == AppState.getCurrentLatitude() && amount == AppState.getPinLatitude() && !busyFlag) {
                        helper.setTotalDistance(AppState.getCurrentLatitude());
                        helper.setAverageSpeed(AppState.getPinLatitude());
                        float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                        applyZoom(MapsActivity.this, zoom, false);
                    } else {
                        // With a route active and an end marker present, a segment is drawn from
                        // the previously stored position to the new one. It must run before the
                        // setters below overwrite that stored position.
                        if (hasRoute && endMarker != null) {
                            ArrayList<LatLng> triangleCoords = new ArrayList<>();
                            triangleCoords.add(new LatLng(AppState.getCurrentLatitude(), AppState.getPinLatitude()));
                            triangleCoords.add(new LatLng(endLongitude, amount));

                            // 8-pixel-wide line in a fixed blue.
                            PolylineOptions rectOptions = new PolylineOptions().width(8).color(Color.parseColor("#2F4198"));
                            rectOptions.addAll(triangleCoords);

                            routeLine = getMap(MapsActivity.this).addPolyline(rectOptions);
                            polylines.add(routeLine);
                            helper.setLastLocation(null);
                        }
                        // The old position is copied into the previous-position slots before the
                        // new one is stored; reversing the order would copy the new value twice
                        // and lose the start of the next segment.
                        helper.setPinLongitude(AppState.getCurrentLatitude());
                        helper.setAccuracyMeters(AppState.getPinLatitude());
                        helper.setZoomFactor(direction2);
                        helper.setCurrentLatitude(endLongitude);
                        helper.setPinLatitude(amount);
                        // A zero heading leaves the stored GPS speed unchanged.
                        if (heading != 0)
                            helper.setGpsSpeed(heading);
                        float zoom = getMap(MapsActivity.this).getCameraPosition().zoom;
                        // Passing true moves the camera to follow the new position, unlike the
                        // other branches.
                        applyZoom(MapsActivity.this, zoom, true);
                    }
                    helper.setSmsUserId(ownCarName);
                }
                // Both activity flags are cleared after every successful pass, so the next refresh
                // starts neither busy nor following.
                MapsActivity.this.busyFlag = MapsActivity.this.followEnabled = false;
                // The three counts are stored in the helper; for example, two normal devices, one
                // without a report and one expired give 2, 1 and 1, plus one more for the selected
                // device's case.
                helper.setSelectedCarId(activeCount);
                helper.setRouteIndex(errorCount);
                helper.setGeoFenceRadius(expiredCount);

                new StringBuilder().append(activeCount).append("");
                new StringBuilder().append(errorCount).append("");
                new StringBuilder().append(expiredCount).append("");
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException ex) {
                new StringBuilder().append("IllegalArgumentException>>E_ ").append(ex.getMessage()).append("");
                Toast.makeText(instance, "بروز خطا هنگام دریافت اطلاعاتAllTrackers", Toast.LENGTH_LONG).show();
                // Each handler cancels the chained task if it is still running and records that
                // with cancelRequested.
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
                // Runs after success or any handled error. The database is closed only when it is
                // still open.
                if (database.isOpen()) {
                    database.close();
                }
                // The refresh spin animation is cleared only while the button is on screen.
                if (refreshButton != null && refreshButton.isShown()) {
                    refreshButton.setAnimation(null);
                }
            }
        }
    }
}
