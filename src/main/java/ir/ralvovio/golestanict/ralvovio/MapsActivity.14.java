/*
 * Redraws the car map from the local database. The nested MapDataLoadTask does no background work
 * and does everything in onPostExecute on the main thread. It removes the previous route lines and
 * markers, reads every car row stored for the signed-in user, and picks an icon and an info
 * snippet for each row. It then fits the camera to the cars that have a real position and re-arms
 * the refresh cycle. It shares its map objects, counters, preferences and timer flags with the
 * enclosing activity through public fields.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import app.db.AppState;
import base.BaseActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Map screen that takes Google API client callbacks, location updates and the map-ready callback;
 * its public fields hold the drawn map objects and the refresh state that MapDataLoadTask reads
 * and replaces.
 */
public class MapsActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OnMapReadyCallback {

    /**
     * Replaced on every load with the bounds of the cars placed at a real position.
     */
    public LatLngBounds bounds;
    /**
     * When true, the next map-loaded callback animates the camera even after the initial load,
     * then resets this to false.
     */
    public Boolean allCarsSelected;
    public ImageView deviceIcon;
    public Boolean fullScreen;
    public float currentZoom;
    public Spinner carSpinner2;
    public Marker carMarker2;
    public Polyline routeLine;
    public ArrayList<Marker> markers;
    /**
     * Holds the markers drawn for cars on the latest load; it is emptied before each redraw so
     * refreshes do not stack duplicates.
     */
    public ArrayList<Marker> carMarkers2;
    public ArrayList<Marker> extraMarkers;
    public ArrayList<Polyline> polylines;
    public List<String> activeCars;
    public Polyline routeLine2;
    public Marker startMarker;
    public Marker endMarker;
    public ImageButton refreshButton;
    public SharedPreferences trackPrefs;
    public SharedPreferences smsPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences mapPrefs;
    public SharedPreferences cachePrefs2;
    /**
     * Used as the Toast context when a load fails with an unexpected exception.
     */
    public static MapsActivity instance;
    public GoogleApiClient apiClient2;
    public CountDownTimer mTimer;
    public Boolean followEnabled;

    /**
     * While this is true, the camera is not refitted automatically unless allCarsSelected is set.
     */
    public boolean initialLoad;
    /**
     * Set once a load finishes, so the next load knows mTimer may be running and cancels it first.
     */
    public boolean timerRunning;
    public boolean alertMode=false;
    public ArrayList<Marker> carMarkers;
    public DrawerLayout drawerLayout;
    public ImageButton actionButton;
    public ImageButton backButton;
    public Boolean connected;
    public AppState helper;

    // Reads the saved cars of the signed-in user from the local database and shows each one as a marker.
    @SuppressLint("StaticFieldLeak")
    public class MapDataLoadTask extends AsyncTask<Boolean,Void,String> {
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
        /**
         * Collects only the positions of normally placed cars, so cars shown at (0,0) never widen
         * the camera bounds.
         */
        public LatLngBounds.Builder builder = new LatLngBounds.Builder();
        public String carType;
        // cars placed at their reported position
        public int normalCount=0;

        // cars without a valid serial, report or position
        public int invalidCount=0;
        // cars whose account has expired
        public int expiredCount=0;
        public SQLiteDatabase db;
        public String carName;
        /**
         * Passed with column 12 to detectDeviceModel to work out the device type.
         */
        public String serialNumber="";
        /**
         * Expiry time from column 18; isNewerThan tests it, and formatTimestamp shows it in the
         * expiry snippet.
         */
        public Long expireTime;

        /**
         * Returns null without doing any work, so every query and every map change happens in
         * onPostExecute.
         */
        @Override
        protected String doInBackground(Boolean... params) {
            return null;
        }

        /**
         * Clears the old drawings, reads one row per car, and adds one marker per row. The row
         * falls into exactly one branch: not-allowed serial, expired account, no report, no
         * position, or normal. Then the counters are stored, the camera fit is queued and the
         * refresh cycle is restarted.
         */
        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                // Old route lines are removed first so the fresh car markers are not drawn over a
                // stale route.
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
                // Resets the last location and shows a "processing" placeholder in place of speed
                // and heading until new data arrives.
                helper.setLastLocation(null);
                helper.setLastSpeedText("در حال پردازش...");
                helper.setLastHeadingText("در حال پردازش...");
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

