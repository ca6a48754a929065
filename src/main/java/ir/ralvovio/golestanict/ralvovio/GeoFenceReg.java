/*
 * Collects the car and the entry and exit alert flags for a fence whose name, radius and centre
 * come in the intent. The "FROM" extra picks the mode. EDIT takes serial and ID from the intent
 * and hides the car spinner; any other value fills the spinner from "CarName". OK runs saveFence,
 * which checks for a same-named fence of that device, writes the row, flags the car, reports
 * through AppState.okLabel and closes both screens.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import base.BaseActivity;
import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;

/**
 * Saves the fence drawn on GeoFence with its entry and exit alerts: in NEW mode for the car picked
 * here, in EDIT mode over the row with the given ID. A name the device already has is refused by
 * setting AppState.okLabel, which GeoFence shows as an error on return.
 */
public class GeoFenceReg extends BaseActivity {

    public String[] carNames;
    /**
     * The intent values are kept as strings and written to the table unchanged; in NEW mode serial
     * stays null until saveFence finds the picked car.
     */
    public String geoName, radius, lat, lon, from, inGeo, outGeo, serial, id;
    public Spinner carSpinner;
    public CheckBox chkIn;
    public CheckBox chkOut;
    public AppState appState = new AppState();

    /**
     * Registered in onCreate. On receipt it marks the app as out of the foreground and, unless
     * this screen is already closing, finishes it and every activity below it in the task. The
     * cast expects the receiver to be called with this activity as its context.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fence_reg);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, finishReceiver);

        carSpinner = findViewById(R.id.spGeoFenceRegCar);
        chkIn = findViewById(R.id.chkInGeoFenceReg);
        chkOut = findViewById(R.id.chkOutGeoFenceReg);
        Button btnOK = findViewById(R.id.btnGeoFenceRegOK);
        Button btnCancel = findViewById(R.id.btnGeoFenceRegCancel);

        carNames = getIntent().getStringArrayExtra("CarName");
        geoName = getIntent().getStringExtra("GeoName");
        radius = getIntent().getStringExtra("Radius");
        lat = getIntent().getStringExtra("Lat");
        lon = getIntent().getStringExtra("Lon");
        from = getIntent().getStringExtra("FROM");
        // equalsIgnoreCase with a null argument returns false, so a missing "FROM" extra means NEW
        // mode.
        if ("EDIT".equalsIgnoreCase(from)) {
            // The car of a saved fence stays; only its alerts are shown for change.
            inGeo = getIntent().getStringExtra("InGeo");
            outGeo = getIntent().getStringExtra("OutGeoI");
            serial = getIntent().getStringExtra("Serial");
            id = getIntent().getStringExtra("ID");
            // Any casing of "true" checks the box; anything else, including a missing extra,
            // leaves it clear.
            chkIn.setChecked("true".equalsIgnoreCase(inGeo));
            chkOut.setChecked("true".equalsIgnoreCase(outGeo));
            carSpinner.setVisibility(View.GONE);
        } else if (carNames != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, carNames);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
            carSpinner.setAdapter(adapter);
            // The car selected on the map is offered first.
            for (int i = 0; i < carNames.length; i++) {
                // If no name matches AppState.getCarName(), the spinner keeps its first entry;
                // with repeated names the last match wins.
                if (carNames[i].equals(AppState.getCarName()))
                    carSpinner.setSelection(i);
            }
        }

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFence();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Inserts or updates the fence, with InGeo and OutGeo as "true"/"false", and sets the car's
     * AGeoFence to "1". Then GeoFence closes too, so the fence list shows again.
     */
    public final void saveFence() {
        try {
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            String userName = "", carName = "";
            // In EDIT mode serial comes from the intent, and userName and carName stay empty
            // because the UPDATE below writes neither column.
            if (!"EDIT".equalsIgnoreCase(from) && carSpinner.getSelectedItem() != null) {
                carName = carSpinner.getSelectedItem().toString();
                Cursor rsCar = db.rawQuery("SELECT Serial,UserName FROM " + AppState.carTableName + " WHERE CarName = ?",
                        new String[]{carName});
                // The first car row with this name supplies serial and UserName. If there is none,
                // serial keeps its earlier value, which is null in NEW mode.
                if (rsCar.moveToFirst()) {
                    serial = rsCar.getString(0);
                    userName = rsCar.getString(1);
                }
                rsCar.close();
            }
            // Reached with an empty spinner or an unknown car name; the screen stays open for
            // another try.
            if (serial == null) {
                db.close();
                Toast.makeText(this, "دستگاهی انتخاب نشده است", Toast.LENGTH_SHORT).show();
                return;
            }

            // Another fence of this device with the same name; in EDIT mode the row itself does not
            // count.
            String sameName = "SELECT ID FROM " + AppState.geoFenceTable + " WHERE Name = ? AND Serial = ?";
            String[] args = new String[]{geoName, serial};
            if ("EDIT".equalsIgnoreCase(from)) {
                // Excluding the row's own ID lets an edit keep its name. Saving fence 5 as "Home"
                // counts as a duplicate only if another fence of the same serial, say fence 7, is
                // already called "Home".
                sameName += " AND ID <> ?";
                args = new String[]{geoName, serial, id};
            }
            Cursor rsSame = db.rawQuery(sameName, args);
            boolean duplicate = rsSame.moveToFirst();
            rsSame.close();
            if (duplicate) {
                db.close();
                // Nothing is written. Only this screen closes, and GeoFence stays open with the
                // drawn fence.
                AppState.okLabel = "Duplicate";
                finish();
                return;
            }

            // String.valueOf of a boolean stores "true" or "false", the values the EDIT branch of
            // onCreate compares against.
            String in = String.valueOf(chkIn.isChecked());
            String out = String.valueOf(chkOut.isChecked());
            // Stored as whole seconds: 123456789 ms becomes "123456".
            String date = String.valueOf(System.currentTimeMillis() / 1000);
            if ("EDIT".equalsIgnoreCase(from)) {
                db.execSQL("UPDATE " + AppState.geoFenceTable + " SET Name = ?,Lat = ?,Lon = ?,Radius = ?,InGeo = ?,OutGeo = ?,Date = ? WHERE ID = ?",
                        new Object[]{geoName, lat, lon, radius, in, out, date, id});
            } else {
                db.execSQL("INSERT INTO " + AppState.geoFenceTable + " (UserName,Serial,CarName,Name,Lat,Lon,Radius,InGeo,OutGeo,Date) VALUES (?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{userName, serial, carName, geoName, lat, lon, radius, in, out, date});
            }
            // The local connection is closed before DatabaseHelper opens its own to flag the car.
            db.close();
            new DatabaseHelper(this).updateTableField(AppState.carTableName, "1", serial, "AGeoFence");
            AppState.okLabel = "OK";
            Toast.makeText(this, "محدوده با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
            // A deliberate close: GeoFence's onStop then starts no inactivity timer.
            appState.setAlertShowing(true);
            if (GeoFence.currentActivity != null)
                GeoFence.currentActivity.finish();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            // Any failure only shows a toast; okLabel is left unchanged and the screen stays open.
            String msg = e.getMessage() + "";
            Toast.makeText(this, "خطا در ثبت اطلاعات", Toast.LENGTH_SHORT).show();
        }
    }
}
