/*
 * Starts the screens behind the map's drawer after a sign-in done in the @Before method, so the
 * car table and prefs already hold the account's two cars, 861-0001 and 861-0002. Most screens are
 * built straight from an intent carrying the extras the map gives them. The tracker test instead
 * walks from the map's drawer through CarList to Register, then signs in again so the new tracker
 * reaches the car table. Sent SMS are read back from ShadowSmsManager, and car-table values
 * through the column helper.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import app.db.AppState;
import app.db.DatabaseHelper;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's menu targets, started as the map screens start them, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTargetsTest {
    /**
     * The car names in the order the screens receive them in the CarName extra.
     */
    private static final String[] CARS = {"پژو 405", "پراید"};
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer(app);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SmsList smsList(String selectedItem) {
        // SelectedItem picks one car by name out of the CarName list.
        Intent intent = new Intent(app, SmsList.class).putExtra("SelectedItem", selectedItem).putExtra("CarName", CARS);
        return Robolectric.buildActivity(SmsList.class, intent).setup().get();
    }

    @Test
    public void smsListSendsTheChosenCommandToTheCarsSim() {
        SmsList screen = smsList("پراید");
        // Position 0 is the first command; it goes to the chosen car's SIM, 09351110002 for the
        // second car.
        shadowOf(screen.commandList).performItemClick(0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("09351110002", sms.getDestinationAddress());
        assertEquals("begin", sms.getText());
        assertTrue(AppState.getSmsBusy());
    }

    @Test
    public void smsListRefusesNoActiveCar() {
        // Clears earlier sends, so the null check below proves that this click sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // NoActive matches no car name, so the screen refuses the command with a toast.
        SmsList screen = smsList("NoActive");
        shadowOf(screen.commandList).performItemClick(0);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals("دستگاه انتخاب شده معتبر نمیابشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertServiceSwitchTogglesTheCarRow() {
        Intent intent = new Intent(app, AlertServiceSwitch.class).putExtra("Serial", "861-0001");
        AlertServiceSwitch screen = Robolectric.buildActivity(AlertServiceSwitch.class, intent).setup().get();
        DatabaseHelper helper = new DatabaseHelper(app);
        // Item 2 toggles the ASOS column: the first click sets it to 1 and hasCarAlert becomes
        // true; the second sets it back to 0.
        shadowOf(screen.switchList).performItemClick(2);
        assertEquals("1", column("ASOS", "861-0001"));
        assertTrue(helper.hasCarAlert("پژو 405"));
        shadowOf(screen.switchList).performItemClick(2);
        assertEquals("0", column("ASOS", "861-0001"));
        assertFalse(helper.hasCarAlert("پژو 405"));
    }

    @Test
    public void carsAlarmListListsOnlyCarsWithAlertsOn() {
        // Turns AShock on for the second car only, so the list has one row, whose alerts text
        // names that alert.
        new DatabaseHelper(app).updateCarField("1", "861-0002", "AShock");
        ListView list = Robolectric.buildActivity(CarsAlarmList.class).setup().get().alarmList;
        assertEquals(1, list.getCount());
        assertEquals("{alerts=لرزش و ضربه, name=پراید}", String.valueOf(list.getItemAtPosition(0)));
    }

    @Test
    public void carListListsTheUsersTrackersWithTheirSims() {
        ListView list = Robolectric.buildActivity(CarList.class).setup().get().carList;
        assertEquals(2, list.getCount());
        // The first row holds the first car's SIM, 09351110001, as stored at sign-in.
        assertTrue(String.valueOf(list.getItemAtPosition(0)).contains("09351110001"));
    }

    @Test
    public void trackerManagementAddsATrackerThatShowsInCarListOnceTheCarTableHasIt() throws Exception {
        // The application's next started activity is the map that the @Before sign-in opened.
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView drawer = map.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemAtPosition(i).toString().contains("مدیریت ردیاب ها"))
                shadowOf(drawer).performItemClick(i);
        ActivityController<CarList> carList = Robolectric.buildActivity(CarList.class, shadowOf(map).getNextStartedActivity()).setup();
        carList.get().findViewById(R.id.btnCarListAdd).performClick();
        // CarList is paused and stopped, as it would be behind Register, so the later restart
        // replays its return to the front.
        carList.pause().stop();
        Register register = Robolectric.buildActivity(Register.class, shadowOf(carList.get()).getNextStartedActivity()).setup().get();
        // Register fills its user spinner after setup returns; the form is filled only once the
        // adapter exists.
        TestSupport.waitUntil(() -> register.userSpinner.getAdapter() != null);
        register.userNameView.setText("ali1");
        register.passwordView.setText("ali12345");
        register.carNameView.setText("سمند");
        register.serialView.setText("861-0004");
        register.okButton.performClick();
        // The progress dialog is an AlertDialog too: wait for the answer's dialog.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The server now lists the new tracker, 861-0004, under the account ali1.
        assertEquals("861-0004", server.cars("ali1").getJSONObject(0).getString("strTEID"));

        // The account's trackers reach the car table at a sign-in; CarList shows them when it comes back.
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // restart runs onRestart, onStart and onResume, so CarList reloads from the car table: 3
        // rows, with 861-0004 third.
        carList.restart();
        assertEquals(3, carList.get().carList.getCount());
        assertTrue(String.valueOf(carList.get().carList.getItemAtPosition(2)).contains("861-0004"));
    }

    @Test
    public void contactUsShowsTheAppsNameAndVersion() {
        Contact_Us screen = Robolectric.buildActivity(Contact_Us.class).setup().get();
        String text = ((TextView) screen.findViewById(R.id.tvContactUs)).getText().toString();
        assertTrue(text, text.startsWith("ردیاب\nنسخه: 1.0"));
    }

    private String column(String column, String serial) {
        // Mode 0 is Context.MODE_PRIVATE.
        SQLiteDatabase db = app.openOrCreateDatabase(AppState.dbName, 0, null);
        // The column name is pasted into the SQL while the serial is bound as a parameter; the
        // serial's row must exist, since getString(0) on an empty cursor throws.
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM " + AppState.carTableName + " WHERE Serial = ?", new String[]{serial});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        db.close();
        return value;
    }
}