                // The column order matters, because the loop reads the columns by index. For
                // example, index 5 is Speed (read into key), 8 is AlarmState (read into address),
                // 10 is TEState (read into phone) and 19 is IsValid303Serial (read into message).
                String selectQuery = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM " + AppState.carTableName+" WHERE UserName = ?"   ;
                // If no user name is saved, the query falls back to the "demo" user.
                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userPrefs.getString("UserName","demo"))});
                if (cursor.moveToFirst()) {
                    do {
                        carName=cursor.getString(0);
                        serialNumber=cursor.getString(1);
                        // A malformed number here throws NumberFormatException, which the
                        // RuntimeException handler catches; the remaining rows are then skipped,
                        // but the finally block still runs.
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
                        // Each later test overrides the earlier one, so the last matching rule
                        // picks the icon. A car moving at 40 with alarm code "3" gets the red
                        // icon, unless its report is stale, in which case it gets the out icon.
                        int draw = R.mipmap.carout;
                        String exptime="ExpireTime"+expireTime+"";
                        // Current time in seconds, matching the seconds-based Date column it is
                        // compared with.
                        long currentTimestamp = Calendar.getInstance().getTimeInMillis()/1000;
                        String lastPosition=helper.describeIgnition(carState);
                        if(lastPosition.equalsIgnoreCase("خودرو روشن")){
                            draw=R.mipmap.carblue;
                        }
                        else {
                            draw=R.mipmap.cardark;
                        }
                        // A speed of 5 or more gets the green icon, even when the ignition is on.
                        if(Integer.parseInt(key)>=5){
                            draw=R.mipmap.cargreen;
                        }
                        if(!address.equals("0")){
                            draw=R.mipmap.carred;
                        }

                        // A report older than one day marks the car as out. For example, now
                        // 1,000,100,000 minus date 1,000,000,000 gives 100,000, which exceeds
                        // 86,400. An inactive car or one at position 0,0 is also marked out.
                        if(currentTimestamp-Long.parseLong(date)>86400L ||date=="0" ||isActive==0||(lat ==0&&lon==0)){ //24*60*60=86400
                            draw=R.mipmap.carout;
                        }

                        // A value of "0" in IsValid303Serial marks a serial that is not in the
                        // allowed list; this test comes before every other one. The marker sits at
                        // (0,0) with no rotation and is left out of the bounds.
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
                        else if(isNewerThan(MapsActivity.this,expireTime) && !userPrefs.getString("UserName","demo").equalsIgnoreCase("demo")){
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
                            // Normal branch: mileage is shortened with trimLastThree, the alarm
                            // code is turned into text, and the report time is formatted before
                            // the snippet is built.
                            String mileageText = helper.trimLastThree(mileage);
                            String carpayam = helper.describeStatusCode(address);
                            String reportTime=helper.formatTimestamp(Long.parseLong(date));
                            normalCount++;
                            String serialcount=normalCount+"";
                            // For these device types, the snippet includes a battery line taken
                            // from the TEState column; other types show the ignition description
                            // instead.
                            if(carType.equalsIgnoreCase("WT5")|| carType.equalsIgnoreCase("AS4")||carType.equalsIgnoreCase("AS5")|| carType.equalsIgnoreCase("AS3") ||carType.equalsIgnoreCase("C108")) {
                                // devices that report their battery charge
                                String exactBat=helper.mapToPercent(phone);
                                snippet="زمان گزارش: " + reportTime;
                                // A mapped battery value of "0" means the battery line is omitted.
                                if(!exactBat.equals("0")){
                                    snippet += "\n" + "شارژ باطری: " + exactBat;
                                }
                                snippet += "\n" + "سرعت: " + key +" کیلومتردرساعت";
                                snippet += "\n" + "کارکرد: " +mileageText+ "کیلومتر";
                                if(!address.equals("0")){
                                    snippet += "\n" + "اخطار: " + carpayam;
                                    // A battery value containing "20", such as "20", adds a
                                    // low-battery warning. With an active alarm, the warning
                                    // follows the alarm line; otherwise it becomes the warning
                                    // line itself.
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
                            // The marker is flat and rotated by the reported Direction, so the
                            // icon points along the heading as the map turns.
                            carMarker2 = getMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(lat, lon))
                                    .rotation(direction)
                                    .anchor(0.5f, 0.5f)
                                    .flat(true)
                                    .title(carName)
                                    .snippet(snippet)
                                    .icon(BitmapDescriptorFactory.fromResource(draw)));
                            carMarkers2.add(carMarker2);
                            builder.include(carMarker2.getPosition());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // The three counters are stored through these helper setters; they start at zero
                // for each new task instance.
                helper.setSelectedCarId(normalCount);
                helper.setRouteIndex(invalidCount);
                helper.setGeoFenceRadius(expiredCount);
                // LatLngBounds.Builder.build throws IllegalStateException when no position was
                // included. With no normally placed car, the handler below catches it, and the
                // camera fit and search steps are skipped.
                bounds = builder.build();
                // Padding of 95 pixels keeps the edge markers clear of the map border.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 95);
                // The fit waits until the map has loaded, because newLatLngBounds needs the map's
                // size.
                getMap(MapsActivity.this).setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if(!initialLoad || allCarsSelected){
                            getMap(MapsActivity.this).animateCamera(cu);
                            allCarsSelected = false;
                        }
                    }
                });

                // If a search query is set, only the first car whose title matches it, ignoring
                // case, is passed to addTrackingMarker with its position.
                if(carMarkers2.size()>0&&!AppState.getSearchQuery().equalsIgnoreCase("")){
                    for(int i=0;i<carMarkers2.size();i++){
                        Marker singleMarker=carMarkers2.get(i);
                        if(singleMarker.getTitle().equalsIgnoreCase(AppState.getSearchQuery())){
                            addTrackingMarker(MapsActivity.this, "GetAddressCar", null, null, null, null,singleMarker,singleMarker.getPosition().latitude,singleMarker.getPosition().longitude);
                            break;
                        }
                    }
                }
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
                // Runs on success and on failure alike: closes the database, stops the refresh
                // button animation, cancels a running timer, and hands the configured refresh
                // interval to applyLayoutIndex.
                if (db.isOpen()) db.close();
                if (refreshButton!=null && refreshButton.isShown()){
                    refreshButton.setAnimation(null);
                }
                // Cancelling first keeps two refresh timers from running at once when loads
                // overlap.
                if(timerRunning && mTimer !=null) mTimer.cancel();
                final int sec = AppState.getRefreshInterval();
                applyLayoutIndex(MapsActivity.this,sec);
                timerRunning=true;

            }
        }
    }


}
