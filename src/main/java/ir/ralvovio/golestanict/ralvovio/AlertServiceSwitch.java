/*
 * Loads one tracker's name and alert flags from the car table into a multi-choice list and writes
 * each toggle back at once. Each list position indexes ALERT_COLUMNS and ALERT_TITLES, and column
 * i + 1 of the query holds alert i. A finish broadcast closes the screen; its receiver is
 * registered in onCreate and removed in onDestroy.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import base.BaseActivity;

/**
 * Turns the alerts of one tracker (extra "Serial") on and off: each switch is one of the car-table
 * alert columns that DatabaseHelper.hasCarAlert reads.
 */
public class AlertServiceSwitch extends BaseActivity {
    /**
     * Parallel arrays: ALERT_TITLES[i] names column i. CarsAlarmList reads both arrays, so entries
     * must be added or moved in both together.
     */
    public static final String[] ALERT_COLUMNS = {"AEngineOn", "AEngineOff", "ASOS", "ADecharge", "ABatteryCut", "AEngineidle",
            "AShock", "ASpeed", "AMileage", "ATemp", "ATower", "AEngineCut", "AGeoFence", "ADeviceOnline"};
    public static final String[] ALERT_TITLES = {"روشن شدن خودرو", "خاموش شدن خودرو", "دکمه اضطراری", "ضعیف شدن باتری",
            "قطع باتری", "روشن ماندن خودرو در حالت توقف", "لرزش و ضربه", "سرعت غیرمجاز", "کارکرد", "دما", "یدک کشی",
            "قطع موتور", "خروج از محدوده", "آنلاین شدن دستگاه"};
    public AppState appState = new AppState();
    public String serial;
    public ListView switchList;

    /**
     * Marks the app as not in the foreground, then closes this screen and the activities below it
     * in the task.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appState.setInForeground(false);
            finish();
            finishAffinity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_service_switch);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);
        serial = getIntent().getStringExtra("Serial");
        switchList = findViewById(R.id.lvAlertSwitches);
        switchList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        switchList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, ALERT_TITLES));
        // Opened by name; the tables exist because AnalyticsApplication opened DatabaseHelper at
        // start-up.
        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
        // CarName is column 0, so alert i is read from column i + 1.
        Cursor cursor = db.rawQuery("SELECT CarName," + String.join(",", ALERT_COLUMNS) + " FROM " + AppState.carTableName + " WHERE Serial = ?", new String[]{serial});
        // With no row for the serial, the name stays unset and every switch starts off.
        if (cursor.moveToFirst()) {
            ((TextView) findViewById(R.id.tvAlertCarName)).setText(cursor.getString(0));
            for (int i = 0; i < ALERT_COLUMNS.length; i++)
                switchList.setItemChecked(i, cursor.getString(i + 1).equals("1"));
        }
        cursor.close();
        db.close();
        // In multiple-choice mode the list flips the check before this listener runs, so
        // isItemChecked already gives the new state. For example, ticking position 7 writes 1 to
        // ASpeed for this serial.
        switchList.setOnItemClickListener((parent, view, position, id) ->
                new DatabaseHelper(this).updateCarField(switchList.isItemChecked(position) ? "1" : "0", serial, ALERT_COLUMNS[position]));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
}
