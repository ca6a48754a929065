/*
 * Keeps the map screen's shared state and runs a background refresh. The refresh pulls every
 * tracker's latest record from the server and mirrors it into the local SQLite database. When
 * alarm checking is on, it does the same for alarm records and then hands them to AlarmNotifier.
 * MapDataLoadTask reads credentials and serial lists from the activity's SharedPreferences fields,
 * stages parsed rows through getRouteRows and getHistoryRows, and clears both in its finally
 * block. Each device gets its own table named through serialTable, and a row is inserted only when
 * its date is not yet stored there. A cancelled run closes the task's database, cancels
 * refreshTimer, calls applyLayoutIndex with the refresh interval and sets timerRunning.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import app.db.AlarmNotifier;
import app.db.AppState;
import base.BaseActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Static handle to the activity; the task's error toasts pass it as their Context, so it has
     * to be non-null whenever a failing run reaches a toast.
     */
    public static MapsActivity instance = null;
    public final Handler handler;
    /**
     * userPrefs supplies UserName and credentialPrefs supplies Password for both server requests,
     * serialPrefs holds LastSerials for the alarm request, and alarmPrefs holds the AlarmsService
     * switch; a missing key falls back to the default given in each getString or getBoolean call.
     */
    public SharedPreferences mapPrefs, alarmPrefs, loginPrefs2, smsPrefs, configPrefs, cachePrefs, userPrefs, credentialPrefs, serialPrefs;
    public GoogleApiClient apiClient2;
    /**
     * Boxed flag read in the task's first check: true skips the refresh, while null makes the
     * unboxing throw NullPointerException, which the task's RuntimeException handler turns into a
     * cancelled run with result Err.
     */
    public Boolean followEnabled;
    public boolean autoCenter2 = true;
    public ArrayList<Marker> markers2;
    /**
     * Cancelled, with timerRunning set back to true, when the task is cancelled with a result
     * other than "10".
     */
    public CountDownTimer refreshTimer;
    public boolean timerRunning;
    public ImageView alarmIcon, deviceIcon;
    public Spinner carSpinner;
    public ImageButton actionButton, refreshButton;
    public AppState helper;

    // Loads the latest tracker positions and alarm records from the server
    // and stores them in the local database.
    @SuppressLint("StaticFieldLeak")
    public class MapDataLoadTask extends AsyncTask<Boolean, Void, String> {
        /**
         * Set to 1 on each failure path in doInBackground; nothing in this class sets it back to
         * 0.
         */
        public int errorFlag = 0;
        /**
         * Main database for the car table and the route tables; doInBackground uses it as already
         * open, and onCancelled closes it if it is still open.
         */
        public SQLiteDatabase database;
        /**
         * Checked before each inner cancel, so those handlers only cancel while this handle
         * reports RUNNING.
         */
        public MapDataLoadTask self;
        /**
         * Takes the first execute argument; calling execute with no arguments throws
         * ArrayIndexOutOfBoundsException at the assignment below, which ends the run as Err.
         */
        public Boolean enabled;

        public double elapsed;
        public String carType;

        @Override
        public String doInBackground(Boolean... en) {
            try {
                // A report or follow mode skips the refresh with the normal result "2"; the
                // finally block still clears both staging lists.
                if (AppState.getReportEnabled() || followEnabled) {
                    return "2";
                }

                enabled = en[0];

                if (AppState.getCarSerialsResponse() == null)
                    helper.loadCarSerialsAsync(MapsActivity.this);

                // Credentials are URL-encoded and default to demo when not stored; a response that
                // is not a JSON array makes JSONArray throw, and the outer handler ends the run as
                // Err.
                String JSON_String = AppState.httpGet("MainGetAllTracker/GetTrackers?" + "UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&", MapsActivity.this, false, 3000);
                final JSONArray J_ = new JSONArray(JSON_String);
                // Each element becomes a 14-slot row in fixed order: 0 serial, 1 time, 2 lon, 3
                // lat, 4 speed, 5 mileage, 6 car state, 7 direction, 8 TE state, 9 alarm, 10 GSM,
                // 11 GPS, 12 fuel, 13 temp; a missing key makes getString throw and aborts the
                // whole refresh before anything is written.
                for (int J = 0; J < J_.length(); J++) {
                    String TeId = J_.getJSONObject(J).getString("strTEID");
                    String date = J_.getJSONObject(J).getString("nTime");
                    String longitude = J_.getJSONObject(J).getString("dbLon");
                    String latitude = J_.getJSONObject(J).getString("dbLat");
                    String speed = J_.getJSONObject(J).getString("nSpeed");
                    String mileage = J_.getJSONObject(J).getString("nMileage");
                    String carState = J_.getJSONObject(J).getString("nCarState");
                    String direction = J_.getJSONObject(J).getString("nDirection");
                    String TEstate = J_.getJSONObject(J).getString("nTEState");
                    String Alarm = J_.getJSONObject(J).getString("nAlarmState");
                    String GsmSgnal = J_.getJSONObject(J).getString("nGSMSignal");
                    String GPSSignal = J_.getJSONObject(J).getString("nGPSSignal");
                    String Fuel = J_.getJSONObject(J).getString("nFuel");
                    String Temp = J_.getJSONObject(J).getString("nTemp");

                    getRouteRows(MapsActivity.this).add(new String[]{TeId, date, longitude, latitude, speed, mileage, carState, direction, TEstate, Alarm, GsmSgnal, GPSSignal, Fuel, Temp});
                }

                // Alarm records are fetched only when LastSerials holds a non-empty value and
                // AlarmsService is on; an unset AlarmsService counts as on.
                if (!serialPrefs.getString("LastSerials", "").equalsIgnoreCase("") && alarmPrefs.getBoolean("AlarmsService", true)) {
                    // Dashes become underscores before encoding, so a saved A-1 is sent as A_1.
                    String serials = URLEncoder.encode(serialPrefs.getString("LastSerials", "0").replace("-", "_"), "UTF-8");

                    String JSON_StringAlarm = AppState.httpGet("ServiceAlarm/GettrackersService?" + "UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serials=" + serials + "&", MapsActivity.this, false, 3000);
                    final JSONArray J_Alarm = new JSONArray(JSON_StringAlarm);
                    for (int J_A = 0; J_A < J_Alarm.length(); J_A++) {
                        String TeId = J_Alarm.getJSONObject(J_A).getString("strTEID");
                        String date = J_Alarm.getJSONObject(J_A).getString("nTime");
                        String longitude = J_Alarm.getJSONObject(J_A).getString("dbLon");
                        String latitude = J_Alarm.getJSONObject(J_A).getString("dbLat");
                        String speed = J_Alarm.getJSONObject(J_A).getString("nSpeed");
                        String mileage = J_Alarm.getJSONObject(J_A).getString("nMileage");
                        String carState = J_Alarm.getJSONObject(J_A).getString("nCarState");
                        String direction = J_Alarm.getJSONObject(J_A).getString("nDirection");
                        String TEstate = J_Alarm.getJSONObject(J_A).getString("nTEState");
                        String Alarm = J_Alarm.getJSONObject(J_A).getString("nAlarmState");
                        String GsmSgnal = J_Alarm.getJSONObject(J_A).getString("nGSMSignal");
                        String GPSSignal = J_Alarm.getJSONObject(J_A).getString("nGPSSignal");
                        String Fuel = J_Alarm.getJSONObject(J_A).getString("nFuel");
                        String Temp = J_Alarm.getJSONObject(J_A).getString("nTemp");

                        getHistoryRows(MapsActivity.this).add(new String[]{TeId, date, longitude, latitude, speed, mileage, carState, direction, TEstate, Alarm, GsmSgnal, GPSSignal, Fuel, Temp});
                    }
                    // Alarm rows use their own connection to AppState.dbName, written in one
                    // transaction and closed in the finally below, separate from the task's
                    // database field.
                    SQLiteDatabase alarmDatabase = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);

                    alarmDatabase.beginTransaction();
                    try {
                        for (int J = 0; J < getHistoryRows(MapsActivity.this).size(); J++) {
                            // check if the table exists
                            Cursor cursor = alarmDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"tbl_" + ((String[]) getHistoryRows(MapsActivity.this).get(J))[0].replace("-", "_")});
                            // The looked-up name is tbl_ plus the serial with dashes turned into
                            // underscores, the same name serialTable quotes; CREATE TABLE IF NOT
                            // EXISTS keeps a repeated create harmless either way.
                            if (cursor.getCount() == 0) {
                                // create table with 0 record
                                String SQL = "CREATE TABLE IF " + " NOT EXISTS " + serialTable(((String[]) getHistoryRows(MapsActivity.this).get(J))[0]) + " (" +
                                        "     ID        INTEGER PRIMARY KEY," +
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
                                        "    Other     TEXT    DEFAULT ( 0 )" +
                                        " );";
                                try {
                                    alarmDatabase.execSQL(SQL);
                                } catch (Exception ex) {
                                    runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_ServiceCheck" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                    // cancel only marks the task: the loop keeps running, and
                                    // onCancelled later receives whatever doInBackground returns.
                                    if (self.getStatus() == Status.RUNNING) {
                                        errorFlag = 1;
                                        self.cancel(true);
                                    }
                                }
                            }
                            cursor.close();
                        }
                        for (int J = 0; J < getHistoryRows(MapsActivity.this).size(); J++) {
                            // only insert records whose date is not stored yet
                            String query = "SELECT Date FROM " + serialTable(((String[]) getHistoryRows(MapsActivity.this).get(J))[0]) + " WHERE Date  = ?";
                            Cursor cursor = alarmDatabase.rawQuery(query, new String[]{((String[]) getHistoryRows(MapsActivity.this).get(J))[1]});
                            // Date is UNIQUE, so skipping stored dates avoids a constraint error;
                            // the row binds positionally, e.g. slot 1 to Date and slot 4 to Speed,
                            // and Other gets an empty string.
                            if (cursor.getCount() == 0) {
                                String SQL2 = "INSERT INTO " + serialTable(((String[]) getHistoryRows(MapsActivity.this).get(J))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                try {
                                    alarmDatabase.execSQL(SQL2, (String[]) getHistoryRows(MapsActivity.this).get(J));
                                } catch (Exception ex) {
                                    runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                    if (self.getStatus() == Status.RUNNING) {
                                        errorFlag = 1;
                                        self.cancel(true);
                                    }
                                }
                            }
                            cursor.close();
                        }

                        // Exceptions caught inside the loops do not prevent this commit; only one
                        // that reaches the catch below leaves the transaction unmarked, and
                        // endTransaction then rolls back every alarm insert of this run.
                        alarmDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.getStackTrace();
                        if (self.getStatus() == Status.RUNNING) {
                            errorFlag = 1;
                            self.cancel(true);
                        }
                    } finally {
                        alarmDatabase.endTransaction();
                        alarmDatabase.close();
                    }

                    try {
                        // Notification runs after the alarm database is closed, and only when the
                        // server returned at least one alarm row.
                        if (getHistoryRows(MapsActivity.this).size() > 0)
                            new AlarmNotifier().notifyAlarms(getHistoryRows(MapsActivity.this), MapsActivity.this);
                    } catch (Exception ex) {
                        runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "MA_Ch " + ex.getMessage(), Toast.LENGTH_SHORT).show());
                        if (self.getStatus() == Status.RUNNING) {
                            errorFlag = 1;
                            self.cancel(true);
                        }
                    }
                }

                // Car-table updates and route inserts share this transaction, so they commit or
                // roll back together.
                database.beginTransaction();
                try {
                    for (int J = 0; J < getRouteRows(MapsActivity.this).size(); J++) {
                        // Copies each row's latest fix onto the car table by serial; slots 10 and
                        // 11, GSM and GPS signal, are not written here, and a serial with no car
                        // row updates nothing.
                        String UQ = "UPDATE " + AppState.carTableName + " SET Lat = ?,Lon = ?,Date = ?,AlarmState = ?,CarState = ?,Direction = ?,Mileage = ?,Speed = ?,TEState = ?,Fuel = ?,Temp = ? WHERE Serial = ?";
                        // Parameters follow the SET order: slot 3 goes to Lat, 2 to Lon, 1 to
                        // Date, 9 to AlarmState, and so on, with slot 0 last for the WHERE clause.
                        Object[] values = {
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[3],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[2],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[1],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[9],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[6],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[7],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[5],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[4],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[8],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[12],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[13],
                                ((String[]) getRouteRows(MapsActivity.this).get(J))[0]};
                        try {
                            database.execSQL(UQ, values);
                        } catch (Exception ex) {
                            runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                            if (self.getStatus() == Status.RUNNING) {
                                errorFlag = 1;
                                self.cancel(true);
                            }
                        }
                    }
                    for (int J = 0; J < getRouteRows(MapsActivity.this).size(); J++) {
                        // check if the table exists
                        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"tbl_" + ((String[]) getRouteRows(MapsActivity.this).get(J))[0].replace("-", "_")});
                        if (cursor.getCount() == 0) {
                            // create table with 0 record
                            String SQL = "CREATE TABLE IF " + " NOT EXISTS " + serialTable(((String[]) getRouteRows(MapsActivity.this).get(J))[0]) + " (" +
                                    "     ID        INTEGER PRIMARY KEY," +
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
                                    "    Other     TEXT    DEFAULT ( 0 )" +
                                    " );";
                            try {
                                database.execSQL(SQL);
                            } catch (Exception ex) {
                                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_Loggin" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                if (self.getStatus() == Status.RUNNING) {
                                    errorFlag = 1;
                                    self.cancel(true);
                                }
                            }
                        }
                        cursor.close();
                    }
                    // Same date check as the alarm rows, so a position the server repeats on the
                    // next refresh is stored once per device table.
                    for (int J = 0; J < getRouteRows(MapsActivity.this).size(); J++) {
                        // only insert records whose date is not stored yet
                        String query = "SELECT Date FROM " + serialTable(((String[]) getRouteRows(MapsActivity.this).get(J))[0]) + " WHERE Date  = ?";
                        Cursor cursor = database.rawQuery(query, new String[]{((String[]) getRouteRows(MapsActivity.this).get(J))[1]});
                        if (cursor.getCount() == 0) {
                            String SQL2 = "INSERT INTO " + serialTable(((String[]) getRouteRows(MapsActivity.this).get(J))[0]) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                            try {
                                database.execSQL(SQL2, (String[]) getRouteRows(MapsActivity.this).get(J));
                            } catch (Exception ex) {
                                runOnUiThread(() -> Toast.makeText(MapsActivity.instance, "E_MapsUpdate" + ex.getMessage(), Toast.LENGTH_SHORT).show());
                                errorFlag = 1;
                                this.cancel(true);
                                // Returning here runs endTransaction without
                                // setTransactionSuccessful, so this run's car-table updates and
                                // earlier route inserts are rolled back; onCancelled then receives
                                // err.
                                return "err";
                            }
                        }
                        cursor.close();
                    }
                    // Not reached when the return above runs or when an exception escapes to the
                    // catch below; in both cases every write in this transaction is dropped.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // the transaction is rolled back by endTransaction below
                } finally {
                    database.endTransaction();
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } catch (java.lang.RuntimeException ex) {
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } catch (Exception ex) {
                errorFlag = 1;
                this.cancel(true);
                return "Err";
            } finally {
                // Runs on every exit, including the early return and the err return, setting both
                // staging lists to null through setRouteRows and setHistoryRows.
                setRouteRows(MapsActivity.this, null);
                setHistoryRows(MapsActivity.this, null);
            }
            // Also returned when the main transaction was rolled back through the swallowed
            // exception above, so "2" alone does not mean the rows were stored.
            return "2";
        }

        @Override
        public void onCancelled(String result) {
            try {
                if (database.isOpen())
                    database.close();
            } catch (Exception e) {
                // a failed close does not stop the reset below
            } finally {
                // None of the values doInBackground returns is "10", so after a cancel from inside
                // the task this reset runs; only a result of "10" skips it.
                if (!result.equals("10")) {
                    if (refreshTimer != null) refreshTimer.cancel();
                    applyLayoutIndex(MapsActivity.this, AppState.getRefreshInterval());
                    timerRunning = true;

                    // The button may be absent or hidden; its animation is cleared only when it is
                    // on screen.
                    if (refreshButton != null && refreshButton.isShown()) {
                        refreshButton.setAnimation(null);
                    }
                }
            }
        }
    }

    // Quoted per-device table name for a tracker serial.
    private static String serialTable(String serial) {
        // Dashes become underscores, and embedded double quotes are doubled inside the quoted
        // identifier, so AB-12 gives "tbl_AB_12" and a serial containing a quote still yields a
        // single valid name.
        return "\"tbl_" + serial.replace("-", "_").replace("\"", "\"\"") + "\"";
    }

}
