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

    public static String dbName = "RalvovioDB";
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
    private static String serverIp = "203.0.113.14";

    /** The countdown of ExitAppService; it is idle until the service starts one. */
    public static CountDownTimer inactivityTimer = new CountDownTimer(0, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
        }
    };
    private static boolean inForeground = false;
    private static boolean alertShowing = false;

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
        return context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerHost", address);
    }

    public static String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String ip) {
        serverIp = ip;
    }

    /** GETs apiBaseUrl + path and returns the body. */
    public static String httpGet(String path, Context context, boolean flag, int timeoutMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiBaseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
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

    /** Starts ExitAppService's 15-minute countdown anew. */
    public void startInactivityTimer(Context context) {
        Intent service = new Intent(context, ExitAppService.class);
        context.stopService(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }

    /** Registers a screen's finish receiver for ExitAppService's "ralvovio.countdown_br". */
    public static void registerFinishReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("ralvovio.countdown_br");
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

    // Issue #12: home-screen widget
    /** The widget whose car the widget shows and refreshes: set by a click on a widget's button and by its settings screen. */
    public static int menuIndex;
    /** Address of the map tiles; removing the last widget clears it. */
    public static String mapTileUrl = "";
}
