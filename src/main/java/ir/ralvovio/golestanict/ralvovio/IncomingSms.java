/*
 * Receives incoming SMS broadcasts, joins the message parts into one text and, after a delay,
 * sorts that text by substring and prefix tests into a short result label for the
 * NotifySMSReceived activity. onReceive returns early when the "avl.ir.gpsportalsms" package is
 * installed or the CheckSMS preference is off. It then uses the TextRecevied preference as a guard
 * so that only one delayed task is pending at a time. The task reads the text back from AppState's
 * log buffer, looks up the sender's last ten characters in the car table and runs the long reply
 * chain, or runs the shorter processSms chain when AppState reports the SMS path busy. Matched
 * branches call abortSms, some only while NetworkChecker reports a connection, and both the task
 * and the outer catch reset the guard, the log and the delay.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.db.AppState;
import app.db.NetworkChecker;

/**
 * Instance fields are written in onReceive and read later on the Timer thread; the anonymous
 * TimerTask reaches them through its captured IncomingSms.this, so the state of one broadcast
 * lives in this object until the task has run.
 */
@SuppressWarnings("ALL")
public class IncomingSms extends BroadcastReceiver {
    /**
     * Text as returned by AppState.getLogBuffer() inside the timer task, before lowercasing; only
     * the alarm branches forward it, under the separate "MySmsText" extra, so the activity can
     * show the original letter case.
     */
    public String rawSmsText;

    /**
     * Copy of rawSmsText lowercased with Locale.ENGLISH, tested by every branch in both chains.
     * processSms reads it without assigning it, so it must already be set by the timer task before
     * that method runs.
     */
    public String smsText;

    /**
     * Read in onReceive from the "text" preference file under "MobileDevice", with a fixed
     * fallback number used when that key has never been written.
     */
    public String mobileDevice;

    /**
     * Originating address taken from the PDU loop, so it holds the address of the last part in the
     * batch. The timer task requires it to be longer than nine characters, and its last ten
     * characters form the car lookup pattern.
     */
    public String senderNumber;
    /**
     * Handle to the "text" preference file. checkPrefs, alertPrefs and smsPrefs are obtained with
     * the same name and mode, so all four read and write one shared file.
     */
    public SharedPreferences mobilePrefs;

    /**
     * Per-receiver AppState used for appendLog, setAlertShowing and setTimeoutMs. lastSerial,
     * getLogBuffer, getSmsBusy, getTimeoutMs, dbName and carTableName are reached statically
     * through the class instead.
     */
    public AppState appState = new AppState();

    /**
     * Value stored under "CheckAlertActive", with "1" used when the key is absent.
     */
    public String alertActive;

    /**
     * checkPrefs supplies the CheckSMS switch that gates all handling; alertPrefs supplies
     * CheckAlertActive. Both point at the "text" file.
     */
    public SharedPreferences checkPrefs, alertPrefs;

    /**
     * Holds the TextRecevied guard: "1" while a delayed task is pending, set back to "0" when that
     * task finishes or when onReceive fails inside its try block.
     */
    public SharedPreferences smsPrefs;


    /**
     * Static bridge called from inside the anonymous TimerTask, where the receiver is passed as
     * IncomingSms.this; it does nothing but forward to processSms on that same instance.
     */
    public static void processSmsFor(IncomingSms incomingSms, Context context) {
        incomingSms.processSms(context);
    }

