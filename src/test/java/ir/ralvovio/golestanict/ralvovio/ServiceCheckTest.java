package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

        app.startForegroundService(new Intent(app, ServiceCheck.class));
        ServiceController<ServiceCheck> service = Robolectric.buildService(ServiceCheck.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        TestSupport.waitUntil(() -> logRows(app).size() > 0);
        service.destroy();
        server.stop();

        List<String> rows = logRows(app);
        assertEquals(1, rows.size());
        assertEquals("پژو 405|861-0001|هشدار|1765700200|2|36.8430,54.4360", rows.get(0));
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.toString(), titles.contains("پیام از طرف ردیاب پژو 405"));
    }

    private static List<String> logRows(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, 0, null);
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
