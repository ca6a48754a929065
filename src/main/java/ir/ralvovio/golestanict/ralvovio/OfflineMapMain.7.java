package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionMenu;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.db.AlarmNotifier;
import app.db.AppState;
import app.db.CarMarker;
import maps.TileStore;
import tracker.TrackerRepository;

import org.json.JSONArray;

/**
 * Screen for the offline map. It refreshes tracker positions from the server in a background task
 * and keeps a local per-tracker history table for each serial.
 */
public class OfflineMapMain extends BaseActivity {

    public ImageButton menuButton;
    public SharedPreferences appPreferences;
    public SharedPreferences alarmPrefs;
    public long lastRequestTime;
    public ImageButton refreshButton;
    public ImageView compassIcon;
    public SharedPreferences userPrefs;
    public SharedPreferences alertPrefs;
    public TileStore tileCache;
    public TrackerRepository carsTask;
    public boolean timerRunning = false;
    public AppState appSettings;
    public Boolean busyFlag;
    public final List<FloatingActionMenu> fabMenus;


    @SuppressLint("StaticFieldLeak")
    public class CarLoadTask extends AsyncTask<Boolean, Void, String> {
        public double Lat2;
        public SQLiteDatabase db;
        public float Direction;
        public String Pclicked;
        public String Date;
        public String alarmMessage;
        public Boolean R;
        public Long Time;
        public CarLoadTask Task;
        public final ArrayList<String[]> trackerRows = new ArrayList<>();
        public final ArrayList<String[]> alarmRows = new ArrayList<>();
        public int counter = 0;
        public int inserted = 0;

        public CarLoadTask() {}

        /**
         * Builds the quoted history-table name for a serial. For example, serial AB-12 becomes
         * "tbl_AB_12" with the surrounding double quotes. Dashes become underscores and embedded
         * double quotes are doubled. The sqlite_master lookups use the same tbl_ plus underscore
         * form without quotes, so the two must change together.
         */
        private String quotedTableName(String serial) {
            return "\"" + ("tbl_" + serial.replace("-", "_")).replace("\"", "\"\"") + "\"";
        }

