/*
 * Robolectric tests of the account screens against a local TrackingServer. setUp starts the server
 * and signs the test user in, and tearDown stops it. Helpers read a car-table column by serial,
 * find a server car by strTEID, and drive ChangeInput by typing, pressing OK and waiting for a
 * toast. The tests check that a changed SIM reaches the server, the car table and AppState. They
 * also check that a refused change keeps the old name, that an empty name is refused along with
 * the input filters, and that both renewals are recorded.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.AppState;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Context context;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each must be stopped here before the next
        // one starts.
        server.stop();
    }

    /**
     * Opens the same database file the app uses. The serial must have a row: with none, getString
     * on the unpositioned cursor throws and fails the test.
     */
    private String carColumn(String column, String serial) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT " + column + " FROM " + AppState.carTableName + " WHERE Serial = ?", new String[]{serial});
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    /**
     * A linear search of the server store that returns null when no car has the serial. getString
     * on that null then fails the test.
     */
    private JSONObject serverCar(String serial) throws Exception {
        JSONArray cars = server.store.getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++)
            if (cars.getJSONObject(i).getString("strTEID").equals(serial))
                return cars.getJSONObject(i);
        return null;
    }

    /**
     * The toast is cleared before the click, so waitUntil waits for the toast this change
     * produces. The screen is returned so tests can check its fields and finishing.
     */
    private ChangeInput changeInput(String from, String value, String serial, String typed) throws Exception {
        Intent intent = new Intent(context, ChangeInput.class).putExtra("From", from).putExtra("Value", value).putExtra("Serial", serial);
        ChangeInput screen = Robolectric.buildActivity(ChangeInput.class, intent).setup().get();
        screen.inputField.setText(typed);
        ShadowToast.reset();
        screen.okButton.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void trackerSimChangedFromUserDetails() throws Exception {
        // Sets the current car's name, serial, SIM and expiry (in seconds) for UserDetails to show
        // when it is created.
        AppState state = new AppState();
        state.setCarName("پژو 405");
        state.setDeviceId("861-0001");
        state.setTrackerSim("09351110001");
        state.setExpireTime(1893456000L);
        UserDetails details = Robolectric.buildActivity(UserDetails.class).setup().get();
        assertEquals("09351110001", details.mobileNumberView.getText().toString());
        assertEquals("09111234567", details.ownerMobileAccountView.getText().toString());
        details.mobileNumberButton.performClick();
        // The button only opens ChangeInput; its From, Value and Serial extras are replayed into
        // changeInput.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ChangeInput.class.getName(), next.getComponent().getClassName());

        ChangeInput screen = changeInput(next.getStringExtra("From"), next.getStringExtra("Value"), next.getStringExtra("Serial"), "09359990001");

        assertEquals("اطلاعات مورد نظر با موفقیت تغییر کرد", ShadowToast.getTextOfLatestToast());
        // One change must reach three places: the server store's strTESim, the local car table's
        // Mobile and AppState.
        assertEquals("09359990001", serverCar("861-0001").getString("strTESim"));
        assertEquals("09359990001", carColumn("Mobile", "861-0001"));
        assertEquals("09359990001", AppState.getTrackerSim());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // Renames 861-0002 to the name 861-0001 already has on the server, so the server refuses
        // the change and its message is shown.
        changeInput("CarName", "پراید", "861-0002", "پژو 405");

        assertEquals("نام وارد شده قبلا ثبت شده است", ShadowToast.getTextOfLatestToast());
        // When the server refuses, the local name stays as it was.
        assertEquals("پراید", carColumn("CarName", "861-0002"));
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        ChangeInput screen = changeInput("CarName", "پژو 405", "861-0001", "");

        assertEquals("نام دستگاه وارد شده کمتر از 4 حرف میباشد", ShadowToast.getTextOfLatestToast());
        // The server's car keeps its name after the empty input is refused.
        assertEquals("پژو 405", serverCar("861-0001").getString("strCarNum"));
        // The block filter and the length limit both hold.
        screen.inputField.setText("پژو");
        screen.inputField.append("'");
        assertEquals("پژو", screen.inputField.getText().toString());
        // Sixteen digits are cut to the first fifteen, so the length limit is 15 characters.
        screen.inputField.setText("1234567890123456");
        assertEquals("123456789012345", screen.inputField.getText().toString());
    }

    @Test
    public void rechargeQueryRenewsForYearAndMonth() throws Exception {
        Intent intent = new Intent(context, RechargeQuery.class).putExtra("From", "Maps").putExtra("Tracker", "پراید");
        RechargeQuery screen = Robolectric.buildActivity(RechargeQuery.class, intent).setup().get();
        // RechargeQuery finds the serial of the car named in the Tracker extra off the main
        // thread. The wait ends once that serial is 861-0002.
        TestSupport.waitUntil(() -> "861-0002".equals(screen.serialNumber));
        ChipGroup chips = screen.findViewById(R.id.chipGroup);
        // Each round checks the chip with the given text, presses OK and confirms the dialog. It
        // then waits until a new dialog replaces the confirmation, which marks that request as
        // finished.
        for (String chip : new String[]{"تمدید یک ساله", "تمدید یک ماهه"}) {
            for (int i = 0; i < chips.getChildCount(); i++)
                if (((Chip) chips.getChildAt(i)).getText().toString().equals(chip))
                    chips.check(chips.getChildAt(i).getId());
            screen.findViewById(R.id.btnOKRechargeQuery).performClick();
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != confirm);
        }

        // The store already holds an entry at index 0, so the year and month renewals land at 1
        // and 2.
        JSONArray recharges = server.store.getJSONArray("recharges");
        assertEquals("Year", recharges.getJSONObject(1).getString("RechargeMode"));
        assertEquals("Month", recharges.getJSONObject(2).getString("RechargeMode"));
        assertEquals("861-0002", recharges.getJSONObject(2).getString("Serial"));
        assertEquals("1", AppState.timeZoneOffset);
        assertEquals("4", AppState.lastStatus);
        assertEquals(serverCar("861-0002").getString("nLimitTime"), carColumn("ExpireTime", "861-0002"));
        // 395 days is 365 for the year plus 30 for the month, at 86400 seconds a day, added to
        // 1893456000. The local ExpireTime must equal both the server's nLimitTime and this sum.
        assertEquals(String.valueOf(1893456000L + 395 * 86400L), carColumn("ExpireTime", "861-0002"));
    }
}
