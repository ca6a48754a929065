/*
 * Drives the car service reminder screens under Robolectric and reads the results straight from
 * the car services table. setUp stores one car row with serial 861-0001 and mileage 125300. Each
 * test opens CarServiceSelect, either with an intent built by select or through the
 * CarServicesOption menu. It then types into the fields, presses OK and checks the saved row
 * through row. Opening the screen again with the same intent checks that saved values come back
 * into the form, and tearDown restores the default time zone that the insurance test changes.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import app.db.AppState;
import app.db.PersianDate;
import ir.smartlab.persiandatepicker.PersianDatePicker;
import persiancalendar.ConfigHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarServicesTest {
    private static final String CAR = "پژو 405";
    private static final String SERIAL = "861-0001";
    private Context context;
    private SQLiteDatabase db;
    /**
     * Default time zone captured in setUp and put back in tearDown, so a zone set by one test does
     * not carry into later ones.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        zone = TimeZone.getDefault();
        // Opened by the app's database name, so the test reads and writes the same tables the
        // screens use.
        db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO " + AppState.carTableName + " (Serial,CarName,Mileage,UserName) VALUES (?,?,?,?)",
                new Object[]{SERIAL, CAR, "125300", "reza"});
    }

    @After
    public void tearDown() {
        db.close();
        TimeZone.setDefault(zone);
    }

    /**
     * From names the service by the prefix its columns use (EngineOil, Insuarnce, Services).
     * FromMA picks the mode, which is Mileage, Time or EngineOn in these tests.
     */
    private Intent select(String from, String mode) {
        return new Intent(context, CarServiceSelect.class).putExtra("CarName", CAR).putExtra("Mileage", "125300")
                .putExtra("Serial", SERIAL).putExtra("UserName", "reza").putExtra("FromMA", mode).putExtra("From", from);
    }

    /**
     * Returns the named columns of the first car services row for SERIAL as strings, and fails if
     * no row exists. Column names are joined into the SQL, while the serial is a bound argument.
     */
    private String[] row(String... columns) {
        Cursor c = db.rawQuery("SELECT " + String.join(",", columns) + " FROM " + AppState.carServicesTable + " WHERE Serial=?", new String[]{SERIAL});
        assertTrue(c.moveToFirst());
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            values[i] = c.getString(i);
        c.close();
        return values;
    }

    @Test
    public void engineOilByMileageIsSavedAndPrefilledOnReopening() {
        Intent options = new Intent(context, CarServicesOption.class)
                .putExtra("CarName", new String[]{CAR}).putExtra("SelectedItem", CAR);
        CarServicesOption option = Robolectric.buildActivity(CarServicesOption.class, options).setup().get();
        option.findViewById(R.id.ivEngineOil).performClick();
        // The first item of the service's dialog is the one that leads to Mileage mode, as the
        // next assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent next = shadowOf(option).getNextStartedActivity();
        assertEquals("Mileage", next.getStringExtra("FromMA"));

        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, next).setup().get();
        // The car's stored mileage of 125300 is shown as 125.
        assertEquals("125", screen.currentMileageView.getText().toString());
        screen.mileageInput.setText("5000");
        screen.findViewById(R.id.btnCSS_OK).performClick();
        assertTrue(screen.isFinishing());
        // EngineOil 1 marks the reminder on, and the next mileage is the shown 125 plus the typed
        // 5000, giving 5125.
        assertEquals("[1, 125, 5125]", java.util.Arrays.toString(row("EngineOil", "EngineOilCurrent", "EngineOilDistance")));

        // Built from the same intent, so the typed interval and the next mileage must be refilled
        // from the stored row.
        CarServiceSelect again = Robolectric.buildActivity(CarServiceSelect.class, next).setup().get();
        assertEquals("5000", again.mileageInput.getText().toString());
        assertEquals("5125", again.nextMileageView.getText().toString());
    }

    @Test
    public void reopenedNinetyDayEngineOilReminderShowsItsIntervalAndDueDate() {
        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, select("EngineOil", "Time")).setup().get();
        screen.durationInput.setText("90");
        screen.findViewById(R.id.btnCSS_OK).performClick();
        // Captured before reopening, so the row after the second OK can be compared with it.
        String[] saved = row("EngineOil", "EngineOilCurrentTime", "EngineOilTimeDistance");

        CarServiceSelect again = Robolectric.buildActivity(CarServiceSelect.class, select("EngineOil", "Time")).setup().get();
        assertEquals("90", again.durationInput.getText().toString());
        assertEquals(screen.endDateView.getText().toString(), again.endDateView.getText().toString());
        // OK on the unchanged form keeps the reminder as it was.
        again.findViewById(R.id.btnCSS_OK).performClick();
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(row("EngineOil", "EngineOilCurrentTime", "EngineOilTimeDistance")));
    }

    @Test
    public void aNewDurationCountsFromTheStoredStartOfTheOilReminder() {
        // A start ten days back, in seconds since the epoch, with a due date 90 days after it.
        long start = System.currentTimeMillis() / 1000 - 10 * 86400;
        db.execSQL("INSERT INTO " + AppState.carServicesTable + " (UserName,Serial,CarName,EngineOil,EngineOilCurrentTime,EngineOilTimeDistance) VALUES ('reza',?,?,'1',?,?)",
                new Object[]{SERIAL, CAR, String.valueOf(start), String.valueOf(start + 90 * 86400)});
        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, select("EngineOil", "Time")).setup().get();
        screen.durationInput.setText("30");
        screen.findViewById(R.id.btnCSS_OK).performClick();

        // The due date must be start + 30 days (2592000 s) and not now + 30 days, so the stored
        // start is kept while only the duration changes.
        assertEquals("[" + start + ", " + (start + 30 * 86400) + "]", java.util.Arrays.toString(row("EngineOilCurrentTime", "EngineOilTimeDistance")));
    }

    @Test
    public void insuranceByPickedDateIsSavedWithItsDueDate() {
        // Fixing the zone makes the picked day map to a known local date, and Calendar.getInstance
        // below reads the result in the same default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, select("Insuarnce", "Time")).setup().get();
        screen.startDateView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sets 1403/01/01 on the dialog's date picker before confirming it.
        ConfigHolder nowruz = new ConfigHolder();
        nowruz.setDate(1403, 1, 1);
        ((PersianDatePicker) dialog.findViewById(R.id.pDatePicker1)).setDisplayPersianDate(nowruz);
        dialog.findViewById(R.id.btnPersianDatePickerOK).performClick();
        assertEquals("1403/01/01", screen.startDateView.getText().toString());
        screen.durationInput.setText("10");
        screen.findViewById(R.id.btnCSS_OK).performClick();

        String[] saved = row("Insuarnce", "InsuarnceCurrent", "InsuarnceDistance");
        assertEquals("1", saved[0]);
        // The start is the picked day itself (2024-03-20), whatever the time of day.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(Long.parseLong(saved[1]) * 1000);
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
        assertEquals(20, start.get(Calendar.DAY_OF_MONTH));
        // The duration counts in years of 31557600 s (365.25 days), so 10 gives a due time of
        // start + 315576000.
        assertEquals(Long.parseLong(saved[1]) + 10 * 31557600L, Long.parseLong(saved[2]));
    }

    @Test
    public void emptyHoursDisableTheServicesReminder() {
        // Services is on with 250 hours, and engine oil holds a different 40, so the prefill below
        // shows which column was read.
        db.execSQL("INSERT INTO " + AppState.carServicesTable + " (UserName,Serial,CarName,Services,ServicesTimeDistanceEngineOn,EngineOilTimeDistanceEngineOn) VALUES ('reza',?,?,'1','250','40')",
                new Object[]{SERIAL, CAR});
        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, select("Services", "EngineOn")).setup().get();
        // Prefilled from the Services column, not from the engine oil's.
        assertEquals("250", screen.hoursInput.getText().toString());
        // Clearing the hours and pressing OK turns the reminder off: Services becomes 0, a toast
        // reports it and the screen closes.
        screen.hoursInput.setText("");
        screen.findViewById(R.id.btnCSS_OK).performClick();

        assertEquals("ثبت هشدار سرویس های منظم غیرفعال شد ", ShadowToast.getTextOfLatestToast());
        assertEquals("0", row("Services")[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void servicesByEngineHoursKeepTheTypedHoursAndEmptyHoursAddNoReminder() {
        // With no stored row and nothing typed, OK must not insert any row.
        CarServiceSelect empty = Robolectric.buildActivity(CarServiceSelect.class, select("Services", "EngineOn")).setup().get();
        empty.findViewById(R.id.btnCSS_OK).performClick();
        Cursor none = db.rawQuery("SELECT * FROM " + AppState.carServicesTable, null);
        assertEquals(0, none.getCount());
        none.close();

        CarServiceSelect screen = Robolectric.buildActivity(CarServiceSelect.class, select("Services", "EngineOn")).setup().get();
        screen.hoursInput.setText("300");
        screen.findViewById(R.id.btnCSS_OK).performClick();
        // The typed hours are stored unchanged, and Services is set to 1.
        assertEquals("[1, 300]", java.util.Arrays.toString(row("Services", "ServicesTimeDistanceEngineOn")));
    }

    @Test
    public void persianDateOfKnownDays() {
        // Months are 1-based. The cases cover both sides of two Persian new years, including
        // 1403-12-30, the last day of a leap year, plus a day in 2000.
        int[][] days = {{2024, 3, 19}, {2024, 3, 20}, {2025, 3, 20}, {2025, 3, 21}, {2023, 9, 23}, {2000, 1, 1}};
        String[] expected = {"1402-12-29", "1403-01-01", "1403-12-30", "1404-01-01", "1402-07-01", "1378-10-11"};
        PersianDate date = new PersianDate();
        for (int i = 0; i < days.length; i++) {
            date.setGregorianDate(days[i][0], days[i][1], days[i][2]);
            assertEquals(expected[i], date.toString());
        }
    }
}