        /**
         * Fetches the tracker positions and pending alarms from the server and
         * stores them in the local database.
         */
        @Override
        public String doInBackground(Boolean... params) {
            try {
                // Skips the whole refresh when reports are enabled or another load is busy. Every
                // path of this method returns "2".
                if( AppState.getReportEnabled()  || busyFlag ) {
                    return "2";
                } else
                    R=params[0];

                // Starts loading the car serial list when none is cached yet. This does not block
                // this refresh.
                if (AppState.getCarSerialsResponse() == null) {
                    appSettings.loadCarSerialsAsync(OfflineMapMain.this);
                }
                // The user name and password are URL-encoded, and both fall back to "demo" when
                // nothing is stored. A response that is not a JSON array throws, which skips all
                // database writes below.
                String s =AppState.httpGet("MainGetAllTracker/GetTrackers?UserName=" + URLEncoder.encode(userPrefs.getString("UserName","demo"), "UTF-8") + "&Password=" + URLEncoder.encode(alertPrefs.getString("Password","demo"), "UTF-8") + "&",OfflineMapMain.this,false,2500) ;
                    JSONArray json = new JSONArray(s);
                    // Every listed key must be present. A missing key throws out of the whole
                    // method before anything is stored.
                    for (int i = 0; i < json.length(); i++) {
                        String Serial = json.getJSONObject(i).getString("strTEID");
                        String Date = json.getJSONObject(i).getString("nTime");
                        String Lon = json.getJSONObject(i).getString("dbLon");
                        String Lat = json.getJSONObject(i).getString("dbLat");
                        String Speed = json.getJSONObject(i).getString("nSpeed");
                        String Mileage = json.getJSONObject(i).getString("nMileage");
                        String CarState = json.getJSONObject(i).getString("nCarState");
                        String Direction = json.getJSONObject(i).getString("nDirection");
                        String NTEstate = json.getJSONObject(i).getString("nTEState");
                        String Alarm = json.getJSONObject(i).getString("nAlarmState");
                        String GsmSignal = json.getJSONObject(i).getString("nGSMSignal");
                        String GPSSignal = json.getJSONObject(i).getString("nGPSSignal");
                        String Fuel = json.getJSONObject(i).getString("nFuel");
                        String Temp = json.getJSONObject(i).getString("nTemp");

                        this.trackerRows.add(new String[]{Serial, Date, Lon, Lat, Speed, Mileage, CarState, Direction, NTEstate, Alarm, GsmSignal, GPSSignal, Fuel, Temp});
                    }
                // Alarms are fetched only when LastSerials is non-empty and the AlarmsService
                // preference is on. That preference is on when it has never been set.
                if(!appPreferences.getString("LastSerials", "").equalsIgnoreCase("") )
                    if(alarmPrefs.getBoolean("AlarmsService",true)) {
                        // Dashes become underscores, matching the form used for table names.
                        String SerialsAlarm= URLEncoder.encode(appPreferences.getString("LastSerials", "0").replace("-","_"), "UTF-8");
                        String sAlarm =AppState.httpGet("ServiceAlarm/GettrackersService?UserName=" + URLEncoder.encode(userPrefs.getString("UserName","demo"), "UTF-8") + "&" + "Password=" + URLEncoder.encode(alertPrefs.getString("Password","demo"), "UTF-8") + "&Serials="+SerialsAlarm+"'&",OfflineMapMain.this,false,2500) ;
                        JSONArray jsonAlarm = new JSONArray(sAlarm);
                        for (int i = 0; i < jsonAlarm.length(); i++) {
                            String Serial = jsonAlarm.getJSONObject(i).getString("strTEID");
                            String Date = jsonAlarm.getJSONObject(i).getString("nTime");
                            String Lon = jsonAlarm.getJSONObject(i).getString("dbLon");
                            String Lat = jsonAlarm.getJSONObject(i).getString("dbLat");
                            String Speed = jsonAlarm.getJSONObject(i).getString("nSpeed");
                            String Mileage = jsonAlarm.getJSONObject(i).getString("nMileage");
                            String CarState = jsonAlarm.getJSONObject(i).getString("nCarState");
                            String Direction = jsonAlarm.getJSONObject(i).getString("nDirection");
                            String NTEstate = jsonAlarm.getJSONObject(i).getString("nTEState");
                            String Alarm = jsonAlarm.getJSONObject(i).getString("nAlarmState");
                            String GsmSignal = jsonAlarm.getJSONObject(i).getString("nGSMSignal");
                            String GPSSignal = jsonAlarm.getJSONObject(i).getString("nGPSSignal");
                            String Fuel = jsonAlarm.getJSONObject(i).getString("nFuel");
                            String Temp = jsonAlarm.getJSONObject(i).getString("nTemp");
                            this.alarmRows.add(new String[]{Serial, Date, Lon, Lat, Speed, Mileage, CarState, Direction, NTEstate, Alarm, GsmSignal, GPSSignal, Fuel, Temp});
                        }
                        // The alarm rows go to a database opened here, not to the db field used
                        // for tracker rows below.
                        SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        database.beginTransaction();
                        try {
                            // First pass creates a missing history table for each alarm serial. A
                            // failed create is ignored, and the insert for that serial then fails
                            // on its own.
                            for (int i = 0; i < alarmRows.size(); i++) {
                                final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                                Cursor c = database.rawQuery(query, new String[]{"tbl_" + alarmRows.get(i)[0].replace("-", "_")});
                                if (c.getCount() == 0) {
                                    final String createTable = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(alarmRows.get(i)[0]) + " ("
                                            + "     ID        INTEGER PRIMARY KEY,"
                                            + "    Serial    TEXT    DEFAULT ( 0 ),"
                                            + "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
                                            + "    Lon       TEXT    DEFAULT ( 0.0 ),"
                                            + "    Lat       TEXT    DEFAULT ( 0.0 ),"
                                            + "    direction TEXT    DEFAULT ( 0 ),"
                                            + "    Speed     TEXT    DEFAULT ( 0 ),"
                                            + "    GsmSignal TEXT    DEFAULT ( 0 ),"
                                            + "    GPSSignal TEXT    DEFAULT ( 0 ),"
                                            + "    Fuel      TEXT    DEFAULT ( 0 ),"
                                            + "    Mileage   TEXT    DEFAULT ( 0 ),"
                                            + "    TEMP    TEXT    DEFAULT ( 0 ),"
                                            + "    CarState  TEXT    DEFAULT ( 0 ),"
                                            + "    NTEstate  TEXT    DEFAULT ( 0 ),"
                                            + "    Alarm     TEXT    DEFAULT ( 0 ),"
                                            + "    Other     TEXT    DEFAULT ( 0 ) );";
                                    try {
                                        database.execSQL(createTable);
                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }

                                }
                                c.close();
                            }

                            // Second pass inserts only rows whose Date is not stored yet. Date is
                            // UNIQUE in the table, so the lookup keeps repeated fetches from
                            // adding duplicates. Each single insert failure is swallowed, so the
                            // remaining rows are still written.
                            for (int i = 0; i < alarmRows.size(); i++) {
                                final String sel = "SELECT Date FROM " + quotedTableName(alarmRows.get(i)[0]) + " WHERE Date  = ?";
                                Cursor c = database.rawQuery(sel, new String[]{alarmRows.get(i)[1]});
                                if (c.getCount() == 0) {
                                    // Values are bound in column order: indices 0..13 of the row.
                                    final String query = "INSERT INTO " + quotedTableName(alarmRows.get(i)[0]) + " (Serial,Date,"
                                            + "Lon,Lat,Speed,Mileage,CarState,Direction,"
                                            + "NTEstate,Alarm,GsmSignal,GPSSignal,"
                                            + "Fuel,Temp,Other)"
                                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    try {
                                        database.execSQL(query, alarmRows.get(i));
                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }

                                }
                                c.close();
                            }
                            // Reached only when both loops finish. Otherwise endTransaction rolls
                            // back every alarm row of this refresh.
                            database.setTransactionSuccessful();
                        }catch(Exception e){
                            e.getStackTrace();
                        }finally {
                            database.endTransaction();
                        }
                        try {
                            // Notification runs after the transaction has ended and only when at
                            // least one alarm row came back. Its failures do not stop the tracker
                            // update.
                            if(alarmRows.size()>0){
                                AlarmNotifier alarmNotifier = new AlarmNotifier();
                                alarmNotifier.notifyAlarms(alarmRows,OfflineMapMain.this);
                            }
                        }catch(Exception ex){
                            ex.getMessage();
                        }
                    }
                // Tracker rows are written in one transaction on the db field. If any exception
                // escapes, the updates, table creates and history inserts are all rolled back
                // together.
                db.beginTransaction();
                try {
                    for (int i = 0; i < trackerRows.size(); i++) {
                        String[] row = trackerRows.get(i);
                        // Overwrites the current state of the car whose Serial matches. A serial
                        // with no row in the car table changes nothing. GSM and GPS signal are not
                        // part of this update.
                        String query = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,"
                                + "CarState = ?,Direction = ?,Mileage = ?,"
                                + "Speed = ?,TEState = ?,Fuel = ?,"
                                + "Temp = ?" + " WHERE Serial = ?";
                        try {
                            // Bind order follows the SET list, with row[0] last for the WHERE
                            // clause. For example, row[3] (Lat) fills Lat and row[2] (Lon) fills
                            // Lon.
                            db.execSQL(query, new Object[]{row[3], row[2], row[1], row[9], row[6], row[7], row[5], row[4], row[8], row[12], row[13], row[0]});
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }

                    // Same create-if-missing pass as for alarms, so the history insert below has a
                    // table to write to.
                    for (int i = 0; i < trackerRows.size(); i++) {
                        final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor c = db.rawQuery(query, new String[]{"tbl_" + trackerRows.get(i)[0].replace("-", "_")});
                        if (c.getCount() == 0) {
                            final String query1 = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(trackerRows.get(i)[0]) + " ("
                                    + "     ID        INTEGER PRIMARY KEY,"
                                    + "    Serial    TEXT    DEFAULT ( 0 ),"
                                    + "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
                                    + "    Lon       TEXT    DEFAULT ( 0.0 ),"
                                    + "    Lat       TEXT    DEFAULT ( 0.0 ),"
                                    + "    direction TEXT    DEFAULT ( 0 ),"
                                    + "    Speed     TEXT    DEFAULT ( 0 ),"
                                    + "    GsmSignal TEXT    DEFAULT ( 0 ),"
                                    + "    GPSSignal TEXT    DEFAULT ( 0 ),"
                                    + "    Fuel      TEXT    DEFAULT ( 0 ),"
                                    + "    Mileage   TEXT    DEFAULT ( 0 ),"
                                    + "    TEMP    TEXT    DEFAULT ( 0 ),"
                                    + "    CarState  TEXT    DEFAULT ( 0 ),"
                                    + "    NTEstate  TEXT    DEFAULT ( 0 ),"
                                    + "    Alarm     TEXT    DEFAULT ( 0 ),"
                                    + "    Other     TEXT    DEFAULT ( 0 ) );";
                            try {
                                db.execSQL(query1);
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                        }
                        c.close();
                    }
                    // Appends a history point only for a Date not seen before for this serial.
                    for (int i = 0; i < trackerRows.size(); i++) {
                        final String sel = "SELECT Date FROM " + quotedTableName(trackerRows.get(i)[0]) + " WHERE Date  = ?";
                        Cursor c = db.rawQuery(sel, new String[]{trackerRows.get(i)[1]});
                        if (c.getCount() == 0) {
                            // Values are bound in column order: indices 0..13 of the row.
                            final String query2 = "INSERT INTO " + quotedTableName(trackerRows.get(i)[0]) + " (Serial,Date,"
                                    + "Lon,Lat,Speed,Mileage,CarState,Direction,"
                                    + "NTEstate,Alarm,GsmSignal,GPSSignal,"
                                    + "Fuel,Temp,Other)"
                                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            try {
                                db.execSQL(query2, trackerRows.get(i));
                            } catch (Exception ex) {
                                ex.getMessage();
                            }

                        }
                        c.close();
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }

            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            }catch (RuntimeException ex){
                new StringBuilder().append(ex.getMessage()).append("");
            } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage()).append("");
            }
            return "2";
        }

        /**
         * Shows the marker title as a long toast, then passes the marker position to the map
         * model.
         */
        private void showErrorAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().d
                    .f(mCarMarker.getPosition());
        }

