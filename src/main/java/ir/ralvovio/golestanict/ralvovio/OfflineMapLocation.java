/*
 * Shows one vehicle's reported position as a marker on an offline map read from a map file in the
 * app's internal storage. onCreate reads the intent extras: mileage, a seconds timestamp turned
 * into a Persian date, a message, and either a link or plain latitude/longitude. It also builds
 * the MapView and a tile cache. Each onStart renders the map file with that cache and centres on
 * the marker, or, if the file is absent, starts MapSizeTask, which asks for the remote map's size
 * and offers to open the download screen. onStop removes the render layer and may start the shared
 * inactivity timer, and onDestroy releases the cache and view.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.AppState;
import app.db.CarMarker;
import app.db.FontApplier;
import app.db.NetworkChecker;
import app.db.PersianDate;

import base.BaseActivity;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;

import org.mapsforge.map.android.view.MapView;

/**
 * The lifecycle order matters: onCreate creates mapView and dataSource, onStart builds
 * trackerRepository on top of them, onStop tears that layer down again, and onDestroy frees what
 * onCreate made.
 */
public class OfflineMapLocation extends BaseActivity {
    /**
     * Per-instance handle whose setters change the foreground/alert flags that the static AppState
     * getters read back in onRestart and onStop.
     */
    public AppState appState = new AppState();
    /**
     * Set only by onBackPressed; onStop checks it so that leaving with Back does not start the
     * inactivity timer.
     */
    public Boolean backPressed = false;
    public MapView mapView;
    /**
     * Placeholder used as the address line of the marker text; nothing in this class replaces it.
     */
    public String searchingText = "درحال جستجو...";
    /**
     * Stay 0.0 when neither the link nor the extras give coordinates, and the marker is then
     * placed at 0,0.
     */
    public double latitude = 0.0, longitude = 0.0;
    public String userName = "", note = "", source = "from", extraText = "", carLabel = "", mileage = "";
    public String dateText = "";
    /**
     * Rebuilt on every onStart and removed and destroyed on every onStop, so each visible period
     * gets a fresh render layer.
     */
    public TileRendererLayer trackerRepository;
    /**
     * Created once in onCreate and shared by every trackerRepository instance; destroyed only in
     * onDestroy.
     */
    public TileCache dataSource;

