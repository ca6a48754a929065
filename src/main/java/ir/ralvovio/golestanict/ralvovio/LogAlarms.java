/*
 * Shows the tracker log entries stored in the app's SQLite log table as a list and lets the user
 * open an entry, delete one entry or delete a whole category. A spinner position from 0 to 4 picks
 * the category: 0 means all entries, and any other position p selects rows with Icon equal to p
 * minus 1. loadLogs rebuilds parallel lists from a query and hands them as arrays to
 * LogListAdapter, whose backing items are the row IDs. Clicks and long clicks read that ID back to
 * open details or to delete, and each delete reloads the list. The exitRequested field and
 * AppState's alert flag mark planned exits, so onStop starts AppState's inactivity timer only when
 * the screen is left some other way, and onRestart cancels it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import app.db.AppState;
import app.db.FontApplier;
import app.db.NetworkChecker;

public class LogAlarms  extends Activity {

    ////// Variable
    ListView logListView;
    /**
     * Its selected position, 0 to 4, both filters the list and sets what the clear button deletes.
     */
    Spinner filterSpinner;
    /**
     * Instance used for the alert, foreground and timer calls; AppState also exposes static state
     * such as lastSerial and inactivityTimer.
     */
    AppState utils = new AppState();

    /**
     * These nine lists run in parallel and are recreated on each loadLogs call; index i of every
     * list holds a column of the same query row, in the query's newest-first order.
     */
    List<String> subjects;
    List<String> extras;
    List<String> limitContents;
    List<String> ids;
    List<String>icons;
    List<String> carNames;
    List<String> serials;
    List<String> latLons;
    List<String> dates;

    /**
     * True while a leave is planned (exit button, back, map screen, empty-log dialog), so that
     * onStop does not start the inactivity timer; onResume sets it back to false.
     */
    Boolean exitRequested=false;

    /**
     * Registered through AppState in onCreate; on receipt it clears the foreground flag and closes
     * this activity together with the rest of its task affinity.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            utils.setInForeground(false);
            Activity activity = (Activity) context;
            // The check avoids finishing twice when the activity is already closing.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * Shows the entry's text and offers to open it on a map; the positive button picks an online
     * or offline map screen depending on connectivity. Both branches pass the same extras, and
     * only the online branch adds the "From" extra.
     */
    private void showLocationDialog(final String position, final String googleLink,
                                    final String carName, final String date, final String userName,
                                    final String serial,final  String mileage) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LogAlarms.this);
        dialogBuilder.setTitle("پیام از طرف ردیاب "+carName);
        dialogBuilder.setIcon(R.mipmap.log_location_icon);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialogBuilder.setMessage(position).setCancelable(false).
                setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton("نمایش روی نقشه", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                dialog.cancel();
                final Intent intent;
                // With a connection the online map screen is started; otherwise the offline map
                // screen receives the same link, date, user, mileage and text.
                if (NetworkChecker.isConnected(LogAlarms.this)) {
                    intent = new Intent(LogAlarms.this, MapsLocationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("googleLink", googleLink);
                    intent.putExtra("Date", date);
                    intent.putExtra("From", "activity");
                    intent.putExtra("UserName", userName);
                    intent.putExtra("Mileage", mileage);
                    intent.putExtra("Extra", position);
                    startActivity(intent);
                    // Marks the switch to the map screen as planned, so this activity's onStop
                    // does not start the inactivity timer.
                    exitRequested=true;
                    utils.setAlertShowing(exitRequested);
                    // Stores the car name in AppState.lastSerial for use elsewhere in the app.
                    AppState.lastSerial = carName;
                } else {
                    intent = new Intent(LogAlarms.this, OfflineMapLocation.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("googleLink", googleLink);
                    intent.putExtra("Date", date);
                    intent.putExtra("UserName", userName);
                    intent.putExtra("Mileage", mileage);
                    intent.putExtra("Extra", position);
                    startActivity(intent);
                    exitRequested=true;
                    utils.setAlertShowing(exitRequested);
                    AppState.lastSerial = carName;
                    overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                }

            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    /**
     * Shows a text-only dialog for a log entry; date must hold epoch-style digits, because
     * Long.valueOf on anything else throws and the catch silently skips the dialog.
     */
    private void showMessageDialog(String subject ,String msg,String carName,String date,int icon){
        try {
            AppState appState = new  AppState();
            AlertDialog.Builder builder = new AlertDialog.Builder(LogAlarms.this);
            builder.setMessage(msg+"\n"+appState.formatTimestamp(Long.valueOf(date)));
            builder.setTitle("پیام از طرف ردیاب "+carName);
            // Same icon mapping as the list rows: 0 settings, 1 alert, 2 services, anything else
            // location.
            if(icon==0)
                builder.setIcon(R.mipmap.log_setting_icon);
            else if (icon==1)
                builder.setIcon(R.mipmap.log_alert_icon);
            else if (icon==2)
                builder.setIcon(R.mipmap.log_services);
            else
                builder.setIcon(R.mipmap.log_location_icon);
            // The neutral button's empty handler only closes the dialog.
            builder.setNeutralButton("بسیار خب", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }catch (Exception ex) {
            ex.getMessage();
        }
    }
    /**
     * Looks up one row by its ID and opens the matching dialog; if no row matches, a short toast
     * is shown.
     */
    private void showLogDetails(String logID) {

        try {
            AppState appState = new AppState();
            SQLiteDatabase locationRecordDB = this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            // The ID goes in as a bound argument, so the value the list supplies is never spliced
            // into the SQL text.
            Cursor cursor = locationRecordDB.rawQuery("SELECT * FROM " + AppState.logTable+" WHERE ID = ?",new String[]{logID});

            if(cursor.moveToFirst()) {
                String carName = cursor.getString(cursor.getColumnIndexOrThrow("CarName"));
                String userName = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
                String latLon = cursor.getString(cursor.getColumnIndexOrThrow("LatLon"));
                String serial = cursor.getString(cursor.getColumnIndexOrThrow("Serial"));
                String extra = cursor.getString(cursor.getColumnIndexOrThrow("Extra"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                String subject = cursor.getString(cursor.getColumnIndexOrThrow("Subject"));
                String mileage = cursor.getString(cursor.getColumnIndexOrThrow("Mileage"));
                // Icon is stored as text and parsed here; a non-numeric value throws, and the
                // catch drops the click without feedback.
                int icon = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("Icon")));

                // Icons 2 and 3 open the dialog with the map option; the others show a text dialog
                if (icon == 2 || icon == 3) {
                    showLocationDialog(extra, latLon, carName, date, userName, serial, mileage);
                } else {
                    if (cursor.moveToFirst()) {
                        showMessageDialog(subject, extra, carName, date, icon);
                        cursor.close();
                    }
                }
            } else
                Toast.makeText(LogAlarms.this,"اطلاعاتی پیدا نشد",Toast.LENGTH_SHORT).show();

        }catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Fills the list for a spinner position. Position 0 queries every row, and position p queries
     * Icon = p - 1; for example, position 3 gives WHERE Icon = 2, the services entries. Rows come
     * back newest first by Date.
     */
    private void loadLogs(int position) {

        try {

            // Detaching the old adapter first leaves the list empty if the query or the adapter
            // setup throws.
            logListView.setAdapter(null);
            List<String> data = new ArrayList<>();

            // Fresh lists replace the previous contents, so a reload never mixes old and new rows.
            subjects = new ArrayList<>();
            extras = new ArrayList<>();
            limitContents = new ArrayList<>();
            ids = new ArrayList<>();
            icons = new ArrayList<>();
            dates = new ArrayList<>();
            carNames = new ArrayList<>();
            serials = new ArrayList<>();
            latLons = new ArrayList<>();

            SQLiteDatabase locationRecordDB = this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            String query = "SELECT Subject,Date,Extra,Icon,CarName,ID,LimitContent,Serial,LatLon FROM " + AppState.logTable+" ORDER BY Date  DESC";
            if(position!=0)
                query = "SELECT Subject,Date,Extra,Icon,CarName,ID,LimitContent,Serial,LatLon FROM " + AppState.logTable+" WHERE Icon = "+(position - 1)+" ORDER BY Date  DESC";
            Cursor cursor = locationRecordDB.rawQuery(query,null);

            // Columns are read by index, so the order here must match the SELECT list: Subject,
            // Date, Extra, Icon, CarName, ID, LimitContent, Serial, LatLon.
            if (cursor.moveToFirst()) {
                do {
                    subjects.add(cursor.getString(0));
                    dates.add(cursor.getString(1));
                    extras.add(cursor.getString(2));
                    icons.add(cursor.getString(3));
                    carNames.add(cursor.getString(4));
                    ids.add(cursor.getString(5));
                    limitContents.add(cursor.getString(6));
                    serials.add(cursor.getString(7));
                    latLons.add(cursor.getString(8));

                } while (cursor.moveToNext());
                if (carNames.size() > 0) {

                    String[] sub = subjects.toArray(new String[0]);
                    String[] icon = icons.toArray(new String[0]);
                    String[] carName = carNames.toArray(new String[0]);
                    String[] date = dates.toArray(new String[0]);
                    String[] extra = extras.toArray(new String[0]);
                    String[] id = ids.toArray(new String[0]);
                    String[] limitC = limitContents.toArray(new String[0]);
                    String[] ser = serials.toArray(new String[0]);
                    String[] lr = latLons.toArray(new String[0]);

                    // The IDs become the adapter's backing items, so getItemAtPosition in the
                    // click handlers returns a row ID.
                    LogListAdapter adapter = new LogListAdapter(LogAlarms.this, sub, date,icon, carName, id, extra, ser, lr);
                    logListView.setAdapter(adapter);

                } else if(position == 0) {
                    showNoLogsDialog();
                }
            }
            else if(position == 0) {
                showNoLogsDialog();
            }
            cursor.close();
            locationRecordDB.close();
        } catch (Exception ex) {
            String msg = ex.getMessage() + "";
        }
    }

    /**
     * Modal notice used when there are no log entries at all; its only button closes the activity.
     */
    private void showNoLogsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogAlarms.this);
        builder.setTitle("اطلاعات موجود نیست").setIcon(R.mipmap.alert).setCancelable(false);
        builder.setMessage("هیچ گزارشی موجود نیست.").setPositiveButton("بسیار خب", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both flags mark this close as planned before finish, keeping onStop from
                // starting the inactivity timer.
                utils.setAlertShowing(true);
                exitRequested = true;
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds one row view per log entry from arrays that share indexes with the ID array given to
     * the superclass. All arrays must be the same length, since getView indexes each one by the
     * same position.
     */
    class LogListAdapter extends ArrayAdapter<String> {

        private final Activity activity;
        private final String[] carNames;
        private final String[] subjects;
        private final String[] extras;
        private final String[] dates;
        private final String[] icons;
        private final String[] serials;
        private final String[] latLons;

        public LogListAdapter(Activity act, String[] sub,String[] date,String[] icon,String[] car,String[] logIDs,String[] extra,String[] ser,String[] lr) {
            // The superclass holds only the ID strings; the count and getItem both come from this
            // array.
            super(act, R.layout.log_list, logIDs);

            this.activity = act;
            this.subjects = sub;
            this.extras = extra;
            this.icons = icon;
            this.carNames = car;
            this.dates = date;
            this.serials = ser;
            this.latLons = lr;

        }

        /**
         * Inflates a new log_list row and fills subject, a shortened extra text, an icon, the car
         * name and a formatted date. If anything throws, for example a non-numeric date, the catch
         * returns whatever root was at that point.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {


            View root = null;
            try {

                LayoutInflater inflater = activity.getLayoutInflater();

                root  = inflater.inflate(R.layout.log_list, null, true);
                TextView subject = root.findViewById(R.id.tvLog_Subject);
                TextView extra = root.findViewById(R.id.tvLog_Extra);
                ImageView icon = root.findViewById(R.id.ivLog_icon);
                TextView carName = root.findViewById(R.id.tvLog_CarName);
                TextView date = root.findViewById(R.id.tvLog_Date);
                subject.setText(subjects[position]);
                // Entries containing "app>" show the text after the last ':' of their fifth ';'-separated part
                if(extras[position].contains("app>")){
                    String m1=extras[position].split(";")[4];
                    m1 = m1.substring(m1.lastIndexOf(":") + 1);
                    // This branch always adds the ellipsis. For example, "a;b;c;d;x:y:hello" gives
                    // fifth part "x:y:hello" and shows "hello...". Text with fewer than five parts
                    // throws there, and the row falls to the catch.
                    extra.setText(m1.substring(0, Math.min(m1.length(), 35))+"...");
                }else{
                    // Texts up to 40 characters are shown whole; a 50-character text shows its
                    // first 35 characters plus "...".
                    if (extras[position].length() > 40) {
                        extra.setText(extras[position].substring(0, Math.min(extras[position].length(), 35))+"...");
                    } else {
                        extra.setText(extras[position]);
                    }
                }

                // String comparison on the stored Icon value; "3" and any unknown value both get
                // the location icon.
                if(icons[position].equalsIgnoreCase("0"))
                    icon.setBackgroundResource(R.mipmap.log_setting_icon);
                else if (icons[position].equalsIgnoreCase("1"))
                    icon.setBackgroundResource(R.mipmap.log_alert_icon);
                else if (icons[position].equalsIgnoreCase("2"))
                    icon.setBackgroundResource(R.mipmap.log_services);
                else
                    icon.setBackgroundResource(R.mipmap.log_location_icon);

                carName.setText(carNames[position]);
                // Dates are stored as number strings and formatted by AppState.
                date.setText(utils.formatTimestamp(Long.valueOf(dates[position])));
            } catch (Exception ex) {
                ex.getMessage();
            }
            return root;
        }
    }

    /**
     * Asks to confirm, then deletes by category. iconNumber is the spinner position: 0 deletes
     * every row, 1 to 4 delete rows with Icon '0' to '3'.
     */
    private void promptDeleteByIcon(int iconNumber){
        try{
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LogAlarms.this);
            dialogBuilder.setTitle("حذف");
            dialogBuilder.setMessage("آیا قصد حذف همه لاگ ها را دارید").
                    setPositiveButton("حذف اطلاعات", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            try {

                                SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                                String prompt = "DELETE FROM "+AppState.logTable;

                                // Any value outside 1 to 4 keeps the unfiltered DELETE; for
                                // example, 2 narrows it to Icon = '1', the alert entries.
                                switch (iconNumber) {
                                    case 1:
                                        prompt = "DELETE FROM "+AppState.logTable+" WHERE Icon = '0'";
                                        break;
                                    case 2:
                                        prompt = "DELETE FROM "+AppState.logTable+" WHERE Icon = '1'";
                                        break;
                                    case 3:
                                        prompt = "DELETE FROM "+AppState.logTable+" WHERE Icon = '2'";
                                        break;
                                    case 4:
                                        prompt = "DELETE FROM "+AppState.logTable+" WHERE Icon = '3'";
                                        break;
                                }
                                // After a successful delete the list is reloaded with the current
                                // filter, which may now be empty.
                                db.execSQL(prompt);
                                Toast.makeText(LogAlarms.this,"همه لاگ ها با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
                                // Reload data
                                loadLogs(filterSpinner.getSelectedItemPosition());

                            }catch (SQLException ex){
                                ex.getMessage();
                                Toast.makeText(LogAlarms.this,"بروز خطا", Toast.LENGTH_SHORT).show();
                            }catch (Exception e){
                                e.getMessage();
                                Toast.makeText(LogAlarms.this,"بروز خطا", Toast.LENGTH_SHORT).show();
                            }
                            // Closes the dialog whether the delete worked or failed with an error
                            // toast.
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }catch (Exception ex){
            String msg = ex.getMessage()+"";
        }
    }

    /**
     * Asks to confirm, then deletes the single row whose ID came from the long-pressed list item,
     * and reloads the list with the current filter.
     */
    private void promptDeleteLog(final String id) {
        try{
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LogAlarms.this);
            dialogBuilder.setTitle("حذف");
            dialogBuilder.setMessage("آیا قصد حذف این لاگ را دارید").
                    setPositiveButton("حذف اطلاعات", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                            // Bound argument, so the ID is passed as a value rather than built
                            // into the SQL text.
                            db.execSQL("DELETE FROM "+AppState.logTable+" WHERE ID = ?", new Object[]{id});
                            Toast.makeText(LogAlarms.this,"لاگ مورد نظر با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
                            // Reload data
                            loadLogs(filterSpinner.getSelectedItemPosition());
                            dialog.cancel();
                        }
                    });
            dialogBuilder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }catch (Exception ex){
            String msg = ex.getMessage() + "";
        }
    }

    /**
     * Sets the alert and exit flags around the finish so that onStop treats leaving by back as
     * planned.
     */
    @Override
    public void onBackPressed() {
        try
        {
            super.onBackPressed();
            utils.setAlertShowing(true);
            exitRequested = true;
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    /**
     * When the flag set by onStop is on, coming back clears it and cancels the inactivity timer
     * that onStop started.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if(AppState.getInForeground())
        {
            utils.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which picks up entries added or deleted while another screen
        // was shown. It then clears the alert and exit flags, so that a later unplanned stop
        // counts as leaving the app.
        loadLogs(filterSpinner.getSelectedItemPosition());
        // Clears the flag that planned dialogs and exits set, so only a later planned leave sets
        // it again.
        utils.setAlertShowing(false);
        exitRequested = false;
    }

    /**
     * Starts the inactivity timer only for an unplanned stop: neither the alert flag nor
     * exitRequested is set, and the foreground flag is not already on. The flag is set before the
     * timer starts, and onRestart reads it to decide whether to cancel.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(!AppState.getAlertShowing() && !exitRequested)
                if(!AppState.getInForeground())
                {
                    utils.setInForeground(true);
                    utils.startInactivityTimer(this);
                }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Sets up the layout, fonts, analytics, the filter spinner and the button and list listeners.
     * Loading itself happens through the spinner's selection listener and onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppState.registerFinishReceiver(this, finishReceiver);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log);

        // Applies the app font to every view under the content root.
        FontApplier ft = new FontApplier(getAssets(),this);
        ft.overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));

        // Get tracker.
        Tracker t = new AnalyticsApplication().getDefaultTracker();
        t.setScreenName("Activity~LogAlarms");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Reports the screen to App Center in addition to the Google Analytics screen view sent
        // above.
        Analytics.trackEvent("LogAlarms");

        logListView = findViewById(R.id.lstLogDataList);
        filterSpinner = findViewById(R.id.spLog_Filter);

        Button btnClearLog = findViewById(R.id.btnClearLog);
        Button btnExit  = findViewById(R.id.btnLogExit);

        // Filter options, by log type
        String[] array = new String[]{"همه گزارش ها","گزارش های تنظیماتی","گزارش های هشدار ها","هشدارهای دوره ای","گزارش های موقعیتی"};
        // The five entries map to positions 0 to 4, which loadLogs and promptDeleteByIcon turn
        // into Icon filters.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(LogAlarms.this,R.layout.spinner_item,array);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        filterSpinner.setAdapter(adapter);

        logListView.setSelector(R.drawable.drawable_selector);
        logListView.setDrawSelectorOnTop(true);

        btnClearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear prompt appears only when the list shows rows, and its scope follows
                // the current filter.
                if(logListView.getCount() > 0)
                    promptDeleteByIcon(filterSpinner.getSelectedItemPosition());
                else
                    Toast.makeText(LogAlarms.this,"هیچ رکوردی برای پاک سازی موجود نیست",Toast.LENGTH_SHORT).show();
            }
        });

        // Each selection reloads the list with the chosen filter.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
                loadLogs(filterSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        logListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,int position, long id) {
                // A 100-millisecond vibration signals the long press before the delete prompt
                // appears.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                // The item at the position is the row ID, because the adapter is backed by the ID
                // array.
                promptDeleteLog(parent.getItemAtPosition(position).toString());
                return true;
            }
        });

        logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The clicked item is the row's ID string, which showLogDetails looks up again in
                // the database.
                final String item = parent.getItemAtPosition(position).toString();
                final String logID = item;
                showLogDetails(logID);
            }
        });

        // The exit button sets both flags before finishing, so that onStop does not start the
        // inactivity timer.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.setAlertShowing(true);
                exitRequested = true;
                finish();
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            }
        });
    }
}
