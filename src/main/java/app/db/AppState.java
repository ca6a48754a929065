/*
 * Holds the app-wide state as static fields: the database and table names, the server addresses,
 * the signed-in account, the selected car, the map screens' flags and the wait for a command SMS
 * reply. Getters are static while setters are instance methods, so writers call new
 * AppState().setX(...) and every instance sees the same values. Alongside the fields it provides
 * helpers that resolve server addresses from the "text" preferences, a blocking HTTP GET, the
 * command-SMS countdown, the start of the inactivity service and formatting of tracker values.
 * loadCarSerialsAsync writes carSerialsResponse from its own thread, and other code reads it
 * through the static getter.
 */
package app.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ir.ralvovio.golestanict.ralvovio.ExitAppService;

/**
 * The app's global state: table names, the tracking server's address, the signed-in account and
 * the flags the screens share. State lives in static fields; the setters are called on instances.
 */
public class AppState {

    /**
     * Name of the local SQLite database that the other classes open. The table names below are
     * concatenated into their queries.
     */
    public static String dbName = "RalvovioDB";
    /**
     * These names are public and non-final, so a reassignment at run time changes every query
     * built from them afterwards.
     */
    public static String carTableName = "tbl_Cars";
    public static String accountsTable = "tbl_Accounts";
    public static String markersTable = "tbl_Markers";
    public static String geoFenceTable = "tbl_GeoFence";
    public static String carServicesTable = "tbl_CarServices";
    public static String logTable = "tbl_Log";
    public static String widgetCarsTable = "tbl_WidgetCars";
    public static String backgroundServiceTable = "tbl_BackgroundService";

    /** Port of the tracking server's API; the "ServerPort" setting replaces it at sign-in. */
    public static String serverPort = "8080";
    /** Base of every httpGet path: http://server:port/iranavlapi/. */
    public static String apiBaseUrl = "http://203.0.113.14:8080/iranavlapi/";
    /**
     * Kept apart from apiBaseUrl: setServerIp changes only this field, not the base that httpGet
     * uses.
     */
    private static String serverIp = "203.0.113.14";

    /** The countdown of ExitAppService; it is idle until the service starts one. */
    public static ExitAppService.Countdown inactivityTimer = new ExitAppService.Countdown();
    /**
     * Flags that screens write through the instance setters and read through the static getters.
     * They are global, not per screen.
     */
    private static boolean inForeground = false;
    private static boolean alertShowing = false;
    /** The interval of the map screens' automatic refresh, ms ("TrackAutoSeconds" × 1000); 0 turns it off. */
    private static int refreshInterval = 2000;
    /** The player of the alarm sound (the "AlarmSelected" setting) that the map screens play. */
    private static android.media.MediaPlayer mediaPlayer;
    /** A build that leaves the trackers' SMS to another app: the SMS settings are off and unused. */
    public static boolean adminMode = false;
    /** Where such a build sends the user for SMS, named in the title of the settings' SMS category. */
    public static String updateUrl = "";

    // The signed-in account, as Login fills it.
    private static String carSearchFilter = "demo";
    /** Admin or agent account. */
    public static boolean online = false;
    /** Prices: yearly card, monthly card, one-year renewal, a new account. */
    public static int retryCount, pollCount, queueSize, sessionCount;
    /** Tax percentage now in force, and that of each server. */
    public static int eventCount, satelliteCount, gpsCount;
    /** The admin and agent user names; "0" while not loaded. */
    public static String lastOdometer = "0";
    /** Remaining yearly and monthly recharge cards. */
    public static String timeZoneOffset = "0", lastStatus = "0";
    /** The account's car limit and sub-user limit. */
    public static String lastDistance = "0", lastVoltage = "0";
    /** Online payment settings; "0" when payment is not allowed. */
    public static String userPassword = "0", lastCommand = "0";
    private static Long startTime = 0L;
    private static int maxRetries = 0;

    /**
     * The address of a tracking server: the "ServerHost" setting when it is set, else the given
     * address.
     */
    public static String serverHost(Context context, String address) {
        // Reads the "text" preferences on every call. When "ServerHost" is unset, the address
        // argument comes back unchanged, so callers pass the built-in host as the default.
        return context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerHost", address);
    }

