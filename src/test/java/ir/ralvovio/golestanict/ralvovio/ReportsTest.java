/*
 * Robolectric tests of the report screens opened from pickDate. report() drives pickDate as a user
 * would, picking a car, a day and the start and end hours through its dialogs, then starts the
 * report and returns the activity it started, or null when only a toast appeared. The default time
 * zone is set to Asia/Tehran in setUp and restored in tearDown, because the picked hours become
 * epoch seconds in that zone and the expected START and END depend on it. setUp also signs in and
 * keeps, without building it, the main map intent that Login started.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

import app.db.AppState;
import ir.smartlab.persiandatepicker.PersianDatePicker;
import persiancalendar.ConfigHolder;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final String CAR1 = "پژو 405";
    private static final String CAR2 = "پراید";
    // 2025-12-14 (1404/09/23) 11:00 and 12:30 in Tehran; the stand-in's positions and alarms lie between.
    private static final long START = 1765697400L, END = 1765702800L;
    private Context context;
    private TrackingServer server;
    private TimeZone zone;
    private Intent mainMap;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        // The main map that Login opens is not started here.
        mainMap = shadowOf(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get()).getNextStartedActivity();
        // Sign-in may leave the report flag on; clearing it sends reports to the server instead of
        // the local tables.
        new AppState().setReportEnabled(false);
    }

    @After
    public void tearDown() {
        server.stop();
        new AppState().setReportEnabled(false);
        TimeZone.setDefault(zone);
    }

    /** Opens pickDate for a report, picks 1404/09/23 and the hours through its dialogs, and starts it. */
    private Intent report(String from, int carIndex, int startHour, int endHour, int endMinute) throws Exception {
        Intent intent = new Intent(context, pickDate.class).putExtra("CarName", new String[]{CAR1, CAR2})
                .putExtra("SelectedItem", CAR1).putExtra("From", from);
        pickDate screen = Robolectric.buildActivity(pickDate.class, intent).setup().get();
        screen.carSpinner.setSelection(carIndex);
        // The details switch is turned on for every report the helper starts.
        screen.detailsSwitch.setChecked(true);
        // This click opens the Persian date dialog; confirming it leads on to the start and end
        // time pickers handled by setTime.
        screen.findViewById(R.id.btnChangeStartTime).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ConfigHolder day = new ConfigHolder();
        day.setDate(1404, 9, 23);
        ((PersianDatePicker) dialog.findViewById(R.id.pDatePicker1)).setDisplayPersianDate(day);
        dialog.findViewById(R.id.btnPersianDatePickerOK).performClick();
        setTime(startHour, 0);
        setTime(endHour, endMinute);
        assertEquals("1404/09/23", screen.startTimeText.getText().toString());
        // Cleared so that the wait below reacts only to a toast from this report.
        ShadowToast.reset();
        screen.startReportButton.performClick();
        // A report either opens a screen or answers with a toast, so the wait ends on whichever
        // comes first.
        TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // Returns null when the report only showed a toast.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker on top is updated and confirmed, then the looper idles so the next dialog
        // appears.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String item(ListAdapter adapter, int position) {
        // String.valueOf turns a null item into "null" instead of throwing.
        return String.valueOf(adapter.getItem(position));
    }

    @Test
    public void historyIsDrawnOnTheMap() throws Exception {
        Intent next = report("History", 0, 11, 12, 30);
        assertEquals(DisplayTrackerHistory.class.getName(), next.getComponent().getClassName());
        assertEquals("861-0001", next.getStringExtra("Serial"));
        assertEquals(START + "", next.getStringExtra("TimeReportStart"));
        assertEquals(END + "", next.getStringExtra("TimeReportEnd"));

        DisplayTrackerHistory history = Robolectric.buildActivity(DisplayTrackerHistory.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, history.route.size());
        assertEquals(36.8350, history.route.get(0).latitude, 1e-9);
        assertEquals(4, history.markers.size());
        assertEquals(CAR1, ((TextView) history.findViewById(R.id.tvDTHCarName)).getText().toString());
        assertEquals(history.route.get(3), history.markers.get(3).getPosition());
    }

    @Test
    public void detailsSummariseThePeriodWithASpeedOnABandsEdgeInItsBand() throws Exception {
        // Setting the third position's speed to 90 puts one report on a band's edge; three of the
        // four reports then fall in 30 to 60 (75%) and the one at 90 in 90 to 120 (25%).
        server.store.getJSONArray("positions").getJSONObject(2).put("nSpeed", "90");
        Intent next = report("RportsDetails", 0, 11, 12, 30);
        assertEquals(DetailsReport.class.getName(), next.getComponent().getClassName());
        ActivityController<DetailsReport> screen = Robolectric.buildActivity(DetailsReport.class, next).setup();
        DetailsReport details = screen.get();
        // The distance is filled last, so its text marks a finished summary.
        TestSupport.waitUntil(() -> details.mileageDistance.getText().length() > 0);
        assertEquals("4 گزارش", details.reportCount.getText().toString());
        assertEquals("90 کیلومتر", details.speedMax.getText().toString());
        assertEquals("75%", details.speed30To60.getText().toString());
        assertEquals("25%", details.speed90To120.getText().toString());
        assertEquals("6 کیلومتر", details.mileageDistance.getText().toString());

        screen.pause().stop().destroy();
        // After destroy, the screen's finish receiver must no longer be registered for the
        // countdown broadcast.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("ralvovio.countdown_br")).contains(details.finishReceiver));
    }

    @Test
    public void distanceOfAllCars() throws Exception {
        Intent next = report("Distance", 0, 11, 12, 30);
        assertEquals(Distance.class.getName(), next.getComponent().getClassName());
        Distance distance = Robolectric.buildActivity(Distance.class, next).setup().get();
        ListAdapter rows = distance.distanceList.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(CAR1 + ": 6 کیلومتر", item(rows, 0));
        assertEquals(CAR2 + ": 4 کیلومتر", item(rows, 1));
    }

    @Test
    public void alertsOfAllCarsIncludeThoseTheMainMapHasNotified() throws Exception {
        // The main map is built from the intent Login started in setUp; its first refresh posts
        // one notification per alarm.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, mainMap).setup().get();
        TestSupport.waitUntil(() -> map.carMarkers2.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppState.getRefreshInterval()));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        Intent next = report("Alert", 0, 11, 12, 30);
        assertEquals(DisplayAlert.class.getName(), next.getComponent().getClassName());
        DisplayAlert alerts = Robolectric.buildActivity(DisplayAlert.class, next).setup().get();
        ListAdapter rows = alerts.alertList.getAdapter();
        // The alert report for all cars lists both alarms the map notified, each with its car,
        // time and alarm text.
        assertEquals(2, rows.getCount());
        assertEquals(CAR1 + "\n1404-09-23 (11:46:40)\nهشدار 1", item(rows, 0));
        assertEquals(CAR2 + "\n1404-09-23 (11:48:20)\nهشدار 1", item(rows, 1));
    }

    @Test
    public void downloadFillsTheCarTableForOfflineHistory() throws Exception {
        // A GetData report opens no screen; its toast gives the number of stored rows.
        assertNull(report("GetData", 0, 11, 12, 30));
        assertEquals("تعداد 4 رکورد اطلاعاتی باموفقیت بارگزاری شد", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor rows = db.rawQuery("SELECT Date, Mileage FROM tbl_861_0001 ORDER BY Date", null);
        assertEquals(4, rows.getCount());
        rows.moveToLast();
        // Rows come back by date, so the last one holds the highest mileage.
        assertEquals("125300", rows.getString(1));
        rows.close();
        db.close();

        // With the report flag on, History reads the stored rows and opens the offline history
        // screen with their cursor in AppState.
        new AppState().setReportEnabled(true);
        Intent next = report("History", 0, 11, 12, 30);
        assertEquals(OfflineMapHistoryReport.class.getName(), next.getComponent().getClassName());
        assertEquals(4, AppState.getCarCursor().getCount());
        // The offline distance of all cars lists each stored row.
        Distance distance = Robolectric.buildActivity(Distance.class, report("Distance", 0, 11, 12, 30)).setup().get();
        ListAdapter mileages = distance.distanceList.getAdapter();
        assertEquals(4, mileages.getCount());
        // Offline, each stored row becomes one line in kilometres, so the last row's 125300 m
        // shows as 125 kilometres.
        assertEquals(CAR1 + ": 119 کیلومتر", item(mileages, 0));
        assertEquals(CAR1 + ": 125 کیلومتر", item(mileages, 3));
    }

    @Test
    public void emptyRangeSaysNoData() throws Exception {
        // An hour with no positions gives no screen, only the toast saying nothing was found.
        assertNull(report("History", 0, 1, 2, 0));
        assertEquals("هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی سرور یافت نشد", ShadowToast.getTextOfLatestToast());
    }
}
