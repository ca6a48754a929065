/*
 * Drives the settings screen and the screens it opens, and checks that each choice lands in the
 * "text" shared preferences under the key other screens read. It also checks that changing the
 * password and clearing data reach both the local TrackingServer and the SQLite database.
 * Preference rows are tapped through settings(), click() and choose(), which act on real list rows
 * and dialog items and then drain the main looper, so the resulting writes finish before any
 * assert. Tests that need a server start it themselves and keep it in the server field for
 * tearDown; the other tests leave that field null.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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
import app.db.DatabaseHelper;
import app.db.FontApplier;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    /**
     * The same "text" preferences file the app writes; tests read it after each action, and one
     * test writes UserName into it directly.
     */
    private SharedPreferences prefs;
    /**
     * Stays null unless a test started a server, so tearDown stops only a server that exists.
     */
    private TrackingServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("text", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Runs every task queued on the paused main looper, so posted clicks, dialog results and
     * preference writes complete before the next step reads their effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up SettingActivity and drains the looper so the fragment transaction
     * commits. It then finds the fragment in the android.R.id.content container; the cast fails if
     * another fragment type sits there.
     */
    private SettingActivity.SettingsFragment settings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return (SettingActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private void click(SettingActivity.SettingsFragment fragment, String key) {
        // Matches adapter items to the Preference object by identity, so category rows are
        // skipped, and uses the row index as the click position. If the key is absent, no row
        // matches and nothing is clicked.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == fragment.findPreference(key))
                list.performItemClick(null, i, 0);
        idle();
    }

    /** Opens a list preference and picks its entry at index. */
    private void choose(SettingActivity.SettingsFragment fragment, String key, int index) {
        // The first tap opens the ListPreference's dialog. Picking the zero-based entry at index
        // stores that entry's value and closes the dialog; for example, index 2 of the alarm
        // interval list stores "60" in the test below.
        click(fragment, key);
        ((AlertDialog) ((ListPreference) fragment.findPreference(key)).getDialog()).getListView().performItemClick(null, index, 0);
        idle();
    }

    @Test
    public void changesSavedUnderTheKeysTheOtherScreensRead() {
        SettingActivity.SettingsFragment fragment = settings();
        // The preference keys (lst..., pchk...) differ from the storage keys AlarmServiceTimes,
        // AlarmVolume and CheckSMS, so these asserts prove the fragment maps one to the other.
        // Each getString default differs from the expected value, so a missing write fails.
        choose(fragment, "lstAlarmServiceTime", 2);
        assertEquals("60", prefs.getString("AlarmServiceTimes", "10"));
        choose(fragment, "lstAlarmVolume", 3);
        assertEquals("10", prefs.getString("AlarmVolume", "100"));
        // One tap toggles the checkbox preference; from a default of true, CheckSMS must become
        // false.
        click(fragment, "pchkCheckRecevedSMS");
        assertFalse(prefs.getBoolean("CheckSMS", true));
    }

    @Test
    public void alarmSoundChoiceSaved() {
        // Picks the custom-audio radio and opens the picker. It then answers the pending activity
        // result with a fixed content Uri, as if the user chose a file; the exit button must then
        // store that Uri.
        ManageAudioAlarm screen = Robolectric.buildActivity(ManageAudioAlarm.class).setup().get();
        screen.selectAudioRadio.performClick();
        screen.findViewById(R.id.btnMAASelect).performClick();
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        screen.findViewById(R.id.btnMAAExit).performClick();
        assertEquals(picked.toString(), prefs.getString("AlarmSelected", ""));

        // A fresh screen must restore the custom radio from the stored value. Switching to the
        // default radio then stores the raw-resource Uri built from the package name and R.raw.a5.
        screen = Robolectric.buildActivity(ManageAudioAlarm.class).setup().get();
        assertTrue(screen.selectAudioRadio.isChecked());
        screen.defaultAudioRadio.performClick();
        screen.findViewById(R.id.btnMAAExit).performClick();
        // The code's number for the default sound is R.raw.a5, so SettingActivity sees the default.
        assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.a5, prefs.getString("AlarmSelected", ""));
    }

    @Test
    public void chosenFontIsTheTypefaceFontApplierSets() {
        // Finds the DejaVuSerif radio by its label rather than its position, so reordering the
        // font list does not break the test. Pressing OK must finish the screen.
        DefaultFont screen = Robolectric.buildActivity(DefaultFont.class).setup().get();
        for (int i = 0; i < screen.fontGroup.getChildCount(); i++)
            if (((RadioButton) screen.fontGroup.getChildAt(i)).getText().toString().equals("DejaVuSerif"))
                screen.fontGroup.getChildAt(i).performClick();
        screen.okButton.performClick();
        assertTrue(screen.isFinishing());

        // A bare layout with one TextView is enough for FontApplier to walk. The shadow typeface's
        // family name reveals the asset path it was created from.
        LinearLayout root = new LinearLayout(context);
        TextView text = new TextView(context);
        root.addView(text);
        new FontApplier(context.getAssets(), context).overrideDefaultFont(root);
        assertEquals("fonts/DejaVuSerif.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
    }

    /**
     * Fills both password fields on a fresh ChangePass screen and taps OK. The toast is reset
     * first, so the wait ends only on this request's answer, whether it is success or refusal.
     */
    private ChangePass changePassword(String oldPassword, String newPassword) throws Exception {
        ChangePass screen = Robolectric.buildActivity(ChangePass.class).setup().get();
        screen.oldPassEdit.setText(oldPassword);
        screen.newPassEdit.setText(newPassword);
        ShadowToast.reset();
        screen.okButton.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        return screen;
    }

    @Test
    public void passwordChangedSoTheNewOneSignsIn() throws Exception {
        // Signs in first so the stored credentials match a server account. After the change, the
        // new password must be in the preferences, must pass DatabaseHelper's login check, and
        // must appear exactly once in the accounts table's PasswordFingerPrint column.
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(changePassword(TestSupport.PASSWORD, "newpass9").isFinishing());
        assertEquals("newpass9", prefs.getString("Password", ""));
        assertTrue(new DatabaseHelper(context).checkUserLogin(TestSupport.USER, "newpass9"));
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        assertEquals(1, db.rawQuery("SELECT * FROM " + AppState.accountsTable + " WHERE PasswordFingerPrint = 'newpass9'", null).getCount());
        db.close();

        // A fresh sign-in with the new password must give Login's success toast.
        TestSupport.signIn(TestSupport.USER, "newpass9");
        assertEquals("ورود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOldPasswordRefused() throws Exception {
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // With a wrong old password the screen stays open, and both the stored password and the
        // local login check keep the original.
        assertFalse(changePassword("wrong", "newpass9").isFinishing());
        assertEquals("رمز عبور فعلی اشتباه است", ShadowToast.getTextOfLatestToast());
        assertEquals(TestSupport.PASSWORD, prefs.getString("Password", ""));
        assertTrue(new DatabaseHelper(context).checkUserLogin(TestSupport.USER, TestSupport.PASSWORD));
    }

    @Test
    public void demoUserRefusedChangePass() {
        // Without a stored UserName the row shows the refusal toast and starts nothing. After
        // UserName is written directly, the same tap on the same fragment starts ChangePass, so
        // the check reads the preference at click time.
        SettingActivity.SettingsFragment fragment = settings();
        click(fragment, "btnChangePass");
        assertEquals("شما اجازه دسترسی به این بخش را ندارید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());

        prefs.edit().putString("UserName", TestSupport.USER).commit();
        click(fragment, "btnChangePass");
        assertEquals(ChangePass.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineMapDownloadOpened() {
        SettingActivity.SettingsFragment fragment = settings();
        click(fragment, "btnOfflineMapDownload");
        assertEquals(OfflineMapDownload.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearingDataDropsTheTrackerTables() throws Exception {
        // Creates a tracker table for serial 861-0001 holding one row; the test later expects a
        // table named tbl_861_0001 (dash turned into underscore) to be gone.
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.createDataTable("861-0001");
        helper.insertData("861-0001", "1700000000", "54.44", "36.84", "0", "5", "5", "0", "1000", "0", "0", "0", "0", "0", "");
        SettingActivity.SettingsFragment fragment = settings();
        // The clear row first asks for confirmation in an AlertDialog. The toast is reset after
        // the dialog opens, so the wait catches only the delete's toast.
        click(fragment, "btnClearDATACache");
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("عملیات حذف با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        // Counts sqlite_master tables with exactly the bound name, giving 0 or 1.
        String tables = "SELECT name FROM sqlite_master WHERE type='table' AND name = ?";
        assertEquals(0, db.rawQuery(tables, new String[]{"tbl_861_0001"}).getCount());
        // The car, accounts, widget and background-service tables must survive, and the account
        // must still sign in. The table name is passed as the assert message, so a failure names
        // the table.
        for (String kept : new String[]{AppState.carTableName, AppState.accountsTable, AppState.widgetCarsTable, AppState.backgroundServiceTable})
            assertEquals(kept, 1, db.rawQuery(tables, new String[]{kept}).getCount());
        db.close();
        assertTrue(helper.checkUserLogin(TestSupport.USER, TestSupport.PASSWORD));
    }
}
