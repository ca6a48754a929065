/*
 * Refreshes one home-screen widget in two background stages. TrackerSyncTask reads the widget's
 * stored login, serial and server from the widget table, fetches the latest tracker data over HTTP
 * and writes position, speed, time and alarm state back to that row. On success it starts
 * AddressLookupTask, which turns the coordinates into an address line, stores it and broadcasts an
 * update so Widgetprovider redraws every widget. The widget id arrives through the static
 * AppState.menuIndex, which the receiver sets just before starting the service. Each task arms its
 * own timeout, and whichever step ends the chain calls stopSelf on the service passed in as
 * context.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;

import app.db.AddressResolver;
import app.db.AppState;
import app.db.NetworkChecker;

import org.json.JSONArray;

public class WidgetService extends Service {

    public WidgetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every start adds no duplicate, because a channel whose id
            // already exists is not created again; the channel must exist before the notification
            // below can use it.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("WidgetService", "WidgetService", NotificationManager.IMPORTANCE_LOW));
            // The notification uses id 3 with an empty title and text on a low-importance channel,
            // so it satisfies the foreground requirement while showing as little as possible.
            startForeground(3, new NotificationCompat.Builder(this, "WidgetService")
                    .setContentTitle("").setContentText("").setSmallIcon(R.drawable.ic_notification).build());
        }
        try {
            // Despite its name, menuIndex holds the widget id that Widgetprovider's refresh branch
            // stored; if another refresh overwrites it before this line runs, the newer widget is
            // the one synced.
            int selectedCar = AppState.menuIndex;
            TrackerSyncTask refreshTracker = new TrackerSyncTask();
            // The service itself is passed as the Context so that the tasks can later cast it back
            // to Service and stop it.
            refreshTracker.execute(this, selectedCar);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage()).append("");
            Toast.makeText(this, "Erro on Service" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }


        // START_STICKY lets the system recreate the service after it is killed, and this method
        // then runs again with whatever widget id menuIndex holds at that moment.
        return START_STICKY;
    }


    /**
     * Resolves coordinates to a single address line; execute must receive (Context, latitude,
     * longitude, widget id) in that order, boxed as Double, Double, Integer.
     */
    public static class AddressLookupTask extends AsyncTask<Object, Void, String> {
        /**
         * Stays empty when resolution throws; onPostExecute turns an empty result into "Error".
         */
        public String address = "";
        public Context context;
        public int widgetId;

        /**
         * Self reference so the anonymous timer can check this task's status and cancel it.
         */
        public AddressLookupTask selfTask;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            final long timeOutInterval = 5000;
            selfTask = this;
            // Cancels the lookup if it is still running after the timeout
            CountDownTimer timer = new CountDownTimer(timeOutInterval, timeOutInterval) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    if (selfTask.getStatus() == Status.RUNNING) {
                        selfTask.cancel(false);
                    }

                }
            };

            timer.start();

        }

        @Override
        public String doInBackground(Object... params) {
            // These casts must match the order TrackerSyncTask.onPostExecute passes: service,
            // dbLat, dbLot, widgetId.
            context = (Context) params[0];
            double latitude = (double) params[1];
            double longitude = (double) params[2];
            widgetId = (int) params[3];

            try {
                // Any exception here leaves address at its initial empty string, so a failure and
                // an empty lookup result look the same to onPostExecute.
                address = AddressResolver.getAddressLine(AddressResolver.getAddresses(latitude, longitude));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException
                    | IllegalStateException e
            ) {
                new StringBuilder().append("IllegalArgumentException>> IllegalArgumentException>>E_ ").append(e.getMessage()).append("");

            } catch (java.lang.RuntimeException e) {
                new StringBuilder().append("RuntimeExceptionAnotherAddress>> RuntimeExceptionAnotherAddress>>E_ ").append(e.getMessage()).append("");

            } catch (Exception e) {
                new StringBuilder().append("E_AnotherAddress>> E_AnotherAddress>>E_ ").append(e.getMessage()).append("");

            }
            return address;
        }

        @Override
        public void onCancelled(String result) {


            try {

                Intent intent = new Intent(context, Widgetprovider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Collects the ids of every instance of Widgetprovider, so all widgets redraw, not
                // only widgetId.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(new ComponentName(context, Widgetprovider.class)));
                context.sendBroadcast(intent);
            } catch (Exception e) {
                new StringBuilder().append("Cancel2>> ").append(e.getMessage());
            }
            ((Service) context).stopSelf();
        }


        @Override
        public void onPostExecute(String address) {
            super.onPostExecute(address);
            try {

                // An empty string means the lookup failed or found nothing; storing "Error" shows
                // a visible marker instead of a blank address.
                if (address.equals("")) {
                    address = "Error";
                }
                SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);

                // The address is written only when a row for this widget exists; TrackerSyncTask
                // has just updated or inserted that row, so it is normally found.
                Cursor allc = mydatabase.rawQuery("SELECT Serial  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + widgetId + "'", null);
                if (allc.moveToFirst()) {
                    mydatabase.execSQL("UPDATE " + AppState.widgetCarsTable + " set Address = ? WHERE WidgetID = '" + widgetId + "'", new Object[]{address});
                }
                allc.close();
                mydatabase.close();

                // Widgetprovider.onReceive passes this action on to AppWidgetProvider, which calls
                // onUpdate for the listed ids and redraws each one from its row.
                Intent intent = new Intent(context, Widgetprovider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(new ComponentName(context, Widgetprovider.class)));
                context.sendBroadcast(intent);
            } catch (Exception e) {
                new StringBuilder().append("E_AnotherSelect>>E_ ").append(e.getMessage()).append("");

            }
            ((Service) context).stopSelf();

        }


    }

    /**
     * Syncs one widget's tracker data; execute takes (Context, Integer widget id). doInBackground
     * returns a code that onPostExecute branches on: "5" for success with coordinates in dbLat and
     * dbLot, "No Device" when there is no row or no credentials, "10" for a RuntimeException whose
     * message mentions a null object reference, "1" for other failures, or else the server's
     * ErrorReport text.
     */
    public static class TrackerSyncTask extends AsyncTask<Object, Void, String> {

        public String teId;
        public Context context;
        /**
         * Set to 1 on cancellation or failure and to 10 on a null-reference error.
         */
        public int status = 0;
        /**
         * Stays -1 until doInBackground reads the id from params.
         */
        public int widgetId = -1;
        public TrackerSyncTask selfTask;
        public String Message = "";
        /**
         * Parsed coordinates kept for the address lookup that onPostExecute starts.
         */
        public double dbLat;
        public double dbLot;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            selfTask = this;
            final long timeOutInterval = 7000;
            // Cancels the sync if it is still running after the timeout
            CountDownTimer timer = new CountDownTimer(timeOutInterval, timeOutInterval) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    if (selfTask.getStatus() == Status.RUNNING) {
                        // cancel(true) interrupts the worker thread during the blocking HTTP call;
                        // in every case onCancelled then stops the service and leaves the row
                        // untouched.
                        selfTask.cancel(true);
                        status = 1;
                    }

                }
            };

            timer.start();

        }

        @Override
        public String doInBackground(Object... params) {
            try {
                context = (Context) params[0];
                widgetId = (int) params[1];

                //Database
                SQLiteDatabase mydatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
                // WidgetID is a TEXT column, which is why the id is compared as a quoted string.
                Cursor allc = mydatabase.rawQuery("SELECT UserName,Password,Serial,DefaultServer,DefaultPort FROM " + AppState.widgetCarsTable + " WHERE WidgetID ='" + widgetId + "'", null);
                if (allc.moveToFirst()) {
                    String userName = allc.getString(0);
                    String pass = allc.getString(1);
                    String serial = allc.getString(2);
                    String defaultServer = allc.getString(3);
                    String defaultPort = allc.getString(4);
                    allc.close();
                    // The table defaults are '' for UserName and Password and 0 for Serial, so a
                    // row made by createWidgetRow that was never filled in settings counts as no
                    // device.
                    if (userName.equals("") || pass.equals("") || serial.equals("0")) {
                        return "No Device";
                    }

                    AppState.apiBaseUrl = "http://" + defaultServer + ":" + defaultPort + "/iranavlapi/";

                    // The user name and password are URL-encoded; the serial is appended exactly
                    // as stored.
                    String endpoint = "Select/GetWidgetData?UserName=" + URLEncoder.encode(userName, "UTF-8")
                            + "&Password=" + URLEncoder.encode(pass, "UTF-8")
                            + "&&Serial=" + serial + "&";

                    String jsonResponse = AppState.httpGet(endpoint, context, false, 4000);

                    // The reply must be a JSON array whose first object carries Result;
                    // parseBoolean gives true only for "true" in any case, and non-JSON text
                    // throws and ends in the generic catch with "1".
                    JSONArray resArray = new JSONArray(jsonResponse);
                    boolean result = Boolean.parseBoolean(resArray.getJSONObject(0).getString("Result"));

                    if (result) {
                        teId = resArray.getJSONObject(0).getString("strTEID");
                        SQLiteDatabase myDatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);

                        Cursor allc1 = myDatabase.rawQuery("SELECT WidgetID  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + widgetId + "'", null);
                        // Normally the row found above is still there, so only the tracker columns
                        // are updated and the stored credentials are kept.
                        if (allc1.moveToFirst()) {
                            dbLat = Double.parseDouble(resArray.getJSONObject(0).getString("dbLat"));
                            dbLot = Double.parseDouble(resArray.getJSONObject(0).getString("dbLon"));
                            myDatabase.execSQL("UPDATE " + AppState.widgetCarsTable + " set Date = ?, Speed = ?, ndbLat = ?, ndbLon = ?, nAlarmState = ? WHERE WidgetID = '" + widgetId + "'",
                                    new Object[]{resArray.getJSONObject(0).getString("nTime"), resArray.getJSONObject(0).getString("nSpeed"), dbLat, dbLot, resArray.getJSONObject(0).getString("nAlarmState")});
                        } else {
                            // This branch runs only if the row disappeared after the first query;
                            // it inserts a new row keyed by the widget id.
                            myDatabase.execSQL("INSERT INTO  " + AppState.widgetCarsTable + " (WidgetID,Serial,ndbLat,ndbLon,Speed,Date,nAlarmState) VALUES ('" + widgetId + "',?,?,?,?,?,?)",
                                    new Object[]{serial, resArray.getJSONObject(0).getString("dbLat"), resArray.getJSONObject(0).getString("dbLon"), resArray.getJSONObject(0).getString("nAlarmState"), resArray.getJSONObject(0).getString("nSpeed"), resArray.getJSONObject(0).getString("nTime")});
                        }
                        allc1.close();
                        myDatabase.close();
                        // "5" tells onPostExecute to start the address lookup with dbLat and
                        // dbLot.
                        return "5";
                    } else return resArray.getJSONObject(0).getString("ErrorReport");


                } else {
                    return "No Device";

                }


            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException
                    | IllegalStateException e
            ) {

                new StringBuilder().append("IllegalArgumentException>> ").append(e.getMessage());
                // Cancelling from inside doInBackground makes AsyncTask deliver "1" to onCancelled
                // rather than onPostExecute, so the service simply stops.
                selfTask.cancel(true);
                status = 1;
                return "1";

            } catch (RuntimeException e) {

                new StringBuilder().append("RuntimeExceptionGetAllTrackerDoInBackground>> ").append(e.getMessage());

                // This case does not cancel, so onPostExecute runs and shows a connectivity
                // message.
                if (e.getMessage().contains("on a null object reference")) {
                    status = 10;
                    return "10";
                }

                selfTask.cancel(true);
                status = 1;
                return "1";

            } catch (Exception e) {
                new StringBuilder().append("GetAllDataBackGround Error From Service...").append(e.getMessage());

                new StringBuilder().append("E_GetAllTracker>>E_ ").append(e.getMessage()).append("");


                new StringBuilder().append("E_GetAllTracker>> ").append(e.getMessage());

                selfTask.cancel(true);
                status = 1;
                return "1";
            }

        }

        @Override
        public void onCancelled(String result) {
            ((Service) context).stopSelf();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            try {


                // dbLat, dbLot and widgetId are autoboxed to Double, Double and Integer, which
                // matches the casts in AddressLookupTask.doInBackground.
                if (result.equals("5")) {
                    AddressLookupTask addressLookupTask = new AddressLookupTask();
                    addressLookupTask.execute(context, dbLat, dbLot, widgetId);
                } else if (result.equals("10")) {
                    // A network check picks which of two long messages to show: one when a
                    // connection exists but the tracker server gave no answer, another when there
                    // is no connection.
                    if (NetworkChecker.isConnected(context))
                        Toast.makeText(context, "ارتباط با سرور ردیاب برقرار نشد. لحظاتی بعد تلاش کنید", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();

                } else if (result.contains("Serial is not valid") || result.contains("Car is Expired") || result.contains("Car is Not exist") || result.contains("No Device")) {

                    // Only these two outcomes set Message; for "Car is Not exist" and "No Device"
                    // it keeps its initial empty string, so the stored address becomes blank.
                    if (result.contains("Serial is not valid")) {
                        Message = "دستگاه انتخاب شده در لیست مجاز نمیباشد";
                    }
                    else if (result.contains("Car is Not exist")) {
                        Toast.makeText(context, "دستگاه شما  در  لیست وجود ندارد", Toast.LENGTH_LONG).show();

                    } else if (result.contains("Car is Expired")) {
                        Message = "دستگاه انتخاب شده منقضی شذه و قابل رهگیری نیست";
                    } else if (result.contains("No Device")) {

                        Toast.makeText(context, "دستگاهی در لیست شما وجود ندارد", Toast.LENGTH_LONG).show();

                    }

                    SQLiteDatabase myDatabase = context.openOrCreateDatabase(AppState.dbName, context.MODE_PRIVATE, null);
                    // The widget's tracker fields are cleared and Message is stored as its
                    // address; no update broadcast is sent here, so the widget shows it on its
                    // next redraw.
                    myDatabase.execSQL("UPDATE " + AppState.widgetCarsTable + " set Date = '', Speed = '', ndbLat = '', ndbLon = '', nAlarmState = '', Address = '" + Message + "' WHERE WidgetID = '" + widgetId + "'");
                    myDatabase.close();
                }
            } catch (Exception e) {
                new StringBuilder().append("AllTrackers>>E_ ").append(e.getMessage()).append("");

                new StringBuilder().append("GetAllData Error From Service...").append(e.getMessage());
                if (selfTask.getStatus() == Status.RUNNING) {
                    selfTask.cancel(true);
                    status = 1;
                }

            }
            // With a position the address lookup still runs and stops the service when it ends.
            if (!"5".equals(result))
                ((Service) context).stopSelf();
        }


    }
}
