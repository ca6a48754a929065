/*
 * Replays a vehicle's recorded positions on an offline mapsforge map and exports them to an .xls
 * file. onStart adds a tile layer from a local map file and, only while rows is empty, runs
 * HistoryLoader. HistoryLoader turns the cursor or JSON history held in AppState into the shared
 * rows list and route points off the UI thread. Its onPostExecute then builds the markers, a route
 * polyline and the seek bar range. Playback is a CountDownTimer that advances the shared
 * currentIndex and the seek bar, whose listener draws the moving marker; the export button sends
 * rows through writeExcel, which fills an asset template and shares the file.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.db.AppState;
import app.db.CarMarker;
import app.db.FontApplier;

import org.mapsforge.map.layer.overlay.Polyline;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import org.mapsforge.map.layer.renderer.TileRendererLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

import org.json.JSONArray;
import org.mapsforge.map.android.view.MapView;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class OfflineMapHistoryReport extends base.BaseActivity {
    /**
     * Created anew by each startPlayback call and null until the first one. Pause, speed changes
     * and seek bar drags stop it through cancel() or its onFinish().
     */
    public android.os.CountDownTimer playTimer;
    /**
     * Set true by each tick and false by onFinish, so it is true only while a timer is stepping.
     * The play button, speed buttons and seek bar read it to decide whether to restart the timer.
     */
    public Boolean isPlaying = false;
    public MapView mapView;
    public ImageView backwardButton;
    public ImageView playPauseButton;
    public ImageView forwardButton;
    public CheckBox detailsCheck;
    /**
     * Starts from the "details" intent extra and is flipped by the checkbox listener; true means
     * the route polyline and the interior markers are shown.
     */
    public Boolean showDetails;
    public AppState settings = new AppState();
    public TileCache tileCache;
    public TileRendererLayer tileLayer;
    /**
     * Filled in step with markers by onPostExecute and read only to build the bounding box that
     * frames the whole track.
     */
    public List<LatLong> positions = new ArrayList<LatLong>();
    /**
     * The single moving marker drawn by the seek bar listener; it is removed and rebuilt on each
     * progress change, so at most one is on the map.
     */
    public CarMarker currentMarker;
    public SeekBar progressBar;
    public TextView currentLabel;
    public TextView maxLabel;
    public String carName, carModel;
    public String serial;
    /**
     * Each entry is an 11-element array built by HistoryLoader in this order: position, angle,
     * info text, alarm state, timestamp, motor state, speed, mileage, icon resource id, latitude,
     * longitude. onPostExecute, the seek bar and writeExcel all read it by these indexes, so the
     * order has to stay the same everywhere. The list only grows, and onStart loads history only
     * while it is empty.
     */
    public final ArrayList<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Milliseconds between playback ticks; starts at 1000 and moves in steps of 200, which the
     * speed buttons keep between 200 and 2200.
     */
    public int playDelay = 1000;
    /**
     * Only the label shown in the speed toast. It skips zero, so it reads -2, -1, 1, 2, and it
     * does not feed into the timer.
     */
    public int playSpeed = 1;
    public Animation fadeOutAnim;
    public Animation fadeInAnim;
    /**
     * Tracks which icon the play button shows, separately from isPlaying; the click handler
     * toggles it and onFinish resets it to false.
     */
    public Boolean pauseShown = false;
    public String timeReportStart;
    public String timeReportEnd;

    /**
     * Starts true so that progress changes made while the track is set up, such as setMax in
     * onPostExecute, draw no moving marker. It becomes false on the first touch of the seek bar or
     * the first playback tick, and no shown code sets it back.
     */
    public Boolean ignoreProgress = true;
    public Polyline routeLayer;
    /**
     * Only rows whose position differs from the previously accepted one are added, so repeated
     * samples while standing still add no extra vertices to the route.
     */
    public ArrayList<LatLong> routePoints = new ArrayList<LatLong>();
    /**
     * Set by onBackPressed so that onStop, which runs while the activity closes, does not start
     * the inactivity timer.
     */
    public Boolean finishing = false;

    /**
     * Replaced by each writeExcel call and closed in that method's finally block.
     */
    public HSSFWorkbook workbook = null;

    /**
     * Writes a value into a styled cell of the given row
     */
    public final void writeCell(Workbook sheet, Row row, int cellIndex, HorizontalAlignment alignment, String value, boolean isLocked, boolean hasBorders) {
        // Every cell gets the shared cellStyle field, so writeExcel has to create it before the
        // first call. Alignment and borders are set on that one object on each call and are not
        // copied per cell, so all cells using it carry the settings of the most recent call. With
        // hasBorders, the bottom, left and right edges are thin and the top edge is thick.
        Cell cell = row.createCell(cellIndex);
        cell.setCellValue(value);
        cellStyle.setAlignment(alignment);
        if (hasBorders) {
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THICK);
        }
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cell.setCellStyle(cellStyle);
        if (isLocked) {
            sheet.createFont().setBold(true);
        }
    }

    /**
     * Created once per export in writeExcel before any writeCell call; writeCell adjusts it and
     * assigns the same object to every cell it writes.
     */
    public HSSFCellStyle cellStyle;
    public ArrayList<CarMarker> markers = new ArrayList<CarMarker>();

    /**
     * Displays route polyline on the map
     */
    public Polyline createRouteLayer(List<LatLong> geoPoints, float strokeWidth) {
        // Builds a stroke paint whose colour comes from the ARGB string with partial alpha, copies
        // the given points into a new polyline, adds it on top of the current layers and redraws.
        // Callers keep the returned layer so it can be removed later, as the details checkbox
        // does.
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.parseColor("#772F4198"));
        paint.setStrokeWidth(strokeWidth);
        Polyline polylineLayer = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        polylineLayer.getLatLongs().addAll(geoPoints);
        mapView.getLayerManager().getLayers().add(polylineLayer);
        mapView.getLayerManager().redrawLayers();
        return polylineLayer;
    }

    public final File createExcelFile(Context context, String fileNamePrefix) {
        // Only builds a path; the file itself is created when writeExcel opens a stream on it. The
        // folder is an Excel subfolder of the public Documents directory, and the result of mkdirs
        // is not checked. The name is the current local time in yyyyMMdd_HHmmss form, an
        // underscore, the prefix and ".xls", and Locale.US keeps the digits Western whatever the
        // device language. A null prefix becomes the text "null" through concatenation, and on any
        // exception a toast is shown and null is returned.
        File excelFile = null;
        try {
            File documentsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/Excel");
            documentsDir.mkdirs();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String timestamp = dateFormat.format(new Date());
            String fileName = timestamp + "_" + fileNamePrefix + ".xls";
            excelFile = new File(documentsDir, fileName);
        } catch (Exception exception) {
            Toast.makeText(OfflineMapHistoryReport.this, "\u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0641\u0627\u06cc\u0644" + exception.getMessage(), Toast.LENGTH_SHORT).show();
            exception.getMessage();
        }
        return excelFile;
    }

    /**
     * Shares the generated Excel file through an app chooser
     */
    public final void shareFile(File excelFile) {
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with the
        // authority "<package name>.provider" is declared or the file lies outside its configured
        // paths. That failure and any other end in the catch with a toast. The chooser title puts
        // the file name directly after the fixed text.
        try {
            Uri fileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", excelFile.getAbsoluteFile());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("application/x-excel");
            startActivity(Intent.createChooser(shareIntent, "Share Excel" + excelFile.getName()));
        } catch (Exception exception) {
            try {
                Toast.makeText(OfflineMapHistoryReport.this, "Error on SHare" + exception.getMessage(), Toast.LENGTH_SHORT).show();
                exception.getMessage();
            } catch (Exception innerException) {
                Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + innerException.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final boolean writeExcel(String serialNumber, String vehicleName, String templateFileName, ArrayList<Object[]> trackingData, Context context, String startTime, String endTime) throws IOException {
        // The template is read from assets at xls/<templateFileName>, and its first sheet is
        // renamed and filled. Rows with indexes 3, 4 and 5 must already exist in the template,
        // because getRow returns null for absent rows and the resulting exception lands in the
        // generic catch. startTime and endTime are parsed as longs and formatted like the current
        // time in seconds, so a null or non-numeric extra also ends in that catch with a toast and
        // a false result.
        try {
            AppState appState = new AppState();
            AssetManager assetManager = context.getAssets();
            String path = "xls/" + templateFileName;
            InputStream inputStream = assetManager.open(path);
            POIFSFileSystem fileSource = new POIFSFileSystem(inputStream);
            workbook = new HSSFWorkbook(fileSource);
            HSSFSheet sheet = workbook.getSheetAt(0);
            workbook.setSheetName(0, "\u06af\u0632\u0627\u0631\u0634 \u062a\u0627\u0631\u06cc\u062e\u0686\u0647");
            Row headerRow = sheet.getRow(3);
            headerRow.getCell(0).setCellValue("\u0627\u06a9\u0627\u0646\u062a: " + AppState.getCarSearchFilter());
            headerRow.getCell(2).setCellValue("\u06a9\u0627\u0631\u0628\u0631: " + AppState.getCarSearchFilter());
            headerRow.getCell(4).setCellValue("\u0633\u0627\u06cc\u062a: " + AppState.siteName);
            Row infoRow = sheet.getRow(4);
            String generationTime = appState.formatTimestamp(System.currentTimeMillis() / 1000L);
            infoRow.getCell(0).setCellValue("\u0632\u0645\u0627\u0646 \u0627\u06cc\u062c\u0627\u062f \u06af\u0632\u0627\u0631\u0634:" + generationTime);
            infoRow.getCell(2).setCellValue("\u0632\u0645\u0627\u0646 \u0634\u0631\u0648\u0639 \u06af\u0632\u0627\u0631\u0634:" + appState.formatTimestamp(Long.parseLong(startTime)));
            infoRow.getCell(4).setCellValue("\u0632\u0645\u0627\u0646 \u067e\u0627\u06cc\u0627\u0646 :\u06af\u0632\u0627\u0631\u0634" + appState.formatTimestamp(Long.parseLong(endTime)));
            Row dataInfoRow = sheet.getRow(5);
            // These cells report the number of entries and a range from 1 to that number; with 25
            // entries the range cell ends in "1 - 25". The page cell is fixed at one page.
            dataInfoRow.getCell(0).setCellValue("\u062a\u0639\u062f\u0627\u062f \u06a9\u0632\u0627\u0631\u0634: " + trackingData.size());
            dataInfoRow.getCell(1).setCellValue("\u0645\u062d\u062f\u0648\u062f\u0647 \u06af\u0632\u0627\u0631\u0634: 1 - " + trackingData.size());
            dataInfoRow.getCell(2).setCellValue("\u06af\u0632\u0627\u0631\u0634 \u0635\u0641\u062d\u0647: 1 - 1");
            cellStyle = workbook.createCellStyle();
            // One link style and font serve every row, since an .xls holds at most 4000 styles.
            CellStyle linkStyle = workbook.createCellStyle();
            Font linkFont = workbook.createFont();
            linkFont.setUnderline((byte) 1);
            linkFont.setColor(IndexedColors.BLUE.getIndex());
            linkStyle.setFont(linkFont);
            // Data starts at sheet row index 9 with one row per entry, so 25 entries fill rows 9
            // to 33.
            int startRow = 9;
            Boolean shouldLockCells = false;
            Boolean shouldSetBorders = true;
            for (int index = 0; index < trackingData.size(); index++) {
                Row currentRow = sheet.createRow(startRow);
                // Column map from each entry: 0 serial, 1 vehicle name, 2 formatted element 4, 3
                // element 0 as text with a map link, 4 describeStatusCode of element 3, 6
                // describeIgnition of element 5, 7 element 6 as stored, 10 trimLastThree of
                // element 7, 14 element 1, and 15 and 16 elements 9 and 10. Columns 5, 8, 9, 11,
                // 12 and 13 get empty text.
                writeCell(workbook, currentRow, 0, HorizontalAlignment.CENTER, serialNumber, shouldLockCells, shouldSetBorders);
                writeCell(workbook, currentRow, 1, HorizontalAlignment.CENTER, vehicleName, shouldLockCells, shouldSetBorders);
                // Element 4 is cast to String and parsed as a long; HistoryLoader stores the raw
                // timestamp string there, and any other type at this index would throw
                // ClassCastException.
                String formattedTime = appState.formatTimestamp(Long.parseLong((String) trackingData.get(index)[4]));
                writeCell(workbook, currentRow, 2, HorizontalAlignment.CENTER, formattedTime, shouldLockCells, shouldSetBorders);
                Cell latitudeCell = currentRow.createCell(3);
                latitudeCell.setCellValue(String.valueOf(trackingData.get(index)[0]));
                // Elements 9 and 10 are the latitude and longitude that HistoryLoader parsed, so
                // the query names the point in that order.
                String mapUrl = "http://maps.google.com/maps?q=+" + trackingData.get(index)[9] + ",+" + trackingData.get(index)[10];
                HSSFHyperlink mapLink = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
                mapLink.setAddress(mapUrl);
                mapLink.setLabel("\u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u06cc\u0634 \u0646\u0642\u0634\u0647 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f");
                latitudeCell.setHyperlink(mapLink);
                // This cell takes the shared underlined blue link style instead of cellStyle, so
                // it gets none of the borders the other cells get.
                latitudeCell.setCellStyle(linkStyle);
                String state = appState.describeStatusCode(String.valueOf(trackingData.get(index)[3]));
                writeCell(workbook, currentRow, 4, HorizontalAlignment.CENTER, state, shouldLockCells, shouldSetBorders);
                String carStatus = "";
                writeCell(workbook, currentRow, 5, HorizontalAlignment.CENTER, carStatus, shouldLockCells, shouldSetBorders);
                String speed = appState.describeIgnition(String.valueOf(trackingData.get(index)[5]));
                writeCell(workbook, currentRow, 6, HorizontalAlignment.CENTER, speed, shouldLockCells, shouldSetBorders);
                String mileage = (String) trackingData.get(index)[6];
                writeCell(workbook, currentRow, 7, HorizontalAlignment.CENTER, mileage, shouldLockCells, shouldSetBorders);
                String direction = "";
                writeCell(workbook, currentRow, 8, HorizontalAlignment.CENTER, direction, shouldLockCells, shouldSetBorders);
                String cardinalDirection = "";
                writeCell(workbook, currentRow, 9, HorizontalAlignment.CENTER, cardinalDirection, shouldLockCells, shouldSetBorders);
                String fuelLevel = appState.trimLastThree((String) trackingData.get(index)[7]);
                writeCell(workbook, currentRow, 10, HorizontalAlignment.CENTER, fuelLevel, shouldLockCells, shouldSetBorders);
                String engineStatus = "";
                writeCell(workbook, currentRow, 11, HorizontalAlignment.CENTER, engineStatus, shouldLockCells, shouldSetBorders);
                String airConditioner = "";
                writeCell(workbook, currentRow, 12, HorizontalAlignment.CENTER, airConditioner, shouldLockCells, shouldSetBorders);
                String doorStatus = "";
                writeCell(workbook, currentRow, 13, HorizontalAlignment.CENTER, doorStatus, shouldLockCells, shouldSetBorders);
                String timestamp = String.valueOf(trackingData.get(index)[1]);
                writeCell(workbook, currentRow, 14, HorizontalAlignment.CENTER, timestamp, shouldLockCells, shouldSetBorders);
                // Elements 9 and 10 must be Doubles, as HistoryLoader stores them; otherwise the
                // casts throw and the export ends in the generic catch.
                String latitudeValue = String.valueOf(((Double) trackingData.get(index)[9]).doubleValue());
                writeCell(workbook, currentRow, 15, HorizontalAlignment.CENTER, latitudeValue, shouldLockCells, shouldSetBorders);
                String longitudeValue = String.valueOf(((Double) trackingData.get(index)[10]).doubleValue());
                writeCell(workbook, currentRow, 16, HorizontalAlignment.CENTER, longitudeValue, shouldLockCells, shouldSetBorders);
                startRow++;
            }
            // The vehicle name becomes the file-name prefix. If createExcelFile returned null, the
            // stream constructor throws NullPointerException, which the generic catch turns into a
            // toast and a false result.
            File excelFile = createExcelFile(context, vehicleName);
            FileOutputStream outputStream = new FileOutputStream(excelFile);
            workbook.write(excelFile);
            outputStream.close();
            // Sharing starts only after write has returned without an exception, so the chooser
            // receives the finished file.
            shareFile(excelFile);
            excelFile.getAbsolutePath();
            return true;
        } catch (IOException inputOutputException) {
            Toast.makeText(context, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0641\u0627\u06cc\u0644", Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Toast.makeText(context, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0641\u0627\u06cc\u0644", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on success and on failure, after the true result has been chosen. close() can
            // throw IOException, which is why the method declares it and the export click handler
            // catches it.
            if (workbook != null) {
                workbook.close();
            }
        }
        return false;
    }

    /**
     * Clears the foreground flag, then finishes the activity given as context together with the
     * activities below it in the task that share its affinity. The context is cast to Activity, so
     * the broadcast has to arrive with an Activity context. The isFinishing check avoids a second
     * finish while one is under way.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            settings.setInForeground(false);
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.registerFinishReceiver(this, closeReceiver);
        // The graphic factory is created before setContentView, because the layout inflates a
        // mapsforge MapView that draws through it.
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(R.layout.activity_offline_map_history_report);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));

        AnalyticsApplication application = new AnalyticsApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Activity~OfflineMapHistoryReport");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // CarName and Serial label the export, and TimeReportStart and TimeReportEnd carry the
        // report range as numeric strings for writeExcel. An absent "details" boolean reads as
        // false.
        carName = getIntent().getStringExtra("CarName");
        serial = getIntent().getStringExtra("Serial");
        timeReportStart = getIntent().getStringExtra("TimeReportStart");
        timeReportEnd = getIntent().getStringExtra("TimeReportEnd");
        showDetails = (Boolean) (getIntent().getExtras().getBoolean("details"));
        carModel = getIntent().getExtras().getString("Model");
        Analytics.trackEvent("OfflineMapHistoryReport");
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        progressBar = findViewById(R.id.sbomhrtvdthCurrentsb);
        backwardButton = findViewById(R.id.omhrivDTHBackward);
        playPauseButton = findViewById(R.id.omhrivDTHPlay);
        forwardButton = findViewById(R.id.omhrivDTHForward);
        currentLabel = findViewById(R.id.tvomhrtvdthCurrentsb);
        mapView = findViewById(R.id.omhrOfflineMapmapViewmapsforge);
        maxLabel = findViewById(R.id.omhrtvdthMaxsb);
        detailsCheck = findViewById(R.id.omhrchkdisplayTrackerShowDetails);
        FloatingActionButton exportButton = findViewById(R.id.fabomhrExport);

        // Only the false case is applied; when details is true the checkbox keeps its layout
        // state.
        if (!showDetails) {
            detailsCheck.setChecked(false);
        }

        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(true);
        // Zoom is limited to levels 6 through 20. The tile cache is made once per activity
        // instance and destroyed in onDestroy, while the tile layer that uses it is rebuilt in
        // each onStart.
        mapView.getMapZoomControls().setZoomLevelMin((byte) 6);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);
        this.tileCache = AndroidUtil.createTileCache(this, "mapcache", this.mapView.getModel().displayModel.getTileSize(), 1.0f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            Boolean first = true;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // While the flag is still set, setting the range during loading draws no
                    // moving marker.
                    if (ignoreProgress) {
                        return;
                    }
                    new StringBuilder().append(progress).append("");
                    // The seek bar position becomes the shared index. After a user drag, playback
                    // continues from the dragged marker; on a timer tick, it equals the value
                    // onTick has just set.
                    currentIndex = progress;
                    currentLabel.setText(currentIndex + "");
                    // The dark icon is the default and remains for rows whose info contains the
                    // parking-summary prefix but no alarm label.
                    int markerIcon = R.mipmap.cardark;
                    try {
                        // The first text checked is the prefix HistoryLoader gives parking
                        // summaries, and the second is the label it adds only for rows with a
                        // non-zero alarm state. Alarm text picks red; otherwise a speed below 5
                        // picks dark or blue by which of two ignition texts appears, and a speed
                        // of 5 or more picks green. A speed of 3 with neither ignition text keeps
                        // the dark default.
                        if (!markers.get(currentIndex).info.contains("\u0634\u0631\u0648\u0639 \u067e\u0627\u0631\u06a9") || markers.get(currentIndex).info.contains("\u0627\u062e\u0637\u0627\u0631:")) {
                            // the speed is read back from the numbers in the marker's info text
                            int speed = Integer.parseInt(markers.get(currentIndex).info.trim().split("[^0-9]+")[6]);
                            // When the trimmed text begins with a non-digit, split returns an
                            // empty first element, so index 6 is the sixth run of digits, counting
                            // the digits of the formatted date. Changing the info layout or the
                            // date format shifts it. An absent or non-numeric entry throws, shows
                            // a toast and stops playback through onFinish.
                            if (markers.get(currentIndex).info.contains("\u0627\u062e\u0637\u0627\u0631:")) {
                                markerIcon = R.mipmap.carred;
                            } else if (speed < 5 && markers.get(currentIndex).info.contains("\u062e\u0648\u062f\u0631\u0648 \u062e\u0627\u0645\u0648\u0634")) {
                                markerIcon = R.mipmap.cardark;
                            } else if (speed < 5 && markers.get(currentIndex).info.contains("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")) {
                                markerIcon = R.mipmap.carblue;
                            } else if (speed >= 5) {
                                markerIcon = R.mipmap.cargreen;
                            }
                        }
                    } catch (Exception exception) {
                        Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show();
                        new StringBuilder().append(exception.getMessage()).append("");
                        playTimer.onFinish();
                    }
                    try {
                        // Removing the previous moving marker first keeps only one on the map; on
                        // the first call there is none.
                        if (currentMarker != null) {
                            mapView.getLayerManager().getLayers().remove(currentMarker);
                        }
                        // The drawable is converted anew on each change, and incrementRefCount
                        // keeps the mapsforge bitmap from being recycled while the marker holds
                        // it.
                        Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(markerIcon), null);
                        markerBitmap.incrementRefCount();
                        // The moving marker takes the position and angle of the stored marker at
                        // the same index. Its vertical offset of minus half the icon height puts
                        // the icon's lower edge on the point.
                        currentMarker = new CarMarker(markers.get(currentIndex).getLatLong(), markerBitmap, 0, -markerBitmap.getHeight() / 2, markers.get(currentIndex).angle);
                        currentMarker.title = String.valueOf(carName);
                        currentMarker.info = markers.get(currentIndex).info;
                        mapView.getLayerManager().getLayers().add(currentMarker);
                        currentMarker.setOnTapListener(() -> {
                            Toast.makeText(OfflineMapHistoryReport.this, "" + currentMarker.info, Toast.LENGTH_SHORT).show();
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                            mapView.getModel().mapViewPosition.setCenter(currentMarker.getLatLong());
                        });
                        // first belongs to this listener, so only the first drawn position zooms
                        // to 17; later steps keep the user's zoom and only recenter.
                        if (first) {
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                        }
                        first = false;
                        progressBar.setProgress(currentIndex);
                        mapView.getModel().mapViewPosition.setCenter(markers.get(currentIndex).getLatLong());
                    } catch (Exception exception) {
                        new StringBuilder().append(exception.getMessage()).append("");
                    }
                } catch (Exception exception) {
                    new StringBuilder().append(exception.getMessage()).append("");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar cancels a running timer without calling onFinish, so isPlaying
                // stays true. onStopTrackingTouch then restarts playback from the dropped position
                // at the current delay.
                ignoreProgress = false;
                if (isPlaying) {
                    playTimer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    startPlayback(playDelay);
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Export needs at least two rows; with none or one, a toast is shown instead.
                    // The IOException caught here comes from writeExcel closing the workbook;
                    // other failures are handled inside writeExcel.
                    if (rows != null && rows.size() > 1) {
                        writeExcel(serial, carName, "tracker_history.xls", rows, OfflineMapHistoryReport.this, timeReportStart, timeReportEnd);
                    } else {
                        Toast.makeText(OfflineMapHistoryReport.this, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_LONG).show();
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    Toast.makeText(OfflineMapHistoryReport.this, ioException.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        playPauseButton.setOnClickListener(view -> {
            try {
                // Before API 16 (JELLY_BEAN), the icon is set through setBackgroundDrawable, and
                // from then on through setBackground. When playing, onFinish stops the timer and
                // recenters on the current point; otherwise playback starts from currentIndex.
                // After a full run currentIndex equals markers.size(), so another play press
                // reaches onFinish at the first tick unless the seek bar has been moved back.
                int buildVersion = Build.VERSION.SDK_INT;
                if (!pauseShown) {
                    if (buildVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.pause));
                    } else {
                        playPauseButton.setBackground(getResources().getDrawable(R.mipmap.pause));
                    }
                    pauseShown = true;
                } else {
                    if (buildVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.play));
                    } else {
                        playPauseButton.setBackground(getResources().getDrawable(R.mipmap.play));
                    }
                    pauseShown = false;
                }
                if (isPlaying) {
                    playTimer.onFinish();
                } else {
                    startPlayback(playDelay);
                }
            } catch (Exception exception) {
                new StringBuilder().append(exception.getMessage()).append("");
            }
        });

        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Slowing down is allowed while the delay is at most 2000, and each press adds
                    // 200 ms. From 1000, six presses reach 2200, labelled -1X to -6X, because
                    // playSpeed jumps from 0 to -1. A running timer is cancelled and restarted at
                    // the new delay from the current index.
                    if (playDelay <= 2000) {
                        playSpeed = playSpeed - 1;
                        if (playSpeed == 0) {
                            playSpeed = -1;
                        }
                        Toast.makeText(OfflineMapHistoryReport.this, playSpeed + "X", Toast.LENGTH_SHORT).show();
                        if (isPlaying) {
                            playTimer.cancel();
                            playDelay = playDelay + 200;
                            startPlayback(playDelay);
                        } else {
                            playDelay = playDelay + 200;
                        }
                    } else {
                        Toast.makeText(OfflineMapHistoryReport.this, "\u062d\u062f\u0627\u0642\u0644 \u0633\u0631\u0639\u062a \u0645\u062c\u0627\u0632 \u0634\u0628\u06cc\u0647 \u0633\u0627\u0632\u06cc \u062d\u0631\u06a9\u062a", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exception) {
                    new StringBuilder().append(exception.getMessage()).append("");
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Speeding up is allowed while the delay is at least 400, and each press
                    // subtracts 200 ms. From 1000, four presses reach 200, labelled 2X to 5X.
                    // After a slow-down, the label climbs from -1X straight to 1X, skipping 0.
                    if (playDelay >= 400) {
                        playSpeed = playSpeed + 1;
                        if (playSpeed == 0) {
                            playSpeed = 1;
                        }
                        Toast.makeText(OfflineMapHistoryReport.this, playSpeed + "X", Toast.LENGTH_SHORT).show();
                        if (isPlaying) {
                            playTimer.cancel();
                            playDelay = playDelay - 200;
                            startPlayback(playDelay);
                        } else {
                            playDelay = playDelay - 200;
                        }
                    } else {
                        Toast.makeText(OfflineMapHistoryReport.this, "\u062d\u062f\u0627\u06a9\u062b\u0631 \u0645\u062c\u0627\u0632 \u0633\u0631\u0639\u062a \u0634\u0628\u06cc\u0647 \u0633\u0627\u0632\u06cc \u062d\u0631\u06a9\u062a", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exception) {
                    new StringBuilder().append(exception.getMessage()).append("");
                }
            }
        });
    }

    /**
     * Starts the playback timer with the specified delay
     */
    public final void startPlayback(final int delayMs) {
        // Playback continues from currentIndex, not from zero. Each call replaces playTimer, so
        // callers first stop a running timer through cancel() or onFinish().
        try {
            // The total run is one step of delayMs for each marker, so every marker gets its tick
            // whatever the delay.
            playTimer = new CountDownTimer(markers.size() * delayMs, delayMs) {
                @Override
                public void onFinish() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.play));
                    } else {
                        playPauseButton.setBackground(getResources().getDrawable(R.mipmap.play));
                    }
                    isPlaying = pauseShown = false;
                    // onFinish is also called directly (pause, errors), so cancel() here stops a
                    // timer that is still running. After the last point currentIndex is past the
                    // end, so the map stays on the last point.
                    playTimer.cancel();
                    mapView.getModel().mapViewPosition.setCenter(markers.get(Math.min(currentIndex, markers.size() - 1)).getLatLong());
                }

                @Override
                public void onTick(long milliseconds) {
                    // Each tick shows the index and moves the seek bar, which draws the moving
                    // marker through onProgressChanged since ignoreProgress was just cleared, then
                    // advances the index. With 3 markers, the ticks show 0, 1 and 2, and the next
                    // tick, finding 3, ends playback.
                    if ((markers.size() - 1) >= currentIndex) {
                        isPlaying = true;
                        ignoreProgress = false;
                        currentLabel.setText(currentIndex + "");
                        progressBar.setProgress(currentIndex);
                        currentIndex = currentIndex + 1;
                    } else {
                        onFinish();
                    }
                }
            }.start();
        } catch (Exception exception) {
            new StringBuilder().append(exception.getMessage()).append("");
            Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show();
            playTimer.onFinish();
        }
        // The checkbox listener is set here, so it takes effect only after playback has been
        // started once. Turning it on draws a new route layer and shows every marker except the
        // first and last. Turning it off removes the current route layer and hides those same
        // markers. No shown code hides the first or last marker.
        detailsCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!showDetails) {
                showDetails = true;
                routeLayer = createRouteLayer(routePoints, 5.0f);
                for (int index = 0; index < markers.size(); index++) {
                    Marker marker = (Marker) markers.get(index);
                    if (index != 0 && index != markers.size() - 1) {
                        marker.setVisible(true);
                    }
                }
            } else {
                mapView.getLayerManager().getLayers().remove(routeLayer);
                for (int index = 0; index < markers.size(); index++) {
                    Marker marker = (Marker) markers.get(index);
                    if (index != 0 && index != markers.size() - 1) {
                        marker.setVisible(false);
                    }
                }
                showDetails = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Setting the alert flag and finishing before the activity stops keeps onStop from
            // starting the inactivity timer, since its condition checks both; onResume clears the
            // alert flag again.
            settings.setAlertShowing(true);
            finishing = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the alert flag on each resume lets a later onStop, such as when leaving the
        // app, start the inactivity timer again.
        settings.setAlertShowing(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The offline map is expected at IranAvl/iran.map under the app's private files
            // directory. Without it, the download screen opens and no history is loaded.
            File mapFile = new File(getFilesDir().getAbsolutePath(), "/IranAvl/iran.map");
            if (mapFile.exists()) {
                MapFile mapFileDataStore = new MapFile(mapFile);
                // A new renderer layer is built on every start, because onStop removes and
                // destroys the previous one. It reads the local map file, uses the tile cache made
                // in onCreate and draws with the OSMARENDER theme.
                tileLayer = new TileRendererLayer(tileCache, mapFileDataStore, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
                tileLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                mapView.getLayerManager().getLayers().add(0, tileLayer);
                Bitmap carIconBitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.mipmap.cardark), null);
                carIconBitmap.incrementRefCount();
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                Paint pathStyle = AndroidGraphicFactory.INSTANCE.createPaint();
                pathStyle.setColor(org.mapsforge.core.graphics.Color.BLACK);
                pathStyle.setStrokeWidth(5f);
                // History loads once, after the tile layer is in place, so markers and the route
                // are drawn above the map; on a return the tile layer goes back beneath them.
                if (rows.isEmpty())
                    new HistoryLoader().execute();
            } else {
                Intent intent = new Intent(this, OfflineMapDownload.class);
                startActivity(intent);
            }
        } catch (Exception exception) {
            Toast.makeText(OfflineMapHistoryReport.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            // A map error whose message contains "invalid file size" leads to deleting both the
            // zip and the map file and opening the download screen. Other errors only show their
            // message.
            if (exception.getMessage().contains("invalid file size")) {
                try {
                    File zipFile = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.zip");
                    File mapFile = new File(getFilesDir().getAbsolutePath() + "/IranAvl/iran.map");
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    if (mapFile.exists()) {
                        mapFile.delete();
                    }
                    Intent intent = new Intent(this, OfflineMapDownload.class);
                    startActivity(intent);
                } catch (Exception innerException) {
                    Toast.makeText(OfflineMapHistoryReport.this, innerException.getMessage(), Toast.LENGTH_SHORT).show();
                    innerException.getMessage();
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Pairs with onStop: when the foreground flag shows that onStop started the inactivity
        // timer, coming back clears the flag and cancels that timer.
        if (AppState.getInForeground()) {
            settings.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Removing and destroying the tile layer on every stop releases its renderer, and
            // onStart builds a new one. A null tileLayer, left when the map file was absent, ends
            // in the catch.
            mapView.getLayerManager().getLayers().remove(tileLayer);
            tileLayer.onDestroy();
        } catch (Exception exception) {
            exception.getMessage();
        }

        try {
            // The inactivity timer starts only when no alert is flagged, the activity is not
            // closing through back and the foreground flag is not already set, so repeated stops
            // do not start a second timer.
            if (!AppState.getAlertShowing() && !this.finishing && !AppState.getInForeground()) {
                settings.setInForeground(true);
                settings.startInactivityTimer(this);
            }
        } catch (Exception exception) {
            exception.getMessage();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases mapsforge resources in this order: the tile cache, the map position model,
            // the view, and then the bitmaps cached by the graphic factory.
            this.tileCache.destroy();
            this.mapView.getModel().mapViewPosition.destroy();
            this.mapView.destroy();
            AndroidGraphicFactory.clearResourceMemoryCache();
        } catch (Exception exception) {
            exception.getMessage();
            Toast.makeText(OfflineMapHistoryReport.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only a granted first permission for request code 123 shows the success toast;
            // denials and other request codes do nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 123) {
                    Toast.makeText(OfflineMapHistoryReport.this, "\u0645\u062c\u0648\u0632 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception exception) {
            Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627" + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the seek bar listener, the playback timer and onFinish as the marker to show next.
     * It runs from 0 to markers.size(), and the top value means playback has passed the last
     * point.
     */
    public int currentIndex = 0;

    /**
     * Reads the history on a background thread into the activity's rows and routePoints, then
     * builds the markers on the UI thread in onPostExecute. The fields isFirst, lastLocation,
     * start, parking and startPark carry state from row to row to detect the start point and
     * stops.
     */
    public class HistoryLoader extends AsyncTask<Void, Void, String> {
        public Cursor cursor;
        public JSONArray jsonArray;
        public Double lat, lon;
        public String mileage, moterState, state, date, speed;
        public Long start = null;
        public Boolean parking;
        public long startPark, endPark;
        public String info;
        public String status = "\u0622\u0641\u0644\u0627\u06cc\u0646";
        /**
         * Starting at (0, 0) means a first sample exactly at that point counts as standing still
         * rather than as the start point.
         */
        public LatLong lastLocation = new LatLong(0, 0);
        public AppState appState = new AppState();
        public Marker currentMarker = null;
        public LatLong position;
        public int img;
        public boolean isFirst = true;
        public String stateOfICast;
        public float angle;
        public ProgressDialog progressDialog;
        public HistoryLoader task;

        /**
         * Resets the per-row fields and the parking flag. isFirst and lastLocation come from their
         * declarations, so each load needs a fresh instance.
         */
        public HistoryLoader() {
            lat = null;
            lon = null;
            mileage = null;
            moterState = null;
            state = null;
            date = null;
            speed = null;
            start = null;

            parking = false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be closed by touching outside; onPostExecute, onCancelled or the
            // watchdog below dismisses it.
            progressDialog = new ProgressDialog(OfflineMapHistoryReport.this);
            progressDialog.setMessage("\u0644\u0637\u0641\u0627 \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // Holds this loader so that the watchdog timer below can check its status and cancel
            // it.
            task = this;
            // cancels the loading if it is still running after ten seconds
            new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // If the loader is still RUNNING when the ten seconds end, it is cancelled
                    // with interruption, the dialog is closed and the activity finishes. A load
                    // that ended earlier leaves the timer nothing to do.
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(true);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627 \u0647\u0646\u06af\u0627\u0645 \u0646\u0645\u0627\u06cc\u0634 \u06af\u0632\u0627\u0631\u0634", Toast.LENGTH_LONG).show();
                        OfflineMapHistoryReport.this.finish();
                    }
                }
            }.start();
        }

        @Override
        public String doInBackground(Void... unusedVoids) {
            try {
                // With the report flag set, rows come from the cursor held in AppState; otherwise
                // they come from the JSON array held there. Both branches build identical entries.
                if (AppState.getReportEnabled()) {
                    if (AppState.getCarCursor() != null) {
                        cursor = AppState.getCarCursor();
                    } else {
                        // With no cursor, a toast is posted to the UI thread and finish() is
                        // requested. The loop below then dereferences the null cursor, and the
                        // exception ends in the catch at the bottom, which cancels the task.
                        runOnUiThread(() -> Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show());
                        finish();
                    }
                    // moveToNext starts from wherever the cursor currently stands, so rows before
                    // that position are not read. Columns are read by position: 0 timestamp, 1 and
                    // 2 latitude and longitude as text, 3 speed, 4 mileage, 5 motor state, 6
                    // direction angle, 7 into stateOfICast, and 8 alarm state.
                    while (cursor.moveToNext()) {
                        date = cursor.getString(0);
                        lat = Double.parseDouble(cursor.getString(1));
                        lon = Double.parseDouble(cursor.getString(2));
                        speed = cursor.getString(3);
                        mileage = cursor.getString(4);
                        moterState = cursor.getString(5);
                        angle = Float.parseFloat(cursor.getString(6));
                        stateOfICast = cursor.getString(7);
                        state = cursor.getString(8);
                        // Any parse failure here or above, in the timestamp, coordinates, angle or
                        // speed, aborts the whole load through the catch. No markers are drawn
                        // then, because a cancelled task runs onCancelled instead of
                        // onPostExecute.
                        String localizedMileage = appState.trimLastThree(mileage);
                        String moterStateFormatted = appState.describeIgnition(moterState);
                        String alarmTypeFormatted = appState.describeStatusCode(state);
                        String dateFormatted = appState.formatTimestamp(Long.parseLong(date));
                        // The info text gets an alarm line only when the alarm state is not "0",
                        // and an address line only when the report flag is set; the flag is read
                        // again for each row. The seek bar listener later looks for that alarm
                        // label in this text.
                        if (!state.equals("0")) {
                            if (!AppState.getReportEnabled()) {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0627\u062e\u0637\u0627\u0631: " + alarmTypeFormatted + "\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            } else {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0627\u062e\u0637\u0627\u0631: " + alarmTypeFormatted + "\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            }
                        } else {
                            if (!AppState.getReportEnabled()) {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            } else {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            }
                        }
                        // Any positive speed takes the plain arrow. Otherwise a motor state other
                        // than "0" takes the blue arrow and the rest the black one; the "< 5" test
                        // only sees speeds of 0 or below here. A non-zero alarm state replaces any
                        // of these with the red arrow, so speed "0", motor "1" and alarm "0" give
                        // blue.
                        if (Integer.parseInt(speed) > 0) {
                            img = R.mipmap.direction_down;
                        } else if (!moterState.equals("0") && Integer.parseInt(speed) < 5) {
                            img = R.mipmap.direction_downblue;
                        } else {
                            img = R.mipmap.direction_downblack;
                        }
                        if (!state.equals("0")) {
                            img = R.mipmap.direction_down_red;
                        }
                        // LatLong equality compares the coordinates, so a row at exactly the last
                        // accepted position counts as standing still.
                        position = new LatLong(lat, lon);
                        if (!position.equals(lastLocation)) {
                            // When the vehicle moves after a detected stop, this moving row's info
                            // is replaced by a park summary from startPark to this row's time. Its
                            // icon stays the one chosen above.
                            if (parking) {
                                endPark = Long.parseLong(date);
                                if (!AppState.getReportEnabled()) {
                                    info = "\u0634\u0631\u0648\u0639 \u067e\u0627\u0631\u06a9 " + appState.formatTimestamp(startPark) + "\n\u067e\u0627\u06cc\u0627\u0646 \u067e\u0627\u0631\u06a9: " + appState.formatTimestamp(endPark) + "\n\u0622\u062f\u0631\u0633: \u062f\u0631\u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648...";
                                } else {
                                    info = "\u0634\u0631\u0648\u0639 \u067e\u0627\u0631\u06a9 " + appState.formatTimestamp(startPark) + "\n\u067e\u0627\u06cc\u0627\u0646 \u067e\u0627\u0631\u06a9: " + appState.formatTimestamp(endPark) + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646";
                                }
                            }
                            // The first moving row gets the start icon and a fixed text, which
                            // override any alarm icon or text.
                            if (isFirst) {
                                img = R.mipmap.start_line_history;
                                info = " \u0646\u0642\u0637\u0647 \u0634\u0631\u0648\u0639";
                                isFirst = false;
                            }
                            // Moving resets stop tracking and adds a route vertex; standing rows
                            // add none.
                            lastLocation = position;
                            start = null;
                            parking = false;
                            routePoints.add(new LatLong(lat, lon));
                            new StringBuilder().append(lat).append(",").append(lon);
                        } else {
                            // start is the time of the first repeated sample, not of the sample
                            // that reached the spot. For samples at 1000, 1100 and 1701 at one
                            // spot, start becomes 1100 and parking turns on at 1701 (601 > 600),
                            // with the stop icon on that row and startPark set to 1100. A move at
                            // 1800 then writes a park summary from 1100 to 1800.
                            if (start == null) {
                                start = Long.parseLong(date);
                            }
                            // standing still for more than ten minutes counts as parking
                            if ((Long.parseLong(date) - start) > (60 * 10) && !parking) {
                                parking = true;
                                img = R.mipmap.stop_line_history;
                                startPark = start;
                            }
                        }
                        // Every row, moving or standing, is stored, in the element order described
                        // at the rows field.
                        rows.add(new Object[] { position, angle, info, state, date, moterState, speed, mileage, img, lat, lon });
                    }
                } else {
                    if (AppState.getCarsJson() != null) {
                        jsonArray = AppState.getCarsJson();
                    } else {
                        // With no JSON array, the same toast and finish request follow, and
                        // jsonArray.length() then throws into the catch below.
                        runOnUiThread(() -> Toast.makeText(OfflineMapHistoryReport.this, "\u0628\u0631\u0648\u0632 \u062e\u0637\u0627", Toast.LENGTH_SHORT).show());
                        finish();
                    }
                    // The JSON branch reads the same nine values from the keys nTime, dbLat,
                    // dbLon, nSpeed, nMileage, nCarState, nDirection, nTEState and nAlarmState. It
                    // then applies the same rules as the cursor branch, so a change to one branch
                    // has to be repeated in the other.
                    for (int arrayIndex = 0; arrayIndex < jsonArray.length(); arrayIndex++) {
                        date = jsonArray.getJSONObject(arrayIndex).getString("nTime");
                        lat = Double.valueOf(jsonArray.getJSONObject(arrayIndex).getString("dbLat"));
                        lon = Double.valueOf(jsonArray.getJSONObject(arrayIndex).getString("dbLon"));
                        speed = jsonArray.getJSONObject(arrayIndex).getString("nSpeed");
                        mileage = jsonArray.getJSONObject(arrayIndex).getString("nMileage");
                        moterState = jsonArray.getJSONObject(arrayIndex).getString("nCarState");
                        angle = Float.parseFloat(jsonArray.getJSONObject(arrayIndex).getString("nDirection"));
                        stateOfICast = jsonArray.getJSONObject(arrayIndex).getString("nTEState");
                        state = jsonArray.getJSONObject(arrayIndex).getString("nAlarmState");
                        String localizedMileage = appState.trimLastThree(mileage);
                        String moterStateFormatted = appState.describeIgnition(moterState);
                        String alarmTypeFormatted = appState.describeStatusCode(state);
                        String dateFormatted = appState.formatTimestamp(Long.parseLong(date));
                        if (!state.equals("0")) {
                            if (!AppState.getReportEnabled()) {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0627\u062e\u0637\u0627\u0631: " + alarmTypeFormatted + "\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            } else {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0627\u062e\u0637\u0627\u0631: " + alarmTypeFormatted + "\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            }
                        } else {
                            if (!AppState.getReportEnabled()) {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            } else {
                                info = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateFormatted + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646\n\u0633\u0631\u0639\u062a: " + speed + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a\n\u06a9\u0627\u0631\u06a9\u0631\u062f: " + localizedMileage + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\n\u0648\u0636\u0639\u06cc\u062a: " + moterStateFormatted;
                            }
                        }
                        if (Integer.parseInt(speed) > 0) {
                            img = R.mipmap.direction_down;
                        } else if (!moterState.equals("0") && Integer.parseInt(speed) < 5) {
                            img = R.mipmap.direction_downblue;
                        } else {
                            img = R.mipmap.direction_downblack;
                        }
                        if (!state.equals("0")) {
                            img = R.mipmap.direction_down_red;
                        }
                        position = new LatLong(lat, lon);
                        if (!position.equals(lastLocation)) {
                            if (parking) {
                                endPark = Long.parseLong(date);
                                if (!AppState.getReportEnabled()) {
                                    info = "\u0634\u0631\u0648\u0639 \u067e\u0627\u0631\u06a9 " + appState.formatTimestamp(startPark) + "\n\u067e\u0627\u06cc\u0627\u0646 \u067e\u0627\u0631\u06a9: " + appState.formatTimestamp(endPark) + "\n\u0622\u062f\u0631\u0633: \u062f\u0631\u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648...";
                                } else {
                                    info = "\u0634\u0631\u0648\u0639 \u067e\u0627\u0631\u06a9 " + appState.formatTimestamp(startPark) + "\n\u067e\u0627\u06cc\u0627\u0646 \u067e\u0627\u0631\u06a9: " + appState.formatTimestamp(endPark) + "\n\u0622\u062f\u0631\u0633: \u0622\u0641\u0644\u0627\u06cc\u0646";
                                }
                            }
                            if (isFirst) {
                                img = R.mipmap.start_line_history;
                                info = " \u0646\u0642\u0637\u0647 \u0634\u0631\u0648\u0639";
                                isFirst = false;
                            }
                            lastLocation = position;
                            start = null;
                            parking = false;
                            routePoints.add(new LatLong(lat, lon));
                            new StringBuilder().append(lat).append(",").append(lon);
                        } else {
                            if (start == null) {
                                start = Long.parseLong(date);
                            }
                            if ((Long.parseLong(date) - start) > (60 * 10) && !parking) {
                                parking = true;
                                img = R.mipmap.stop_line_history;
                                startPark = start;
                            }
                        }
                        rows.add(new Object[] { position, angle, info, state, date, moterState, speed, mileage, img, lat, lon });
                    }
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                runOnUiThread(() -> Toast.makeText(OfflineMapHistoryReport.this, e.getMessage(), Toast.LENGTH_SHORT).show());
                // On any failure the message is shown on the UI thread and the task cancels
                // itself, so onCancelled closes the dialog and no markers are built. Entries added
                // before the failure stay in rows, so a later onStart finds rows non-empty and
                // does not load again.
                cancel(true);
            }
            return status;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // One marker is built per row, in row order, so marker indexes match row indexes
                // and seek bar positions. The first and last markers and rows with the stop icon
                // get angle 0; every other marker takes its row's direction.
                for (int markerIndex = 0; markerIndex < rows.size(); markerIndex++) {
                    float markerAngle = 0;
                    if (markerIndex != 0 && (Integer) rows.get(markerIndex)[8] != R.mipmap.stop_line_history && (rows.size() - 1 - markerIndex) != 0) {
                        markerAngle = (float) rows.get(markerIndex)[1];
                    }
                    Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable((int) rows.get(markerIndex)[8]), null);
                    markerIcon.incrementRefCount();
                    CarMarker carMarker = new CarMarker((LatLong) rows.get(markerIndex)[0], markerIcon, 0, -markerIcon.getHeight() / 2, markerAngle);
                    carMarker.title = String.valueOf(carName);
                    carMarker.info = (String) rows.get(markerIndex)[2];
                    carMarker.angle = markerAngle;
                    mapView.getLayerManager().getLayers().add(carMarker);
                    markers.add(carMarker);
                    positions.add(carMarker.getLatLong());
                    carMarker.setOnTapListener(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OfflineMapHistoryReport.this, "" + carMarker.info, Toast.LENGTH_LONG).show();
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) 17);
                            mapView.getModel().mapViewPosition.setCenter(carMarker.getLatLong());
                        }
                    });
                }
                // The seek bar runs from 0 to markers.size() − 1, so 10 markers give 0..9 and a
                // max label of 9. With no rows, markers.get(0) below throws, and the catch shows a
                // toast and closes the dialog.
                progressBar.setMax(markers.size() - 1);
                maxLabel.setText(String.valueOf(markers.size() - 1));
                mapView.getModel().mapViewPosition.setCenter(markers.get(0).getLatLong());
                // The route polyline is added after the markers, so it is drawn above them.
                routeLayer = createRouteLayer(routePoints, 5.0f);
                Bitmap finishIcon = AndroidGraphicFactory.convertToBitmap(OfflineMapHistoryReport.this.getResources().getDrawable(R.mipmap.finish_line_history), null);
                finishIcon.incrementRefCount();
                // The last marker gets the finish icon and a title built from the car name; its
                // info keeps the row's text.
                markers.get(markers.size() - 1).title = carName + "\u0646\u0642\u0637\u0647 \u067e\u0627\u06cc\u0627\u0646 ";
                markers.get(markers.size() - 1).setBitmap(finishIcon);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                BoundingBox pointList = new BoundingBox(positions);
                Dimension mapSize = mapView.getModel().mapViewDimension.getDimension();
                // Centres on the middle of the bounding box of all points, at the zoom that fits
                // the box into the current map size; a box of one point has no such zoom and gets 17.
                MapPosition mapPosition = new MapPosition(pointList.getCenterPoint(), pointList.getLatitudeSpan() == 0 && pointList.getLongitudeSpan() == 0
                        ? (byte) 17 : LatLongUtils.zoomForBounds(mapSize, pointList, mapView.getModel().displayModel.getTileSize()));
                mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
            } catch (Exception exception) {
                new StringBuilder().append(exception.getMessage()).append("");
                Toast.makeText(OfflineMapHistoryReport.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onCancelled(String result) {
            // Runs instead of onPostExecute when the watchdog or the loader's own catch cancelled
            // the task, and only closes the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