        /**
         * Same behavior as showErrorAndRefresh: title toast, then the marker position goes to the
         * map model.
         */
        private void showWarningAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().d
                    .f(mCarMarker.getPosition());
        }

        /**
         * Same behavior as showErrorAndRefresh: title toast, then the marker position goes to the
         * map model.
         */
        private void showNoticeAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().d
                    .f(mCarMarker.getPosition());
        }

        /**
         * Same behavior as showErrorAndRefresh: title toast, then the marker position goes to the
         * map model.
         */
        private void showStatusAndRefresh(CarMarker mCarMarker) {
            final Toast toast = Toast.makeText(OfflineMapMain.this, "" + mCarMarker.title, Toast.LENGTH_LONG);
            toast.show();
            getMapView(OfflineMapMain.this).getModel().d
                    .f(mCarMarker.getPosition());
        }

        @Override
        public void onCancelled(String s) {
            try {
                // Stops the refresh-button animation only while the button is on screen.
                if (OfflineMapMain.this.refreshButton.isShown()) {
                    OfflineMapMain.this.refreshButton.setAnimation(null);
                }
                if (db.isOpen())
                    db.close();
                if (!timerRunning) {
                    selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                // Restart the refresh timer even when the cleanup above failed.
                if (!timerRunning) {
                    selectFromMenu(OfflineMapMain.this, AppState.getRefreshInterval());
                    timerRunning = true;
                }
            }
        }
    }
}