    /**
     * Shorter reply table used when AppState.getSmsBusy() is true, and unlike the timer's main
     * chain it does no car lookup. Tests run top to bottom and the first hit wins, so a text
     * holding both "gprs ok" and "time ok" is reported as "gprs ok". Text that matches nothing
     * starts no activity and leaves the broadcast alone. A null smsText throws inside the try and
     * ends in the short toast.
     */
    public final void processSms(Context context) {
        try {
            // lastSerial is set to the current car name before matching, because this path never
            // queries the car table; the main chain sets lastSerial from the first row of its
            // query instead.
            AppState.lastSerial = AppState.getCarName();

            // Each branch builds the same kind of intent: the NotifySMSReceived activity, the same
            // flag value, the chosen label under "Result" and, in most branches, the lowercased
            // text under "mysmstext". Only the label and the abort rule differ from branch to
            // branch.
            if (smsText.contains("gprs ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "gprs ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                // Asks that this ordered broadcast not be handed to later receivers, so a handled
                // device reply does not also show up in other SMS apps.
                abortSms();
            } else if (smsText.contains("monior ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "monior ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("distance ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "distance ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.startsWith("set ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "set ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.startsWith("time ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "time ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.startsWith("reset ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "reset ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("angle ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "angle ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("admin ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("mysmstext", smsText);
                i.putExtra("Result", "admin ok");
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("begin ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "begin ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                // Same conditional abort as the other network-dependent branches: the activity is
                // started either way, only the handing on of the SMS depends on the connection.
                if (NetworkChecker.isConnected(context)) abortSms();
            } else if (smsText.contains("sleep shock ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "sleep shock ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                if (NetworkChecker.isConnected(context)) abortSms();
            } else if (smsText.contains("adminip ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "adminip ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                if (NetworkChecker.isConnected(context)) abortSms();
            } else if (smsText.contains("adminpassword")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "adminpassword");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("monitor ok")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "monitor ok");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("lowbattery off")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "lowbattery off");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("tracker is activated")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "tracker is activated");
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("tracker is deactivated")) {
                // Also label-only; the reply text itself is not forwarded to the activity.
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "tracker is deactivated");
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("change protocol suc")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "change protocol");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            } else if (smsText.contains("ip and port set") || smsText.contains("set server ip a") || smsText.contains("set ip address")) {
                Intent i = new Intent(context, NotifySMSReceived.class);
                i.addFlags(406847488);
                i.putExtra("Result", "ip and port set");
                i.putExtra("mysmstext", smsText);
                context.startActivity(i);
                abortSms();
            }
        } catch (Exception ex) {
            Toast.makeText(context, "Incoming Error" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.getMessage();
        }
    }

    /**
     * Wraps BroadcastReceiver.abortBroadcast, which for an ordered broadcast asks that it not be
     * passed on to receivers of lower priority. Every branch that hides a handled reply goes
     * through here, so a change to the abort rule can be made in this one place.
     */
    public void abortSms() {
        abortBroadcast();
    }

    /**
     * Returns true when getPackageInfo finds the package and false when it throws
     * NameNotFoundException. Other exceptions are not caught here and end up in onReceive's outer
     * catch.
     */
    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the key missing, the fixed fallback number is used for mobileDevice.
        mobilePrefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        mobileDevice = mobilePrefs.getString("MobileDevice", "15555215554");

        alertPrefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        checkPrefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        // alertActive is "1" unless the preference holds another value.
        alertActive = alertPrefs.getString("CheckAlertActive", "1");

        smsPrefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        try {
            // appInstalled stays false unless the named package is found; when it becomes true,
            // the whole SMS handling below is skipped for this broadcast.
            boolean appInstalled = false;
            if (this.isPackageInstalled("avl.ir.gpsportalsms", context.getPackageManager())) {
                PackageManager pm = context.getPackageManager();
                appInstalled = true;
                try {
                    String applicationName = (String) pm.getApplicationLabel(pm.getApplicationInfo("avl.ir.gpsportalsms", 0x80));
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Both conditions are required: CheckSMS defaults to true, so a fresh install
            // processes SMS, and handling stops whenever the other package is present.
            if (checkPrefs.getBoolean("CheckSMS", true) && !appInstalled) {
                // A broadcast without extras is ignored with no toast and no change to the guard.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each element of "pdus" is the raw bytes of one message part; a long SMS
                    // arrives as several parts in one broadcast.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    // A missing "pdus" extra gives a zero-length array, so both loops below do
                    // nothing and an empty text goes to the log.
                    SmsMessage[] messages = new SmsMessage[pdus != null ? pdus.length : 0];
                    for (int i = 0; i < (pdus != null ? pdus.length : 0); i++) {

                        // From API 23 (M) on, createFromPdu takes the encoding format from the
                        // broadcast's "format" extra; older releases use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String format = bundle.getString("format");
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                        } else {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                    }
                    // Parts are joined in array order, so a message split into three parts is
                    // rebuilt as part one, then part two, then part three. senderNumber is
                    // overwritten on every pass and ends up with the last part's address.
                    final StringBuilder sb = new StringBuilder();
                    for (SmsMessage msg : messages) {
                        sb.append(msg.getDisplayMessageBody());
                        senderNumber = msg.getOriginatingAddress();
                    }

                    // The joined text goes to the AppState log instead of straight to the
                    // classifier; the delayed task reads it back with AppState.getLogBuffer().
                    appState.appendLog(sb.toString());

                    // Guard: only a broadcast that finds TextRecevied other than "1" schedules a
                    // task. Broadcasts arriving while it is "1" still reach appendLog above but
                    // schedule nothing, so the pending task works on whatever the buffer holds
                    // when it fires. The default "0" lets the first SMS after install through.
                    if (!smsPrefs.getString("TextRecevied", "0").equals("1")) {
                        SharedPreferences.Editor editor2 = smsPrefs.edit();
                        editor2.putString("TextRecevied", "1");
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the very next onReceive already sees "1".
                        editor2.apply();

                        // Handle the collected message text after a delay
                        Timer T = new Timer();
                        // A single-shot task scheduled after AppState.getTimeoutMs() milliseconds.
                        // It runs on the Timer's own background thread, not on the main thread
                        // that delivered the broadcast.
                        T.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                // The text is taken from the shared log buffer, not from this
                                // broadcast's StringBuilder, so parts logged by later broadcasts
                                // during the delay are included.
                                rawSmsText = AppState.getLogBuffer();

                                try {
                                    // The flag is set before the sender check, so it is set even
                                    // when the sender is too short or unknown and no activity is
                                    // started.
                                    appState.setAlertShowing(true);
                                    // Senders of ten or more characters only. This also keeps
                                    // substring(length - 10) below from getting a negative index;
                                    // shorter senders skip straight to the guard reset.
                                    if (senderNumber.length() > 9) {
                                        smsText = rawSmsText.toLowerCase(
                                                Locale.ENGLISH);

                                        // When AppState reports the SMS path busy, the car lookup
                                        // is skipped and the shorter processSms table runs
                                        // instead.
                                        if (!AppState.getSmsBusy()) {
                                            // Opens the app database named AppState.dbName in
                                            // private mode, creating it if it does not exist yet.
                                            SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            // Finds cars whose Mobile column contains the sender's
                                            // last ten characters, which ignores any country
                                            // prefix. Example: sender "+981234567890" (13
                                            // characters) gives substring(3) = "1234567890" and
                                            // the pattern "%1234567890%". The digits go in as a
                                            // bound argument; only the table name is joined into
                                            // the SQL text.
                                            Cursor c = db.rawQuery("SELECT CarName,Mobile FROM " + AppState.carTableName + " WHERE Mobile like ?",
                                                    new String[]{"%" + senderNumber.substring(senderNumber.length() - 10) + "%"});


                                            // Only SMS from a registered car are classified. With
                                            // no matching row no activity starts and the broadcast
                                            // is not aborted.
                                            if (c.getCount() > 0) {
                                                c.moveToFirst();
                                                // If several rows match, only the first row's
                                                // CarName is used as lastSerial.
                                                AppState.lastSerial = c.getString(0);
                                                // Cursor and database are closed before any intent
                                                // is built, so a failure in the branches below does
                                                // not leave them open.
                                                c.close();
                                                db.close();
                                                // Inner try: a failure while building or starting an
                                                // intent is reported to the activity as "unknown
                                                // ResultErrorCommand" instead of being lost in the
                                                // outer catch.
                                                try {
                                                    // Only a text that is exactly "ok" matches, for
                                                    // example after trimming nothing; "ok!" or "ok " go
                                                    // on to the later tests. It is reported as a
                                                    // successful setting.
                                                    if (smsText.equals("ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("locat")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "http");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.startsWith("http:") || smsText.startsWith("lat:")) {
                                                        // "alarm!!!" reports are always aborted, while
                                                        // "shock alarm" reports further down share the
                                                        // "alarm!:" label but are aborted only when
                                                        // connected.
                                                        if (smsText.contains("alarm!!!")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "alarm!:");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            abortSms();
                                                        } else if (smsText.contains("external power")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "external power");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            abortSms();
                                                        } else if (smsText.contains("power low")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "power low");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("power alarm")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "power alarmMW3");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("low power")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "power low");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("shock alarm")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "alarm!:");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("over fence")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "over fence");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("over speed")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "overspeed,pleas");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("acc alarm acc on")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "acc on!");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("pls turn off acc")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "turn off acc");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("acc on") || smsText.contains("acc alarm!")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "acc on!");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("power off")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "external power");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        } else if (smsText.contains("sos acc")) {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "sos!help me.");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            abortSms();
                                                        } else {
                                                            Intent i = new Intent(context, NotifySMSReceived.class);
                                                            i.addFlags(406847488);
                                                            i.putExtra("Result", "http");
                                                            i.putExtra("mysmstext", smsText);
                                                            context.startActivity(i);
                                                            if (NetworkChecker.isConnected(context)) abortSms();
                                                        }
                                                    } else if (smsText.startsWith("power:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cobancheck");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("bat:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cobancheck");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("ver:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "S4TBugs");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("acc alarm!") || smsText.contains("acc on!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc on!");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.startsWith("acc ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.contains("acc off!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc off!");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.startsWith("#") && smsText.contains("@") && smsText.contains(".")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "WT200CheckList2");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("#") && smsText.contains("@")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "WT200CheckList1");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("au") && smsText.contains("shake")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "auAS4");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("cf ok") || smsText.contains("noshock ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "disarm ok!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("sf ok") || smsText.startsWith("shock ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "fortify ok!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("xm06b") && smsText.contains("time zone")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "MW3TwoConfig");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("pulse")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "pulse ok!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("id,881") && smsText.contains("mode")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "MW3firstConfig");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("door alarm!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "door alarm");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.startsWith("reset ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "reset ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("restart ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "reset ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sleep:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sleep:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("verno:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "verno:!");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("alarm!:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "alarm!:");
                                                        i.putExtra("mysmstext", smsText);
                                                        i.putExtra("MySmsText", rawSmsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("monitor ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "monitor ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("move ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "move ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("upload:")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "upload:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc on!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc on!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("gtlt3_v")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "gtlt3_v");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("monior ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "monior ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("distance ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "distance ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("pwd fail")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "command error");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("gprs ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "gprs ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("begin ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "begin ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.contains("time ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "time ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("angle ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "angle ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("speed ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set speed limit");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sleep ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sleep:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("help me!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos!help me.");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc off!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc off!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set fail")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set fail");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("noacc ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "noacc ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if ((smsText.startsWith("low power") && !smsText.startsWith("low power alarm")) || smsText.contains("battery is low")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "low battery");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sosalarm!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos!help me.");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("admin ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "admin ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("disarm ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "disarm ok!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set ip")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "ip and port set");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("adminip ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "ip and port set");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos alarm!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos!help me.");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("stop oil ok") || smsText.startsWith("stop engine succ")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cut off oil and");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("power on ok") || smsText.startsWith("supply oil") || smsText.startsWith("supply ele") || smsText.contains("resume engine succ")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "recovery the oi");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("noadmin ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "center number h");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("fortify ok!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "fortify ok!");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set mode ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set mode ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        // Must precede the plain "power alarm" test below.
                                                        // Example: "power alarm!" gets "power alarm!", while
                                                        // "power alarm 1" gets "power alarm".
                                                        abortSms();
                                                    } else if (smsText.startsWith("power alarm!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "power alarm!");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("power alarm") || smsText.startsWith("extpower")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "power alarm");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("sleep shock ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sleep shock ok");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        if (NetworkChecker.isConnected(context)) abortSms();
                                                    } else if (smsText.startsWith("power off ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cut off oil and");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos!help me.")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos!help me.");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos no.1 set")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos number set");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("low battery!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "low battery");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("lowbattery on")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "lowbattery on");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("adminpassword")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "adminpassword");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("lowbattery off")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "lowbattery off");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("shock time set")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "shock time set");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("command error!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "command error");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("towed alert on")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "towed alert on");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("call alarm ope")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "call alarm ope");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("cancel move ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cancel move ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("towed alert off")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "towed alert off");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("low power alarm")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "open low batter");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("recovery the oi")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "recovery the oi");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("open sleep mode")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "open sleep mode");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc alarm sms o")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc sms report");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc alarm sms c")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close the repo");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("change protocol suc")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "change protocol");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("close sleep mod")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close sleep mod");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("shock sensor al") || smsText.startsWith("shake alert") || smsText.contains("sensor alarm!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("mysmstext", smsText);
                                                        i.putExtra("MySmsText", rawSmsText);
                                                        i.putExtra("Result", "alarm!:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("alarm has lift!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "alarm has lift");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("instruction for") || smsText.contains("invalid command")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "instruction for");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("you aren't auth")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "you aren't auth");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("cut off oil and") || smsText.startsWith("cut oil ok,spee") || smsText.startsWith("stop electricit")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cut off oil and");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sleep interval")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sleep interval");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("center number s") || smsText.startsWith("set user number")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "center number s");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("center number c")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "center number c");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("tracker is activated")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "tracker is activated");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("tracker is deactivated")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "tracker is deactivated");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("center number h")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "center number h");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("any number can")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "any number can");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("apn set success")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "apn set success");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set gprs apn ok")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "apn set success");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("listening numbe")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "monitor number");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&711&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "&711&config ok&");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("device reboot s") || smsText.startsWith("system will reb")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "device reboot s");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("device default") || smsText.startsWith("the tracker wil") || smsText.startsWith("&res&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "device default");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("ip and port set") || smsText.startsWith("set server ip a") || smsText.startsWith("set ip address")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "ip and port set");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos no.1 delete")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos no.1 delete");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos number dele")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos number dele");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc sms report") || smsText.startsWith("Close the repo") || smsText.startsWith("Open the repor")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc sms report");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("close the repo")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close the repo");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("open the repor")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc sms report");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("error:you aren")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "error:you aren");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set rate limit")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set rate limit");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("open overspeed") || smsText.startsWith("set overspeed c")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "open overspeed");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("monitor number")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "monitor number");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("the password i") || smsText.contains("password error")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "the password is");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("upload interval")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "upload:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("close sleep fun")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close sleep fun");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("password format")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "password format");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("password wrong!")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "the password is");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("setting paramet")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "setting paramet");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("password set su") || smsText.startsWith("set user passwo")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "password set su");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("function of con")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "function of con");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set successfull")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set successfull");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("sos number set")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sos number set");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("acc off upload") || smsText.startsWith("set acc off in")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "acc off upload");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("close low batte")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close low batte");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("close overspeed")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "close overspeed");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set all monitor")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "all monitor ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("error:you aren")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "all monitor ok");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("open low batter")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "open low batter");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("setting gsensor")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "setting gsensor");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&904&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "&904&config ok&");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&770&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "password set su");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&803&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "ip and port set");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&710&config ok&")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "center number s");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("&730&config ok&") || smsText.startsWith("set acc on inte")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "upload:");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("autofortify int")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "autofortify int");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("overspeed alarm")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set speed limit");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("set speed limit")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "set speed limit");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("fortification s")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "fortification s");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("cut oil fail,sp")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "cut oil fail,sp");
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("external power") || smsText.startsWith("cut power alert")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "external power");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.startsWith("overspeed,pleas")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "overspeed,pleas");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else if (smsText.contains("inquire location")) {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("Result", "sosWT5.");
                                                        i.putExtra("mysmstext", smsText);
                                                        context.startActivity(i);
                                                        abortSms();
                                                    } else {
                                                        Intent i = new Intent(context, NotifySMSReceived.class);
                                                        i.addFlags(406847488);
                                                        i.putExtra("mysmstext", smsText);
                                                        i.putExtra("Result", "unknown");
                                                        context.startActivity(i);
                                                        String message;
                                                        message = smsText;
                                                    }
                                                } catch (Exception ex) {
                                                    Intent i = new Intent(context, NotifySMSReceived.class);
                                                    i.addFlags(406847488);
                                                    i.putExtra("mysmstext", smsText);
                                                    i.putExtra("Result", "unknown ResultErrorCommand");
                                                    context.startActivity(i);
                                                }
                                            }
                                        } else {
                                            // Busy path: the text was already lowercased above,
                                            // which processSms relies on.
                                            processSmsFor(IncomingSms.this, context);
                                        }
                                    }


                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                                // Runs after every task, matched or not, so the next SMS can
                                // schedule a new task.
                                SharedPreferences.Editor editor2 = smsPrefs.edit();
                                editor2.putString("TextRecevied", "0");
                                editor2.apply();
                                appState.appendLog("");
                                // Passes 1000 to setTimeoutMs; the schedule call above takes its
                                // delay from AppState.getTimeoutMs().
                                appState.setTimeoutMs(1000);
                            }
                        }, AppState.getTimeoutMs());


                    }
                }

            }
        } catch (Exception ex) {
            // A long toast with a localized message and the exception text; the same reset as in
            // the timer task follows, so the guard is not left at "1" after a failure.
            Toast.makeText(context, "بروز مشکل در صفحه incoming/n کد خطا:" + ex.getMessage(), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor2 = smsPrefs.edit();
            editor2.putString("TextRecevied", "0");
            editor2.apply();
            appState.appendLog("");
            appState.setTimeoutMs(1000);
        }

    }
}
