/*
 * Turns rows that the tracking server reports into entries in the log table and user
 * notifications. notifyAlarms records every row as an alarm, then plays a sound and vibrates once
 * for the whole batch. notifyServices compares each car's enabled service reminders with the row's
 * mileage and with the clock. Both methods look the car up by serial in the local database,
 * opening and closing it for each row, and both report through tell, which writes the log row and
 * then posts a notification on the "alarms" channel. Reminders already told are recorded in the
 * "text" preferences, so a later poll with the same due value stays silent.
 */
package app.db;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import ir.ralvovio.golestanict.ralvovio.R;

/**
 * Logs the alarms that the tracking server reports and tells the user of them. Each row has the
 * layout of the server's tracker rows: 0 serial, 1 time (epoch s), 2 lon, 3 lat, 4 speed,
 * 5 mileage, 6 car state, 7 direction, 8 TE state, 9 alarm, 10 GSM, 11 GPS, 12 fuel, 13 temp.
 */
public class AlarmNotifier {
    /**
     * The reminders of the car-services table, as CarServiceSelect stores them: the on flag, the
     * due-mileage column (km; none for the documents), the due-time column (epoch s) and the name.
     */
    private static final String[][] SERVICES = {{"EngineOil", "EngineOilDistance", "EngineOilTimeDistance", "روغن موتور"},
            {"GearOil", "GearOilDistance", "GearOilTimeDistance", "روغن گیربکس"}, {"Weels", "WeelsDistance", "WeelsTimeDistance", "تعویض لاستیک"},
            {"Services", "ServicesDistance", "ServicesTimeDistance", "سرویس های دوره ای"}, {"Insuarnce", null, "InsuarnceDistance", "بیمه نامه شخص ثالث"},
            {"Technical_diagnosis", null, "Technical_diagnosisDistanceTimeDistance", "معاینه فنی"},
            {"DriveLic", null, "DriveLicDistance", "گواهینامه رانندگی"}, {"Health_card", null, "Health_cardDistance", "کارت سلامت"}};

    /**
     * Stores each alarm in the log table as a periodic alarm (Icon 2: the alarm service's rows, with
     * their position, which LogAlarms lists and offers to show on the map), and posts a
     * notification for it when the "Notification" setting is on, with the "AlarmSelected" sound;
     * the phone vibrates when the "Vibrator" setting is on.
     */
    public void notifyAlarms(ArrayList<String[]> rows, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        for (String[] row : rows) {
            // The serial and the stored UserName are the fallbacks for a car that has no row in
            // the car table.
            String carName = row[0], userName = prefs.getString("UserName", "demo");
            // The database is opened and closed inside each iteration, so no handle stays open
            // between rows.
            SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor cursor = db.rawQuery("SELECT CarName,UserName FROM " + AppState.carTableName + " WHERE Serial = ?", new String[]{row[0]});
            if (cursor.moveToFirst()) {
                carName = cursor.getString(0);
                userName = cursor.getString(1);
            }
            cursor.close();
            db.close();
            String message = "کد هشدار: " + row[9] + "\n" + "سرعت: " + row[4];
            // The notification id hashes the serial with the report time. Alarms of one car at
            // different times get separate notifications, while the same row polled again reuses
            // its earlier notification slot.
            tell(context, userName, "هشدار", row, message, carName, (row[0] + row[1]).hashCode());
        }
        // Sound and vibration happen once per batch, after all rows are logged, and not at all for
        // an empty batch.
        if (rows.size() == 0)
            return;
        if (prefs.getBoolean("Notification", true)) {
            // A URI stored under "AlarmSelected" wins; otherwise a resource URI inside the app's
            // own package is used.
            MediaPlayer player = MediaPlayer.create(context, Uri.parse(prefs.getString("AlarmSelected",
                    "android.resource://" + context.getPackageName() + "/2131755008")));
            // MediaPlayer.create returns null when the URI cannot be prepared, and no sound plays
            // then. The completion listener releases the player once playback ends.
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
        // Vibrates for 1000 ms. This does not depend on the "Notification" setting.
        if (prefs.getBoolean("Vibrator", true))
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
    }

    /**
     * Tells of each reminder of the rows' cars that is on and due: its car's mileage (row 5, in
     * metres) has reached its due mileage, or now has passed its due time. Each due reminder is
     * told once (its due value is kept in the "text" preferences): a row in the log table as a
     * periodic alarm (Icon 2) at the car's position, and a notification naming the car and the item.
     */
    public void notifyServices(ArrayList<String[]> rows, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        for (String[] row : rows) {
            SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            // SELECT * is used so that the SERVICES columns, UserName and CarName can all be found
            // by name below.
            Cursor cursor = db.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{row[0]});
            if (cursor.moveToFirst())
                for (String[] item : SERVICES)
                    for (int k = 1; k < 3; k++) {
                        // A reminder whose on flag is not exactly "1" is skipped for both of its
                        // columns.
                        if (item[k] == null || !cursor.getString(cursor.getColumnIndexOrThrow(item[0])).equals("1"))
                            continue;
                        String due = cursor.getString(cursor.getColumnIndexOrThrow(item[k])), key = "Reminded" + row[0] + item[k];
                        // Mileage is compared in whole km: row[5] "1234567" (metres) becomes 1234
                        // through trimLastThree. Time is compared in epoch seconds, the current
                        // milliseconds divided by 1000.
                        long reached = k == 1 ? Long.parseLong(new AppState().trimLastThree(row[5])) : System.currentTimeMillis() / 1000;
                        // Skipped when no due value is set (0), when it has not been reached yet,
                        // or when this exact due value was already told. A new due value under the
                        // same key makes the reminder due again. Example: due 1500 km with row[5]
                        // "1234567" gives 1234 < 1500, so it is skipped.
                        if (Long.parseLong(due) == 0 || reached < Long.parseLong(due) || prefs.getString(key, "").equals(due))
                            continue;
                        // The due value is saved before telling, so the next poll skips this
                        // reminder even if the notification is not shown.
                        prefs.edit().putString(key, due).apply();
                        // The id hashes the serial with the column name, so each reminder column
                        // of each car has a single notification slot that a later repeat replaces.
                        tell(context, cursor.getString(cursor.getColumnIndexOrThrow("UserName")), item[3], row, "موعد " + item[3] + " رسیده است",
                                cursor.getString(cursor.getColumnIndexOrThrow("CarName")), (row[0] + item[k]).hashCode());
                    }
            cursor.close();
            db.close();
        }
    }

    /**
     * A tracker row's alarm or reminder: a row in the log table as a periodic alarm (Icon 2) at the
     * row's position, and a notification naming the car when the "Notification" setting is on.
     */
    private static void tell(Context context, String userName, String subject, String[] row, String message, String carName, int notifId) {
        // The position is written latitude first (row 3, then row 2), and the message fills both
        // text arguments. The log row is written before the setting is checked, so it exists even
        // with notifications off.
        new DatabaseHelper(context).insertNotification(userName, row[0], subject, row[1], message, message, "2", carName, row[3] + "," + row[2], row[5], notifId);
        if (!context.getSharedPreferences("text", Context.MODE_PRIVATE).getBoolean("Notification", true))
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. Creating a channel whose id already exists
        // leaves it in place, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("alarms", "هشدارها", NotificationManager.IMPORTANCE_HIGH));
        // Below O, NotificationCompat ignores the channel id.
        manager.notify(notifId, new NotificationCompat.Builder(context, "alarms")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("پیام از طرف ردیاب " + carName)
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }
}