    // Closes this activity when the broadcast arrives
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appState.setInForeground(false);
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * contentLength is in bytes and is shown as whole megabytes by integer division, e.g.
     * 157,286,400 / 1024 / 1024 = 150, while freeStorageMb is shown unchanged; any failure while
     * building or showing the dialog is swallowed.
     */
    public final void showLowStorageDialog(long freeStorageMb, int contentLength) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapLocation.this);
            builder.setTitle("خطای کمبود حافظه");
            builder.setMessage("فضای کافی جهت بارگزاری و استخراج نقشه یافت نشد. فضای مورد نیاز:\n" + "حجم نقشه: " +
                    contentLength / 1024 / 1024
                    + " MB\n" + "فضای خالی: " + freeStorageMb + "مگابایت").setPositiveButton("بسیار خب",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Formats the epoch-seconds timestamp as a Gregorian yyyy/MM/dd string in the default time
     * zone and splits it into year, month and day. These are passed to PersianDate, and its text
     * is followed by the HH:mm time in brackets. On any exception, including a null argument
     * failing to unbox, a toast appears and "0/0/0" is returned.
     */
    public final String formatPersianDate(Long ss) {
        String persianDate = "0/0/0";
        try {
            // seconds to milliseconds
            String dateTextMilady = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(ss * 1000));
            String timeText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ss * 1000));
            String[] persianD = dateTextMilady.split("/");
            String dateYear = persianD[0];
            String dateMonth = persianD[1];
            String dateDay = persianD[2];
            PersianDate date = new PersianDate();
            date.setGregorianDate(Integer.parseInt(dateYear), Integer.parseInt(dateMonth), Integer.parseInt(dateDay));
            // Relies on PersianDate's toString for the date part.
            persianDate = "" + date + " (" + timeText + ")";
            new StringBuilder().append("").append("persiancalender-->").append(date);
        } catch (Exception e) {
            Toast.makeText(this, "مشکل در اجرای تاریخ", Toast.LENGTH_SHORT).show();
            e.getMessage();
        }
        return persianDate;
    }

    /**
     * Marking an alert as showing and setting backPressed before finishing keeps onStop from
     * starting the inactivity timer on the way out.
     */
    public void onBackPressed() {
        try {
            super.onBackPressed();
            appState.setAlertShowing(true);
            backPressed = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.registerFinishReceiver(this, finishReceiver);
        {
            // The graphic factory must exist before the MapView is constructed, so this call stays
            // first.
            AndroidGraphicFactory.createInstance(getApplication());
            mapView = new MapView(this);
            setContentView(mapView);
            FontApplier fontApplier = new FontApplier(getAssets(), OfflineMapLocation.this);
            View rootView = findViewById(android.R.id.content);
            fontApplier.overrideDefaultFont((ViewGroup) rootView);
            Analytics.trackEvent(OfflineMapLocation.class.getSimpleName());
            Intent intent = getIntent();
            Tracker mTracker = new AnalyticsApplication().getDefaultTracker();
            mTracker.setScreenName("Activity~" + "OfflineMapLocation");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            String googleLink;
            // If reading any of these extras throws, onCreate returns here and skips the
            // coordinate parsing and all map setup below.
            try {
                if (intent.getStringExtra("Mileage") != null) {
                    mileage = appState.trimLastThree("" + intent.getStringExtra("Mileage"));
                }
                if (intent.getStringExtra("Date") != null) {
                    // Long.parseLong runs before formatPersianDate, so a non-numeric Date extra
                    // throws here rather than inside that method's own catch.
                    dateText = formatPersianDate(Long.parseLong("" + intent.getStringExtra("Date")));
                }
                if (intent.getStringExtra("From") != null) {
                    source = "" + intent.getStringExtra("From");
                }
                if (intent.getStringExtra("CarName") != null) {
                    carLabel = AppState.lastSerial + intent.getStringExtra("CarName");
                }
                if (intent.getStringExtra("Extra") != null) {
                    // The trailing newline keeps the message on its own line when it is joined
                    // into the marker text in onStart.
                    extraText = "پیام: " + intent.getStringExtra("Extra") + "\n";
                }
                googleLink = intent.getStringExtra("googleLink");
            } catch (Exception e) {
                e.getMessage();
                return;
            }
            try {
                if (googleLink != null) {
                    userName = intent.getStringExtra("UserName");
                    // Coordinates are taken from the numbers in the link
                    Pattern numberPattern = Pattern.compile("(\\d\\d\\.\\d+)");
                    Matcher m = numberPattern.matcher(googleLink);
                    int i = 0;
                    String[] googleLog = new String[3];
                    while (m.find()) {
                        m.group(0);
                        googleLog[i] = m.group(0);
                        i += 1;
                    }
                    // The first match is taken as latitude and the second as longitude.
                    latitude = Double.parseDouble(googleLog[0]);
                    longitude = Double.parseDouble(googleLog[1]);
                } else {
                    Bundle extras = getIntent().getExtras();
                    // Bundle.getDouble returns 0.0 when the key is absent.
                    latitude = extras.getDouble("Lat");
                    longitude = extras.getDouble("Lon");
                    userName = extras.getString("UserName");
                }
            } catch (Exception e) {
                e.getMessage();
            }
            try {
                new StringBuilder().append(latitude).append("");
                new StringBuilder().append(longitude).append("");
                mapView.setClickable(true);
                mapView.getMapScaleBar().setVisible(true);
                mapView.setBuiltInZoomControls(true);
                // Users can zoom between levels 6 and 20; the start level is set to 19 below.
                mapView.getMapZoomControls().setZoomLevelMin((byte) 6);
                mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

                // Uses a named cache "mapcache" sized from the display's tile size, a screen ratio
                // of 1 and the frame buffer's overdraw factor, so tiles can be reused across
                // onStart calls.
                dataSource = AndroidUtil.createTileCache(this, "mapcache",
                        mapView.getModel().displayModel.getTileSize(), 1f,
                        mapView.getModel().frameBufferModel.getOverdrawFactor());
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 19);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the cache first, then the view position and the view, and finally clears
            // the shared graphic resource cache; errors are swallowed so onDestroy always
            // completes.
            dataSource.destroy();
            mapView.getModel().mapViewPosition.destroy();
            mapView.destroy();
            AndroidGraphicFactory.clearResourceMemoryCache();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void onRestart() {
        super.onRestart();
        // The foreground flag is set by onStop when the inactivity timer starts; coming back here
        // clears it and cancels that timer.
        if (AppState.getInForeground()) {
            appState.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    public void onResume() {
        super.onResume();
        // Reset so a later onStop can start the inactivity timer again.
        appState.setAlertShowing(false);
    }

    public void onStart() {
        super.onStart();
        try {
            // The map file lives under the app's internal files directory; its presence alone
            // decides between rendering and the download offer.
            File mapFile = new File(getFilesDir(),
                    "/IranAvl/iran.map");
            if (mapFile.exists()) {
                final MapFile mapDatabase = new MapFile(mapFile);


                // A new layer is built on the shared tile cache and the current map position each
                // time the activity becomes visible.
                trackerRepository = new TileRendererLayer(dataSource, mapDatabase,
                        mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
                trackerRepository.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                mapView.getLayerManager().getLayers().add(trackerRepository);


                final Bitmap recoveredItemicon = AndroidGraphicFactory.convertToBitmap(getResources()
                        .getDrawable(R.mipmap.car_location_), null);
                // Raising the reference count keeps mapsforge from recycling the bitmap while the
                // marker uses it.
                recoveredItemicon.incrementRefCount();
                // The vertical offset of minus half the height lifts the icon so its bottom edge
                // sits on the coordinate, e.g. a 64-pixel icon is moved up 32 pixels.
                final CarMarker marker = new CarMarker(new LatLong(latitude, longitude),
                        recoveredItemicon, 0, -recoveredItemicon.getHeight() / 2, 0);

                marker.info = userName + extraText + "زمان: " + dateText + "\n" + "آدرس: " + searchingText + "\n" + "کارکرد: " + mileage + " کیلومتر" + "\n" + "طول جغرافیایی: " + longitude + "\n" + "عرض جغرافیایی: " + latitude;
                mapView.getModel().mapViewPosition.setCenter(marker.getPosition());

                mapView.getLayerManager().getLayers().add(marker);

                // Tapping the marker shows the same text assembled above as a short toast.
                marker.setOnTapListener(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OfflineMapLocation.this, marker.info + "", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } else {
                // The missing-map dialog appears only after the size request finishes or the
                // three-second timer in onPreExecute fires.
                new MapSizeTask().execute();
            }
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onStop() {
        super.onStop();
        try {
            // Removing the layer here is paired with rebuilding it in onStart; if onStart never
            // built one, the failure is swallowed.
            mapView.getLayerManager().getLayers().remove(trackerRepository);
            trackerRepository.onDestroy();
        } catch (Exception e) {
            e.getMessage();
        }

        try {
            // The timer starts only when no alert is showing, the user did not press Back, and it
            // is not already running; setting the flag lets onRestart cancel it.
            if (!AppState.getAlertShowing() && !backPressed && !AppState.getInForeground()) {
                appState.setInForeground(true);
                appState.startInactivityTimer(OfflineMapLocation.this);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Fetches the remote map's size in bytes and then shows the missing-map dialog; contentLength
     * stays 0 when the size cannot be read.
     */
    public class MapSizeTask extends AsyncTask<String, Void, Integer> {
        public int contentLength = 0;
        /**
         * Self-reference used by the timer created in onPreExecute, which needs the task object
         * from inside an anonymous class.
         */
        public MapSizeTask task;

        @Override
        public Integer doInBackground(String... params) {
            try {
                URL url = new URL(AppState.apiBaseUrl + AppState.offlineMapsUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Reading the header fields makes the connection perform the request; only headers
                // are used and no body is read.
                Map<String, List<String>> headers = connection.getHeaderFields();
                List<String> contentLengthList = headers.get("content-Length");

                // A missing or empty header leaves contentLength at 0, which the dialog then shows
                // as 0 MB.
                if (contentLengthList != null && !contentLengthList.isEmpty()) {
                    String contentLengthString = contentLengthList.get(0);

                    if (contentLengthString != null) {
                        contentLength = Integer.parseInt(contentLengthString);
                    }
                }

                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.getMessage();
            }
            return contentLength;
        }

        @Override
        public void onPostExecute(Integer contentLength) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMapLocation.this);
                builder.setTitle("خطای نقشه آفلاین");
                builder.setMessage("نقشه آفلاین ایران در مسیر برنامه پیدا نشد. جهت استفاده از برنامه در هنگام آفلاین بودن لطفا نقشه را بارگزاری نمایید.\n" + "حجم نقشه: " +
                        contentLength / 1024 / 1024
                        + " MB").setPositiveButton("بارگزاری نقشه",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (NetworkChecker
                                        .isConnected(OfflineMapLocation.this)) {
                                    long freeStorageMb = AppState
                                            .getFreeStorageMb();
                                    // The download screen opens only when more than 230 is
                                    // reported free; otherwise the low-storage dialog shows both
                                    // sizes.
                                    if (freeStorageMb > 230) {
                                        Intent intent = new Intent(
                                                OfflineMapLocation.this,
                                                OfflineMapDownload.class);
                                        startActivity(intent);
                                    } else {
                                        showLowStorageDialog(freeStorageMb, contentLength);
                                    }
                                } else {
                                    Toast.makeText(
                                            OfflineMapLocation.this,
                                            "اینترنت جهت بارگزاری نقشه متصل نیست.",
                                            Toast.LENGTH_SHORT).show();
                                    // Without a connection the activity closes, since it has no
                                    // map to display.
                                    finish();
                                }
                            }
                        });
                builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling also closes the activity, as there is nothing to render.
                        finish();
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception exception) {
                exception.getMessage();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Stores the task before the timer starts so onFinish can check and cancel it.
            task = this;
            // Gives up on the size request after three seconds
            CountDownTimer cancelTimer = new CountDownTimer(3000, 3000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(false) does not interrupt the blocked connection. A cancelled
                    // AsyncTask calls onCancelled instead of onPostExecute, so the missing-map
                    // dialog is shown here with an unknown size of 0.
                    if (task.getStatus() == Status.RUNNING) {
                        task.cancel(false);
                        task.onPostExecute(0);
                    }
                }
            };
            cancelTimer.start();
        }
    }
}
