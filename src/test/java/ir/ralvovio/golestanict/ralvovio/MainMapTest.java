/*
 * Robolectric tests of the main map screens as a signed-in user reaches them. Each test gets its
 * own TrackingServer from setUp, signs in through TestSupport, builds the activity that Login
 * started next and checks markers, drawer items, dialogs and toasts. Tests change the server's car
 * list between polls to alter what the next request returns. AppState's report flag is static
 * state that survives from test to test, so tearDown always turns it off after stopping the
 * server.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.db.AppState;
import app.db.CarMarker;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main map as Login opens it, against the tracking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class MainMapTest {
    /**
     * Prefix of the snippet on an expired tracker's marker; anExpiredTrackerStaysExpired expects
     * it on the first draw, after a refresh and on the followed marker.
     */
    private static final String EXPIRED = "این دستگاه بدلیل منقضی شدن اعتبار قابل ردیابی نیست.";
    private Context context;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new server for each test, so cars edited by one test never reach the next.
        server = TestSupport.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // Reset because setReportEnabled writes state that getReportEnabled reads statically; a
        // test that leaves it on would send the next sign-in to the offline screens.
        new AppState().setReportEnabled(false);
    }

    /** Signs in and starts the screen Login opens next, which must be the expected one. */
    private <T extends Activity> T signedIn(Class<T> expected) throws Exception {
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();
        // Login only records the activity it starts; the test asserts its class before building
        // it, so a sign-in that routes elsewhere fails here instead of later with a cast or
        // missing view.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen is already polling.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private MapsActivity mainMap() throws Exception {
        MapsActivity map = signedIn(MapsActivity.class);
        // The server holds two cars for TestSupport.USER, so two markers mean the first load has
        // been drawn.
        TestSupport.waitUntil(() -> map.carMarkers2.size() == 2);
        return map;
    }

    /** Lets the main map's countdown run out, which asks the server again, and waits for the redrawn cars. */
    private static void refresh(MapsActivity map) throws InterruptedException {
        // The redraw replaces marker objects instead of moving them, so the old first marker's
        // absence from the list marks a finished refresh.
        Marker before = map.carMarkers2.get(0);
        // Advances the main looper's clock by one refresh interval so the screen's countdown fires
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppState.getRefreshInterval()));
        TestSupport.waitUntil(() -> !map.carMarkers2.contains(before));
    }

    private static Marker car(MapsActivity map, String name) {
        // Later markers with the same title overwrite earlier ones; a missing title gives null and
        // the caller's getPosition throws.
        Map<String, Marker> byTitle = new HashMap<>();
        for (Marker marker : map.carMarkers2)
            byTitle.put(marker.getTitle(), marker);
        return byTitle.get(name);
    }

    private static void assertAt(double lat, double lon, LatLng position) {
        // The tolerance lets a coordinate parsed from a string such as "36.8500" match 36.85.
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lon, position.longitude, 1e-9);
    }

    /** Runs the drawer's slide frame by frame, as drawing does on a device (Robolectric draws no frames). */
    private static void slideDrawer(MapsActivity map) {
        // Sixty 16 ms frames give about 0.96 s of looper time, each preceded by computeScroll so
        // the drawer advances its slide.
        for (int i = 0; i < 60; i++) {
            map.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void clickOnMap(ListView logList) {
        // Taps the first log row, confirms the dialog with its positive button and idles so the
        // activity started by that click is recorded.
        shadowOf(logList).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachCarAtItsPositionAndARefreshMovesIt() throws Exception {
        MapsActivity map = mainMap();
        assertAt(36.8427, 54.4353, car(map, "پژو 405").getPosition());
        assertAt(36.83, 54.47, car(map, "پراید").getPosition());

        // Moving only the first car on the server shows that the refresh rereads positions and
        // leaves the second car where it was.
        server.cars(TestSupport.USER).getJSONObject(0).put("dbLat", "36.8500").put("dbLon", "54.4400");
        refresh(map);
        assertAt(36.85, 54.44, car(map, "پژو 405").getPosition());
        assertAt(36.83, 54.47, car(map, "پراید").getPosition());
    }

    @Test
    public void closingTheMainMapKeepsTheSignInTimeThatUserDetailsShows() throws Exception {
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();
        // The whole lifecycle down to destroy runs before UserDetails is built, so the sign-in
        // reply must outlive the map.
        Robolectric.buildActivity(MapsActivity.class, shadowOf(login).getNextStartedActivity()).setup().pause().stop().destroy();

        // Built with no intent, so the shown time can only come from AppState.
        UserDetails details = Robolectric.buildActivity(UserDetails.class).setup().get();
        assertTrue(AppState.getLastCommandReply().startsWith("14"));
        assertEquals(AppState.getLastCommandReply(), details.lastLoginView.getText().toString());
    }

    @Test
    public void pickingACarFollowsItAndFillsItsInfo() throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "گرگان، خیابان شهدا");
        // FedGeocoder, installed by the class's Config, answers reverse geocoding with this list,
        // which ends up in the marker's address line.
        FedGeocoder.addresses = Collections.singletonList(address);
        MapsActivity map = mainMap();

        MapsActivity.deviceSpinner.setSelection(map.findIndex("پراید"));
        // The snippet gets its address after the marker exists, so the wait is on the address text
        // and not just on endMarker.
        TestSupport.waitUntil(() -> map.endMarker != null && map.endMarker.getSnippet().contains("آدرس:"));
        assertEquals("پراید", map.endMarker.getTitle());
        assertAt(36.83, 54.47, map.endMarker.getPosition());
        // The camera target equals the car's position, showing that picking a car also follows it.
        assertAt(36.83, 54.47, map.map.getCameraPosition().target);
        String info = map.endMarker.getSnippet();
        assertTrue(info, info.contains("سرعت: 0 کیلومتردرساعت\nکارکرد: 88 کیلومتر"));
        assertTrue(info, info.contains("آدرس: گرگان، خیابان شهدا"));
    }

    @Test
    public void fabOpensUserMarkersWithTheCarNames() throws Exception {
        MapsActivity map = mainMap();
        map.findViewById(R.id.fbUserMarkers).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        // The fab must start UserMarkers carrying every car name, and that screen must open from
        // this intent.
        assertEquals(UserMarkers.class.getName(), next.getComponent().getClassName());
        assertTrue(Arrays.asList(next.getStringArrayExtra("CarName")).contains("پراید"));
        assertTrue(Robolectric.buildActivity(UserMarkers.class, next).setup().get().getWindow().getDecorView().isShown());
    }

    @Test
    public void drawerOpensLogAlarmsWhichOpensAnAlarmOnTheMap() throws Exception {
        MapsActivity map = mainMap();
        // One refresh lets the map's countdown-driven poll run before the log is opened, which is
        // expected to hold two alarms.
        refresh(map);
        ListView drawer = map.findViewById(R.id.left_drawer);
        // The drawer item is found by its text, so reordering the drawer does not break the test.
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemAtPosition(i).toString().contains("جزئیات پیام ها"))
                shadowOf(drawer).performItemClick(i);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(LogAlarms.class.getName(), next.getComponent().getClassName());
        LogAlarms log = Robolectric.buildActivity(LogAlarms.class, next).setup().get();
        ListView logList = log.findViewById(R.id.lstLogDataList);
        assertEquals(2, logList.getCount());

        clickOnMap(logList);
        Intent online = shadowOf(log).getNextStartedActivity();
        assertEquals(MapsLocationActivity.class.getName(), online.getComponent().getClassName());
        MapsLocationActivity location = Robolectric.buildActivity(MapsLocationActivity.class, online).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertAt(36.83, 54.47, location.marker.getPosition());

        // With no active network, the same click on the same row must open the offline location
        // screen instead.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickOnMap(logList);
        assertEquals(OfflineMapLocation.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineMainMapShowsTheCarsOfTheLocalTables() throws Exception {
        // The first sign-in runs while online and fills the local tables that the offline main map
        // reads once the network is removed.
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The mapsforge graphic factory must exist before OfflineMapMain builds its map view.
        AndroidGraphicFactory.createInstance(RuntimeEnvironment.getApplication());
        OfflineMapMain map = signedIn(OfflineMapMain.class);
        assertTrue(AppState.getReportEnabled());
        TestSupport.waitUntil(() -> map.carMarkers != null && map.carMarkers.size() == 2);
        Map<String, CarMarker> byTitle = new HashMap<>();
        for (CarMarker marker : map.carMarkers)
            byTitle.put(marker.title, marker);
        assertEquals(36.8427, byTitle.get("پژو 405").getLatLong().latitude, 1e-9);
        assertEquals(54.47, byTitle.get("پراید").getLatLong().longitude, 1e-9);
    }

    @Test
    public void anExpiredTrackerStaysExpired() throws Exception {
        // Giving the second car an nLimitTime makes it expired; the assertions check that neither
        // a refresh nor following the car brings its real position back.
        server.cars(TestSupport.USER).getJSONObject(1).put("nLimitTime", "1700000000");
        MapsActivity map = mainMap();
        assertAt(0, 0, car(map, "پراید").getPosition());
        assertTrue(car(map, "پراید").getSnippet().startsWith(EXPIRED));

        refresh(map);
        assertAt(0, 0, car(map, "پراید").getPosition());
        assertTrue(car(map, "پراید").getSnippet().startsWith(EXPIRED));
        MapsActivity.deviceSpinner.setSelection(map.findIndex("پراید"));
        TestSupport.waitUntil(() -> map.endMarker != null);
        assertAt(0, 0, map.endMarker.getPosition());
        assertTrue(map.endMarker.getSnippet().startsWith(EXPIRED));
    }

    @Test
    public void userMarkersStandOnceAfterEachReturnAndGoWhenTheSettingIsOff() throws Exception {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        // One saved marker for the user; the pause and resume pairs below must not add copies of
        // it.
        db.execSQL("INSERT INTO " + AppState.markersTable + " (Lat, Lon, Username, Address, Title, Description) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"36.84", "54.44", TestSupport.USER, "گرگان", "خانه", "پارکینگ"});
        db.close();
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        MapsActivity map = controller.get();
        // Two return trips still leave one marker, so each resume replaces earlier user markers
        // instead of adding to them.
        controller.pause().resume().pause().resume();
        assertEquals(1, map.markers2.size());
        assertEquals("خانه", map.markers2.get(0).getTitle());

        // commit writes at once, so the following resume already reads the setting as off.
        context.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putBoolean("UserMarkers", false).commit();
        controller.pause().resume();
        assertTrue(map.markers2.isEmpty());
    }

    @Test
    public void fullScreenKeepsItsExitIconOnceTheDrawerCloses() throws Exception {
        MapsActivity map = mainMap();
        // The drawer is opened and slid fully before the item is clicked, then slid again, because
        // Robolectric draws no frames to move it.
        map.drawerLayout.openDrawer(Gravity.END);
        slideDrawer(map);
        ListView drawer = map.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemAtPosition(i).toString().contains("تمام صفحه"))
                shadowOf(drawer).performItemClick(i);
        slideDrawer(map);
        assertFalse(map.drawerLayout.isDrawerOpen(Gravity.END));
        assertEquals(View.VISIBLE, map.exitFullScreenIcon.getVisibility());

        map.exitFullScreenIcon.performClick();
        assertFalse(map.fullScreen);
        assertEquals(View.GONE, map.exitFullScreenIcon.getVisibility());
    }

    @Test
    public void aFailedTrackerRequestShowsTheConnectionError() throws Exception {
        MapsActivity map = mainMap();
        // The cars are loaded first; stopping the server now makes only the request for the picked
        // car fail.
        server.stop();
        MapsActivity.deviceSpinner.setSelection(map.findIndex("پراید"));
        TestSupport.waitUntil(() -> "خطای اتصال به اینترنت".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("خطای اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
        // The failure shows a toast and keeps the map open instead of finishing it.
        assertFalse(map.isFinishing());
    }
}
