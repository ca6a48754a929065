/*
 * Exercises the sign-in screen under Robolectric against a TrackingServer that setUp starts and
 * tearDown stops, so each test signs in against a fresh server. Most tests go through
 * TestSupport.signIn. They then read the latest toast, the activity Login started, the SQLite
 * tables named by AppState and the "text" shared preferences to see what the sign-in left behind.
 * Offline cases set the active network to null so that Login checks its local accounts table
 * instead, and the fingerprint case drives ShadowBiometricPrompt.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.db.AppState;
import app.db.DatabaseHelper;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
        // The report flag is read through a static getter, so without this reset a value set by an
        // offline sign-in would carry into the next test.
        new AppState().setReportEnabled(false);
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so a second call on the
     * same Login gives the following start or null.
     */
    private static String nextScreen(Login login) {
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInStoresCarsAndPrefs() throws Exception {
        // A second, unrelated account is stored first, so the phone check below can show that the
        // sign-in writes only to its own row.
        new DatabaseHelper(context).saveUser("ali", "secret", "09120000000", true);
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();

        assertEquals("ورود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertEquals(MapsActivity.class.getName(), nextScreen(login));
        assertFalse(AppState.getReportEnabled());
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        // Ordered by Serial so that the first row is 861-0001 whatever order the cars were
        // inserted in.
        Cursor cars = db.rawQuery("SELECT Serial,CarName,Mobile,UserName,DefaultServer FROM " + AppState.carTableName + " ORDER BY Serial", null);
        assertEquals(2, cars.getCount());
        cars.moveToFirst();
        assertEquals("861-0001", cars.getString(0));
        assertEquals("پژو 405", cars.getString(1));
        assertEquals("09351110001", cars.getString(2));
        assertEquals("reza", cars.getString(3));
        assertEquals("127.0.0.1", cars.getString(4));
        cars.close();
        SharedPreferences prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        assertEquals("reza", prefs.getString("UserName", "demo"));
        assertEquals("pass123", prefs.getString("Password", "demo"));
        assertEquals(1, prefs.getInt("LogginCount", 0));
        // Both serials of the account, comma-joined with 861-0001 first.
        assertEquals("861-0001,861-0002", prefs.getString("LastSerials", ""));
        assertEquals("127.0.0.1", prefs.getString("DefulatDefaultServer", ""));
        assertEquals("reza", AppState.getCarSearchFilter());
        assertEquals(500000, AppState.retryCount);
        assertEquals("2", AppState.timeZoneOffset);
        assertTrue(new DatabaseHelper(context).checkUserLogin("reza", "pass123"));
        // The signed-in user's phone is stored on its own account only.
        Cursor phones = db.rawQuery("SELECT UserName,OwnerTelAccount FROM " + AppState.accountsTable + " ORDER BY UserName", null);
        phones.moveToFirst();
        assertEquals("ali 09120000000", phones.getString(0) + " " + phones.getString(1));
        phones.moveToNext();
        assertEquals("reza 09111234567", phones.getString(0) + " " + phones.getString(1));
        phones.close();

        // A second sign-in updates the same cars instead of adding rows; another "DefaultMap" opens the offline map.
        prefs.edit().putString("DefaultMap", "Offline").commit();
        // The commit above writes the preference synchronously, so this second sign-in already
        // reads Offline and starts OfflineMapMain instead of MapsActivity.
        assertEquals(OfflineMapMain.class.getName(), nextScreen(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get()));
        Cursor again = db.rawQuery("SELECT Serial FROM " + AppState.carTableName, null);
        assertEquals(2, again.getCount());
        again.close();
        db.close();
        // LogginCount counts successful sign-ins: 1 after the first one above, 2 after this one.
        assertEquals(2, prefs.getInt("LogginCount", 0));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        // The server rejects this password; Login shows the server's error text and stores no
        // UserName.
        TestSupport.signIn(TestSupport.USER, "wrong");

        assertEquals("بروز خطا: Error Athentication", ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("text", Context.MODE_PRIVATE).contains("UserName"));
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        // An empty password is refused with the fill-in-both-fields toast, and no car reaches the
        // car table, so serial 861-0001 is absent.
        TestSupport.signIn(TestSupport.USER, "");

        assertEquals("نام کاربری و رمز عبور را وارد نمایید", ShadowToast.getTextOfLatestToast());
        assertFalse(new DatabaseHelper(context).checkSerialExists("861-0001"));
    }

    @Test
    public void withoutNetworkSignsInFromAccountsTable() throws Exception {
        // Stores the account locally with the password the server accepts; with no network, this
        // row is the only thing Login can check against.
        new DatabaseHelper(context).saveUser("reza", "pass123", "", true);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null is what sends Login down its offline path here.
        shadowOf(manager).setActiveNetworkInfo(null);

        // The password "bad" does not match the local row, so the wrong-credentials toast appears.
        TestSupport.signIn(TestSupport.USER, "bad");
        assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());

        // An offline success opens OfflineMapMain even though DefaultMap was never set, and it
        // turns the report flag on.
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();
        assertEquals("ورود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertEquals("reza", context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("UserName", "demo"));
        assertEquals(OfflineMapMain.class.getName(), nextScreen(login));
        assertTrue(AppState.getReportEnabled());
    }

    @Test
    public void signUpLinkOpensRegisterFromTheLoginScreen() {
        // The activity is built directly, so no sign-in has happened; the Register intent opened
        // from here carries no From extra.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.signUpLink.performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("From"));
    }

    @Test
    public void fingerprintSignsInAsTheAccountChosenInSettings() throws Exception {
        // A first password sign-in fills the car table and sets LogginCount to 1; the fingerprint
        // sign-in later makes it 2.
        assertEquals(MapsActivity.class.getName(), nextScreen(TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get()));
        SharedPreferences prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
        // FingerPrintUserName selects the account that a fingerprint sign-in logs in as.
        prefs.edit().putString("FingerPrintUserName", TestSupport.USER).commit();
        ((ShadowFingerprintManager) Shadow.extract(context.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // A restart: no one is signed in yet.
        new AppState().setCarSearchFilter("demo");

        // With hardware reported as detected, the fresh Login opens a biometric session during
        // setup, which the shadow can then fail or pass.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A failed attempt starts no activity and leaves Login open, so the user can try again.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // Clearing the toasts lets the wait below detect this attempt's success toast rather than
        // the one left from the first sign-in.
        ShadowToast.reset();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("ورود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertEquals(MapsActivity.class.getName(), nextScreen(login));
        // The filter was set to demo above; the fingerprint success sets it back to reza, the
        // FingerPrintUserName account.
        assertEquals("reza", AppState.getCarSearchFilter());
        assertEquals(2, prefs.getInt("LogginCount", 0));
    }
}
