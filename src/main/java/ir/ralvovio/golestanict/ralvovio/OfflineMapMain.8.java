package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.Tracker;
import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;

public class OfflineMapMain extends d.d_2 {
    public ImageButton actionButton;
    public SharedPreferences preferences;
    public SharedPreferences settings;
    public long lastTime;
    public double lastValue;
    public ImageView iconView;
    public List<LatLong> carPositions;
    public FloatingActionMenu floatingMenu;
    public LinkedList<ProgressState> progressStates;
    public ImageButton refreshButton;
    public String[] names;
    public ArrayList<CarMarker> carMarkers;
    public SharedPreferences userPrefs;
    public Animation buttonAnimation;
    public CarMarker selectedMarker;
    public MapView mapView;
    public y5.e_2 tileCache;
    public d6.o_2 mapLayer;
    public final Tracker parent = null;
    public boolean isLoading2 = false;
    public boolean timerRunning = false;
    public boolean isLoading = false;
    public AppState appSettings;
    public Boolean loadPending;
    public final List<FloatingActionMenu> menus;
    public DatabaseHelper databaseHelper;

    // Reads the stored cars of the current user and places a marker for each of them on the map.
    @SuppressLint("StaticFieldLeak")
    public class CarInfoTask extends AsyncTask<Boolean, Void, String> {
        public String carName;
        public double longitude;
        public double latitude;
        public SQLiteDatabase database;
        public float direction;
        public String mileage;
        public String carState;
        public String alarmState;
        public String teState;
        public String date;
        public String speed;
        public String deviceType;
        public String validSerial;
        public String infoText;
        public int active;
        public Long expireTime;
        public CarInfoTask task;
        public final ArrayList<String[]> rows = new ArrayList<>();
        public final ArrayList<String[]> otherRows = new ArrayList<>();
        public String serial = "";
        public int activeCount = 0;
        public int markerCount = 0;
        public int expiredCount = 0;
        public int timedOut = 0;

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (OfflineMapMain.this.refreshButton.isShown()) {
                    OfflineMapMain.this.refreshButton.setAnimation(null);
                }
                // The cursor columns are read by position below, so the order of the names in this
                // SELECT must stay as it is; Mobile and the owner columns are selected but not
                // read here.
                String query = "SELECT CarName,Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM "
                        + AppState.carTable + " WHERE UserName = ?";
                Cursor cursor = database.rawQuery(query,
                        new String[] {OfflineMapMain.this.userPrefs.getString("UserName", "demo")});
                // prepareCarMarkers and the new carPositions list are set up only when the user
                // has at least one row, so with no rows the previous positions are kept for the
                // bounding box.
                if (cursor.moveToFirst()) {
                    OfflineMapMain.prepareCarMarkers(OfflineMapMain.this);
                    OfflineMapMain.this.carPositions = new ArrayList<>();
                    do {
                        carName = cursor.getString(0);
                        serial = cursor.getString(1);
                        latitude = Double.parseDouble(cursor.getString(2));
                        longitude = Double.parseDouble(cursor.getString(3));
                        date = String.valueOf(cursor.getString(4));
                        speed = cursor.getString(5);
                        direction = Float.parseFloat(cursor.getString(6));
                        mileage = cursor.getString(7);
                        alarmState = cursor.getString(8);
                        carState = cursor.getString(9);
                        teState = cursor.getString(10);
                        deviceType = OfflineMapMain.this.appSettings.getDeviceInfo(cursor.getString(12), serial)[0];
                        active = Integer.parseInt(cursor.getString(17));
                        expireTime = Long.valueOf(cursor.getString(18));
                        validSerial = cursor.getString(19);
                        new StringBuilder().append("ExpireTime").append(expireTime).append("");
                        long now = Calendar.getInstance().getTimeInMillis() / 1000L;
                        String stateText = OfflineMapMain.this.appSettings.getCarStateText(carState);
                        // Icon priority follows the order of assignment: speed of 5 or more gives
                        // green, otherwise the state text picks blue or dark; a nonzero TE state
                        // then makes it yellow, a nonzero alarm makes it red, and the out icon set
                        // below overrides all of these.
                        int icon = Integer.parseInt(speed) >= 5
                                ? ir.ralvovio.golestanict.ralvovio.R.mipmap.cargreen
                                : stateText.equalsIgnoreCase("\u062e\u0648\u062f\u0631\u0648 \u0631\u0648\u0634\u0646")
                                ? ir.ralvovio.golestanict.ralvovio.R.mipmap.carblue
                                : ir.ralvovio.golestanict.ralvovio.R.mipmap.cardark;
                        if (!teState.equals("0")) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.caryellow;
                        }
                        if (!alarmState.equals("0")) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.carred;
                        }
                        // Not reported for a day, inactive, or without a position
                        if (now - Long.parseLong(date) > 86400L || active == 0 || latitude == 0.0 && longitude == 0.0) {
                            icon = ir.ralvovio.golestanict.ralvovio.R.mipmap.carout;
                        }
                        // Rows are sorted into four cases in this order, and only the last one
                        // puts the marker at its real position and adds it to carPositions; the
                        // first three put it at 0,0 and leave it out of the map fit.
                        if (validSerial.equalsIgnoreCase("0")) {
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            infoText = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            // The marker anchor offset of minus half the bitmap height places the
                            // bitmap above the point instead of centred on it.
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.name = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapAction(() -> showErrorAndRefresh(marker));
                        } else if (active == 0 && !OfflineMapMain.this.userPrefs.getString("UserName", "demo")
                                .equalsIgnoreCase("demo")) {
                            expiredCount++;
                            new StringBuilder().append(expiredCount).append("");
                            infoText = "\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u062f\u0644\u06cc\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0627\u0628\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc \u0646\u06cc\u0633\u062a.\n\u062a\u0627\u0631\u06cc\u062e \u0627\u0646\u0642\u0636\u0627\u0621: "
                                    + OfflineMapMain.this.appSettings.formatDate(expireTime)
                                    + "\n \u062c\u0647\u062a \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0631\u062f\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.name = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapAction(() -> showWarningAndRefresh(marker));
                        } else if (longitude == 0.0 && latitude == 0.0) {
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            infoText = "\u0633\u0631\u06cc\u0627\u0644 \u0627\u06cc\u0646 \u0631\u062f\u06cc\u0627\u0628 \u062f\u0631 \u0644\u06cc\u0633\u062a \u0633\u0631\u06cc\u0627\u0644 \u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u06cc\u0646 \u0634\u0631\u06a9\u062a \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f.";
                            CarMarker marker = new CarMarker(new LatLong(0.0, 0.0), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.name = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapAction(() -> showNoticeAndRefresh(marker));
                        } else {
                            String mileageText = OfflineMapMain.this.appSettings.formatMileage(mileage);
                            String alarmText = OfflineMapMain.this.appSettings.getAlarmText(alarmState);
                            String dateText = OfflineMapMain.this.appSettings.formatDate(Long.parseLong(date));
                            activeCount++;
                            new StringBuilder().append(activeCount).append("");
                            String nameLine = "\u0646\u0627\u0645 \u062f\u0633\u062a\u06af\u0627\u0647: " + carName;
                            String timeLine = "\u0632\u0645\u0627\u0646 \u06af\u0632\u0627\u0631\u0634: " + dateText;
                            String speedLine = "\u0633\u0631\u0639\u062a: " + speed
                                    + " \u06a9\u06cc\u0644\u0648\u0645\u062a\u0631\u062f\u0631\u0633\u0627\u0639\u062a";
                            String mileageLine = "\u06a9\u0627\u0631\u06a9\u0631\u062f: " + mileageText
                                    + "\u06a9\u06cc\u0644\u0648\u0645\u062a\u0631";
                            String alarmLine = "\u0627\u062e\u0637\u0627\u0631: " + alarmText;
                            String stateLine = "\u0648\u0636\u0639\u06cc\u062a: " + stateText;
                            // Device types WT5, AS4 and AS5 use the battery layout; the AS3 check
                            // reads the shared AppState device type rather than this row's
                            // deviceType.
                            if (!deviceType.equalsIgnoreCase("WT5") && !deviceType.equalsIgnoreCase("AS4")
                                    && !deviceType.equalsIgnoreCase("AS5")
                                    && !AppState.getDeviceType().equalsIgnoreCase("AS3")) {
                                if (!alarmState.equals("0")) {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine + "\n"
                                            + alarmLine;
                                } else {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + stateLine;
                                }
                            } else {
                                // These device types also report their battery charge
                                String batteryText = OfflineMapMain.this.appSettings.formatBattery(AppState.getBatteryValue());
                                String batteryLine = "\u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc: "
                                        + batteryText;
                                if (!alarmState.equals("0")) {
                                    // A formatted battery value of exactly "0" drops the battery
                                    // line from the text.
                                    if (batteryText.equals("0")) {
                                        infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine + "\n" + alarmLine;
                                    } else {
                                        infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine + "\n"
                                                + alarmLine;
                                        // contains("20") also matches values such as "120" or
                                        // "200", not only 20.
                                        if (batteryText.contains("20")) {
                                            infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                                    + "\n" + alarmLine
                                                    + "\n\u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                        }
                                    }
                                } else if (batteryText.equals("0")) {
                                    infoText = nameLine + "\n" + timeLine + "\n" + speedLine + "\n" + mileageLine;
                                } else {
                                    infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine;
                                    if (batteryText.contains("20")) {
                                        infoText = nameLine + "\n" + timeLine + "\n" + batteryLine + "\n" + speedLine + "\n" + mileageLine
                                                + "\n\u0627\u062e\u0637\u0627\u0631: \u0647\u0634\u062f\u0627\u0631 \u06a9\u0627\u0647\u0634 \u0634\u0627\u0631\u0698 \u0628\u0627\u0637\u0631\u06cc";
                                    }
                                }
                            }
                            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                    OfflineMapMain.this.getResources().getDrawable(icon), null);
                            markerCount++;
                            new StringBuilder().append(markerCount).append("");
                            CarMarker marker = new CarMarker(new LatLong(latitude, longitude), bitmap, 0, -bitmap.getHeight() / 2, direction);
                            marker.name = carName;
                            marker.info = infoText;
                            OfflineMapMain.getMapView(OfflineMapMain.this).getLayerManager().getLayers().add(marker);
                            OfflineMapMain.this.carMarkers.add(marker);
                            marker.setOnTapAction(() -> showStatusAndRefresh(marker));
                            OfflineMapMain.this.carPositions.add(marker.getLatLong());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                OfflineMapMain.this.appSettings.setActiveCount(activeCount);
                OfflineMapMain.this.appSettings.setMarkerCount(markerCount);
                OfflineMapMain.this.appSettings.setExpiredCount(expiredCount);
                // carPositions holds only cars with a real position; if none were added, this
                // constructor is given an empty list and the exception is swallowed below,
                // skipping the counts already saved but leaving loadPending unchanged and the
                // database open.
                BoundingBox boundingBox = new BoundingBox(OfflineMapMain.this.carPositions);
                Dimension dimension = OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewDimension.getDimension();
                // Fit the map to all cars with a position
                if (!OfflineMapMain.this.isLoading) {
                    OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition
                            .setMapPosition(new MapPosition(boundingBox.getCenterPoint(),
                            LatLongUtils.zoomForBounds(dimension, boundingBox,
                                    OfflineMapMain.getMapView(OfflineMapMain.this).getModel().displayModel.getTileSize())));
                }
                // The database opened in onPreExecute is closed only on the success path; an
                // exception before this line leaves it open.
                database.close();
                // loadPending is cleared only after a full successful pass.
                OfflineMapMain.this.loadPending = Boolean.FALSE;
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } catch (RuntimeException e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } catch (Exception e1) {
                new StringBuilder().append(e1.getMessage()).append("");
            } finally {
                OfflineMapMain main = OfflineMapMain.this;
                // timerRunning makes the menu selection run once: whichever of this block or the
                // timeout handler gets here first sets it, and the other skips it.
                if (!main.timerRunning) {
                    OfflineMapMain.selectFromMenu(main, AppState.getMenuSelection());
                    OfflineMapMain.this.timerRunning = true;
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            OfflineMapMain main = OfflineMapMain.this;
            main.isLoading2 = true;
            // The list is created once and reused by later runs, which add to it.
            if (main.carMarkers == null) {
                main.carMarkers = new ArrayList<>();
            }
            Animation animation = AnimationUtils.loadAnimation(OfflineMapMain.this.getApplicationContext(),
                    ir.ralvovio.golestanict.ralvovio.R.anim.action_serach_animator);
            if (OfflineMapMain.this.refreshButton.isShown()) {
                OfflineMapMain.this.refreshButton.startAnimation(animation);
            }
            // Opened here on the main thread and used in onPostExecute, so this task does its
            // query on the main thread rather than in the background.
            database = OfflineMapMain.this.openOrCreateDatabase(AppState.dbName, 0, null);
            task = this;
            // Cancels the task if it is still running after 8.5 seconds
            new CountDownTimer(8500L, 8500L) {
                @Override
                public void onFinish() {
                    // The task is cancelled only if it is still RUNNING; once onPostExecute has
                    // run the status is FINISHED and this does nothing.
                    if (CarInfoTask.this.task.getStatus() == AsyncTask.Status.RUNNING) {
                        CarInfoTask carInfoTask = CarInfoTask.this;
                        // timedOut records the cancel; the same menu selection as the finally
                        // block of onPostExecute is then done here, guarded by timerRunning.
                        carInfoTask.timedOut = 1;
                        carInfoTask.task.cancel(true);
                        OfflineMapMain main = OfflineMapMain.this;
                        if (!main.timerRunning) {
                            OfflineMapMain.selectFromMenu(main, AppState.getMenuSelection());
                            OfflineMapMain.this.timerRunning = true;
                        }
                        if (OfflineMapMain.this.refreshButton.isShown()) {
                            OfflineMapMain.this.refreshButton.setAnimation(null);
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {}
            }.start();
        }
    }

    public class CarUpdateTask extends AsyncTask<Boolean, Void, String> {
        public String batteryText;
        public String batteryLevel;
        public int active;
        public int selectedIndex;
        public Long expireTime;
        public Long reportTime;
        public boolean firstRun;
        public CarUpdateTask task;
        public SQLiteDatabase database;
        public String carName;
        public double longitude;
        public double latitude;
        public double previousLongitude;
        public double previousLatitude;
        public float direction;
        public String mileage;
        public String carState;
        public String alarmState;
        public String teState;
        public String date;
        public String speed;
        public float previousDirection;
        public String deviceType;
        public String validSerial;
        public String mobile;
        public String ownerName;
        public String ownerTel;
        public String ownerAddress;
        public String remark;
        public String infoText;
        public String speedText;
        public String dateText;
        public String mileageText;
        public String alarmText;
        public String stateText;
        public String serial = "";
        public int activeCount = 0;
        public int markerCount = 0;
        public int expiredCount = 0;
        public int timedOut = 0;
        public final ArrayList<String[]> rows = new ArrayList<>();
        public final ArrayList<String[]> otherRows = new ArrayList<>();

        public CarUpdateTask() {}

        // Shows the marker's text and centers the map on it
        private void showMarkerInfo(CarMarker marker) {
            // The empty string prefix turns a null info into the text "null" rather than failing.
            Toast.makeText(OfflineMapMain.this, "" + marker.info, Toast.LENGTH_LONG).show();
            OfflineMapMain.getMapView(OfflineMapMain.this).getModel().mapViewPosition.setCenter(marker.getLatLong());
        }
    }
}
