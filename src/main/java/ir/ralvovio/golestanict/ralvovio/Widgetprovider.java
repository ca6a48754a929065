/*
 * Draws each home-screen widget from its row in the widget table and handles its buttons. A
 * refresh click redraws from stored data, puts the widget id in AppState.menuIndex and starts
 * WidgetService, which fetches new data and broadcasts ACTION_APPWIDGET_UPDATE back here. The
 * default AppWidgetProvider handling turns that broadcast into onUpdate, which redraws every
 * listed widget. onEnabled creates the table when the first widget is placed, onDisabled empties
 * it when the last is removed, and a settings click opens WidgetSettingActivity with the widget
 * id.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.db.AppState;
import app.db.PersianDate;

public class Widgetprovider extends AppWidgetProvider {

    /**
     * Actions for the widget's click PendingIntents; onReceive handles refresh and settings and
     * drops the map, alarm and open-app actions.
     */
    public static String refreshAction = "ActionReceiverRefresh";
    public static String settingsAction = "ActionReceiverSettings";
    public static String googleMapAction = "ActionReceiverGoogleMap";
    public static String alarmAction = "ActionReceiverAlarm";
    public static String openAppAction = "ActionReceiverOpenApp";


    /**
     * Inserts a row holding only the WidgetID, so every other column takes its default (CarName 0,
     * empty credentials, Serial 0), which updateWidgetViews and TrackerSyncTask treat as not yet
     * configured.
     */
    public static void createWidgetRow(Context context, int widgetId) {
        try {
            //Create Widget row
            SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
            Cursor allc = mydatabase.rawQuery("SELECT WidgetID  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + widgetId + "'", null);
            if (!allc.moveToFirst()) {
                mydatabase.execSQL("INSERT INTO  " + AppState.widgetCarsTable + " (WidgetID) VALUES ('" + widgetId + "')");
            }
            allc.close();
            mydatabase.close();

        } catch (Exception e) {
            Toast.makeText(context, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.getMessage();
        }
    }


    /**
     * Takes seconds since the epoch, multiplies by 1000 for Date, formats the Gregorian day in the
     * default time zone and splits it on "/" to feed PersianDate; for example 0 in UTC becomes
     * setGregorianDate(1970, 1, 1) followed by " (00:00:00)". A null argument fails on unboxing
     * inside the try and yields "0/0/0".
     */
    public static String formatPersianDateTime(Long unixTime) {
        String formPersian = "";
        String[] timeArr;
        String year = "";
        String month = "";
        String day = "";
        String date;
        String time;

        try {

            date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(unixTime * 1000));
            time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(unixTime * 1000));
            timeArr = date.split("/");
            year = timeArr[0];
            month = timeArr[1];
            day = timeArr[2];
            PersianDate persianDate = new PersianDate();
            persianDate.setGregorianDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            formPersian = persianDate + " (" + time + ")";
        } catch (Exception e) {
            new StringBuilder().append("persiancalender>> ").append(e.getMessage());
            formPersian = "0/0/0";
        }

        return formPersian;
    }

    /**
     * The widget id is the request code, so each widget gets its own PendingIntent; refresh and
     * settings for the same widget share that code but differ in action, which is part of intent
     * equality, so FLAG_UPDATE_CURRENT keeps them apart. FLAG_IMMUTABLE supplies the mutability
     * flag that newer Android versions require.
     */
    public static PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {

        PendingIntent updatePendingIntent;

        try {
            Intent intent = new Intent(context, Widgetprovider.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(action);
            updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } catch (Exception e) {
            new StringBuilder().append("getPendingSelfIntent>>").append(e.getMessage());
            updatePendingIntent = null;
        }

        return updatePendingIntent;
    }

    /**
     * Builds fresh RemoteViews and always pushes them, even when the row is missing or reading it
     * fails, so the refresh and settings buttons stay wired; the data sections stay at the
     * layout's default visibility unless CarName is not "0".
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        try {


            // The current time is shown as the last-refresh label, separate from the tracker's own
            // report time.
            long unixTime = System.currentTimeMillis() / 1000L;
            final String persianRefreshTime = formatPersianDateTime(unixTime);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.mywidgetprovider);
            views.setOnClickPendingIntent(R.id.ivWidgetRefresh, getPendingSelfIntent(context, refreshAction, widgetId));
            views.setOnClickPendingIntent(R.id.ivWidgetSetting, getPendingSelfIntent(context, settingsAction, widgetId));
            views.setTextViewText(R.id.tvWidgetName, context.getString(R.string.app_name));
            //Database
            try {
                SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
                Cursor allc = mydatabase.rawQuery("SELECT CarName,Speed,ndbLat,ndbLon,nAlarmState,Date,Address  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + widgetId + "'", null);
                if (allc.moveToFirst()) {
                    {
                        String carName = allc.getString(0);
                        String speed = allc.getString(1) + " کیلومتر در ساعت";
                        String lat = allc.getString(2);
                        String lon = allc.getString(3);
                        String nAlarmState = allc.getString(4);
                        String nDate = allc.getString(5);
                        String address = allc.getString(6);
                        // Date holds seconds since the epoch as text; the empty value that
                        // TrackerSyncTask writes on errors makes parseLong throw, and the inner
                        // catch then shows a toast while the views are still pushed without the
                        // row's text.
                        String recentTime = formatPersianDateTime(Long.parseLong(nDate));
                        // "0" is the CarName column default, meaning no car has been chosen in
                        // settings yet.
                        if (!carName.equals("0")) {


                            // A warning toast appears when the last report is more than 86400
                            // seconds old: a report 90000 s ago triggers it, one 1000 s ago does
                            // not.
                            if (((System.currentTimeMillis() / 1000L) - Integer.parseInt(nDate)) > TimeUnit.DAYS.toSeconds(1)) {
                                Toast.makeText(context, "بیش از 24 ساعت از آخرین گزارش ردیاب به سرور گذشته است. لطفا وضعیت ردیاب را بررسی نمایید", Toast.LENGTH_SHORT).show();
                            }

                            views.setViewVisibility(R.id.llsWidgetCarName, View.VISIBLE);
                            views.setViewVisibility(R.id.llsWidgetTime, View.VISIBLE);
                            views.setViewVisibility(R.id.llsWidgetSpeed, View.VISIBLE);
                            views.setViewVisibility(R.id.llsWidgetAddress, View.VISIBLE);
                            views.setTextViewText(R.id.tvWidgetCarName, carName);
                            views.setTextViewText(R.id.tvWidgetAddress, address);
                            views.setTextViewText(R.id.tvWidgetSpeed, speed);
                            views.setTextViewText(R.id.tvWidgetTime, recentTime);
                            views.setTextViewText(R.id.tvWidgetLastRefresh, persianRefreshTime);
                            views.setTextViewText(R.id.tvWidgetAddress, address);
                        }
                    }

                } else {
                    // The first draw of a widget without a row creates one, so later settings and
                    // syncs find it.
                    createWidgetRow(context, widgetId);
                }
                allc.close();
                mydatabase.close();

            } catch (Exception e) {

                Toast.makeText(context, "خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
                new StringBuilder().append("updateAppWidget2>> ").append(e.getMessage());
            }
            appWidgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            new StringBuilder().append("updateAppWidget>> ").append(e.getMessage());
        }

    }

    /**
     * Runs when the last widget is removed: it sends analytics events, clears AppState.mapTileUrl
     * and deletes every row in the widget table.
     */
    @Override
    public void onDisabled(Context context) {
        try {

            Tracker mTracker;
            AnalyticsApplication application = new AnalyticsApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Activity~Widget");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.enableAutoActivityTracking(true);

            AppState.mapTileUrl = "";
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Widget")
                    .setAction("WidgetDisable")
                    .build());
            //Delete All
            SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
            mydatabase.execSQL("DELETE FROM  " + AppState.widgetCarsTable);
            mydatabase.close();
        } catch (Exception e) {
            new StringBuilder().append("onDisabled").append(e.getMessage());
        }


    }


    /**
     * Runs when the first widget is placed; every column is TEXT, including WidgetID, which is why
     * all queries quote the id, and IF NOT EXISTS keeps rows that already exist.
     */
    @Override
    public void onEnabled(Context context) {
        try {
            Tracker mTracker;
            AnalyticsApplication application = new AnalyticsApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Activity~Widget");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.enableAutoActivityTracking(true);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Widget")
                    .setAction("WidgetEnable")
                    .build());
            String query = "CREATE TABLE IF " +
                    " NOT EXISTS " + AppState.widgetCarsTable + " ( " +
                    "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "WidgetID               TEXT  DEFAULT ( 0 )," +
                    "CarName               TEXT  DEFAULT ( 0 )," +
                    "UserName               TEXT  DEFAULT ('')," +
                    "Password               TEXT  DEFAULT ('')," +
                    "DefaultServer               TEXT  DEFAULT ('')," +
                    "DefaultPort               TEXT  DEFAULT ('')," +
                    "Mileage               TEXT  DEFAULT ( 0 )," +
                    "Date               TEXT   DEFAULT ( 0 )," +
                    "nAlarmState               TEXT   DEFAULT ( 0 )," +
                    "ndbLat          TEXT DEFAULT ('')," +
                    "ndbLon         TEXT DEFAULT ('')," +
                    "Speed          TEXT DEFAULT ( 0 )," +
                    "Address          TEXT DEFAULT ( '' )," +
                    "Serial          TEXT DEFAULT ( 0 ));";


            SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
            mydatabase.execSQL(query);
            mydatabase.close();
        } catch (Exception e) {
            new StringBuilder().append("onEnabled>> ").append(e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // Defaults to 0 when the extra is absent, as in system update broadcasts that carry
            // EXTRA_APPWIDGET_IDS instead; only the custom branches use it.
            int widgetIdOnReceive = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            if (intent.getAction() != null) {

                if (intent.getAction().equals(refreshAction)) {

                    Widgetprovider.updateWidgetViews(context, AppWidgetManager.getInstance(context), widgetIdOnReceive);


                    Toast.makeText(context, "دستور دریافت موقعیت ارسال شد.", Toast.LENGTH_LONG).show();
                    // Must be set before the service starts, because WidgetService.onStartCommand
                    // reads it to pick the widget.
                    AppState.menuIndex = widgetIdOnReceive;
                    // From O onward the service is started in the foreground, and WidgetService
                    // calls startForeground to match.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, WidgetService.class));
                    } else {
                        context.startService(new Intent(context, WidgetService.class));
                    }
                } else if (intent.getAction().equals(settingsAction)) {

                    Intent settingsIntent = new Intent(context, WidgetSettingActivity.class);
                    settingsIntent.putExtra("KEY_ID", widgetIdOnReceive);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppState.menuIndex = widgetIdOnReceive;
                    context.startActivity(settingsIntent);


                } else if (!intent.getAction().equals(googleMapAction)
                        && !intent.getAction().equals(alarmAction)
                        && !intent.getAction().equals(openAppAction)) {
                    super.onReceive(context, intent);
                }
            }

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            new StringBuilder().append("onReceive>> ").append(e.getMessage());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each id from the update broadcast is redrawn on its own from its row.
        for (int appWidgetId : appWidgetIds) {
            Widgetprovider.updateWidgetViews(context, appWidgetManager, appWidgetId);
        }
    }
}
