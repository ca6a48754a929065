/*
 * Tests the home-screen widget flow. WidgetSettingActivity signs in and writes the chosen car into
 * the widget's row in the widget cars table. Widgetprovider's icons start WidgetService, which
 * fetches the car's data from the TrackingServer and pushes it into the widget's views. Tests read
 * and write that table directly, and placeWidget fills a row the way the settings screen would, so
 * service tests skip the screen. Some tests set AppState fields by hand to mimic a process in a
 * particular state.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import app.db.AppState;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    private TrackingServer server;
    private String port;
    private AppWidgetManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        // The port the server actually got, kept as a string because the widget row and the
        // preferences store it that way.
        port = context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerPort", "");
        manager = AppWidgetManager.getInstance(context);
        // A launcher shows each update's RemoteViews as a whole, replacing the one before.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Places a widget and gives its row the sign-in and car that its settings screen stores. */
    private int placeWidget(String password, String serial) {
        // createWidget has the provider add the widget's row, and the UPDATE then fills it,
        // matching WidgetID as text. If no row existed, nothing would be updated, and later reads
        // would come back empty.
        int id = shadowOf(manager).createWidget(Widgetprovider.class, R.layout.mywidgetprovider);
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE " + AppState.widgetCarsTable + " SET UserName = ?, Password = ?, Serial = ?, CarName = ?, DefaultServer = ?, DefaultPort = ? WHERE WidgetID = ?",
                new Object[]{TestSupport.USER, password, serial, "پژو 405", "127.0.0.1", port, String.valueOf(id)});
        db.close();
        return id;
    }

    /**
     * Joins the chosen columns of the widget's row with "|". It returns an empty string when there
     * is no row, and a null column appears as "null".
     */
    private String widgetRow(int id, String columns) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT " + columns + " FROM " + AppState.widgetCarsTable + " WHERE WidgetID = ?", new String[]{String.valueOf(id)});
        StringBuilder row = new StringBuilder();
        if (c.moveToFirst())
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i > 0 ? "|" : "").append(c.getString(i));
        c.close();
        db.close();
        return row.toString();
    }

    /**
     * Reads a TextView from the views the shadow manager rebuilt on the widget's last update.
     */
    private String widgetText(int id, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private WidgetSettingActivity openSettings(int id) {
        Intent intent = new Intent(context, WidgetSettingActivity.class).putExtra("KEY_ID", id);
        return Robolectric.buildActivity(WidgetSettingActivity.class, intent).setup().get();
    }

    @Test
    public void configuringWidgetForCarStoresItsRow() throws Exception {
        // The earlier sign-in leaves credentials that the settings screen loads by itself. The
        // button label changing to the device-pick text shows that the two cars have arrived.
        // Position 1 sets SelectedSerial to "861-0002", and OK stores the row with Speed "0" and
        // sets AppState.menuIndex to this widget id.
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        int id = shadowOf(manager).createWidget(Widgetprovider.class, R.layout.mywidgetprovider);

        // The last sign-in fills the form and lists the account's cars.
        WidgetSettingActivity screen = openSettings(id);
        TestSupport.waitUntil(() -> screen.btnOK.getText().toString().equals("انتخاب دستگاه"));
        assertEquals(2, screen.spCarName.getCount());
        screen.spCarName.setSelection(1);
        TestSupport.waitUntil(() -> "861-0002".equals(screen.SelectedSerial));
        screen.btnOK.performClick();
        TestSupport.waitUntil(screen::isFinishing);

        assertEquals("پراید|861-0002|reza|pass123|127.0.0.1|" + port + "|0",
                widgetRow(id, "CarName,Serial,UserName,Password,DefaultServer,DefaultPort,Speed"));
        assertEquals(id, AppState.menuIndex);
    }

    @Test
    public void typedSignInOnAFreshAppListsTheCarsFromTheServerPortSetting() throws Exception {
        // A process that has never signed in on Login keeps the fixed port.
        AppState.serverPort = "8080";
        int id = shadowOf(manager).createWidget(Widgetprovider.class, R.layout.mywidgetprovider);
        WidgetSettingActivity screen = openSettings(id);

        // With no earlier sign-in, the typed credentials must still reach the server through the
        // ServerPort preference, not the fixed AppState.serverPort.
        screen.username.setText(TestSupport.USER);
        screen.password.setText(TestSupport.PASSWORD);
        screen.btnOK.performClick();
        TestSupport.waitUntil(() -> screen.btnOK.getText().toString().equals("انتخاب دستگاه"));

        assertEquals(2, screen.spCarName.getCount());
    }

    @Test
    public void refreshPutsCarNameAndSpeedIntoWidgetFromAForegroundServiceThatThenStops() throws Exception {
        int id = placeWidget(TestSupport.PASSWORD, "861-0001");
        // From Android 12 a PendingIntent without a mutability flag throws, which leaves the icons dead.
        for (String action : new String[]{Widgetprovider.refreshAction, Widgetprovider.settingsAction})
            assertTrue((shadowOf(Widgetprovider.getPendingSelfIntent(context, action, id)).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // Tapping the refresh icon must start WidgetService. The shadow only records that start,
        // so the test builds the service from the captured intent itself. The service must go to
        // the foreground with a notification, then stop itself after writing the car name and
        // speed 42 into the views.
        shadowOf(manager).getViewFor(id).findViewById(R.id.ivWidgetRefresh).performClick();
        TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
        WidgetService service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());

        assertEquals("پژو 405", widgetText(id, R.id.tvWidgetCarName));
        assertEquals("42 کیلومتر در ساعت", widgetText(id, R.id.tvWidgetSpeed));
        // The buttons stay clickable beside the data.
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.llsWidgetSpeed).getVisibility());
        assertTrue(widget.findViewById(R.id.ivWidgetRefresh).hasOnClickListeners());

        // After a refresh on another widget, the periodic update still shows this one's car.
        int other = placeWidget(TestSupport.PASSWORD, "861-0002");
        shadowOf(manager).getViewFor(other).findViewById(R.id.ivWidgetRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls onUpdate directly for both ids, as the periodic update would. The first widget
        // must keep its own car name, not the car of the widget refreshed last.
        new Widgetprovider().onUpdate(context, manager, new int[]{id, other});
        assertEquals("پژو 405", widgetText(id, R.id.tvWidgetCarName));
    }

    @Test
    public void refreshOfCarNotAllowedStoresTheReason() throws Exception {
        // Serial 861-9999 is not among the account's cars. With menuIndex pointing at this widget,
        // the service stores the server's refusal text in the row's Address column, which the wait
        // polls for.
        int id = placeWidget(TestSupport.PASSWORD, "861-9999");
        AppState.menuIndex = id;

        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> widgetRow(id, "Address").length() > 0);

        assertEquals("دستگاه انتخاب شده در لیست مجاز نمیباشد", widgetRow(id, "Address"));
    }

    @Test
    public void wrongPasswordInSettingsShowsServerError() throws Exception {
        int id = placeWidget("wrong", "861-0001");
        // A process started by the widget has not signed in: the port is the stored one.
        AppState.serverPort = "8080";
        ShadowToast.reset();

        // Opening the screen alone signs in with the row's stored wrong password, and the server's
        // not-found message comes back as a toast.
        openSettings(id);
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("نام کاربری یا رمز عبور وارد شده در این سرور یافت نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerprintSuccessKeepsSettingsAndFailureClosesApp() throws Exception {
        ((ShadowFingerprintManager) Shadow.extract(context.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        WidgetSettingActivity allowed = openSettings(-1);
        // Each call acts on the prompt of the most recently opened screen, so it must come right
        // after that screen's openSettings.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        WidgetSettingActivity refused = openSettings(-1);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        TestSupport.waitUntil(refused::isFinishing);

        assertTrue(refused.isFinishing());
        assertTrue(login.isFinishing());
        assertFalse(allowed.isFinishing());
    }
}
