/*
 * Keeps the app's local SQLite store: eight shared tables (cars, markers, accounts, geofences, car
 * services, log, widget cars, background service) plus one telemetry table per device serial,
 * created on demand. Most methods open the database through the helper, run one or a few
 * parameterized statements, close it, and turn any exception into false, an empty result or a
 * fixed message instead of throwing. Alert flags stored as "1" in the car and car service tables
 * drive hasCarAlert and hasCarsWithCircle, and the latter rebuilds the background service table
 * from them and mirrors its result into a shared preference. onCreate builds the schema directly
 * at version 16, while onUpgrade replays cumulative migration steps starting just after the stored
 * version.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Every query method builds table names from AppState fields, so those fields and the schema built
 * in onCreate and onUpgrade must agree on names.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Schema version 16 is passed to SQLiteOpenHelper: a new database file goes through
        // onCreate, and a file stored at a lower version goes through onUpgrade with that version
        // as oldVersion. The null factory gives default cursors.
        super(context, AppState.dbName, null, 16);

    }

    /**
     * Returns true when at least one car row has exactly this Serial. Any exception, for example a
     * missing car table, is caught and reported as false, so false means "not found or not
     * checkable".
     */
    public Boolean checkSerialExists(String serial) {
        try {

            String selectQuery = "SELECT * FROM " + AppState.carTableName + " WHERE Serial = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{serial});
            if (cursor.moveToFirst()) {
                return true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckISexist";
        }
        return false;
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so SQLite reads the whole
     * string as one identifier even if it holds spaces or dashes. Example: tbl_ab"c becomes
     * "tbl_ab""c".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns true when the car with this CarName has any alert flag equal to "1", or failing
     * that, any service flag equal to "1" in the car services table. A NULL column makes getString
     * return null, so the equals call throws and the catch turns the result into false.
     */
    public Boolean hasCarAlert(String car) {
        try {

            // Column order does not matter here, because the first "1" in any listed column ends
            // the scan with true.
            String selectQuery = "SELECT AEngineOn,AEngineOff,ASOS,ADecharge,ABatteryCut,AEngineidle,AShock,ASpeed,AMileage,ATemp,ATower,AEngineCut,AGeoFence,ADeviceOnline FROM " + AppState.carTableName + " WHERE CarName = ?";
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{car});
            // Only the first matching row is examined. CarName is UNIQUE in the car table that
            // onCreate builds, so there is at most one row there.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < (cursor.getColumnCount()); i++) {
                    String one = cursor.getColumnName(i);
                    String pp = cursor.getString(i);
                    // Flags are INTEGER columns but are read as text; an integer 1 read through
                    // getString comes back as "1", and any other value, including 2 or "true",
                    // does not count.
                    if (cursor.getString(i).equals("1")) {
                        return true;
                    }

                }
            }
            cursor.close();
            // Reached only when no car flag was "1". The services table has no UNIQUE constraint
            // on CarName, so only the first matching row is checked.
            String selectQuery2 = "SELECT EngineOil,GearOil,Weels,Insuarnce,Technical_diagnosis,Services,DriveLic,Health_card FROM " + AppState.carServicesTable + " WHERE CarName = ?";

            Cursor cursor2 = db.rawQuery(selectQuery2, new String[]{car});
            if (cursor2.moveToFirst()) {
                for (int i = 0; i < (cursor2.getColumnCount()); i++) {
                    String one = cursor2.getColumnName(i);
                    String pp = cursor2.getString(i);
                    if (cursor2.getString(i).equals("1")) {
                        return true;
                    }

                }
            }
            cursor2.close();

            db.close();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }

    /**
     * Looks for a row with this Date in the serial's own telemetry table. A missing table makes
     * rawQuery throw and the method returns false, the same as "no such date".
     */
    public Boolean checkDataExists(String serial, String date) {
        try {

            // The table name is "tbl_" plus the serial with every '-' turned into '_', for example
            // serial AB-12-3 gives "tbl_AB_12_3". createDataTable and insertData use the same
            // rule, and all three must stay identical or they would address different tables.
            String selectQuery = "SELECT * FROM " + quoteIdentifier("tbl_" + serial.replace("-", "_")) + " WHERE Date = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{date});
            if (cursor.moveToFirst()) {
                return true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckIfDataExist";
        }
        return false;
    }

    /**
     * The first parameter is the user name. Both values are compared exactly against the stored
     * UserName and Password columns, and any matching row gives true.
     */
    public Boolean checkUserLogin(String serial, String pass) {
        try {

            String selectQuery = "SELECT * FROM " + AppState.accountsTable + " WHERE UserName = ? AND Password = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{serial, pass});
            if (cursor.moveToFirst()) {
                return true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckISexist";
        }
        return false;
    }

    /**
     * Scans every car row's Ntetype and stops with true at the first one equal to "258". An empty
     * car table gives false, and a NULL Ntetype throws inside the loop, which the catch also turns
     * into false.
     */
    public Boolean hasVt1000Device() {
        try {

            String selectQuery = "SELECT Ntetype FROM " + AppState.carTableName;
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals("258"))
                        return true;
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckVT1000";
        }
        return false;
    }

    /**
     * Creates the serial's telemetry table if it is absent and returns false only when an
     * exception occurs, so calling it again for an existing table still returns true.
     */
    public boolean createDataTable(String serial) {
        boolean mjsg = true;
        try {


            // Date is UNIQUE, so a second insertData call with the same serial and date violates
            // the constraint and that insert returns false. The columns direction and TEMP match
            // the Direction and Temp names that insertData uses, because SQLite identifiers ignore
            // case.
            String ap = "CREATE TABLE IF  NOT EXISTS " + quoteIdentifier("tbl_" + serial.replace("-", "_")) + " (" +

                    "     ID        INTEGER PRIMARY KEY," +
                    "    Serial    TEXT    DEFAULT ( 0 ),"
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
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap);
            db2.close();
        } catch (Exception e) {
            mjsg = false;
            String mgf = e.getMessage() + "Create Faild";
        }
        return mjsg;
    }

    /**
     * Reports the database file's size as text. Each unit is the previous one divided by 1024, the
     * largest unit whose value is strictly above 1 is chosen, and DecimalFormat "0" prints it with
     * no decimals. Example: 3,000,000 bytes gives 2929.7 KB and 2.86 MB, so the result is "3 MB".
     * Exactly 1024 bytes gives kb equal to 1, which is not above 1, so the result is "1024 Bytes".
     */
    public String getDatabaseSize() {
        String mjsg;
        try {


            SQLiteDatabase db2 = this.getWritableDatabase();
            // The path comes from the open database, so the size is that of the main database file
            // only.
            File dbFile = new File(db2.getPath());
            long dblen = dbFile.length();
            // A length of 0, which File.length also returns for a file it cannot find, gives an
            // empty string rather than "0 Bytes".
            if (dblen > 0) {
                double kb = (double) dblen / 1024;
                double mb = kb / 1024;
                double gb = mb / 1024;
                double tb = gb / 1024;
                DecimalFormat dec = new DecimalFormat("0");
                if (tb > 1)
                    mjsg = dec.format(tb).concat(" TB");
                else if (gb > 1)
                    mjsg = dec.format(gb).concat(" GB");
                else if (mb > 1)
                    mjsg = dec.format(mb).concat(" MB");
                else if (kb > 1)
                    mjsg = dec.format(kb).concat(" KB");
                else
                    mjsg = dec.format((double) dblen).concat(" Bytes");
            } else {
                mjsg = "";
            }
            db2.close();
        } catch (Exception e) {
            String mgf = e.getMessage() + "Calculate Faild";
            // Any failure while opening the database or reading the file returns a fixed localized
            // error text instead of a size.
            mjsg = "خطا در محاسبه حجم";
        }
        return mjsg;
    }

    /**
     * Runs once for a new database file and builds all eight shared tables at the current schema.
     * Per-serial telemetry tables are not created here; createDataTable adds them later.
     * Exceptions are swallowed, so a failing statement leaves the tables created before it in
     * place and skips the rest.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            // In the car table, Serial and CarName are UNIQUE, which makes insertCar fail on a
            // duplicate of either. Alert flags are INTEGER with default 0, except ANotification,
            // AAlertWithSound and AVibrator, which default to 1. UserName defaults to 'demo', and
            // hasCarsWithCircle skips rows with that value.
            String CarsT = "CREATE TABLE IF  NOT EXISTS " + AppState.carTableName + " (" +

                    "ID INTEGER PRIMARY KEY," +
                    "Serial TEXT UNIQUE DEFAULT ( 0 )," +
                    "CarName TEXT UNIQUE DEFAULT ( 0 )," +
                    "Lat        TEXT DEFAULT ( 0.0 )," +
                    "Lon        TEXT DEFAULT ( 0.0 )," +
                    "Date       TEXT DEFAULT ( 0 )," +
                    "Speed      TEXT DEFAULT ( 0 )," +
                    "Address    TEXT DEFAULT ( 0 )," +
                    "Direction  TEXT DEFAULT ( 0 )," +
                    "Mileage    TEXT DEFAULT ( 0 )," +
                    "AlarmState TEXT DEFAULT ( 0 )," +
                    "CarState   TEXT DEFAULT ( 0 )," +
                    "Mobile TEXT DEFAULT ( 0 ),"
                    + "Ntetype TEXT DEFAULT ( 0 ),"
                    + "Temp TEXT DEFAULT ( 0 ),"
                    + "Fuel TEXT DEFAULT ( 0 ),"
                    + "OwnerName TEXT DEFAULT ( 0 ),"
                    + "OwnerTel TEXT DEFAULT ( 0 ),"
                    + "OwnerAddress TEXT DEFAULT ( 0 ),"
                    + "Remark TEXT DEFAULT ( 0 ),"
                    + "TEState TEXT DEFAULT ( 0 ),"
                    + "ExpireTime TEXT DEFAULT ( 0 ),"
                    + "IsActive TEXT DEFAULT ( 2 ),"
                    + "IsValid303Serial TEXT DEFAULT ( 1 ),"
                    + "AEngineOn INTEGER DEFAULT ( 0 ),"
                    + "AEngineOff INTEGER DEFAULT ( 0 ),"
                    + "ASOS INTEGER DEFAULT ( 0 ),"
                    + "ADecharge INTEGER DEFAULT ( 0 ),"
                    + "Aarm INTEGER DEFAULT ( 0 ),"
                    + "ABatteryCut INTEGER DEFAULT ( 0 ),"
                    + "AEngineCut INTEGER DEFAULT ( 0 ),"
                    + "AEngineidle INTEGER DEFAULT ( 0 ),"
                    + "AShock INTEGER DEFAULT ( 0 ),"
                    + "ASpeed INTEGER DEFAULT ( 0 ),"
                    + "ASpeedMax INTEGER DEFAULT ( 0 ),"
                    + "ANotification INTEGER DEFAULT ( 1 ),"
                    + "AAlertType INTEGER DEFAULT ( 0 ),"
                    + "AAlertWithSound INTEGER DEFAULT ( 1 ),"
                    + "AVibrator INTEGER DEFAULT ( 1 ),"
                    + "AMileage INTEGER DEFAULT ( 0 ),"
                    + "AOldMileage INTEGER DEFAULT ( 0 ),"
                    + "ADistanceMileage INTEGER DEFAULT ( 0 ),"
                    + "AMinTemp INTEGER DEFAULT ( 0 ),"
                    + "AMaxTemp INTEGER DEFAULT ( 0 ),"
                    + "ATemp INTEGER DEFAULT ( 0 ),"
                    + "ATower INTEGER DEFAULT ( 0 ),"
                    + "ATowerMileage INTEGER DEFAULT ( 0 ),"
                    + "AGeoFence INTEGER DEFAULT ( 0 ),"
                    + "ADeviceOnline INTEGER DEFAULT ( 0 ),"
                    + "ACheckExpired INTEGER DEFAULT ( 0 ),"
                    + "DefaultServer TEXT DEFAULT ( 0 ),"

                    + "UserName TEXT DEFAULT ( 'demo' ));";


            // Map markers: a position, text fields and an icon, with no link to a car serial.
            String ap = "CREATE TABLE IF  NOT EXISTS " + AppState.markersTable + " (" +

                    "ID INTEGER PRIMARY KEY," +
                    "Lat TEXT DEFAULT ( 0.0 )," +
                    "Lon TEXT DEFAULT ( 0.0 )," +
                    "Username TEXT DEFAULT ( 0 )," +
                    "Address TEXT DEFAULT ( 0 )," +
                    "Title        TEXT DEFAULT ( 0 )," +
                    "Description        TEXT DEFAULT ( 0 )," +
                    "Icon        TEXT DEFAULT ( 0 )," +
                    "Date       TEXT DEFAULT ( 0 ))";
            // Accounts table at its current shape. UserName is not UNIQUE here, unlike the upgrade
            // path, so saveUser checks for an existing name itself before inserting.
            // PasswordFingerPrint starts as '1234'.
            String apacc = "CREATE TABLE IF  NOT EXISTS " + AppState.accountsTable + " (" +
                    "ID INTEGER PRIMARY KEY," +
                    "UserName TEXT DEFAULT ( '' )," +
                    "Password TEXT DEFAULT ( '' )," +
                    "LastTimeResetPassword TEXT DEFAULT ( 0 )," +
                    "PasswordFingerPrint TEXT DEFAULT ( '1234' )," +
                    "OwnerTelAccount TEXT DEFAULT ( '' )," +
                    "DefaultServer TEXT DEFAULT ( '' )," +
                    "DefaultPort TEXT DEFAULT ( '' )," +
                    "LastLogginUserName TEXT DEFAULT ( '' )," +
                    "LastLogginPassword TEXT DEFAULT ( '' ))";
            // Geofences are tied to a car by Serial and CarName and store a centre, a radius and
            // in/out values.
            String apgeo = "CREATE TABLE IF  NOT EXISTS " + AppState.geoFenceTable + " (" +

                    "ID INTEGER PRIMARY KEY," +
                    "UserName TEXT DEFAULT ( 0 )," +
                    "Serial TEXT DEFAULT ( 0 )," +
                    "CarName TEXT DEFAULT ( 0 )," +
                    "Name TEXT DEFAULT ( 0 )," +
                    "Lat TEXT DEFAULT ( 0.0 )," +
                    "Lon TEXT DEFAULT ( 0.0 )," +
                    "Radius TEXT DEFAULT ( 0 )," +
                    "InGeo TEXT DEFAULT ( 0 )," +
                    "OutGeo        TEXT DEFAULT ( 0 )," +
                    "Date       TEXT DEFAULT ( 0 ))";

            // Car services table. This column list must match the one recreated in upgrade step
            // 10. The plain columns EngineOil, GearOil, Weels, Insuarnce, Technical_diagnosis,
            // Services, DriveLic and Health_card are the flags that hasCarAlert and
            // hasCarsWithCircle compare with "1".
            String CarsService = "CREATE TABLE IF  NOT EXISTS " + AppState.carServicesTable + " (" +
                    "ID INTEGER PRIMARY KEY," +
                    "UserName TEXT DEFAULT ( 0 )," +
                    "Serial TEXT DEFAULT ( 0 )," +
                    "CarName TEXT DEFAULT ( 0 )," +
                    "EngineOil TEXT DEFAULT ( 0 )," +
                    "EngineOilCurrent TEXT DEFAULT ( 0 )," +
                    "EngineOilDistance TEXT DEFAULT ( 0 )," +
                    "EngineOilCurrentTime TEXT DEFAULT ( 0 )," +
                    "EngineOilTimeDistance TEXT DEFAULT ( 0 )," +
                    "EngineOilCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                    "EngineOilTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                    "GearOil TEXT DEFAULT ( 0 )," +
                    "GearOilCurrent TEXT DEFAULT ( 0 )," +
                    "GearOilDistance TEXT DEFAULT ( 0 )," +
                    "GearOilCurrentTime TEXT DEFAULT ( 0 )," +
                    "GearOilTimeDistance TEXT DEFAULT ( 0 )," +
                    "GearOilCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                    "GearOilTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                    "Weels TEXT DEFAULT ( 0 )," +
                    "WeelsCurrent TEXT DEFAULT ( 0 )," +
                    "WeelsDistance TEXT DEFAULT ( 0 )," +
                    "WeelsCurrentTime TEXT DEFAULT ( 0 )," +
                    "WeelsTimeDistance TEXT DEFAULT ( 0 )," +
                    "WeelsCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                    "WeelsTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                    "Insuarnce TEXT DEFAULT ( 0 )," +
                    "InsuarnceCurrent TEXT DEFAULT ( 0 )," +
                    "InsuarnceDistance TEXT DEFAULT ( 0 )," +
                    "Technical_diagnosis TEXT DEFAULT ( 0 )," +
                    "Technical_diagnosisCurrent TEXT DEFAULT ( 0 )," +
                    "Technical_diagnosisDistance TEXT DEFAULT ( 0 )," +
                    "Technical_diagnosisCurrentTime TEXT DEFAULT ( 0 )," +
                    "Technical_diagnosisDistanceTimeDistance TEXT DEFAULT ( 0 )," +
                    "Services TEXT DEFAULT ( 0 )," +
                    "ServicesCurrent TEXT DEFAULT ( 0 )," +
                    "ServicesDistance TEXT DEFAULT ( 0 )," +
                    "ServicesCurrentTime TEXT DEFAULT ( 0 )," +
                    "ServicesTimeDistance TEXT DEFAULT ( 0 )," +
                    "ServicesCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                    "ServicesTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                    "DriveLic TEXT DEFAULT ( 0 )," +
                    "DriveLicCurrent TEXT DEFAULT ( 0 )," +
                    "DriveLicDistance TEXT DEFAULT ( 0 )," +
                    "Health_card TEXT DEFAULT ( 0 )," +
                    "Health_cardCurrent TEXT DEFAULT ( 0 )," +
                    "Health_cardDistance TEXT DEFAULT ( 0 ))";
            // Log table that insertNotification writes. With AUTOINCREMENT, row ids are never
            // reused after deletes.
            String NotificationsTable = "CREATE TABLE IF  NOT EXISTS " + AppState.logTable + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "CarName               TEXT  DEFAULT ( 0 )," +
                    "UserName               TEXT  DEFAULT ( 0 )," +
                    "Subject               TEXT  DEFAULT ( 0 )," +
                    "Mileage               TEXT  DEFAULT (''),"
                    + "Date               TEXT   DEFAULT ( 0 ),"
                    + "LimitContent          TEXT DEFAULT (''),"
                    + "Extra          TEXT DEFAULT (''),"
                    + "Icon          TEXT DEFAULT ( 0 ),"
                    + "Serial          TEXT DEFAULT ( 0 )," + "LatLon       TEXT DEFAULT ( 0 )," + "NotifID  TEXT DEFAULT ( 0 ));";

            // The widget cars table is created here with DefaultServer and DefaultPort already
            // present; upgraded databases get those two columns from the trailing block of
            // onUpgrade instead.
            String WidGetCars = "CREATE TABLE IF  NOT EXISTS " + AppState.widgetCarsTable + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "WidgetID               TEXT  DEFAULT ( 0 )," +
                    "CarName               TEXT  DEFAULT ( 0 )," +
                    "UserName               TEXT  DEFAULT (''),"
                    + "Password               TEXT  DEFAULT (''),"
                    + "DefaultServer               TEXT  DEFAULT (''),"
                    + "DefaultPort               TEXT  DEFAULT (''),"
                    + "Mileage               TEXT  DEFAULT ( 0 ),"
                    + "Date               TEXT   DEFAULT ( 0 ),"
                    + "nAlarmState               TEXT   DEFAULT ( 0 ),"
                    + "ndbLat          TEXT DEFAULT (''),"
                    + "ndbLon         TEXT DEFAULT (''),"
                    + "Speed          TEXT DEFAULT ( 0 )," + "Address          TEXT DEFAULT ( '' )," + "Serial          TEXT DEFAULT ( 0 ));";
            // Holds one row per serial that needs background alerting. hasCarsWithCircle empties
            // and refills it.
            String ServiceTable = "CREATE TABLE IF  NOT EXISTS " + AppState.backgroundServiceTable + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "Serial               TEXT  DEFAULT ( 0 )," +
                    "DefaultServer          TEXT DEFAULT ( 0 )," +
                    "ServerPort         TEXT DEFAULT ( 0 ));";
            // All statements share one try block, so an exception in one skips every statement
            // after it.
            sqLiteDatabase.execSQL(CarsT);
            sqLiteDatabase.execSQL(ap);
            sqLiteDatabase.execSQL(apacc);
            sqLiteDatabase.execSQL(apgeo);
            sqLiteDatabase.execSQL(CarsService);
            sqLiteDatabase.execSQL(NotificationsTable);
            sqLiteDatabase.execSQL(WidGetCars);
            sqLiteDatabase.execSQL(ServiceTable);
            // This repeats the widget statement; because of IF NOT EXISTS, the second run changes
            // nothing.
            sqLiteDatabase.execSQL(WidGetCars);
            return;
        } catch (Exception e) {
            String message = e.getMessage() + "";
        }
    }

    /**
     * Applies migrations from the step just after oldVersion. The cases have no break, so
     * execution falls through every later step up to case 16, and then the trailing block adds the
     * newest columns. Example: oldVersion 9 starts at case 10, runs steps 10 to 15, breaks at 16,
     * then runs the trailing block. oldVersion 15 goes straight to case 16 and the trailing block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The case number names the step that brings the schema up to that version, so the first
        // step to run is the one after the stored version.
        int version = oldVersion + 1;
        try {
            switch (version) {
                case 2:
                    // Each step has its own try, so a failing statement, such as adding a column
                    // that already exists, skips only the rest of that step and falling through
                    // continues with the next one.
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Mobile  TEXT");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Ntetype  TEXT");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD OwnerName  TEXT");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD OwnerTel  TEXT");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD OwnerAddress  TEXT");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Remark  TEXT");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 3:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ExpireTime  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD IsActive  INTEGER DEFAULT ( 2 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                // Step 4 creates the markers table with the same columns as onCreate.
                case 4:
                    try {
                        sqLiteDatabase.execSQL("CREATE TABLE IF  NOT EXISTS " + AppState.markersTable + " (" +
                                "ID INTEGER PRIMARY KEY," +
                                "  Lat TEXT DEFAULT ( 0.0 )," +
                                "Lon TEXT DEFAULT ( 0.0 )," +
                                "UserName TEXT DEFAULT ( 0 )," +
                                "Address TEXT DEFAULT ( 0 )," +
                                "Title        TEXT DEFAULT ( 0 )," +
                                "Description        TEXT DEFAULT ( 0 )," +
                                "Icon        TEXT DEFAULT ( 0 )," +
                                "Date       TEXT DEFAULT ( 0 ))");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                // Step 5 adds the first alert flags and the accounts table.
                case 5:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AEngineOn  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AEngineOff  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ASOS  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ADecharge  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ABatteryCut  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AEngineidle  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AShock  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ASpeed  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ANotification  INTEGER DEFAULT ( 1 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AAlertWithSound  INTEGER DEFAULT ( 1 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AVibrator INTEGER DEFAULT ( 1 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AAlertType INTEGER DEFAULT ( 0 )");
                        // Car rows that existed before this step get UserName 'Admin', not the
                        // 'demo' default used by onCreate, so hasCarsWithCircle counts them.
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD UserName TEXT DEFAULT ( 'Admin' )");
                        // In upgraded databases the accounts table starts with a UNIQUE UserName
                        // and only three columns; later steps and the trailing block add the rest.
                        sqLiteDatabase.execSQL("CREATE TABLE IF  NOT EXISTS " + AppState.accountsTable + " (" +
                                "ID INTEGER PRIMARY KEY," +
                                "UserName TEXT UNIQUE DEFAULT ( '' )," +
                                "Password TEXT DEFAULT ( '' ))");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 6:
                    try {
                        // These columns are added as TEXT, while onCreate declares many of them
                        // INTEGER. Readers here use getString and compare with "1", and that
                        // comparison does not depend on the declared type.
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Temp  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Fuel  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AMileage  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ADistanceMileage  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ATower  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AMinTemp  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AMaxTemp  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ATemp  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AEngineCut  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ASpeedMax  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ATowerMileage  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AOldMileage  TEXT DEFAULT ( 0 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                // Step 7 creates the geofence table and the AGeoFence flag that hasCarAlert and
                // hasCarsWithCircle read.
                case 7:
                    try {
                        sqLiteDatabase.execSQL("CREATE TABLE IF  NOT EXISTS " + AppState.geoFenceTable + " (" +
                                "ID INTEGER PRIMARY KEY," +
                                "UserName TEXT DEFAULT ( 0 )," +
                                "Serial TEXT DEFAULT ( 0 )," +
                                "CarName TEXT DEFAULT ( 0 )," +
                                "Name TEXT DEFAULT ( 0 )," +
                                "Lat TEXT DEFAULT ( 0.0 )," +
                                "Lon TEXT DEFAULT ( 0.0 )," +
                                "Radius TEXT DEFAULT ( 0 )," +
                                "InGeo TEXT DEFAULT ( 0 )," +
                                "OutGeo        TEXT DEFAULT ( 0 )," +
                                "Date       TEXT DEFAULT ( 0 ))");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD AGeoFence  TEXT DEFAULT ( 0 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 8:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ADeviceOnline  TEXT DEFAULT ( 0 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 9:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD LastLogginUserName  TEXT DEFAULT ('')");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD LastLogginPassword  TEXT DEFAULT ('')");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 10:
                    try {
                        // Step 10 drops the services table before recreating it, so any service
                        // rows stored under the old layout are discarded.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AppState.carServicesTable);
                        sqLiteDatabase.execSQL("CREATE TABLE IF  NOT EXISTS " + AppState.carServicesTable + " (" +
                                "ID INTEGER PRIMARY KEY," +
                                "UserName TEXT DEFAULT ( 0 )," +
                                "Serial TEXT DEFAULT ( 0 )," +
                                "CarName TEXT DEFAULT ( 0 )," +
                                "EngineOil TEXT DEFAULT ( 0 )," +
                                "EngineOilCurrent TEXT DEFAULT ( 0 )," +
                                "EngineOilDistance TEXT DEFAULT ( 0 )," +
                                "EngineOilCurrentTime TEXT DEFAULT ( 0 )," +
                                "EngineOilTimeDistance TEXT DEFAULT ( 0 )," +
                                "EngineOilCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                                "EngineOilTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                                "GearOil TEXT DEFAULT ( 0 )," +
                                "GearOilCurrent TEXT DEFAULT ( 0 )," +
                                "GearOilDistance TEXT DEFAULT ( 0 )," +
                                "GearOilCurrentTime TEXT DEFAULT ( 0 )," +
                                "GearOilTimeDistance TEXT DEFAULT ( 0 )," +
                                "GearOilCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                                "GearOilTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                                "Weels TEXT DEFAULT ( 0 )," +
                                "WeelsCurrent TEXT DEFAULT ( 0 )," +
                                "WeelsDistance TEXT DEFAULT ( 0 )," +
                                "WeelsCurrentTime TEXT DEFAULT ( 0 )," +
                                "WeelsTimeDistance TEXT DEFAULT ( 0 )," +
                                "WeelsCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                                "WeelsTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                                "Insuarnce TEXT DEFAULT ( 0 )," +
                                "InsuarnceCurrent TEXT DEFAULT ( 0 )," +
                                "InsuarnceDistance TEXT DEFAULT ( 0 )," +
                                "Technical_diagnosis TEXT DEFAULT ( 0 )," +
                                "Technical_diagnosisCurrent TEXT DEFAULT ( 0 )," +
                                "Technical_diagnosisDistance TEXT DEFAULT ( 0 )," +
                                "Technical_diagnosisCurrentTime TEXT DEFAULT ( 0 )," +
                                "Technical_diagnosisDistanceTimeDistance TEXT DEFAULT ( 0 )," +
                                "Services TEXT DEFAULT ( 0 )," +
                                "ServicesCurrent TEXT DEFAULT ( 0 )," +
                                "ServicesDistance TEXT DEFAULT ( 0 )," +
                                "ServicesCurrentTime TEXT DEFAULT ( 0 )," +
                                "ServicesTimeDistance TEXT DEFAULT ( 0 )," +
                                "ServicesCurrentTimeEngineOn TEXT DEFAULT ( 0 )," +
                                "ServicesTimeDistanceEngineOn TEXT DEFAULT ( 0 )," +
                                "DriveLic TEXT DEFAULT ( 0 )," +
                                "DriveLicCurrent TEXT DEFAULT ( 0 )," +
                                "DriveLicDistance TEXT DEFAULT ( 0 )," +
                                "Health_card TEXT DEFAULT ( 0 )," +
                                "Health_cardCurrent TEXT DEFAULT ( 0 )," +
                                "Health_cardDistance TEXT DEFAULT ( 0 ))");
                        // Unlike the others, this CREATE has no IF NOT EXISTS; if the log table is
                        // already there it throws, which ends step 10 after the services table has
                        // been recreated.
                        sqLiteDatabase.execSQL("CREATE TABLE " + AppState.logTable + " ( " +
                                "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                                "CarName               TEXT  DEFAULT ( 0 )," +
                                "UserName               TEXT  DEFAULT ( 0 )," +
                                "Subject               TEXT  DEFAULT ( 0 )," +
                                "Mileage               TEXT  DEFAULT (''),"
                                + "Date               TEXT   DEFAULT ( 0 ),"
                                + "LimitContent          TEXT DEFAULT (''),"
                                + "Extra          TEXT DEFAULT (''),"
                                + "Icon          TEXT DEFAULT ( 0 ),"
                                + "Serial          TEXT DEFAULT ( 0 )," + "LatLon       TEXT DEFAULT ( 0 )," + "NotifID  TEXT DEFAULT ( 0 ))");

                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 11:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD Aarm  TEXT DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD IsValid303Serial  TEXT DEFAULT ( 1 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 12:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD PasswordFingerPrint  TEXT DEFAULT ( 1234 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 13:
                    try {
                        // Steps 13 and 14 add the same NotifID column. When both run in one pass,
                        // the second ALTER fails on the existing column and its own catch absorbs
                        // the error.
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.logTable + " ADD NotifID  TEXT DEFAULT ( 0 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 14:
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.logTable + " ADD NotifID  TEXT DEFAULT ( 0 )");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                case 15:
                    try {
                        // The accounts columns added here are declared INTEGER, while onCreate
                        // declares LastTimeResetPassword and OwnerTelAccount as TEXT.
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD ACheckExpired  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD LastTimeResetPassword  INTEGER DEFAULT ( 0 )");
                        sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD OwnerTelAccount  INTEGER DEFAULT ( '' )");
                        // The widget table is created without DefaultServer and DefaultPort; the
                        // trailing block after the switch adds them.
                        sqLiteDatabase.execSQL("CREATE TABLE " + AppState.widgetCarsTable + " ( " +
                                "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                                "WidgetID               TEXT  DEFAULT ( 0 )," +
                                "CarName               TEXT  DEFAULT ( 0 )," +
                                "UserName               TEXT  DEFAULT (''),"
                                + "Password               TEXT  DEFAULT (''),"
                                + "Mileage               TEXT  DEFAULT ( 0 ),"
                                + "Date               TEXT   DEFAULT ( 0 ),"
                                + "nAlarmState               TEXT   DEFAULT ( 0 ),"
                                + "ndbLat          TEXT DEFAULT (''),"
                                + "ndbLon         TEXT DEFAULT (''),"
                                + "Speed          TEXT DEFAULT ( 0 )," + "Address          TEXT DEFAULT ( '' )," + "Serial          TEXT DEFAULT ( 0 ));");
                    } catch (Exception e) {
                        String message = e.getMessage();
                    }
                // Reaching case 16 ends the switch and continues into the trailing block.
                case 16:
                    break;
                // The default branch returns without the trailing block, and is taken only for
                // computed versions outside 2 to 16.
                default:
                    return;
            }
        } catch (Exception e) {
            String message = e.getMessage();
        }

        // Runs after any upgrade that ends in case 16. All statements share one try, so the first
        // failure, for example a column that already exists, also skips the background service
        // table creation that follows.
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD DefaultServer  TEXT DEFAULT ( 0 )");
            sqLiteDatabase.execSQL("ALTER TABLE " + AppState.accountsTable + " ADD DefaultPort  TEXT DEFAULT ( 0 )");
            sqLiteDatabase.execSQL("ALTER TABLE " + AppState.widgetCarsTable + " ADD DefaultServer  TEXT DEFAULT ( 0 )");
            sqLiteDatabase.execSQL("ALTER TABLE " + AppState.widgetCarsTable + " ADD DefaultPort  TEXT DEFAULT ( 0 )");
            sqLiteDatabase.execSQL("ALTER TABLE " + AppState.carTableName + " ADD DefaultServer  TEXT DEFAULT ( 0 )");



            // Creates the background service table for upgraded databases, with the same columns
            // onCreate uses.
            sqLiteDatabase.execSQL(    "CREATE TABLE IF  NOT EXISTS " + AppState.backgroundServiceTable + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "Serial               TEXT  DEFAULT ( 0 )," +
                    "DefaultServer          TEXT DEFAULT ( 0 ), "
                    + "ServerPort         TEXT DEFAULT ( 0 ));");
            return;
        } catch (Exception e) {
            String message = e.getMessage();
            return;
        }
    }

    /**
     * Saves a login. If the user name already exists, its password is updated; otherwise a new
     * account row is inserted with the phone number. After that, remembered-login fields are
     * refreshed on every account row. Returns false on any exception.
     */
    public Boolean saveUser(String user, String pass, String phone, Boolean rememberUser) {
        try {


            String ap = "INSERT INTO " + AppState.accountsTable + " (UserName,Password,OwnerTelAccount) VALUES (?,?,?)";
            Object[] apArgs = new Object[]{user, pass, phone};
            // With rememberUser true, every row's LastLogginUserName and LastLogginPassword become
            // this user and password, and the CASE sets OwnerTelAccount to the phone only on this
            // user's row while leaving other rows' phones unchanged.
            String ap2 = "UPDATE " + AppState.accountsTable + " SET LastLogginUserName = ?,LastLogginPassword = ?,OwnerTelAccount = CASE WHEN UserName = ? THEN ? ELSE OwnerTelAccount END";
            Object[] ap2Args = new Object[]{user, pass, user, phone};
            if (!rememberUser) {
                // With rememberUser false, the remembered fields are cleared on every row and no
                // phone is written by this statement.
                ap2 = "UPDATE " + AppState.accountsTable + " SET LastLogginUserName = '',LastLogginPassword = ''";
                ap2Args = new Object[0];
            }

            String selectQuery = "SELECT * FROM " + AppState.accountsTable + " WHERE UserName = ?";
            SQLiteDatabase db2 = this.getWritableDatabase();
            Cursor cursor = db2.rawQuery(selectQuery, new String[]{user});
            // For an existing user only the password is replaced; the phone then changes only
            // through the remembered-login update.
            if (cursor.getCount() > 0) {
                ap = "UPDATE " + AppState.accountsTable + " SET Password = ?" + " WHERE UserName = ?";
                apArgs = new Object[]{pass, user};
            }
            // The insert or password update must run before the remembered-login update, so that
            // the CASE in the second statement can match a newly inserted row by UserName.
            db2.execSQL(ap, apArgs);
            db2.execSQL(ap2, ap2Args);
            cursor.close();
            db2.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckISexist";
            return false;
        }
        return true;
    }

    /**
     * Sets PasswordFingerPrint for rows with this user name. If no row matches, nothing changes
     * and the method still returns true; only an exception gives false.
     */
    public Boolean updateFingerPrintPassword(String user, String pass) {
        try {


            String ap2 = "UPDATE " + AppState.accountsTable + " SET PasswordFingerPrint = ?" + " WHERE UserName = ?";
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap2, new Object[]{pass, user});
            db2.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckISexist";
            return false;
        }
        return true;
    }

    /**
     * Inserts one car row into 22 columns, with values bound in the same order as the column list.
     * The UserName column takes userCar, and isActiv is stored as its decimal text. A Serial or
     * CarName that is already present breaks a UNIQUE constraint, and the method returns false.
     */
    public boolean insertCar(String serial, String carName, String mobile, String ntetype, String ownername, String owerTel, String ownerAdrress, String remark, String date, String lon, String lat, String speed, String mileage, String carState, String direction, String teState, String alarmstat, String userName, String defaultServer, String fuel, String temp, String expireTime, int isActiv, String isValid303Serial, String userCar) {
        boolean mjsg = true;
        try {

            String ap = "INSERT INTO " + AppState.carTableName + " (" + "Serial,CarName,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,Date,Lon,Lat,Speed,Mileage,CarState,Direction,TEState,Fuel,Temp,ExpireTime,IsActive,IsValid303Serial,UserName" + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap, new Object[]{serial, carName, mobile, ntetype, ownername, owerTel, ownerAdrress, remark, date, lon, lat, speed, mileage, carState, direction, teState, fuel, temp, expireTime, String.valueOf(isActiv), isValid303Serial, userCar});
            db2.close();
        } catch (Exception e) {
            mjsg = false;
            String mgf = e.getMessage() + "Insert Faild";
        }
        return mjsg;
    }

    /**
     * Appends one telemetry row to the serial's table. The ac argument fills the Direction column,
     * so arguments must follow the column list, not the parameter order. The method returns false
     * if the table is missing, which means createDataTable has to run first, or if the Date is
     * already stored.
     */
    public boolean insertData(String serial, String date, String lon, String lat, String speed, String GsmSignal, String GPSSignal, String fuel, String mileage, String temp, String carState, String ac, String NTEstate, String alarm, String other) {
        boolean mjsg = true;
        try {

            String ap = "INSERT INTO " + quoteIdentifier("tbl_" + serial.replace("-", "_")) + " (" + "Serial,Date,Lon,Lat,Direction,Speed,GsmSignal,GPSSignal,Fuel,Mileage,Temp,CarState,NTEstate,Alarm,Other" + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap, new Object[]{serial, date, lon, lat, ac, speed, GsmSignal, GPSSignal, fuel, mileage, temp, carState, NTEstate, alarm, other});
            db2.close();
        } catch (Exception e) {
            mjsg = false;
            String mgf = e.getMessage() + "Insert Faild";
        }
        return mjsg;
    }

    /**
     * Writes one log row. An ext1 shorter than 3 characters is replaced by ext2 before it goes
     * into LimitContent. Extra gets ext2 unless ext2 is shorter than 3 characters, in which case
     * it gets the possibly replaced ext1. Example: ext1 "" and ext2 "abcd" store "abcd" twice;
     * ext1 "xyz" and ext2 "" also store "xyz" twice. A null ext1 or ext2 throws, the catch absorbs
     * it, and no row is written.
     */
    public void insertNotification(String user, String serial, String alertName, String alertTime, String ext1, String ext2, String icon, String CarName, String LatLon, String distance, int notifId) {

        try {
            if (ext1.length() < 3) {
                ext1 = ext2;
            }

            String ap = "INSERT INTO " + AppState.logTable + " (UserName,Serial,Subject,Date,LimitContent,Extra,Icon,CarName,LatLon,Mileage,NotifID) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap, new Object[]{user, serial, alertName, alertTime, ext1, (ext2.length() < 3 ? ext1 : ext2), icon, CarName, LatLon, distance, String.valueOf(notifId)});
            // Closes the database through the helper itself rather than through the local handle.
            this.close();
            String v = serial + "";
            String v2 = CarName + "";
            String v3 = LatLon + "";
            String v4 = notifId + "";

        } catch (Exception e) {

            String mgf = e.getMessage() + "Insert Faild";
        }

    }

    /**
     * Overwrites the listed columns of the car row with this Serial; the Serial itself is never
     * changed. The argument array has 21 SET values in column order followed by the serial for
     * WHERE. alarmstat goes to AlarmState and userCar to UserName. A serial with no row updates
     * nothing and still returns true.
     */
    public boolean updateCar(String serial, String carName, String mobile, String ntetype, String ownername, String owerTel,
                             String ownerAdrress, String remark, String date, String lon, String lat, String speed, String mileage, String carState
            , String direction, String teState, String alarmstat, String userName, String defaultServer, String fuel, String temp, String expireTime, int isActive, String isValid303Serial, String userCar) {
        boolean mjsg = true;
        try {

            String ap = "UPDATE " + AppState.carTableName + " SET CarName = ?," + "Mobile = ?," + "Ntetype = ?," + "OwnerName = ?," + "OwnerTel = ?," + "OwnerAddress = ?," +
                    "Remark = ?,Date = ?," + "Lon = ?,Lat = ?" + ",Speed = ?" + ",Mileage = ?" + ",CarState = ?" + ",Direction = ?" + ",TEState = ?" + ",AlarmState = ?," + "Fuel = ?," + "Temp = ?," + "ExpireTime = ?," + "IsValid303Serial = ?," + "UserName = ?" + " WHERE Serial = ?";
            String kp = "Update INTO " + ap;
            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap, new Object[]{carName, mobile, ntetype, ownername, owerTel, ownerAdrress, remark, date, lon, lat, speed, mileage, carState, direction, teState, alarmstat, fuel, temp, expireTime, isValid303Serial, userCar, serial});
            db2.close();
        } catch (Exception e) {
            mjsg = false;
            String mgf = e.getMessage() + "Update Faild";
        }
        return mjsg;
    }

    /**
     * Sets one car column, named by key, for the given serial. key is pasted into the SQL as a
     * column name, so it must be an existing car table column; only value and serial are bound.
     */
    public boolean updateCarField(String value, String serial, String key) {
        try {
            SQLiteDatabase db2 = this.getWritableDatabase();
            String sql = "UPDATE " + AppState.carTableName + " SET " + key + " = ? WHERE Serial = ?";
            db2.execSQL(sql, new Object[]{value, serial});

            // A changed CarName is copied to the widget row with the same serial, so widgets keep
            // showing the current name. If there is no widget row, only the car table changes.
            if (key.equals("CarName")) {
                String selectQuery2 = "SELECT Serial" + " FROM " + AppState.widgetCarsTable
                        + " WHERE Serial=?";

                Cursor cursor2 = db2.rawQuery(selectQuery2, new String[]{serial});
                if (cursor2.moveToFirst()) {
                    String ap2 = "UPDATE " + AppState.widgetCarsTable + " set CarName = ?"
                            + " WHERE Serial = ?";

                    db2.execSQL(ap2, new Object[]{value, serial});
                }
                cursor2.close();
            }
            db2.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error Update";
            return false;
        }
        return true;
    }

    /**
     * Generic single-column update. table and key are pasted into the SQL, so the table must exist
     * and have both a Serial column and the named key column. No matching row still returns true.
     */
    public boolean updateTableField(String table, String value, String serial, String key) {
        try {
            SQLiteDatabase db2 = this.getWritableDatabase();
            String ap = "UPDATE " + table + " set " + key + " = ? WHERE Serial = ?";
            db2.execSQL(ap, new Object[]{value, serial});

            db2.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error Update";
            return false;
        }
        return true;
    }

    /**
     * Sets one account column, named by Key, on rows with this UserName. Key is concatenated into
     * the SQL while the value and user name are bound.
     */
    public Boolean updateUserField(String UserName, String Key, String value) {
        try {

            String ap2 = "UPDATE " + AppState.accountsTable + " SET " + Key + " = ? WHERE UserName = ?";

            SQLiteDatabase db2 = this.getWritableDatabase();
            db2.execSQL(ap2, new Object[]{value, UserName});
            db2.close();
        } catch (Exception e) {
            String mjsg = e.getMessage() + " Error CheckISexist";
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the background service table. It collects the serials of non-demo cars that have
     * any car alert flag or service flag equal to "1", removes duplicates, and inserts one row per
     * serial with that car's DefaultServer and AppState.serverPort. The boolean result is also
     * stored as the WillAlertServiceOn preference in the "text" preferences file.
     */
    public Boolean hasCarsWithCircle(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("text", Context.MODE_PRIVATE);

        boolean mjsg = false;


        ArrayList<String> gf = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The table is emptied first so it holds only the serials found in this pass; if no
            // flags are set, it stays empty.
            String ap = "DELETE FROM " + AppState.backgroundServiceTable;
            db.execSQL(ap);
            // Column 0 is Serial, and the remaining columns are the alert flags. Rows whose
            // UserName is 'demo' are excluded.
            String selectQuery = "SELECT Serial" + "," + "AEngineOn" + "," + "AEngineOff" + "," + "ASOS" + "," + "ADecharge" + "," + "ABatteryCut" + "," + "AEngineidle" + "," + "AShock" + "," + "ASpeed" + "," + "AMileage" + "," + "ATemp" + "," + "ATower" + "," + "AEngineCut" + "," + "AGeoFence" + "," + "ADeviceOnline" + " FROM " + AppState.carTableName + " WHERE UserName != 'demo'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            String vg = cursor.getCount() + "";
            if (cursor.moveToFirst()) {
                do {
                    for (int i = 0; i < (cursor.getColumnCount()); i++) {
                        // Each row contributes its serial at most once, because the inner loop
                        // breaks at the first "1". An empty serial is never collected.
                        if (cursor.getString(i).equals("1") && !cursor.getString(0).equals("")) {
                            gf.add(cursor.getString(0));
                            mjsg = true;
                            break;

                        }
                    }
                } while (cursor.moveToNext());

                // This query is nested inside the car-row branch, so service flags are scanned
                // only when at least one non-demo car row was returned.
                String selectQuery2 = "SELECT Serial,EngineOil,GearOil,Weels,Insuarnce,Technical_diagnosis,Services,DriveLic,Health_card FROM " + AppState.carServicesTable + " WHERE  UserName != 'demo'";

                Cursor cursor2 = db.rawQuery(selectQuery2, null);
                String vc = cursor2.getCount() + "";
                if (cursor2.moveToFirst()) {
                    do {
                        for (int i = 0; i < (cursor2.getColumnCount()); i++) {
                            if (cursor2.getString(i).equals("1") && !cursor2.getString(0).equals("")) {
                                gf.add(cursor2.getString(0));
                                mjsg = true;
                                break;

                            }
                        }
                    } while (cursor2.moveToNext());

                }
                cursor2.close();
                // A serial found in both tables appears twice in gf; passing the list through a
                // HashSet leaves one copy each, in no fixed order.
                Set<String> hashSet = new HashSet<String>(gf);
                gf.clear();
                gf.addAll(hashSet);
                for (int i = 0; i < gf.size(); i++) {
                    // The server is read from the car row with the same serial. A serial present
                    // only in the services table has no car row, so getString throws and the inner
                    // catch skips the insert for that serial.
                    String selectQueryjg = "SELECT DefaultServer FROM " + AppState.carTableName + " WHERE  Serial= ?";
                    Cursor cursor4 = db.rawQuery(selectQueryjg, new String[]{gf.get(i)});
                    cursor4.moveToFirst();

                    String sw = "INSERT INTO " + AppState.backgroundServiceTable + " (Serial,DefaultServer,ServerPort) VALUES (?,?,?)";
                    try {
                        // A NULL DefaultServer comes back from getString as null, and
                        // String.valueOf turns it into the text "null" before it is stored.
                        db.execSQL(sw, new Object[]{gf.get(i), String.valueOf(cursor4.getString(0)), String.valueOf(AppState.serverPort)});
                    } catch (Exception e) {

                        String ge = e.getMessage() + "";
                    }
                    cursor4.close();

                }
            }

            cursor.close();
            db.close();
            // The preference is written only when the method reaches this point without an
            // exception. apply saves it asynchronously, so a read right after this call in another
            // process may not see the new value yet.
            if (mjsg) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("WillAlertServiceOn", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("WillAlertServiceOn", false);
                editor.apply();
            }
        } catch (Exception e) {
            String mjs = e.getStackTrace() + "";
        }
        return mjsg;
    }
}
