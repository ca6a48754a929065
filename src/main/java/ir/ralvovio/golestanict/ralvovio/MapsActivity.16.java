/*
 * Fetches the latest state of each tracker returned for the stored user from the web service on a
 * background thread and writes it into the local SQLite database. One shared car table is updated
 * in place, and each tracker also gets its own table of timestamped points. When serials are
 * remembered and the alarm service preference is on, a second request fetches alarm data for those
 * serials. That data is stored the same way in its own transaction and passed to AlarmNotifier.
 * Rows travel between these steps through activity-wide route and history lists, which are cleared
 * after every run. On failure the task cancels its chained nextTask and sets errorCode, and its
 * cancel handler closes the database and resets the refresh cycle.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.db.AlarmNotifier;
import app.db.AppState;

import app.ui.BaseActivity;

import org.json.JSONArray;

/**
 * Activity that hosts the map and receives Google Play services connection and location callbacks;
 * its fields hold preferences, widgets, refresh state and the data used by the inner search task.
 */
public class MapsActivity extends BaseActivity
        implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Static reference to the activity; toasts posted from the background thread through
     * runOnUiThread use it as their Context.
     */
    public static MapsActivity instance;
    public float zoomLevel;
    public SharedPreferences settingsPrefs;
    public SharedPreferences alarmPrefs;
    public ImageView iconImage;
    public ImageView arrowImage;
    public SharedPreferences viewPrefs;
    public SharedPreferences mapPrefs;
    public SharedPreferences statePrefs;
    public SharedPreferences optionPrefs;
    public SharedPreferences userPrefs;
    public SharedPreferences credentialPrefs;
    public SharedPreferences serialPrefs;
    /**
     * Cancelled by SearchTask.onCancelled before applyLayoutIndex is called with the refresh
     * interval.
     */
    public CountDownTimer refreshTimer;
    public ImageButton menuButton;
    public ImageButton refreshButton;
    public GoogleApiClient googleApiClient;
    public ImageView leftImage;
    public ImageView rightImage;
    public boolean firstLoad = true;
    /**
     * Read with booleanValue() at the start of every search, so it must be assigned before a
     * SearchTask runs; when true the search skips all network and database work.
     */
    public Boolean followEnabled;
    public Boolean trackingEnabled;
    /**
     * Set to true by SearchTask.onCancelled after the refresh interval has been reapplied.
     */
    public boolean timerRunning;
    public AppState appState;
    public ArrayList<Marker> markers;

    /**
     * Builds the per-tracker table name as a quoted SQLite identifier: dashes become underscores,
     * and any double quote is doubled so it stays inside the quotes. For example, serial AB-12
     * gives "tbl_AB_12" including the quotes. The sqlite_master lookups compare the unquoted tbl_
     * form, which matches this name for serials without quotes.
     */
    private static String quotedTableName(String serial) {
        return "\"tbl_" + serial.replace("-", "_").replace("\"", "\"\"") + "\"";
    }

    /**
     * Background sync task; its Boolean argument is stored in flag, and it returns "5" after a
     * finished or skipped run and "1" after a failure.
     */
    public class SearchTask extends AsyncTask<Boolean, Void, String> {
        public String ownerAddress;
        public Long endTime;
        public boolean flag;
        /**
         * Another search task that this one cancels when it fails; it must be set before execution
         * because every catch below dereferences it.
         */
        public SearchTask nextTask;
        /**
         * Kept as a field rather than a local so that onCancelled can close the connection opened
         * for the car-table update.
         */
        public SQLiteDatabase db;
        public double latitude;
        public double amount;
        public String message;
        public String statusText;
        public String date;
        /**
         * Stays 0 on success and becomes 1 whenever a failure cancels nextTask.
         */
        public int errorCode = 0;

        @Override
        public String doInBackground(Boolean... flag) {
            try {
                this.flag = flag[0].booleanValue();
                // Follow mode skips the sync; this return still runs the finally block below, so
                // the row lists are cleared anyway.
                if (followEnabled.booleanValue()) return "5";
                // Requests the car serial list only when no response has been cached yet.
                if (AppState.getCarSerialsResponse() == null) {
                    appState.loadCarSerialsAsync(MapsActivity.this);
                }
                // Credentials come from two preference files and fall back to demo when unset;
                // both are URL-encoded so characters such as & or spaces cannot break the query
                // string.
                String apiResponse1 = AppState.httpGet("MainGetAllTracker/GetTrackers?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&", MapsActivity.this, false, 3000);
                // The body must be a JSON array; anything else throws a JSONException, which lands
                // in the generic catch and shows E_GetAllTracker.
                JSONArray trackerArray = new JSONArray(apiResponse1);
                for (int i = 0; i < trackerArray.length(); i++) {

                    // Each row is a 14-string array in a fixed order: 0 serial, 1 time, 2 lon, 3
                    // lat, 4 speed, 5 mileage, 6 car state, 7 direction, 8 TE state, 9 alarm
                    // state, 10 GSM, 11 GPS, 12 fuel, 13 temperature. The INSERT and UPDATE
                    // statements below index into this order. A missing key throws and aborts the
                    // whole run.
                    String serial = trackerArray.getJSONObject(i).getString("strTEID");
                    String date = trackerArray.getJSONObject(i).getString("nTime");
                    String lon = trackerArray.getJSONObject(i).getString("dbLon");
                    String lat = trackerArray.getJSONObject(i).getString("dbLat");
                    String speed = trackerArray.getJSONObject(i).getString("nSpeed");
                    String mileage = trackerArray.getJSONObject(i).getString("nMileage");
                    String carState = trackerArray.getJSONObject(i).getString("nCarState");
                    String direction = trackerArray.getJSONObject(i).getString("nDirection");
                    String nteState = trackerArray.getJSONObject(i).getString("nTEState");
                    String alarmState = trackerArray.getJSONObject(i).getString("nAlarmState");
                    String gsmSignal = trackerArray.getJSONObject(i).getString("nGSMSignal");
                    String gpsSignal = trackerArray.getJSONObject(i).getString("nGPSSignal");
                    String fuel = trackerArray.getJSONObject(i).getString("nFuel");
                    String temp = trackerArray.getJSONObject(i).getString("nTemp");
                    getRouteRows(MapsActivity.this).add(new String[]{serial, date, lon, lat, speed, mileage, carState, direction, nteState, alarmState, gsmSignal, gpsSignal, fuel, temp});
                }
                // Alarm rows are fetched only when serials were remembered and the alarm service
                // preference is on; that preference counts as on when it was never set.
                if (!serialPrefs.getString("LastSerials", "").equalsIgnoreCase("") && alarmPrefs.getBoolean("AlarmsService", true)) {
                    // Dashes become underscores before sending, so AB-12 is sent as AB_12, the
                    // same form used in table names.
                    String serialsString = serialPrefs.getString("LastSerials", "0").replace("-", "_");
                    String urlSerials = URLEncoder.encode(serialsString, "utf-8");
                    String apiResponse2 = AppState.httpGet("ServiceAlarm/GettrackersService?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serials=" + urlSerials + "&", MapsActivity.this, false, 3000);
                    // Alarm rows use the same 14-field layout as the tracker rows, so the same
                    // INSERT column list fits both.
                    JSONArray serviceArray = new JSONArray(apiResponse2);
                    for (int i = 0; i < serviceArray.length(); i++) {
                        String serial = serviceArray.getJSONObject(i).getString("strTEID");
                        String date = serviceArray.getJSONObject(i).getString("nTime");
                        String lon = serviceArray.getJSONObject(i).getString("dbLon");
                        String lat = serviceArray.getJSONObject(i).getString("dbLat");
                        String speed = serviceArray.getJSONObject(i).getString("nSpeed");
                        String mileage = serviceArray.getJSONObject(i).getString("nMileage");
                        String carState = serviceArray.getJSONObject(i).getString("nCarState");
                        String direction = serviceArray.getJSONObject(i).getString("nDirection");
                        String nteState = serviceArray.getJSONObject(i).getString("nTEState");
                        String alarmState = serviceArray.getJSONObject(i).getString("nAlarmState");
                        String gsmSignal = serviceArray.getJSONObject(i).getString("nGSMSignal");
                        String gpsSignal = serviceArray.getJSONObject(i).getString("nGPSSignal");
                        String fuel = serviceArray.getJSONObject(i).getString("nFuel");
                        String temp = serviceArray.getJSONObject(i).getString("nTemp");
                        getHistoryRows(MapsActivity.this).add(new String[]{serial, date, lon, lat, speed, mileage, carState, direction, nteState, alarmState, gsmSignal, gpsSignal, fuel, temp});
                    }
                    // Alarm rows get their own connection and transaction, which the finally below
                    // ends and closes before the route rows are written.
                    SQLiteDatabase database = MapsActivity.this.openOrCreateDatabase(AppState.dbName, 0, null);
                    database.beginTransaction();
                    try {
                        // A failure while storing alarm rows only skips the rest of this transaction
                        try {
                            // First pass makes sure a table exists for every serial, so the insert
                            // pass below never targets a missing table.
                            for (int i2 = 0; i2 < getHistoryRows(MapsActivity.this).size(); i2++) {
                                String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                                Cursor cursor = database.rawQuery(query, new String[]{"tbl_" + ((String[]) getHistoryRows(MapsActivity.this).get(i2))[0].replace("-", "_")});
                                // Zero matching rows in sqlite_master means the table is absent,
                                // so only then is the CREATE statement run.
                                if (cursor.getCount() == 0) {
                                    // Date is UNIQUE, so each tracker table holds at most one
                                    // point per reported time.
                                    String createServiceQuery = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(((String[]) getHistoryRows(MapsActivity.this).get(i2))[0]) + " " +
                                            "(     ID        INTEGER PRIMARY KEY," +
                                            "    Serial    TEXT    DEFAULT ( 0 )," +
                                            "    Date      TEXT    UNIQUE" +
                                            "                      DEFAULT ( 0 )," +
                                            "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                            "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                            "    direction TEXT    DEFAULT ( 0 )," +
                                            "    Speed     TEXT    DEFAULT ( 0 )," +
                                            "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                            "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                            "    Fuel      TEXT    DEFAULT ( 0 )," +
                                            "    Mileage   TEXT    DEFAULT ( 0 )," +
                                            "    TEMP    TEXT    DEFAULT ( 0 )," +
                                            "    CarState  TEXT    DEFAULT ( 0 )," +
                                            "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                            "    Alarm     TEXT    DEFAULT ( 0 )," +
                                            "    Other     TEXT    DEFAULT ( 0 ) );";

                                    try {
                                        database.execSQL(createServiceQuery);
                                    } catch (Exception e) {
                                        // Toast must be posted to the UI thread because this runs
                                        // on the worker thread; nextTask is cancelled only while
                                        // it is running.
                                        runOnUiThread(() -> Toast.makeText(instance, "E_ServiceCheck" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                        if (nextTask.getStatus() == Status.RUNNING) {
                                            nextTask.cancel(true);
                                            errorCode = 1;
                                        }
                                    }
                                }
                                cursor.close();
                            }
                            // Second pass inserts only rows whose time is not stored yet; checking
                            // first avoids the UNIQUE error that polling the same point twice
                            // would raise.
                            for (int i2 = 0; i2 < getHistoryRows(MapsActivity.this).size(); i2++) {
                                String query = "SELECT Date FROM " + quotedTableName(((String[]) getHistoryRows(MapsActivity.this).get(i2))[0]) + " WHERE Date  = ?";
                                Cursor cursor = database.rawQuery(query, new String[]{((String[]) getHistoryRows(MapsActivity.this).get(i2))[1]});
                                if (cursor.getCount() == 0) {
                                    // Fourteen placeholders bind the row array in its stored
                                    // order; Other is set to an empty string.
                                    String insertServiceQuery = "INSERT INTO " + quotedTableName(((String[]) getHistoryRows(MapsActivity.this).get(i2))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    String[] insertServiceArgs = (String[]) getHistoryRows(MapsActivity.this).get(i2);
                                    try {
                                        database.execSQL(insertServiceQuery, insertServiceArgs);
                                    } catch (Exception e) {
                                        runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                    }
                                }
                                cursor.close();
                            }
                            // Reached only if no exception escaped the inner handlers; otherwise
                            // endTransaction rolls back every alarm row written in this run.
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } finally {
                        database.endTransaction();
                        database.close();
                    }
                    try {
                        // The notifier runs only when at least one alarm row arrived; its failure
                        // shows a toast but does not stop the route update.
                        if (getHistoryRows(MapsActivity.this).size() > 0) {
                            new AlarmNotifier().notifyAlarms(getHistoryRows(MapsActivity.this), MapsActivity.this);
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(instance, "MA_Ch" + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }
                // This connection is not closed in this method; onCancelled closes it when it is
                // still open.
                db = MapsActivity.this.openOrCreateDatabase(AppState.dbName, 0, null);
                db.beginTransaction();
                try {
                    // Updates the car-table row matching each serial, reordering fields to fit the
                    // SET list: row[3] feeds Lat, row[2] Lon, and row[0] the WHERE clause. GSM and
                    // GPS signal values are not written here, and a serial with no car-table row
                    // updates nothing.
                    for (int i2 = 0; i2 < getRouteRows(MapsActivity.this).size(); i2++) {
                        String[] row = (String[]) getRouteRows(MapsActivity.this).get(i2);
                        String query = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,CarState = ?,Direction = ?,Mileage = ?,Speed = ?,TEState = ?,Fuel = ?,Temp = ? WHERE Serial = ?";
                        String[] updateArgs = new String[]{row[3], row[2], row[1], row[9], row[6], row[7], row[5], row[4], row[8], row[12], row[13], row[0]};
                        try {
                            db.execSQL(query, updateArgs);
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                            if (nextTask.getStatus() == Status.RUNNING) {
                                nextTask.cancel(true);
                                errorCode = 1;
                            }
                        }
                    }

                    // Same existence check and table creation as for alarm rows, here for each
                    // serial in the tracker list.
                    for (int i2 = 0; i2 < getRouteRows(MapsActivity.this).size(); i2++) {
                        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor cursor = db.rawQuery(query, new String[]{"tbl_" + ((String[]) getRouteRows(MapsActivity.this).get(i2))[0].replace("-", "_")});
                        if (cursor.getCount() == 0) {
                            String createQuery = "CREATE TABLE IF  NOT EXISTS " + quotedTableName(((String[]) getRouteRows(MapsActivity.this).get(i2))[0]) + " " +
                                    "(     ID        INTEGER PRIMARY KEY," +
                                    "    Serial    TEXT    DEFAULT ( 0 )," +
                                    "    Date      TEXT    UNIQUE" +
                                    "                      DEFAULT ( 0 )," +
                                    "    Lon       TEXT    DEFAULT ( 0.0 )," +
                                    "    Lat       TEXT    DEFAULT ( 0.0 )," +
                                    "    direction TEXT    DEFAULT ( 0 )," +
                                    "    Speed     TEXT    DEFAULT ( 0 )," +
                                    "    GsmSignal TEXT    DEFAULT ( 0 )," +
                                    "    GPSSignal TEXT    DEFAULT ( 0 )," +
                                    "    Fuel      TEXT    DEFAULT ( 0 )," +
                                    "    Mileage   TEXT    DEFAULT ( 0 )," +
                                    "    TEMP    TEXT    DEFAULT ( 0 )," +
                                    "    CarState  TEXT    DEFAULT ( 0 )," +
                                    "    NTEstate  TEXT    DEFAULT ( 0 )," +
                                    "    Alarm     TEXT    DEFAULT ( 0 )," +
                                    "    Other     TEXT    DEFAULT ( 0 ) );";

                            try {
                                db.execSQL(createQuery);
                            } catch (Exception e) {
                                runOnUiThread(() -> Toast.makeText(instance, "E_Loggin" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                if (nextTask.getStatus() == Status.RUNNING) {
                                    nextTask.cancel(true);
                                    errorCode = 1;
                                }
                            }
                        }
                        cursor.close();
                    }

                    // Appends each tracker point only when its time is not yet stored, so repeated
                    // refreshes do not duplicate points.
                    for (int i2 = 0; i2 < getRouteRows(MapsActivity.this).size(); i2++) {
                        String query = "SELECT Date FROM " + quotedTableName(((String[]) getRouteRows(MapsActivity.this).get(i2))[0]) + " WHERE Date  = ?";
                        Cursor cursor = db.rawQuery(query, new String[]{((String[]) getRouteRows(MapsActivity.this).get(i2))[1]});
                        if (cursor.getCount() == 0) {
                            String insertQuery = "INSERT INTO " + quotedTableName(((String[]) getRouteRows(MapsActivity.this).get(i2))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            String[] insertArgs = (String[]) getRouteRows(MapsActivity.this).get(i2);
                            try {
                                db.execSQL(insertQuery, insertArgs);
                            } catch (SQLException e) {
                                runOnUiThread(() -> Toast.makeText(instance, "E_MapsUpdate" + e.getMessage(), Toast.LENGTH_SHORT).show());
                                if (nextTask.getStatus() == Status.RUNNING) {
                                    nextTask.cancel(true);
                                    errorCode = 1;
                                }
                            }
                        }
                        cursor.close();
                    }

                    // Commits the car updates, new tables and new points together; an exception
                    // escaping any loop skips this line, and endTransaction rolls them all back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return "5";
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException error) {
                nextTask.cancel(true);
                errorCode = 1;
            } catch (RuntimeException error) {
                nextTask.cancel(true);
                errorCode = 1;
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(instance, "E_GetAllTracker" + error.getMessage(), Toast.LENGTH_SHORT).show());
                nextTask.cancel(true);
                errorCode = 1;
            } finally {
                // Runs after every outcome, including the early follow-mode return, so the next
                // run starts without rows from this one.
                setRouteRows(MapsActivity.this, null);
                setHistoryRows(MapsActivity.this, null);
            }
            // Reached only after one of the catch blocks, which marks the run as failed.
            return "1";
        }

        @Override
        public void onCancelled(String status) {
            try {
                // The error toast is skipped for a null status and for "10".
                if (status != null && !status.equals("10")) {
                    Toast.makeText(MapsActivity.this, "خطای اتصال به اینترنت", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the connection left open by the car-table update, if it is still open.
                if (db != null && db.isOpen()) {
                    db.close();
                }
                // Stops any pending countdown before the refresh interval from AppState is
                // applied, so that two timers cannot overlap.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                applyLayoutIndex(MapsActivity.this, AppState.getRefreshInterval());
                timerRunning = true;
                // Clears the refresh button's animation only when the button exists and is
                // currently shown.
                if (refreshButton != null && refreshButton.isShown()) {
                    MapsActivity.this.refreshButton.setAnimation(null);
                }
            }
        }

    }

}
