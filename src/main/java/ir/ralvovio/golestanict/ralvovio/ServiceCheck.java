package ir.ralvovio.golestanict.ralvovio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.db.AlarmNotifier;
import app.db.AppState;
import app.db.DatabaseHelper;

/**
 * The background alarm service, run in the foreground while the map screen is closed. Every
 * "AlarmServiceTimes" seconds it asks the tracking server for the alarms of the trackers in the
 * background-service table and hands them to AlarmNotifier, and checks their service reminders
 * against their last reports.
 */
public class ServiceCheck extends Service {
    /** The keys of a tracker row in the server's answer, in the row layout AlarmNotifier reads. */
    public static final String[] KEYS = {"strTEID", "nTime", "dbLon", "dbLat", "nSpeed", "nMileage", "nCarState", "nDirection",
            "nTEState", "nAlarmState", "nGSMSignal", "nGPSSignal", "nFuel", "nTemp"};
    public Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("ServiceCheck", "ServiceCheck", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, "ServiceCheck")
                    .setContentTitle("").setContentText("").setSmallIcon(R.drawable.ic_notification).build();
            startForeground(2, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (timer == null) {
            SharedPreferences prefs = getSharedPreferences("text", Context.MODE_PRIVATE);
            long period = Long.parseLong(prefs.getString("AlarmServiceTimes", "10")) * 1000L;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAlarms();
                }
            }, 0, period);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
    }

    /** One poll: the alarms of the background-service table's trackers, on their server. */
    public void checkAlarms() {
        try {
            SharedPreferences prefs = getSharedPreferences("text", Context.MODE_PRIVATE);
            ArrayList<String> serials = new ArrayList<>();
            String server = "", port = "";
            SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT Serial,DefaultServer,ServerPort FROM " + AppState.backgroundServiceTable, null);
            while (cursor.moveToNext()) {
                serials.add(cursor.getString(0));
                server = cursor.getString(1);
                port = cursor.getString(2);
            }
            cursor.close();
            db.close();
            if (serials.isEmpty())
                return;
            AppState.apiBaseUrl = "http://" + server + ":" + port + "/iranavlapi/";
            // The serials go as the map screen sends them, with "-" as "_".
            String answer = AppState.httpGet("ServiceAlarm/GettrackersService?UserName=" + URLEncoder.encode(prefs.getString("UserName", "demo"), "UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", "demo"), "UTF-8")
                    + "&Serials=" + URLEncoder.encode(String.join(",", serials).replace("-", "_"), "UTF-8") + "&", this, false, 3000);
            ArrayList<String[]> rows = rows(answer);
            if (rows.size() > 0)
                new AlarmNotifier().notifyAlarms(rows, this);
            // The service reminders are checked against the trackers' last reports.
            new AlarmNotifier().notifyServices(rows(AppState.httpGet("MainGetAllTracker/GetTrackers?UserName=" + URLEncoder.encode(prefs.getString("UserName", "demo"), "UTF-8")
                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", "demo"), "UTF-8") + "&", this, false, 3000)), this);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /** The server's tracker rows in the layout of KEYS. */
    private static ArrayList<String[]> rows(String answer) throws JSONException {
        JSONArray trackers = new JSONArray(answer);
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < trackers.length(); i++) {
            JSONObject tracker = trackers.getJSONObject(i);
            String[] row = new String[KEYS.length];
            for (int k = 0; k < KEYS.length; k++)
                row[k] = tracker.getString(KEYS[k]);
            rows.add(row);
        }
        return rows;
    }
}
