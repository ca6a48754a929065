package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.db.AppState;
import app.db.CarMarker;
import app.db.DatabaseHelper;
import b6.b_2;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import org.mapsforge.map.android.view.MapView;

public class OfflineMapMain extends d.d_2 {
    public static long lastBackPressTime;
    public DrawerLayout drawerLayout;
    public SharedPreferences preferences;
    public SharedPreferences sharedPreferences;
    public SharedPreferences trackPreferences;
    public long remainingSeconds;
    public FloatingActionMenu fabMenu;
    public ImageButton refreshButton;
    public ImageView iconImage;
    public ImageView alertIcon;
    public ImageView deviceTypeIcon;
    public ImageView statusIcon;
    public String[] allowedNumbers;
    public ArrayList<CarMarker> markers;
    public SharedPreferences settingsPreferences;
    public SharedPreferences userPreferences;
    public CarMarker currentMarker;
    public MapView mapView;
    public TextView countdownText;
    public y5.e_2 mapData;
    public CountDownTimer countDownTimer;
    public d6.o_2 mapLayer;
    public ImageButton menuButton;
    public boolean timerRunning = false;
    public Boolean reloadEnabled;
    public AppState appState;
    public Boolean firstStart;
    public Boolean pendingUpdate;
    public Boolean infoPanelActive;
    public ArrayList<CarMarker> trackMarkers;
    public ArrayList<CarMarker> carMarkers;
    public ArrayList<CarMarker> addressMarkers;
    public ArrayList<b_2> trackLines;
    public DatabaseHelper databaseHelper;
    public BroadcastReceiver networkReceiver;
    public final BroadcastReceiver smsReceiver;

