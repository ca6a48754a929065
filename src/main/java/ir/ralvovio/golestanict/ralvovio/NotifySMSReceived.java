/*
 * Displays one recognised tracker reply and records it. onCreate reads the Result extra and the
 * text extra, and logs the reply through logReply on first creation only. It then fills the two
 * text views and closes on OK. If SMS is busy and the reply answers the command named in
 * AppState.smsStatus, it also dismisses the shared progress dialog and clears the wait. logReply
 * finds the car's serial, pulls a position out of the message, picks an icon kind and stores one
 * notification row.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.AppState;
import app.db.DatabaseHelper;
import base.BaseActivity;

/**
 * Shows a tracker's SMS reply that IncomingSms recognised: its Result and its text, titled with the
 * car (AppState.lastSerial), and logs it once for LogAlarms. The reply to a command that is being
 * waited for ends the wait.
 */
public class NotifySMSReceived extends BaseActivity {

    /** IncomingSms's results for the alarms a tracker raises by itself: SOS, power, battery,
     * over-speed, fence, shock, ACC and door. */
    private static final List<String> ALARMS = Arrays.asList("sos!help me.", "sosWT5.", "external power", "power alarm!",
            "power alarm", "power alarmMW3", "power low", "low battery", "overspeed,pleas", "over fence", "alarm!:",
            "acc on!", "acc off!", "turn off acc", "door alarm");

    public AppState appState = new AppState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_sms_received);
        setTitle(AppState.lastSerial);
        String result = getIntent().getStringExtra("Result");
        // "MySmsText" (the raw text) comes with two replies only, "mysmstext" (lower-cased) with
        // most; some replies carry no text.
        String text = getIntent().getStringExtra("MySmsText");
        if (text == null)
            text = getIntent().getStringExtra("mysmstext");
        // A saved state means the screen was recreated, for example after a rotation, so logging
        // only when it is null keeps one reply from being stored twice. With no text extra, the
        // Result itself is logged as the message.
        if (savedInstanceState == null)
            logReply(result, text == null ? result : text);
        ((TextView) findViewById(R.id.tvNotifySmsResult)).setText(result);
        ((TextView) findViewById(R.id.tvNotifySmsText)).setText(text);
        findViewById(R.id.btnNotifySmsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Register and MapsActivity send a command, name it in smsStatus, show the waiting dialog
        // and mark SMS busy: the reply to that command ends the wait.
        if (AppState.getSmsBusy() && result != null && result.startsWith(AppState.smsStatus)) {
            // Reached when SMS is busy and the result starts with the awaited command, so "gprs
            // ok" ends a wait for "gprs". Once smsStatus has been cleared to empty it would
            // prefix-match any result, so only the busy flag stops later replies from matching.
            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing())
                AppState.getProgressDialog().dismiss();
            AppState.smsStatus = "";
            appState.setSmsBusy(false);
        }
    }

    /**
     * Stores the reply in the log table for the signed-in user and the car: kind 3 (location) when
     * it carries a position, read from its link as MapsLocationActivity reads one (LatLon "lat,lon"),
     * else 1 (alarm) for the tracker's own alarms, else 0 (settings) for a command's acknowledgement.
     */
    private void logReply(String result, String message) {
        // lower is used only to look for the link markers; the number search below runs on the
        // message as received.
        String serial = "", latLon = "", lower = message.toLowerCase(Locale.ENGLISH);
        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
        // The car row is found by CarName equal to AppState.lastSerial. With no matching row,
        // serial stays empty and is stored empty.
        Cursor cursor = db.rawQuery("SELECT Serial FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{AppState.lastSerial});
        if (cursor.moveToFirst())
            serial = cursor.getString(0);
        cursor.close();
        db.close();
        // Matches two digits, a dot and more digits, such as 36.8412. The first match is taken as
        // the latitude and the next as the longitude.
        Matcher position = Pattern.compile("(\\d\\d\\.\\d+)").matcher(message);
        if ((lower.contains("http") || lower.contains("lat:")) && position.find()) {
            latLon = position.group(0);
            // Example: a message containing "lat:36.84 lon:54.43" gives "36.84,54.43". If only one
            // number matches, latLon is reset to empty and the reply is not logged as a location.
            latLon = position.find() ? latLon + "," + position.group(0) : "";
        }
        // A position wins over an alarm, so an alarm reply with a position still gets 3.
        // ALARMS.contains compares the whole result exactly, so a result with anything extra gets
        // 0.
        String icon = !latLon.isEmpty() ? "3" : ALARMS.contains(result) ? "1" : "0";
        // The user name falls back to "demo" when none is stored. The timestamp is whole seconds
        // since the epoch.
        new DatabaseHelper(this).insertNotification(getSharedPreferences("text", MODE_PRIVATE).getString("UserName", "demo"), serial,
                result, String.valueOf(System.currentTimeMillis() / 1000), message, message, icon, AppState.lastSerial, latLon, "0", 0);
    }
}
