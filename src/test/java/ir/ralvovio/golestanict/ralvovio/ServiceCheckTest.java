/*
 * Tests the ServiceCheck background service against a local TrackingServer. In the first test, an
 * alert setting makes the first car watched; the service is then started as a foreground service
 * and left to poll until it writes a row to the log table. In the second test, oil and insurance
 * reminders are set through CarServicesOption and CarServiceSelect, and the service's checkAlarms
 * is called directly, one poll at a time. The test moves mileage and the due date between polls to
 * check that each reminder notifies exactly once. Both tests read results back from the log table
 * through logRows and from the posted notifications.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.db.AppState;
import app.db.DatabaseHelper;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceCheckTest {

    @Test
    public void pollsTheServerAndLogsAndNotifiesTheAlarmsOfTheWatchedTrackers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = TestSupport.startServer(app);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // An alert on the first car puts it, alone, in the background-service table.
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.updateCarField("1", "861-0001", "ASOS");
        assertTrue(helper.hasCarsWithCircle(app));

        // The service intent is captured from the application and replayed into a
        // ServiceController, then created and started by hand.
        app.startForegroundService(new Intent(app, ServiceCheck.class));
        ServiceController<ServiceCheck> service = Robolectric.buildService(ServiceCheck.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        // Polling happens asynchronously, so the test waits for the first log row before stopping
        // the service and the server.
        TestSupport.waitUntil(() -> logRows(app).size() > 0);
        service.destroy();
        server.stop();

        List<String> rows = logRows(app);
        // Only the watched car's alarm is logged. Each row holds name, serial, subject, epoch
        // seconds, icon and lat,lon.
        assertEquals(1, rows.size());
        assertEquals("پژو 405|861-0001|هشدار|1765700200|2|36.8430,54.4360", rows.get(0));
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        // Passing the titles as the message shows every posted title if the check fails.
        assertTrue(titles.toString(), titles.contains("پیام از طرف ردیاب پژو 405"));
    }

    @Test
    public void serviceRemindersByMileageAndByDateNotifyOnceWhenDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = TestSupport.startServer(app);
        // Emptying the alarms leaves the service reminders as the only source of notifications.
        server.store.put("alarms", new JSONArray());
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // Engine oil after 5000 km (the car is at 125 km) and the insurance for a year, set on their screens.
        Intent options = new Intent(app, CarServicesOption.class).putExtra("CarName", new String[]{"پژو 405"}).putExtra("SelectedItem", "پژو 405");
        CarServicesOption option = Robolectric.buildActivity(CarServicesOption.class, options).setup().get();
        option.findViewById(R.id.ivEngineOil).performClick();
        // Engine oil first shows a choice list, and item 0 leads to CarServiceSelect. Insurance
        // below opens CarServiceSelect with no such list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<CarServiceSelect> oil = Robolectric.buildActivity(CarServiceSelect.class, shadowOf(option).getNextStartedActivity()).setup();
        oil.get().mileageInput.setText("5000");
        oil.get().findViewById(R.id.btnCSS_OK).performClick();
        oil.pause().stop();
        option.findViewById(R.id.ivInsuarnce).performClick();
        ActivityController<CarServiceSelect> insurance = Robolectric.buildActivity(CarServiceSelect.class, shadowOf(option).getNextStartedActivity()).setup();
        insurance.get().durationInput.setText("1");
        insurance.get().findViewById(R.id.btnCSS_OK).performClick();
        insurance.pause().stop();
        // The service is only created, not started, so each poll comes from an explicit
        // checkAlarms call.
        ServiceCheck service = Robolectric.buildService(ServiceCheck.class).create().get();

        assertEquals("[]", poll(service).toString());
        // At 5125 km the car has covered the 5000 km set on top of its 125 km, so oil becomes due.
        server.store.getJSONArray("cars").getJSONObject(0).put("nMileage", "5125000");
        assertEquals("[پیام از طرف ردیاب پژو 405|موعد روغن موتور رسیده است]", poll(service).toString());
        SQLiteDatabase db = app.openOrCreateDatabase(AppState.dbName, 0, null);
        // Moving the stored insurance due time a minute into the past makes the next poll find it
        // due.
        db.execSQL("UPDATE " + AppState.carServicesTable + " SET InsuarnceDistance = ?", new Object[]{System.currentTimeMillis() / 1000 - 60});
        db.close();
        assertEquals("[پیام از طرف ردیاب پژو 405|موعد بیمه نامه شخص ثالث رسیده است]", poll(service).toString());
        // A fourth poll with nothing new posts nothing, showing each reminder fires once.
        assertEquals("[]", poll(service).toString());
        server.stop();
        // Each reminder that fired also left one row in the log table.
        assertEquals("[پژو 405|861-0001|روغن موتور|1765700000|2|36.8427,54.4353, پژو 405|861-0001|بیمه نامه شخص ثالث|1765700000|2|36.8427,54.4353]",
                logRows(app).toString());
    }

    /** One poll of the service: the notifications it posts, as title|text. */
    private static List<String> poll(ServiceCheck service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes the list below hold only what this single checkAlarms call
        // posted.
        manager.cancelAll();
        service.checkAlarms();
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications())
            posted.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
        return posted;
    }

    private static List<String> logRows(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, 0, null);
        // Rows are read without ORDER BY, and the database is opened fresh on every call and
        // closed afterwards.
        Cursor cursor = db.rawQuery("SELECT CarName,Serial,Subject,Date,Icon,LatLon FROM " + AppState.logTable, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3) + "|"
                    + cursor.getString(4) + "|" + cursor.getString(5));
        cursor.close();
        db.close();
        return rows;
    }
}