    /**
     * A fixed web address of the code (the SMS and payment gateways): while the "ServerHost"
     * setting points the app at another server, the same path on it at the "ServerPort" setting's port.
     */
    public static String serverUrl(Context context, String url) {
        // The host is taken from the given url and compared with the result of serverHost.
        // Equality means no override is set, or the override names the same host.
        String host = android.net.Uri.parse(url).getHost();
        String server = serverHost(context, host);
        if (server.equals(host))
            return url;
        // When "ServerPort" is unset, the current serverPort field is used as the fallback.
        String port = context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerPort", serverPort);
        return url.replaceFirst("^[a-z]+://[^/]+", "http://" + server + ":" + port);
    }

    public static String getServerIp() {
        return serverIp;
    }

    /**
     * Like every setter here, this writes a static field, so the new value is seen through every
     * instance and through the static getter.
     */
    public void setServerIp(String ip) {
        serverIp = ip;
    }

    /** GETs apiBaseUrl + path and returns the body. */
    public static String httpGet(String path, Context context, boolean flag, int timeoutMs) throws Exception {
        // The path is appended to apiBaseUrl as it is, so the caller must URL-encode query values,
        // as loadCarSerialsAsync does. The request blocks, so callers run it off the main thread.
        return readUrl(apiBaseUrl + path, timeoutMs);
    }

    /** GETs a whole address and returns the body. */
    public static String readUrl(String url, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout bounds the connect and each individual read. Exceeding either
            // throws a SocketTimeoutException to the caller.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // HttpURLConnection throws an IOException here for error statuses (400 and above), so
            // only successful bodies are returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The body is gathered
            // in 8 KB chunks.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // disconnect runs even when connecting or reading throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    public static boolean getInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean value) {
        inForeground = value;
    }

    public static boolean getAlertShowing() {
        return alertShowing;
    }

    public void setAlertShowing(boolean value) {
        alertShowing = value;
    }

    public static int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * The value is stored as given, in milliseconds. No conversion from the seconds in the
     * settings happens here.
     */
    public void setRefreshInterval(int ms) {
        refreshInterval = ms;
    }

    public static android.media.MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only the reference is replaced. A previous player is neither stopped nor released here, so
     * callers handle it before swapping.
     */
    public void setMediaPlayer(android.media.MediaPlayer player) {
        mediaPlayer = player;
    }

    /** Starts ExitAppService's 15-minute countdown anew. */
    public void startInactivityTimer(Context context) {
        // Stopping the service first means the start below runs it afresh, so its countdown begins
        // again from the full length instead of continuing.
        Intent service = new Intent(context, ExitAppService.class);
        context.stopService(service);
        // From Android O a start that may come from the background must use
        // startForegroundService. The service then has to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }

    /** Registers a screen's finish receiver for ExitAppService's "ralvovio.countdown_br". */
    public static void registerFinishReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("ralvovio.countdown_br");
        // The receiver flags exist from Tiramisu. NOT_EXPORTED lets only broadcasts from this app
        // reach the receiver. The caller must unregister the receiver itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public static String getCarSearchFilter() {
        return carSearchFilter;
    }

    public void setCarSearchFilter(String userName) {
        carSearchFilter = userName;
    }

