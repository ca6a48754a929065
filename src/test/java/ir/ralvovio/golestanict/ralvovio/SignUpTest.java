/*
 * Drives the Register screen against a TrackingServer that is started before every test and
 * stopped after it. The tests check that a fresh sign-up, or a tracker added by a signed-in user,
 * becomes an account and car that the server and Login accept. Server-side effects are read from
 * server.store, and the SMS sent from the device is read through the shadow SmsManager.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import app.db.AppState;
import app.db.DatabaseHelper;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Context context;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns an empty string rather than null when no dialog has been shown yet, so waits that
     * compare titles can poll safely before any dialog exists.
     */
    private static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Register opened from the login screen, on the first server, with the form filled in. */
    private Register signUpForm(String serial) {
        // Building Register without extras takes the path from the login screen, and the radio
        // click selects the first server. The serial sets the tracker model: 861-... receives a
        // set-up SMS, while 866-... in the last test receives none.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.soroushRadio.performClick();
        register.userNameView.setText("sara");
        register.passwordView.setText("sara1234");
        register.carNameView.setText("سمند");
        register.serialView.setText(serial);
        register.mobileView.setText("09351110003");
        register.ownerMobileView.setText("09121234567");
        return register;
    }

    /**
     * The messages the server was asked to send through its gateway, in order; index 0 is the
     * first.
     */
    private JSONArray gatewaySms() {
        return server.store.optJSONArray("gatewaySms");
    }

    @Test
    public void signUpCreatesUserThatLoginAccepts() throws Exception {
        signUpForm("861-0003").okButton.performClick();
        // A recorded gateway SMS marks the end of sign-up. It must go to the owner's mobile and
        // contain the password. The device SMS goes to the tracker's own number and carries the
        // owner's number in +98 form: 09121234567 becomes +989121234567.
        TestSupport.waitUntil(() -> gatewaySms().length() > 0);

        assertEquals("ثبت نام با موفقیت انجام شد", latestTitle());
        JSONObject sms = gatewaySms().getJSONObject(0);
        assertEquals("09121234567", sms.getString("to"));
        assertTrue(sms.getString("text").contains("sara1234"));
        ShadowSmsManager.TextSmsParams setUp = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("09351110003", setUp.getDestinationAddress());
        assertEquals("#710#+989121234567#0000##", setUp.getText());

        TestSupport.signIn("sara", "sara1234");
        assertEquals("ورود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(context).checkSerialExists("861-0003"));
    }

    @Test
    public void signedInUserAddsTrackerForNewSubUser() throws Exception {
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // The "From" extra set to MapsActivity opens Register as a signed-in user adding a
        // tracker. The form is filled only after the user spinner's adapter exists.
        Register register = Robolectric.buildActivity(Register.class,
                new Intent(context, Register.class).putExtra("From", "MapsActivity")).setup().get();
        TestSupport.waitUntil(() -> register.userSpinner.getAdapter() != null);
        register.userNameView.setText("ali1");
        register.passwordView.setText("ali12345");
        register.serialView.setText("861-0004");
        register.okButton.performClick();
        // Completion is detected by AppState.lastDistance reaching "9". The test then checks
        // AppState.lastVoltage, and on the server the new sub-user's Admin field and the serial of
        // its first car.
        TestSupport.waitUntil(() -> AppState.lastDistance.equals("9"));

        assertEquals("ثبت نام با موفقیت انجام شد", latestTitle());
        assertEquals("2", AppState.lastVoltage);
        assertEquals("reza", server.userNamed("ali1").getString("Admin"));
        assertEquals("861-0004", server.cars("ali1").getJSONObject(0).getString("strTEID"));
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        // setUp has already stored the real port, so overwriting it with port 1 makes the request
        // fail and brings up the connection-error dialog title.
        context.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putString("ServerPort", "1").commit();
        signUpForm("861-0003").okButton.performClick();
        TestSupport.waitUntil(() -> latestTitle().equals("خطای اتصال"));

        assertEquals("خطای اتصال", latestTitle());
    }

    @Test
    public void trackerOfOtherModelGetsNoSetUpSms() throws Exception {
        // Clears any earlier sent message first, so a null afterwards shows that this sign-up sent
        // no set-up SMS.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        signUpForm("866-0001").okButton.performClick();
        TestSupport.waitUntil(() -> gatewaySms().length() > 0);

        assertEquals("ثبت نام با موفقیت انجام شد", latestTitle());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