    /**
     * Starts one background load chosen by mode; b is passed through to the car load and info
     * tasks only.
     */
    public final void startDataTask(String mode, boolean b) {
        try{
            final CarLoadTask loadTask = new CarLoadTask(null);
            final CarInfoTask infoTask = new CarInfoTask(null);
            final GeocodeTask geocodeTask = new GeocodeTask(null);
            // Each task is created just above, so none can be RUNNING yet and these cancel
            // branches never run in this method.
            if (geocodeTask.getStatus() == AsyncTask.Status.RUNNING) {
                geocodeTask.task.onCancelled("10");
            }
            if (infoTask.getStatus() == AsyncTask.Status.RUNNING) {
                infoTask.nextTask.onCancelled("10");
            }
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.next.onCancelled("10");
            }
            // Any mode other than these three strings starts no task.
            switch (mode) {
                case "AddressNewMarker":
                    geocodeTask.execute();
                    break;
                case "GetAllInOneGetQuery":
                    loadTask.execute(b);
                    break;
                case "GetAllTracker":
                    infoTask.execute(b);
                    break;
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
    }

    public final void registerConnectivityReceiver() {
        try{
            final IntentFilter filter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(networkReceiver, filter);
        }catch(IllegalArgumentException e){
            e.getMessage();
        }catch (Exception e){
            e.getMessage();
        }
    }

    public void showCarData(@NonNull final String s) {
        try {
            if (drawerLayout.C(GravityCompat.END)) {
                drawerLayout.d(GravityCompat.END);
            }
            reloadEnabled = Boolean.TRUE;
            // Track polylines are removed only when switching to a different car; reselecting the
            // same car keeps its drawn track, while track markers below are always cleared.
            if (!AppState.getSessionToken().equalsIgnoreCase(s) && trackLines != null) {
                for (int j = 0; j < trackLines.size(); j++) {
                    mapView.getLayerManager().g().m(trackLines.get(j));
                }
                trackLines.clear();
            }
            if (trackMarkers != null) {
                for (int k = 0; k < trackMarkers.size(); k++) {
                    mapView.getLayerManager().g().m(trackMarkers.get(k));
                }
                trackMarkers.clear();
            }
            // The database and cursor are closed only inside the marker branch; when markers or
            // currentMarker is null, both stay open and the tracker list is requested again.
            final SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            @SuppressLint("Recycle") final Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Serial,Lat,Lon,Date,Speed,Direction,Mileage,AlarmState,CarState,TEState,Mobile,Ntetype,OwnerName,OwnerTel,OwnerAddress,Remark,IsActive,ExpireTime,IsValid303Serial FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{s});
            // Only the first row matching the name is read; if none match, the state keeps the
            // previous car's values while the marker branch below still runs.
            if (rawQuery.moveToFirst()) {
                appState.setDeviceId(rawQuery.getString(0));
                appState.setCurrentLatitude(Double.parseDouble(rawQuery.getString(1)));
                appState.setPinLatitude(Double.valueOf(rawQuery.getString(2)));
                appState.setLastReply(rawQuery.getString(3));
                appState.setLastBatteryState(rawQuery.getString(4));
                appState.setGpsSpeed(Float.parseFloat(rawQuery.getString(5)));
                appState.setIgnitionState(rawQuery.getString(6));
                appState.setDoorState(rawQuery.getString(7));
                appState.setEngineState(rawQuery.getString(8));
                appState.setAlarmState(rawQuery.getString(9));
                appState.setGpsStatus(rawQuery.getString(10));
                appState.setFuelState(rawQuery.getString(11));
                appState.setRelayState(rawQuery.getString(12));
                appState.setLastAngle(rawQuery.getString(13));
                appState.setPanicState(rawQuery.getString(14));
                appState.setTrunkState(rawQuery.getString(15));
                appState.setSignalLevel(Integer.parseInt(rawQuery.getString(16)));
                appState.setEndTime(Long.valueOf(rawQuery.getString(17)));
                appState.setCurrentUserName(rawQuery.getString(18));
                appState.setSessionToken(s);
                new StringBuilder().append("serialLastLocation -->").append(AppState.getDeviceId());
                new StringBuilder().append("setValid303Serials -->").append(rawQuery.getString(18));
            }
            if (markers != null && currentMarker != null) {
                // Column 16 is read again here after moveToFirst; with an empty result this throws
                // and the catch below ends the method before the map moves. A value of 0 zeroes
                // position and speed for every user except the default "demo" account.
                if (Integer.parseInt(rawQuery.getString(16)) == 0 &&!userPreferences.getString("UserName", "demo").equalsIgnoreCase("demo")) {
                    appState.setCurrentLatitude(0.0);
                    appState.setPinLatitude(0.0);
                    appState.setGpsSpeed(0.0f);
                }
                rawQuery.close();
                openOrCreateDatabase.close();
                // A signal level of 0 hides all three status icons, matching the zeroed position
                // set above.
                if (AppState.getSignalLevel().intValue() == 0) {
                    alertIcon.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.GONE);
                    deviceTypeIcon.setVisibility(View.GONE);
                } else {
                    statusIcon.setVisibility(View.VISIBLE);
                    // Icons are refreshed only while the end drawer is closed and the info panel
                    // is not showing, so they are not drawn over those views.
                    if (!drawerLayout.C(GravityCompat.END) &&!infoPanelActive) {
                        // The device-type icon is shown only when the stored fuel state is exactly
                        // the string "258".
                        if (AppState.getFuelState().equals("258")) {
                            deviceTypeIcon.setVisibility(View.VISIBLE);
                        } else {
                            deviceTypeIcon.setVisibility(View.GONE);
                        }
                        if (databaseHelper.hasCarAlert(s)) {
                            alertIcon.setBackgroundResource(ir.ralvovio.golestanict.ralvovio.R.mipmap.alerton);
                        } else {
                            alertIcon.setBackgroundResource( ir.ralvovio.golestanict.ralvovio.R.mipmap.alertoff);
                        }
                        if (!alertIcon.isShown()) {
                            alertIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Zoom is set from the model's own value before centering, so the map keeps its
                // current zoom while it jumps to the car.
                mapView.getModel().d.i(mapView.getModel().d.p());
                mapView.getModel().d.f(new q5.c_2(AppState.getCurrentLatitude(), AppState.getPinLatitude()));
                // The timerRunning flag keeps a second countdown from starting while one is
                // already ticking.
                if (!timerRunning) {
                    startCountdown(AppState.getRefreshInterval());
                    timerRunning = true;
                }
            } else {
                if (timerRunning) {
                    countDownTimer.cancel();
                    timerRunning = false;
                }
                startDataTask("GetAllTracker", true);
            }
            new StringBuilder().append(AppState.getFuelState()).append("");
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
            e.getMessage();
        } catch (RuntimeException e2) {
            e2.getMessage();
        } catch (Exception e3) {
            e3.getMessage();
        }
    }

    public void sendSmsWithStatus(String number, String message) {
        try {
            final SmsManager smsManager = SmsManager.getDefault();
            final int size = smsManager.divideMessage(message).size();
            new StringBuilder().append("Message Count: ").append(size);
            final ArrayList list = new ArrayList();
            final ArrayList list2 = new ArrayList();
            // Both intents use request code 0 with fixed actions, so repeated sends share the same
            // PendingIntent objects.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
            // One sent and one delivered intent are collected per message part, but the message is
            // then sent as a single text with the single intents, so these lists go unused.
            for (int i = 0; i < size; i++) {
                list2.add(pendingIntent);
                list.add(pendingIntent2);
            }
            // A new pair of receivers is registered on every call and never unregistered, so after
            // n sends each result shows n toasts.
            registerReceiver( new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    final int resultCode = getResultCode();
                    // -1 is the platform success result; codes 1 to 4 map to the SmsManager error
                    // results, and any other code returns with no message.
                    if (resultCode != -1) {
                        switch (resultCode) {
                            case 1:
                                Toast.makeText(getBaseContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(getBaseContext(), "سیم کارت غیرفعال است", Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getBaseContext(), "خطای نامعلوم", Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getBaseContext(), "عدم وجود سیگنال", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        return;
                    }
                    Toast.makeText(getBaseContext(), "دستور ارسال شد.", Toast.LENGTH_SHORT).show();
                }
            }, new IntentFilter("SMS_SENT"));
            registerReceiver( new BroadcastReceiver() {
                public void onReceive(final Context context, final Intent intent) {
                    final int resultCode = getResultCode();
                    if (resultCode == -1) {
                        Toast.makeText(getBaseContext(), "دستور عکسبرداری توسط ردیاب دریافت شد", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only 0 is reported as not delivered; other non-success codes show nothing.
                    if (resultCode == 0) {
                        Toast.makeText(getBaseContext(), "دستور به دستگاه نرسید", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter("SMS_DELIVERED"));
            smsManager.sendTextMessage(number, null, message, pendingIntent, pendingIntent2);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Matching ignores case; a null allowedNumbers list or a null entry is caught and reported as
     * a processing error, returning false.
     */
    public final boolean isAllowedNumber(String number) {
        try{
            for (String s : allowedNumbers) {
                if (s.equalsIgnoreCase(number)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, "مشکل در پردازش", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public final void loadAddressMarkers() {
        try{
            SQLiteDatabase openOrCreateDatabase = openOrCreateDatabase(AppState.dbName, 0, null);
            // Markers are kept per user, keyed by the lower-cased username, with "demo" when none
            // is stored.
            Cursor rawQuery = openOrCreateDatabase.rawQuery("SELECT Lat,Lon,Title,Description,Username,Address from " + AppState.markersTable + " WHERE Username = ?", new String[]{userPreferences.getString("UserName", "demo").toLowerCase()});
            if (rawQuery.moveToFirst()) {
                // One bitmap is shared by every address marker, so it is loaded once before the
                // loop.
                @SuppressLint("UseCompatLoadingForDrawables") o5.b_2 fromDrawable = s5.c_2.r(getResources().getDrawable(R.mipmap.marker_icon1), null);
                fromDrawable.b();
                do {
                    // The vertical offset of minus half the icon height lifts the icon so its
                    // bottom edge sits on the point; a 64 px icon moves up 32 px.
                    CarMarker marker = new CarMarker(new q5.c_2(Double.parseDouble(rawQuery.getString(0)), Double.parseDouble(rawQuery.getString(1))), fromDrawable, 0, -fromDrawable.getHeight() / 2, 0.0f);
                    marker.title = rawQuery.getString(2);
                    marker.description = rawQuery.getString(3) + "\nآدرس: " + rawQuery.getString(5);
                    mapView.getLayerManager().g().a(marker);
                    addressMarkers.add(marker);
                    marker.setOnTapListener(() -> OfflineMapMain.this.showMarkerInfo(marker));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
            openOrCreateDatabase.close();
        } catch (Exception e) {
            e.getMessage();
            Toast.makeText(this, "مشکل در عملیات بازگردانی علامت ها", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A report-enabled state shows the offline label and stops the countdown; otherwise the
     * countdown restarts from the full refresh interval.
     */
    public final void updateStatusDisplay() {
        if (AppState.getReportEnabled()) {
            // -65536 is opaque red (0xFFFF0000) and 17 is centered gravity.
            countdownText.setTextColor(-65536);
            countdownText.setText("آفلاین");
            countdownText.setGravity(17);
            refreshButton.setAnimation(null);
            if (refreshButton.isShown()) {
                refreshButton.setVisibility(View.GONE);
            }
            if (timerRunning) {
                countDownTimer.cancel();
                timerRunning = false;
            }
        } else {
            // -16777216 is opaque black (0xFF000000); 8388627 is start-aligned, vertically
            // centered gravity.
            countdownText.setTextColor(-16777216);
            countdownText.setGravity(8388627);
            // The manual refresh button appears only when the auto-track setting differs from its
            // default "2".
            if (!trackPreferences.getString("TrackAutoSeconds", "2").equalsIgnoreCase("2")) {
                refreshButton.setVisibility(View.VISIBLE);
            }
            // Both branches start a new timer; the running one must be cancelled first or two
            // timers would update the label at once.
            if (timerRunning) {
                countDownTimer.cancel();
                startCountdown(AppState.getRefreshInterval());
            } else {
                startCountdown(AppState.getRefreshInterval());
            }
            timerRunning = true;
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * ignored here.
     */
    public void unregisterConnectivityReceiver() {
        try{
            this.unregisterReceiver(this.networkReceiver);
        } catch (IllegalArgumentException ignore){
            ignore.printStackTrace();
        }
    }

    /**
     * The argument is the countdown length in milliseconds, ticking every second, while the
     * enabled check reads the stored interval instead.
     */
    public final void startCountdown(int millisecond) {
        try {
            // An interval of 0 means disabled: any running timer is stopped and the label reads as
            // inactive.
            if (AppState.getRefreshInterval() != 0) {
                countdownText.setTextColor(-16777216);
                countDownTimer = new CountDownTimer(millisecond, 1000L) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onFinish() {
                        if (AppState.getReportEnabled()) {
                            countdownText.setTextColor(-65536);
                            countdownText.setText("آفلاین");
                            countdownText.setGravity(17);
                            refreshButton.setAnimation(null);
                            if (refreshButton.isShown()) {
                                refreshButton.setVisibility(View.GONE);
                            }
                            if (timerRunning) {
                                countDownTimer.cancel();
                                timerRunning = false;
                            }
                        } else {
                            // When the countdown ends normally, trackers are reloaded and the flag
                            // is cleared so a later call can start a fresh timer.
                            OfflineMapMain.reloadTrackers(OfflineMapMain.this);
                            timerRunning = false;
                        }
                    }

                    @Override
                    public void onTick(long j) {
                        // Integer division shows whole seconds remaining; 4999 ms shows 4.
                        final long n2 = (j / 1000L);
                        countdownText.setText(String.valueOf(n2));
                        remainingSeconds = n2;
                        String.valueOf(n2);
                    }
                }.start();
            } else {
                if (timerRunning) {
                    countDownTimer.cancel();
                    timerRunning = false;
                }
                countdownText.setTextColor(-65536);
                countdownText.setText("غیرفعال");
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onBackPressed() {
        try{
            // The superclass handler always runs first, before the panel, drawer or exit checks.
            super.onBackPressed();
            if (infoPanelActive) {
                showInfoPanel();
            } else if (drawerLayout.C(GravityCompat.END)) {
                drawerLayout.d(GravityCompat.END);
            } else {
                // A second press within 2000 ms of the previous one closes the whole task; a first
                // press only shows a hint and records the time.
                if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();
                    finishAffinity();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    return;
                }
                Toast.makeText(this, "برای خروج مجددا دکمه بازگشت را فشار دهید", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
