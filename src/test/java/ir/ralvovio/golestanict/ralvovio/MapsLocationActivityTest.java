/*
 * Opens MapsLocationActivity directly with the extras that an alarm row gives it, then checks its
 * single marker. The position is parsed from the googleLink text and the title comes from
 * AppState.lastSerial. The snippet is built from the extras plus a geocoded address. The default
 * time zone is set to Asia/Tehran before each test and restored afterwards so that the local time
 * in the snippet is fixed, and FedGeocoder's static address list decides the address line.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import app.db.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class MapsLocationActivityTest {
    /**
     * Saved when the test object is built, so restoreZone can put back the JVM-wide default that
     * inTehran changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void inTehran() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        // lastSerial is shown as the tracker name in the marker's title.
        AppState.lastSerial = "پژو 405";
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the screen with the extras LogAlarms gives it; the report is 2024-03-20 12:00 UTC. */
    private MapsLocationActivity open(String googleLink) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MapsLocationActivity.class)
                .putExtra("googleLink", googleLink).putExtra("Date", "1710936000").putExtra("From", "activity")
                .putExtra("UserName", "reza").putExtra("Mileage", "125400").putExtra("Extra", "خروج از محدوده");
        MapsLocationActivity activity = Robolectric.buildActivity(MapsLocationActivity.class, intent).setup().get();
        // Drains the main looper so that work posted during setup has run before the marker is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheAlarmAtTheLinksPositionWithItsPersianDateAndAddress() throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "گرگان، خیابان ولیعصر");
        FedGeocoder.addresses = Collections.singletonList(address);

        // The coordinates after q= are read as latitude, then longitude.
        MapsLocationActivity activity = open("http://maps.google.com/maps?q=36.8412,54.4321");

        assertEquals(36.8412, activity.marker.getPosition().latitude, 1e-9);
        assertEquals(54.4321, activity.marker.getPosition().longitude, 1e-9);
        assertEquals("ردیاب پژو 405", activity.marker.getTitle());
        String snippet = activity.marker.getSnippet();
        // 1710936000 is 12:00 UTC; Tehran is UTC+3:30, so the time shows as 15:30, on 1403-01-01
        // in the Persian calendar.
        assertTrue(snippet, snippet.contains("نام کاربری: reza\nپیام: خروج از محدوده\nزمان: 1403-01-01 (15:30)\n"));
        // Mileage 125400 shows as 125 km, whole thousands only; the longitude line comes before
        // the latitude line.
        assertTrue(snippet, snippet.contains("کارکرد: 125 کیلومتر\nطول جغرافیایی: 54.4321\nعرض جغرافیایی: 36.8412"));
        // The address is filled in after the rest of the snippet, so the test waits for it.
        TestSupport.waitUntil(() -> activity.marker.getSnippet().contains("آدرس: گرگان، خیابان ولیعصر\n"));
        assertTrue(activity.marker.getSnippet(), activity.marker.getSnippet().contains("آدرس: گرگان، خیابان ولیعصر\n"));
        assertTrue(activity.marker.isInfoWindowShown());
    }

    @Test
    public void aLinkWithoutCoordinatesLeavesTheMarkerAtZeroAndTheAddressAsAnError() throws Exception {
        FedGeocoder.addresses = Collections.emptyList();

        // The link holds no numbers, so the marker stays at 0,0; with no address found, the
        // address line shows the error text.
        MapsLocationActivity activity = open("موقعیت نامعتبر");

        assertEquals(0.0, activity.marker.getPosition().latitude, 0);
        assertEquals(0.0, activity.marker.getPosition().longitude, 0);
        assertTrue(activity.marker.getSnippet().startsWith("نام کاربری: reza\n"));
        TestSupport.waitUntil(() -> activity.marker.getSnippet().contains("آدرس: خطا...\n"));
        assertTrue(activity.marker.getSnippet(), activity.marker.getSnippet().contains("آدرس: خطا...\n"));
    }
}
