/*
 * Reads the name and alert flags of the user's trackers and keeps those that
 * DatabaseHelper.hasCarAlert accepts by car name. It lists each kept tracker with the titles of
 * its enabled alerts. The list is built once in onCreate; coming back to the screen does not
 * rebuild it.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import base.BaseActivity;

/**
 * Lists the user's trackers that have an active alert (DatabaseHelper.hasCarAlert), each with the
 * alerts that are on.
 */
public class CarsAlarmList extends BaseActivity {
    public AppState appState = new AppState();
    public ListView alarmList;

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
        setContentView(R.layout.activity_cars_alarm_list);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);
        alarmList = findViewById(R.id.lvCarsAlarmList);
        DatabaseHelper alertStore = new DatabaseHelper(this);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
        // Uses AlertServiceSwitch.ALERT_COLUMNS, so column i + 1 lines up with ALERT_TITLES[i].
        Cursor cursor = db.rawQuery("SELECT CarName," + String.join(",", AlertServiceSwitch.ALERT_COLUMNS) + " FROM " + AppState.carTableName
                + " WHERE UserName = ?", new String[]{AppState.getCarSearchFilter()});
        while (cursor.moveToNext()) {
            // hasCarAlert is asked with the car name, once per row; rows it rejects get no entry.
            if (!alertStore.hasCarAlert(cursor.getString(0)))
                continue;
            StringBuilder alerts = new StringBuilder();
            for (int i = 0; i < AlertServiceSwitch.ALERT_COLUMNS.length; i++)
                if (cursor.getString(i + 1).equals("1"))
                    alerts.append(alerts.length() > 0 ? "، " : "").append(AlertServiceSwitch.ALERT_TITLES[i]);
            HashMap<String, String> row = new HashMap<>();
            row.put("name", cursor.getString(0));
            row.put("alerts", alerts.toString());
            rows.add(row);
        }
        cursor.close();
        db.close();
        // An empty result shows an empty list.
        alarmList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "alerts"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerFinishReceiver in onCreate.
        unregisterReceiver(closeReceiver);
    }
}
