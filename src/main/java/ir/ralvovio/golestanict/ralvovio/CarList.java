/*
 * Queries the car table for the current user's trackers and turns each into a name line and a
 * detail block with a Persian expiry date. The rows are kept so that onRestart can query again and
 * rebuild the adapter only when something changed. A finish broadcast closes the screen.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.db.AppState;
import app.db.FontApplier;
import app.db.PersianDate;
import base.BaseActivity;

/** Lists the user's trackers from the car table: name, serial, SIM, owner and expiry; opens Register to add one. */
public class CarList extends BaseActivity {
    public AppState appState = new AppState();
    public ListView carList;
    public ArrayList<HashMap<String, String>> rows;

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
        setContentView(R.layout.activity_car_list);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);
        carList = findViewById(R.id.lvCarList);
        // Register's add mode: a new tracker for the account or a sub-user.
        findViewById(R.id.btnCarListAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(CarList.this, Register.class).putExtra("From", "MapsActivity"));
            }
        });
        // Kept for the comparison in onRestart.
        rows = cars();
        showCars();
    }

    /** Coming back, the list is shown again when the car table changed meanwhile. */
    @Override
    public void onRestart() {
        super.onRestart();
        ArrayList<HashMap<String, String>> now = cars();
        // ArrayList and HashMap compare by content, so any changed text or row order triggers a
        // redraw; equal rows keep the current adapter.
        if (!now.equals(rows)) {
            rows = now;
            showCars();
        }
    }

    /** The user's trackers in the car table, a row each. */
    public ArrayList<HashMap<String, String>> cars() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("SELECT CarName,Serial,Mobile,OwnerName,OwnerTel,ExpireTime FROM " + AppState.carTableName
                + " WHERE UserName = ?", new String[]{AppState.getCarSearchFilter()});
        while (cursor.moveToNext()) {
            // ExpireTime is in epoch seconds.
            Calendar expiry = Calendar.getInstance();
            // A non-numeric ExpireTime throws NumberFormatException here. For example, 1710892800
            // becomes 1710892800000 ms, which is 2024-03-20 at UTC; it is read in the device's
            // time zone.
            expiry.setTimeInMillis(Long.parseLong(cursor.getString(5)) * 1000L);
            PersianDate date = new PersianDate();
            // Calendar.MONTH is zero-based and PersianDate expects 1 to 12, hence the + 1.
            date.setGregorianDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH) + 1, expiry.get(Calendar.DAY_OF_MONTH));
            HashMap<String, String> row = new HashMap<>();
            row.put("name", cursor.getString(0));
            // Gives labelled lines for serial, SIM number, owner name and phone, and expiry; the
            // date comes from PersianDate.toString().
            row.put("details", "سریال: " + cursor.getString(1) + "\n" + "شماره سیم کارت: " + cursor.getString(2) + "\n"
                    + "مالک: " + cursor.getString(3) + " - " + cursor.getString(4) + "\n" + "تاریخ انقضا: " + date);
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * Builds a fresh SimpleAdapter over the current rows, putting name into text1 and details into
     * text2.
     */
    public void showCars() {
        carList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerFinishReceiver in onCreate.
        unregisterReceiver(closeReceiver);
    }
}
