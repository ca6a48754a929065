/*
 * Robolectric tests of the offline map screens built on mapsforge. setUp starts a TrackingServer,
 * signs in and fixes the path of the map file; putMap writes MapFileWriter's bytes there for tests
 * that need a map without downloading one. openHistory fills a car's local table and puts a cursor
 * over it in AppState before building the history screen, and the tests then check rendered
 * pixels, marker layers, playback timing and the exported workbook. tearDown stops the server and
 * turns the static report flag off.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import trackingserver.MapFileWriter;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    /**
     * Three latitude, longitude pairs; openHistory stores each as one row of the car's table.
     */
    private static final double[][] TRACK = {{36.8401, 54.4301}, {36.8412, 54.4330}, {36.8427, 54.4353}};
    private Context context;
    private TrackingServer server;
    private File map;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        // The path the download test inspects afterwards and that putMap fills.
        map = new File(context.getFilesDir(), "IranAvl/iran.map");
    }

    @After
    public void tearDown() {
        server.stop();
        new AppState().setReportEnabled(false);
    }

    private void putMap() throws Exception {
        // mkdirs creates the folder the file lives in, which a fresh app files directory lacks.
        map.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(map)) {
            out.write(MapFileWriter.mapFile());
        }
    }

    @Test
    public void downloadStoresMapThatMapFileOpens() throws Exception {
        OfflineMapDownload download = Robolectric.buildActivity(OfflineMapDownload.class).setup().get();
        // The download screen finishes itself once the map is stored, so finishing marks success.
        TestSupport.waitUntil(download::isFinishing);

        MapFile mapFile = new MapFile(map);
        assertTrue(mapFile.boundingBox().contains(new LatLong(36.8427, 54.4353)));
        // The zoom-14 tile that holds the tracked position; ways read from it show the stored file
        // carries real map data for that area.
        Tile tile = new Tile(MercatorProjection.longitudeToTileX(54.4353, (byte) 14),
                MercatorProjection.latitudeToTileY(36.8427, (byte) 14), (byte) 14, 256);
        assertFalse(mapFile.readMapData(tile).ways.isEmpty());
        mapFile.close();
    }

    @Test
    public void failedDownloadIsReportedAndLeavesNoMap() throws Exception {
        // With the server stopped the download must fail, show a status starting with the error
        // text and stay open.
        server.stop();
        OfflineMapDownload download = Robolectric.buildActivity(OfflineMapDownload.class).setup().get();
        TestSupport.waitUntil(() -> download.statusText.getText().toString().startsWith("خطا"));

        assertFalse(download.isFinishing());
        // A failed download must not leave a partial file that a screen would try to open.
        assertFalse(map.exists());
        // A new server is started so tearDown's stop acts on a running one.
        server = TestSupport.startServer(context);
    }

    /** The colour that the window shows at a map position, dy pixels higher. */
    private static int pixelAt(OfflineMapMain main, Bitmap shot, LatLong position, int dy) {
        // toPixels is relative to the map view, so the view's offset in the window is added; dy
        // then moves the sample point up.
        Point point = main.mapView.getMapViewProjection().toPixels(position);
        int[] mapAt = new int[2];
        main.mapView.getLocationInWindow(mapAt);
        return shot.getPixel(mapAt[0] + (int) point.x, mapAt[1] + (int) point.y - dy);
    }

    /**
     * Draws the window into a bitmap and tells whether a road of the map file and a car stand out
     * from the empty land beside them. The map view shows the frame that its layer manager finished
     * before the draw, so a screen that is drawn again shows what the map holds now.
     */
    private static boolean showsRoadAndCar(OfflineMapMain main) {
        View decor = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The land colour is sampled at a point between the road and the car, and both must differ
        // from it.
        int land = pixelAt(main, shot, new LatLong(36.825, 54.455), 0);
        // The car is sampled half its icon's height above its position, so the pixel falls inside
        // an icon that stands above its point.
        int carMiddle = main.carMarkers.get(0).getBitmap().getHeight() / 2;
        return pixelAt(main, shot, new LatLong(36.82, 54.44), 0) != land
                && pixelAt(main, shot, new LatLong(36.83, 54.47), carMiddle) != land;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainMapDrawsRoadsAndCarsAsItOpensAndAfterRefresh() throws Exception {
        putMap();
        // With DefaultMap set to Offline, the next sign-in opens OfflineMapMain instead of the
        // online map.
        context.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putString("DefaultMap", "Offline").commit();
        Login login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD).get();
        OfflineMapMain main = Robolectric.buildActivity(OfflineMapMain.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Drawing is checked inside the wait because tiles render after the markers arrive.
        TestSupport.waitUntil(() -> main.carMarkers != null && main.carMarkers.size() == 2 && showsRoadAndCar(main));
        assertTrue(showsRoadAndCar(main));

        CarMarker before = main.carMarkers.get(0);
        // One refresh interval on the looper clock triggers a reload; new marker objects and a
        // second successful render show the refreshed screen was drawn again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppState.getRefreshInterval()));
        TestSupport.waitUntil(() -> !main.carMarkers.contains(before) && main.carMarkers.size() == 2 && showsRoadAndCar(main));
        assertFalse(main.carMarkers.contains(before));
        assertTrue(showsRoadAndCar(main));
    }

    @Test
    public void locationCentresOnAlarmPositionWithMarker() throws Exception {
        putMap();
        Intent intent = new Intent(context, OfflineMapLocation.class)
                .putExtra("googleLink", "36.8427,54.4353").putExtra("Date", "1765700000")
                .putExtra("UserName", "reza").putExtra("Mileage", "125300").putExtra("Extra", "اخطار");
        OfflineMapLocation location = Robolectric.buildActivity(OfflineMapLocation.class, intent).setup().get();

        LatLong position = new LatLong(36.8427, 54.4353);
        // The screen centres on the alarm position given in googleLink.
        assertEquals(position, location.mapView.getModel().mapViewPosition.getCenter());
        CarMarker marker = null;
        boolean tiles = false;
        for (Layer layer : location.mapView.getLayerManager().getLayers()) {
            if (layer instanceof CarMarker)
                marker = (CarMarker) layer;
            // A tile renderer layer must also be present, so the marker stands on a real map.
            tiles |= layer instanceof TileRendererLayer;
        }
        assertTrue(tiles);
        assertNotNull(marker);
        assertEquals(position, marker.getLatLong());
        assertTrue(marker.info.startsWith("rezaپیام: اخطار\n"));
        // Mileage 125300 is shown as 125 kilometres, then longitude and latitude on their own
        // lines.
        assertTrue(marker.info.contains("کارکرد: 125 کیلومتر\nطول جغرافیایی: 54.4353\nعرض جغرافیایی: 36.8427"));
    }

    @Test
    public void withoutMapEachScreenOffersDownload() throws Exception {
        // Registers sizes for the data directory so a free-space query there gets numbers under
        // Robolectric.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        OfflineMapLocation location = Robolectric.buildActivity(OfflineMapLocation.class,
                new Intent(context, OfflineMapLocation.class).putExtra("Lat", 36.84).putExtra("Lon", 54.44)).setup().get();
        // Without a map file the location screen asks first, and only the positive button opens
        // the download.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OfflineMapDownload.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());

        OfflineMapHistoryReport history = Robolectric.buildActivity(OfflineMapHistoryReport.class, historyIntent()).setup().get();
        // The history screen, also missing its map, opens the download right away with no dialog.
        assertEquals(OfflineMapDownload.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent historyIntent() {
        return new Intent(context, OfflineMapHistoryReport.class).putExtra("CarName", "پژو 405")
                .putExtra("Serial", "861-0001").putExtra("TimeReportStart", "1765700000")
                .putExtra("TimeReportEnd", "1765703600").putExtra("details", false).putExtra("Model", "WT5");
    }

    /**
     * Stored as the speed of every inserted row; a test sets another value before calling
     * openHistory.
     */
    private String speed = "42";
    /**
     * Kept so a test can drive the history screen through a return trip.
     */
    private ActivityController<OfflineMapHistoryReport> historyScreen;

    /** Fills the car's table, hands its rows over as pickDate does offline, opens the history and waits for its load. */
    private OfflineMapHistoryReport openHistory(double[]... track) throws Exception {
        putMap();
        DatabaseHelper helper = new DatabaseHelper(context);
        // insertData takes serial, date, longitude then latitude; rows are 60 s apart and mileage
        // grows by 500, so the three TRACK points get dates 1765700000, 1765700060 and 1765700120
        // and mileages 125300, 125800 and 126300.
        helper.createDataTable("861-0001");
        for (int i = 0; i < track.length; i++)
            helper.insertData("861-0001", String.valueOf(1765700000 + 60 * i), String.valueOf(track[i][1]), String.valueOf(track[i][0]),
                    speed, "4", "8", "0", String.valueOf(125300 + 500 * i), "0", "1", "90", "4", "0", "");
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        AppState appState = new AppState();
        appState.setReportEnabled(true);
        // The history screen reads this cursor from AppState, so it must be set, with the report
        // flag on, before the screen is built.
        appState.setCarCursor(db.rawQuery("SELECT Date,Lat,Lon,Speed,Mileage,CarState,Direction,NTEState,Alarm FROM tbl_861_0001 WHERE Date BETWEEN ? AND ?",
                new String[]{"1765700000", "1765703600"}));
        historyScreen = Robolectric.buildActivity(OfflineMapHistoryReport.class, historyIntent()).setup();
        // The load shows a dialog until it ends, so its closing marks the rows as read.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return historyScreen.get();
    }

    @Test
    public void historyWithAnUnreadableRowSaysSo() throws Exception {
        // A speed with a fraction cannot be parsed as a whole number; the screen shows the parse
        // error as a toast and places no markers.
        speed = "42.5";
        OfflineMapHistoryReport history = openHistory(TRACK);
        assertEquals("For input string: \"42.5\"", ShadowToast.getTextOfLatestToast());
        assertTrue(history.markers.isEmpty());
    }

    @Test
    public void historyShownAgainAfterAReturnKeepsOneMarkerAPointAboveTheTiles() throws Exception {
        OfflineMapHistoryReport history = openHistory(TRACK);
        // A full return trip reloads the screen; it must not add a second marker per point or push
        // the tiles above the markers.
        historyScreen.pause().stop().restart().start().resume();
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        int cars = 0;
        for (Layer layer : history.mapView.getLayerManager().getLayers())
            cars += layer instanceof CarMarker ? 1 : 0;
        assertEquals(TRACK.length, cars);
        assertEquals(TRACK.length, history.markers.size());
        // Tiles at layer index 0 are drawn first, so every marker is drawn over them.
        assertTrue(history.mapView.getLayerManager().getLayers().get(0) instanceof TileRendererLayer);
    }

    @Test
    public void historyPlaysPositionsOfCarTableToTheLastAtTheSlowestStep() throws Exception {
        OfflineMapHistoryReport history = openHistory(TRACK);
        // Seven backward clicks bring the step delay to 2200 ms, the slowest step.
        for (int i = 0; i < 7; i++)
            history.findViewById(R.id.omhrivDTHBackward).performClick();
        assertEquals(2200, history.playDelay);
        history.playPauseButton.performClick();
        for (int i = 1; i < TRACK.length; i++) {
            // Each 2200 ms of looper time moves playback one point: progress equals the point's
            // index and the current marker stands on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
            assertEquals(i, history.progressBar.getProgress());
            assertEquals(new LatLong(TRACK[i][0], TRACK[i][1]), history.currentMarker.getLatLong());
        }
        // One more step after the last point ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertFalse(history.isPlaying);
    }

    @Test
    public void historyOfOnePositionCentresOnIt() throws Exception {
        OfflineMapHistoryReport history = openHistory(TRACK[1]);
        assertEquals(new LatLong(TRACK[1][0], TRACK[1][1]), history.mapView.getModel().mapViewPosition.getCenter());
        // A single point gives no span to fit, so the screen centres on it at zoom 17.
        assertEquals(17, history.mapView.getModel().mapViewPosition.getZoomLevel());
    }

    @Test
    public void exportWritesPositionsToXls() throws Exception {
        // As on a device, the public folders lie in the external storage that FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        OfflineMapHistoryReport history = openHistory(TRACK);
        // A long track: more points than an .xls has cell styles.
        while (history.rows.size() < 4500)
            history.rows.addAll(history.rows.subList(0, TRACK.length));
        history.findViewById(R.id.fabomhrExport).performClick();

        // The export must write one file under Documents/Excel and start a share chooser.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Excel").listFiles();
        assertEquals(1, files.length);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(files[0]))) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            // Header rows come first; the track starts at row 9.
            assertEquals("اکانت: reza", sheet.getRow(3).getCell(0).getStringCellValue());
            for (int i = 0; i < TRACK.length; i++) {
                assertEquals("861-0001", sheet.getRow(9 + i).getCell(0).getStringCellValue());
                assertEquals(String.valueOf(TRACK[i][0]), sheet.getRow(9 + i).getCell(15).getStringCellValue());
                assertEquals(String.valueOf(TRACK[i][1]), sheet.getRow(9 + i).getCell(16).getStringCellValue());
                // The mileage cell keeps the first three digits of the stored metres, so 125300
                // becomes "125".
                assertEquals(String.valueOf(125300 + 500 * i).substring(0, 3), sheet.getRow(9 + i).getCell(10).getStringCellValue());
            }
            // Row 9 + 4497 holds list entry 4497; since 4497 = 3 × 1499, that entry repeats
            // TRACK[0].
            assertEquals(String.valueOf(TRACK[0][0]), sheet.getRow(9 + 4497).getCell(15).getStringCellValue());
        }
    }
}
