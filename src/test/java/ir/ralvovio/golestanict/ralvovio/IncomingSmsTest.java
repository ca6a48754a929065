/*
 * Feeds SMS_RECEIVED broadcasts built from raw PDUs to the app. It then checks which
 * NotifySMSReceived screen opens, what goes into the log table, and what LogAlarms and
 * MapsLocationActivity show. setUp clears the SMS busy flag and stores one car whose Mobile is the
 * sender most tests use. receive sends the broadcast, lets the main looper run the receiver, waits
 * until the log buffer drains and returns the next started activity, or null. Some tests set
 * shared AppState statics such as smsStatus and the progress dialog before a reply arrives.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import app.db.AppState;
import app.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AppState flags are shared across tests, so each test starts with no command awaiting a
        // reply.
        new AppState().setSmsBusy(false);
        new AppState().appendLog("");
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues car = new ContentValues();
        car.put("Serial", "861-0001");
        car.put("CarName", "پژو 405");
        car.put("Mobile", "09351110001");
        db.insert(AppState.carTableName, null, car);
        db.close();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040): no SMSC, national sender, UCS-2 text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Address digits are written in swapped pairs, padded with F when the count is odd. For
        // example, the 11 digits of 09351110001 become 12, written as six bytes starting with
        // 0x90.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        // No SMSC address, then a first octet of 4 for a DELIVER message, the address length
        // counted in digits, and address type 0x81.
        out.write(0);
        out.write(4);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // Protocol id 0 and coding 8 for UCS-2, then seven timestamp octets and the user data
        // length in bytes. An 8-char text such as reset ok gives 16.
        out.write(new byte[]{0, 8, 0x52, 0x10, 0x51, 0, 0, 0, 0, (byte) ud.length}, 0, 10);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /** Delivers an SMS_RECEIVED broadcast and waits until IncomingSms's timer has handled it. */
    private Intent receive(String from, String text) throws InterruptedException {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, text)}).putExtra("format", "3gpp");
        // As the system sends it: holding BROADCAST_SMS, to receivers that hold RECEIVE_SMS.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS, Manifest.permission.RECEIVE_SMS);
        app.sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        // Idling runs the receiver. IncomingSms then handles the message on its own timer, so the
        // wait below polls until the log buffer is empty.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitUntil(() -> AppState.getLogBuffer().isEmpty());
        // Null when the reply opened no screen.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void replyFromCarOpensNotifySmsReceived() throws Exception {
        Intent started = receive("09351110001", "RESTART OK");
        assertEquals(NotifySMSReceived.class.getName(), started.getComponent().getClassName());
        // Result holds the normalised reply and the Text view shows the lowercased message.
        // lastSerial is expected to hold the car's name, not its serial.
        assertEquals("reset ok", started.getStringExtra("Result"));
        assertEquals("پژو 405", AppState.lastSerial);
        NotifySMSReceived screen = Robolectric.buildActivity(NotifySMSReceived.class, started).setup().get();
        assertEquals("reset ok", ((TextView) screen.findViewById(R.id.tvNotifySmsResult)).getText().toString());
        assertEquals("restart ok", ((TextView) screen.findViewById(R.id.tvNotifySmsText)).getText().toString());
    }

    @Test
    public void replyFromUnknownNumberOpensNothing() throws Exception {
        // A sender that matches no car's Mobile, with no command awaited, opens nothing.
        assertNull(receive("09120000000", "reset ok"));
    }

    @Test
    public void nothingHappensWithCheckSmsOff() throws Exception {
        app.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putBoolean("CheckSMS", false).commit();
        assertNull(receive("09351110001", "reset ok"));
        // TextRecevied stays at its default when checking is off.
        assertEquals("0", app.getSharedPreferences("text", Context.MODE_PRIVATE).getString("TextRecevied", "0"));
    }

    @Test
    public void replyToAwaitedCommandEndsTheWait() throws Exception {
        AppState state = new AppState();
        state.setCarName("پراید");
        state.createProgressDialog(app);
        AppState.getProgressDialog().show();
        // With a command awaited, a reply is taken even from a number that matches no stored car.
        // Result becomes smsStatus and lastSerial becomes the current car.
        AppState.smsStatus = "adminpassword";
        state.setSmsBusy(true);
        Intent started = receive("09120000000", "AdminPassword OK");
        assertEquals("adminpassword", started.getStringExtra("Result"));
        assertEquals("پراید", AppState.lastSerial);
        // Opening the screen closes the progress dialog and clears the busy flag.
        Robolectric.buildActivity(NotifySMSReceived.class, started).setup();
        assertFalse(AppState.getProgressDialog().isShowing());
        assertFalse(AppState.getSmsBusy());
    }

    /** The log table's rows, oldest first: kind, user, serial, car, result and position. */
    private String logRows() {
        Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT Icon,UserName,Serial,CarName,Subject,LatLon FROM " + AppState.logTable + " ORDER BY ID", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            for (int i = 0; i < 6; i++)
                rows.append(c.getString(i)).append(i < 5 ? "|" : "\n");
        c.close();
        return rows.toString();
    }

    @Test
    public void repliesAreLoggedByKindAndTheLocationOpensOnTheMap() throws Exception {
        app.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putString("UserName", "reza").commit();
        // A map link with coordinates, an SOS and an engine stop reply, each shown in
        // NotifySMSReceived.
        for (String reply : new String[]{"http://maps.google.com/maps?q=36.8412,54.4321", "SOS!Help me.", "Stop engine succeed"})
            Robolectric.buildActivity(NotifySMSReceived.class, receive("09351110001", reply)).setup();
        // Icons 3, 1 and 0 mark the three kinds. Only the map link fills LatLon, and the subject
        // is lowercased or replaced by fixed text.
        assertEquals("3|reza|861-0001|پژو 405|http|36.8412,54.4321\n"
                + "1|reza|861-0001|پژو 405|sos!help me.|\n"
                + "0|reza|861-0001|پژو 405|cut off oil and|\n", logRows());

        LogAlarms log = Robolectric.buildActivity(LogAlarms.class).setup().get();
        ListView list = log.findViewById(R.id.lstLogDataList);
        assertEquals(3, list.getCount());
        // Filters 1 to 4 each keep one row, except filter 3, which keeps none.
        for (int filter = 1; filter <= 4; filter++) {
            ((Spinner) log.findViewById(R.id.spLog_Filter)).setSelection(filter);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(filter == 3 ? 0 : 1, list.getCount());
        }
        // Tapping the map row and confirming starts MapsLocationActivity, whose marker sits at the
        // logged position.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapsLocationActivity map = Robolectric.buildActivity(MapsLocationActivity.class, shadowOf(log).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36.8412, map.marker.getPosition().latitude, 1e-9);
        assertEquals(54.4321, map.marker.getPosition().longitude, 1e-9);
    }

    @Test
    public void anAddressAcknowledgementIsLoggedOnceAsASetting() throws Exception {
        // recreate sets the screen up a second time, yet only one row is logged. With no UserName
        // stored in this test, the user column is expected to read demo.
        Robolectric.buildActivity(NotifySMSReceived.class, receive("09351110001", "Set IP 185.55.226.11 port 8080 OK")).setup().recreate();
        assertEquals("0|demo|861-0001|پژو 405|ip and port set|\n", logRows());
    }
}