    /** The account's expiry, epoch seconds. */
    public static Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long time) {
        startTime = time;
    }

    /** 1 when the account may recharge its cars. */
    public static int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int value) {
        maxRetries = value;
    }

    // Command SMS and the trackers' replies.
    /** The car name a report belongs to: IncomingSms sets it for NotifySMSReceived, LogAlarms for the map screens. */
    public static String lastSerial = "";
    /** The command whose SMS reply is awaited ("adminpassword", "ip and port"); "" for none. */
    public static String smsStatus = "";
    /** The tracker SIM the last command was sent to. */
    public static String adminPhoneNumber = "";
    private static String logBuffer = "";
    private static int timeoutMs = 1000;
    private static boolean smsBusy = false;
    private static android.app.ProgressDialog progressDialog;

    /** SMS text collected by IncomingSms until its timer reads it. */
    public static String getLogBuffer() {
        return logBuffer;
    }

    /** Appends to the collected SMS text; "" clears it. */
    public void appendLog(String text) {
        // An empty text clears the buffer rather than appending nothing. Example: appending "ab"
        // then "cd" gives "abcd", and a following appendLog("") resets it to "".
        logBuffer = text.isEmpty() ? "" : logBuffer + text;
    }

    /** How long IncomingSms collects SMS parts before it reads them, in ms. */
    public static int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int ms) {
        timeoutMs = ms;
    }

    /** True while a command SMS awaits its reply: IncomingSms then takes replies as for the selected car. */
    public static boolean getSmsBusy() {
        return smsBusy;
    }

    public void setSmsBusy(boolean busy) {
        smsBusy = busy;
    }

    /** A new waiting dialog, shown while a command SMS awaits its reply. */
    public void createProgressDialog(Context context) {
        // Replaces the shared dialog. The command timer's onFinish dismisses whichever dialog is
        // current when it fires.
        progressDialog = new android.app.ProgressDialog(context);
    }

    public static android.app.ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /** Waits ms for the reply to the command SMS; without one by then it ends the wait and says so. */
    public static void startCommandTimer(int ms, final String command) {
        // A running wait is cancelled first, so only the latest command's timer can end the wait.
        if (smsTimer != null)
            smsTimer.cancel();
        // smsPending stays true until onFinish runs. CountDownTimer posts through a Handler, so
        // this must be called on a thread with a Looper, normally the main thread.
        smsPending = true;
        // The tick interval equals the duration, so only onFinish does any work.
        smsTimer = new CountDownTimer(ms, ms) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                smsPending = false;
                // The wait is ended only if the same command is still awaited. If a reply already
                // cleared smsBusy or smsStatus, or a newer command took over, the finish only
                // resets smsPending.
                if (smsBusy && smsStatus.equals(command)) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    smsStatus = "";
                    smsBusy = false;
                    // The toast needs the context given to setAppContext. Without one, the timeout
                    // passes silently.
                    if (appContext != null)
                        android.widget.Toast.makeText(appContext, "پاسخی از طرف ردیاب در زمان مناسب دریافت نشد.", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /** The screen that sent the awaited command SMS; the command timer speaks through it. */
    public void setAppContext(Context context) {
        appContext = context;
    }

    /** True when the tracker being activated by SMS has a serial starting 8649 or 865012. */
    public void setMapLocked(boolean value) {
        mapLocked = value;
    }

    /** True while a VPN is up (a tun or ppp network interface). */
    public static boolean isVpnActive() {
        // Any interface that is up and whose name starts with tun or ppp counts as a VPN. A
        // SocketException while listing the interfaces is read as no VPN.
        try {
            for (java.net.NetworkInterface network : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
                if (network.isUp() && (network.getName().startsWith("tun") || network.getName().startsWith("ppp")))
                    return true;
        } catch (java.net.SocketException e) {
            return false;
        }
        return false;
    }

    // The selected car (one row of carTableName).
    private static String carName = "", serial = "", trackerSim = "", carOwnerTel = "", accountOwnerTel = "",
            ownerName = "", ownerAddress = "", remark = "", nteType = "", reportDate = "0", speed = "0",
            mileage = "0", carState = "0", alarmState = "0", address = "";
    /**
     * These are boxed Doubles so the getters return Double. setCurrentLatitude takes a primitive
     * and autoboxes it.
     */
    private static Double currentLatitude = 0.0, currentLongitude = 0.0;
    private static Long expireTime = 0L;
    private static java.util.ArrayList<String> carNames;
    // The counts of the account's cars: all, active, expired, with unsent data.
    private static int carCount, activeCarCount, expiredCarCount, unsentCount;
    private static boolean reportEnabled = false, debugMode = false;
    /** "OK" unless GeoFenceReg refused the last fence name as one the device already has. */
    public static String okLabel = "OK";
    /** Characters the text fields refuse: they would break the server's queries. */
    public static String specialCharacters = "'\"\\;%&=<>#";
    /** The widget whose car the widget shows and refreshes: set by a click on a widget's button and by its settings screen. */
    public static int menuIndex;
    /** Address of the map tiles; removing the last widget clears it. */
    public static String mapTileUrl = "";
    /** Path of the offline map (iran.zip holding iran.map) on the tracking server, relative to apiBaseUrl. */
    public static String offlineMapsUrl = "OfflineMap/iran.zip";
    /**
     * This cursor is owned here: setCarCursor closes the previous one when a different cursor
     * replaces it.
     */
    private static android.database.Cursor carCursor;
    private static org.json.JSONArray carsJson;
    private static java.util.ArrayList<String[]> carRows;
    /** The company account that sign-ups from the login screen are registered under (AdminST). */
    public static String appVariant = "company";
    /** The SMS web gateway's account: sender line, password and user name. */
    public static String senderNumber = "10000000", phoneNumberRaw = "", targetPhone = "";
    /**
     * The payment gateway: the app's API key, the address that opens a payment (its page is the
     * same path with the payment's token in place of the last part) and the address that verifies
     * one, which is also where the gateway page returns to.
     */
    public static String appToken = "app-key", paymentSendUrl = "https://pay.gateway.example/pg/send",
            paymentVerifyUrl = "https://pay.gateway.example/pg/verify";
    /** The owner mobile a tracker activated by the admin-password SMS is to be given; "" for none. */
    public static String phoneNumberSuffix = "";
    /** How many times the awaited command SMS has been sent. */
    public static int smsAttempts = 0;
    /** True while smsTimer waits for the reply to a command SMS. */
    public static boolean smsPending = false;
    /** The wait for the reply to a command SMS; startCommandTimer starts it. */
    public static CountDownTimer smsTimer;
    private static boolean mapLocked = false;
    private static Context appContext;
    /** The app's web site (also named on the reports' headers) and its web panel, shown on the about screen. */
    public static String siteName = "tracking.example", gpsServerHost = "web.tracking.example";
    /** Where the map opens when the user has no markers of their own: Gorgan. */
    public static double defaultLatitude = 36.8427, defaultLongitude = 54.4353;

    /** The selected car's name, or "همه دستگاه ها" for all cars. */
    public static String getCarName() {
        return carName;
    }

    public void setCarName(String name) {
        carName = name;
    }

    /** The selected car's serial. */
    public static String getDeviceId() {
        return serial;
    }

    public void setDeviceId(String value) {
        serial = value;
    }

    /** The selected car's latitude. */
    public static Double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(double lat) {
        currentLatitude = lat;
    }

    /** The selected car's longitude. */
    public static Double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(Double lon) {
        currentLongitude = lon;
    }

    /** The selected car's tracker SIM number. */
    public static String getTrackerSim() {
        return trackerSim;
    }

    public void setTrackerSim(String sim) {
        trackerSim = sim;
    }

    /** The selected car's owner mobile. */
    public static String getLastAngle() {
        return carOwnerTel;
    }

    public void setLastAngle(String tel) {
        carOwnerTel = tel;
    }

    /** The account owner's mobile. */
    public static String getDoorLockState() {
        return accountOwnerTel;
    }

    public void setDoorLockState(String tel) {
        accountOwnerTel = tel;
    }

    /** The selected car's owner (driver) name. */
    public static String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String name) {
        ownerName = name;
    }

    /** The selected car's owner address. */
    public static String getOwnerAddress() {
        return ownerAddress;
    }

    public void setOwnerAddress(String value) {
        ownerAddress = value;
    }

    /** The selected car's remark. */
    public static String getRemark() {
        return remark;
    }

    public void setRemark(String value) {
        remark = value;
    }

    /** The selected car's tracker type code (Ntetype). */
    public static String getNteType() {
        return nteType;
    }

    /** The selected car's expiry, epoch seconds. */
    public static Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long time) {
        expireTime = time;
    }

    /** The selected car's last report time, epoch seconds as text. */
    public static String getReportDate() {
        return reportDate;
    }

    /** The selected car's speed, km/h. */
    public static String getSpeed() {
        return speed;
    }

    /** The selected car's mileage, metres. */
    public static String getMileage() {
        return mileage;
    }

    /** The selected car's engine state ("1" = on). */
    public static String getEngineState() {
        return carState;
    }

    /** The selected car's alarm code ("0" = none). */
    public static String getAlarmState() {
        return alarmState;
    }

    /** The selected car's address. */
    public static String getAddress() {
        return address;
    }

    /** The car names of the car list; null makes the list be read again. */
    public void setCarNames(java.util.ArrayList<String> names) {
        carNames = names;
    }

    /** The account's number of cars. */
    public static int getCarCount() {
        return carCount;
    }

    /** The account's number of active cars. */
    public static int getActiveCarCount() {
        return activeCarCount;
    }

    /** The account's number of expired cars. */
    public static int getGeoFenceRadius() {
        return expiredCarCount;
    }

    /** The number of cars whose data is not yet sent. */
    public static int getUnsentCount() {
        return unsentCount;
    }

    /** True in offline mode, where the car data comes from the local database. */
    public static boolean getReportEnabled() {
        return reportEnabled;
    }

    public void setReportEnabled(boolean value) {
        reportEnabled = value;
    }

    /** Free space of the internal storage, where the offline map is stored, in MB. */
    public static long getFreeStorageMb() {
        // Available bytes are divided by 1048576 with integer division, so the remainder is
        // dropped. Example: 1572864000 bytes gives 1500 MB.
        return new android.os.StatFs(android.os.Environment.getDataDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
    }

    /** The rows of a local report (a per-car table query), handed to the screen that shows them. */
    public static android.database.Cursor getCarCursor() {
        return carCursor;
    }

    public void setCarCursor(android.database.Cursor cursor) {
        // The identity check keeps a re-set of the same cursor from closing it. Passing null
        // closes the current cursor and leaves none.
        if (carCursor != null && carCursor != cursor)
            carCursor.close();
        carCursor = cursor;
    }

    /** The rows of a server report, handed to the screen that shows them. */
    public static org.json.JSONArray getCarsJson() {
        return carsJson;
    }

    public void setCarsJson(org.json.JSONArray rows) {
        carsJson = rows;
    }

    /** The rows of a distance report, one per car: serial, mileage value (metres), car name. */
    public static java.util.ArrayList<String[]> getCarRows() {
        return carRows;
    }

    public void setCarRows(java.util.ArrayList<String[]> rows) {
        carRows = rows;
    }

    public void setDebugMode(boolean value) {
        debugMode = value;
    }

    /** The app's version: [0] name, [1] code. */
    public static String[] getAppVersion(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing package gives two empty strings instead of an exception.
            return new String[]{info.versionName, String.valueOf(info.versionCode)};
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return new String[]{"", ""};
        }
    }

    /**
     * Tracker models by serial prefix (longest first): prefix, model, and "True" where the tracker
     * is activated by the admin-password SMS instead of the set-up SMS.
     */
    private static final String[][] deviceModels = {{"865012", "AS4", "True"}, {"8649", "AS4", "True"},
            {"861", "WT5", "False"}, {"862", "S4", "False"}, {"863", "MW3", "False"}, {"864", "AS3", "False"},
            {"865", "AS5", "False"}, {"866", "C108", "False"}};

    /** A tracker's model from its serial: [0] the model ("ErrorModel" when not supported), [1] "True" for SMS activation. */
    public String[] detectDeviceModel(String nteType, String serial) {
        // The first matching prefix wins, which is why "865012" must come before "865". Example:
        // serial "865012345" gives AS4 with SMS activation, while "865999" gives AS5 and "False".
        for (String[] model : deviceModels)
            if (serial.startsWith(model[0]))
                return new String[]{model[1], model[2]};
        // A serial that matches no prefix gets "ErrorModel" and set-up SMS activation.
        return new String[]{"ErrorModel", "False"};
    }

    /** Epoch seconds as the Persian date and the local time, e.g. "1403-09-24 (14:05:00)". */
    public String formatTimestamp(long seconds) {
        // The seconds are multiplied by a long 1000L, so the product does not overflow an int.
        java.util.Date date = new java.util.Date(seconds * 1000L);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        PersianDate persianDate = new PersianDate();
        // Calendar months start at 0, hence the +1 before the Gregorian date is converted. The
        // date is read in the default time zone.
        persianDate.setGregorianDate(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1,
                calendar.get(java.util.Calendar.DAY_OF_MONTH));
        // The time part also uses the default time zone. Locale.US keeps the digits Latin whatever
        // the device language.
        return persianDate + " (" + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(date) + ")";
    }

    /** The engine state as text. */
    public String describeIgnition(String state) {
        // Only exactly "1" counts as on; null or any other value gives the off text. The constant
        // comes first so a null state does not throw.
        return "1".equals(state) ? "خودرو روشن" : "خودرو خاموش";
    }

    /** Metres as whole kilometres: the last three digits dropped. */
    public String trimLastThree(String metres) {
        // Works on the text, so there is no rounding: "1234567" gives "1234", and "999" or
        // anything shorter gives "0".
        return metres.length() > 3 ? metres.substring(0, metres.length() - 3) : "0";
    }

    /** An alarm code as text. */
    public String describeStatusCode(String code) {
        // Only "0" means no alarm. Any other code, including an empty one, is shown after the
        // alarm prefix.
        return "0".equals(code) ? "بدون هشدار" : "هشدار " + code;
    }

    // More of the selected car and the map screens' state.
    /** The selected car's IsActive: 0 once its credit has expired. */
    public static int signalLevel = 1;
    private static float heading = 0f, previousHeading = 0f;
    /**
     * validSerial defaults to "1", so the selected car is treated as having a listed serial until
     * a value is set.
     */
    private static String batteryLevel = "0", validSerial = "1", deviceModel = "", updatedCarName = "";
    private static Double previousLatitude = 0.0, previousLongitude = 0.0;
    private static boolean loggedIn = false;
    /**
     * Written by the loader thread in loadCarSerialsAsync and by setCarSerialsResponse. Read
     * through the static getter.
     */
    private static String carSerialsResponse;

    public static Integer getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int level) {
        signalLevel = level;
    }

    public void setReportDate(String date) {
        reportDate = date;
    }

    public void setSpeed(String value) {
        speed = value;
    }

    public void setMileage(String value) {
        mileage = value;
    }

    public void setAlarmState(String value) {
        alarmState = value;
    }

    public void setEngineState(String value) {
        carState = value;
    }

    public void setNteType(String value) {
        nteType = value;
    }

    /** The selected car's heading in degrees. */
    public static float getHeading() {
        return heading;
    }

    public void setHeading(float degrees) {
        heading = degrees;
    }

    /** The selected car's battery level code (TEState; "0" = none). */
    public static String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String value) {
        batteryLevel = value;
    }

    /** The selected car's IsValid303Serial: "0" when the serial is not in the company's list. */
    public static String getCurrentUserName() {
        return validSerial;
    }

    public void setCurrentUserName(String value) {
        validSerial = value;
    }

    /** The selected car's tracker model, as detectDeviceModel gives it. */
    public static String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String model) {
        deviceModel = model;
    }

    /** The selected car's previous latitude, kept when a new position arrives. */
    public static Double getPreviousLatitude() {
        return previousLatitude;
    }

    public void setPreviousLatitude(Double lat) {
        previousLatitude = lat;
    }

    /** The selected car's previous longitude. */
    public static Double getPreviousLongitude() {
        return previousLongitude;
    }

    public void setPreviousLongitude(Double lon) {
        previousLongitude = lon;
    }

    /** The selected car's previous heading. */
    public void setPreviousHeading(float degrees) {
        previousHeading = degrees;
    }

    /** The car whose position was updated last. */
    public static String getUpdatedCarName() {
        return updatedCarName;
    }

    public void setUpdatedCarName(String name) {
        updatedCarName = name;
    }

    public void setCarCount(int count) {
        carCount = count;
    }

    public void setActiveCarCount(int count) {
        activeCarCount = count;
    }

    public void setUnsentCount(int count) {
        unsentCount = count;
    }

    public void setGeoFenceRadius(int count) {
        expiredCarCount = count;
    }

    /** True while a map screen is in front. */
    public void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    /** The server's list of the signed-in account's trackers; null until loaded. */
    public static String getCarSerialsResponse() {
        return carSerialsResponse;
    }

    /** Loads the account's tracker list from the server in the background; a failure leaves it null. */
    public void loadCarSerialsAsync(final Context context) {
        // The credentials are read from the "text" preferences, defaulting to "demo", and
        // URL-encoded as UTF-8 before going into the query.
        final android.content.SharedPreferences prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        // The request runs on a new thread with a 5 s timeout. No callback follows: readers poll
        // getCarSerialsResponse, which keeps its previous value until the request finishes and
        // becomes null on any failure.
        new Thread(() -> {
            try {
                carSerialsResponse = httpGet("LoginstrSubUser/gettrackerstosqlWithManage?UserName="
                        + java.net.URLEncoder.encode(prefs.getString("UserName", "demo"), "UTF-8") + "&Password="
                        + java.net.URLEncoder.encode(prefs.getString("Password", "demo"), "UTF-8") + "&", context, false, 5000);
            } catch (Exception e) {
                carSerialsResponse = null;
            }
        }).start();
    }

    /** A battery level code 1 to 5 as a percentage ("3" gives "60%"); "0" when there is none. */
    public String mapToPercent(String level) {
        try {
            int n = Integer.parseInt(level.trim());
            // Values outside 1 to 5, such as "6" or "-1", give "0", as do non-numbers through the
            // catch. "1" gives "20%" and "5" gives "100%".
            return n > 0 && n <= 5 ? (n * 20) + "%" : "0";
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    // The main map's state.
    /** Large values slow the main map's automatic refresh (30 or more: 5 s, 100 or more: 10 s); 1 after the map closes. */
    public static int mapZoomLevel = 1;
    private static String aCheckExpired = "", searchQuery = "", lastCommandReply = "0";
    private static boolean gpsActive = false;
    /**
     * Default follow interval of 10 s until setRetryDelay stores the setting.
     */
    private static int retryDelay = 10;
    private static com.google.android.gms.maps.model.LatLng selectedLatLng, lastLocation;
    private static java.util.ArrayList<String> alertList;

    /** The selected car's ACheckExpired: "0" until its free renewal was checked. */
    public static String getMapKey() {
        return aCheckExpired;
    }

    public void setMapKey(String value) {
        aCheckExpired = value;
    }

    public void setAddress(String value) {
        address = value;
    }

    /** The selected car's previous heading. */
    public static float getPreviousHeading() {
        return previousHeading;
    }

    /** True while one car is focused on the main map: its info window is shown. */
    public static boolean getGpsActive() {
        return gpsActive;
    }

    public void setGpsActive(boolean value) {
        gpsActive = value;
    }

    /** The car tapped on the main map while all cars are shown; "" for none. */
    public static String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String carName) {
        searchQuery = carName;
    }

    public void setSelectedLatLng(com.google.android.gms.maps.model.LatLng position) {
        selectedLatLng = position;
    }

    public void setLastLocation(com.google.android.gms.maps.model.LatLng position) {
        lastLocation = position;
    }

    /** The cars that are inactive but have an allowed serial. */
    public void setAlertList(java.util.ArrayList<String> carNames) {
        alertList = carNames;
    }

    public static java.util.ArrayList<String> getCarNames() {
        return carNames;
    }

    /** The TrackAutoUser setting: how often the user's own position is followed, s. */
    public void setRetryDelay(int seconds) {
        retryDelay = seconds;
    }

    public static boolean getLoggedIn() {
        return loggedIn;
    }

    public void setCarSerialsResponse(String response) {
        carSerialsResponse = response;
    }

    /** The time of this sign-in, which the main map keeps as "LastLoggin" for UserDetails; "0" for none. */
    public static String getLastCommandReply() {
        return lastCommandReply;
    }

    public void setLastCommandReply(String signInTime) {
        lastCommandReply = signInTime;
    }

    /** True while a service of this class runs in the app. */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        // From Android O, getRunningServices lists only the caller's own services, which is enough
        // because the service checked belongs to this app. Matching is by the full class name.
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }
}
