/*
 * Shows the geofences stored for one device serial. The serial comes from the GeoFenceCarsList
 * intent, or from AppState's current device when no Serial extra is present. loadFences reads the
 * rows into five parallel lists, which GeoFenceAdapter turns into rows; it runs in onCreate, in
 * every onResume and after each delete. A tap reloads the full row and opens GeoFence in EDIT
 * mode, the floating button opens it in NEW mode, and a long press vibrates and asks to confirm a
 * delete. After the delete, ensureDefaultFence updates the car row once no fences remain. The
 * exiting, alert-showing and in-foreground flags control the inactivity timer the same way as on
 * the car list screen.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;

public class GeoFenceList extends BaseActivity {

    public ListView geoFenceListView;
    public TextView messageView;
    /**
     * geoName, geoLatLon, geoRadius, geoInGeo and geoOutGeo are parallel lists: index i of each
     * describes the same fence row. loadFences replaces them all together.
     */
    public List<String> geoName;
    public List<String> geoLatLon;
    public List<String> geoRadius;
    public List<String> geoInGeo;
    public List<String> geoOutGeo;
    /**
     * Key for every query, the delete and the car-table update. It is bound with String.valueOf,
     * so a null serial becomes the text "null".
     */
    public String serial;
    public TextView userNameView;
    public SharedPreferences prefs;
    public SharedPreferences secondPrefs;
    public String selectedItem;
    public String[] carNames;

    public AppState appState = new AppState();
    public Boolean exiting = false;
    public int layoutId = R.layout.activity_geo_fence_list;


    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            appState.setAlertShowing(true);
            exiting = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_geo_fence_list);
        }
        setContentView(layoutId);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);

        geoFenceListView = findViewById(R.id.lstGeoFenceList);
        Button btnGeoFenceListExit = findViewById(R.id.btnGeoFenceListExit);
        FloatingActionButton fbAddNewGeoFence = findViewById(R.id.fbAddNewGeoFence);
        messageView = findViewById(R.id.tvGeoFenceListCarItem);
        userNameView = findViewById(R.id.tvGeoFenceListUserName);
        secondPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);
        prefs = getSharedPreferences("text", MODE_PRIVATE);
        try {
            Analytics.trackEvent("GeoFEnceList");

            //====== Locate the variables into the UI ===============
            if (getIntent().getStringExtra("Serial") != null) {
                serial = getIntent().getStringExtra("Serial");
                selectedItem = getIntent().getStringExtra("SelectedItem");
                userNameView.setText(getIntent().getStringExtra("UserName"));
                messageView.setText(getIntent().getStringExtra("SelectedItem"));
            } else {
                serial = AppState.getDeviceId();
                userNameView.setText(prefs.getString("UserName", "demo"));
                selectedItem = AppState.getCarName();
                messageView.setText(AppState.getCarName());
            }

            carNames = getIntent().getStringArrayExtra("CarName");

            loadFences();

            btnGeoFenceListExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exiting = true;
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            geoFenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Adapter items come from the name array, so the item text is the fence name
                    // used as the lookup key.
                    String selectedFromList = (parent.getItemAtPosition(position).toString());
                    openFence(selectedFromList);
                }
            });

            geoFenceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    String selectedFromList = parent.getItemAtPosition(position).toString();
                    confirmDelete(selectedFromList);
                    // Returning true consumes the long press, so the item click does not also open
                    // the fence.
                    return true;
                }
            });

            fbAddNewGeoFence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only exiting is set here; together with the cleared alert flag, it still
                    // keeps onStop from starting the timer.
                    appState.setAlertShowing(false);
                    exiting = true;
                    Intent inGeoFence = new Intent(GeoFenceList.this, GeoFence.class);
                    inGeoFence.putExtra("CarName", carNames);
                    inGeoFence.putExtra("FROM", "NEW");
                    startActivity(inGeoFence);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(GeoFenceList.this,
                    "خطا در انجام عملیات",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GeoFenceAdapter holds five parallel arrays. The name array goes to ArrayAdapter, so the row
     * count and getItem come from names alone. getView indexes the other four arrays by the same
     * position, so they must be at least as long.
     */
    public class GeoFenceAdapter extends ArrayAdapter<String> {
        public final String[] gName;
        public final String[] gLatLon;
        public final String[] gRadius;
        public final String[] ingeo;
        public final String[] outgeo;
        public final Activity context;

        public GeoFenceAdapter(Activity context, String[] name, String[] latlon, String[] radius, String[] in, String[] out) {
            super(context, R.layout.geofence_list_view, name);
            this.context = context;
            this.gName = name;
            this.gLatLon = latlon;
            this.ingeo = in;
            this.outgeo = out;
            this.gRadius = radius;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflates a new row on every call and ignores the recycled view passed in.
            @SuppressLint("InflateParams") View rowView = inflater.inflate(R.layout.geofence_list_view, null, true);
            TextView tvName = rowView.findViewById(R.id.tvNameGeoFenceListView);
            TextView tvLatLon = rowView.findViewById(R.id.tvLatLonGeoFenceListView);
            TextView tvRadius = rowView.findViewById(R.id.tvRadiusGeoFenceListView);
            CheckBox cbIn = rowView.findViewById(R.id.chkInGeoFenceListView);
            CheckBox cbOut = rowView.findViewById(R.id.chkOutGeoFenceListView);

            tvName.setText(gName[position]);
            tvLatLon.setText(gLatLon[position]);
            // The radius is shown as stored, followed by a unit suffix.
            tvRadius.setText(gRadius[position]+" متر");
            // A box is checked only when the stored text equals "true" in any case. For example,
            // "TRUE" checks it, while "1" or "yes" leaves it unchecked.
            cbIn.setChecked(ingeo[position].equalsIgnoreCase("true"));
            cbOut.setChecked(outgeo[position].equalsIgnoreCase("true"));
            return rowView;
        }
    }

    public final void openFence(String name) {
        try {

            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            // Matching both name and serial keeps a same-named fence of another device from
            // opening. If several rows match, only the first is used.
            Cursor rsGeo = db.rawQuery("SELECT ID,Name,Lat,Lon,Radius,InGeo,OutGeo,Serial FROM " + AppState.geoFenceTable + " WHERE Name = ? AND Serial = ?",
                    new String[]{name, String.valueOf(serial)});
            if (rsGeo.moveToFirst()) {
                appState.setAlertShowing(false);
                exiting = true;
                Intent upGeoFence = new Intent(GeoFenceList.this, GeoFence.class);
                upGeoFence.putExtra("CarName", carNames);
                upGeoFence.putExtra("FROM", "EDIT");
                // Every column is passed as a string extra, including ID, together with FROM
                // "EDIT", so GeoFence receives the row's full Lat/Lon text rather than the
                // shortened list display.
                upGeoFence.putExtra("ID", rsGeo.getString(0));
                upGeoFence.putExtra("GeoName", rsGeo.getString(1));
                upGeoFence.putExtra("Lat", rsGeo.getString(2));
                upGeoFence.putExtra("Lon", rsGeo.getString(3));
                upGeoFence.putExtra("Radius", rsGeo.getString(4));
                upGeoFence.putExtra("InGeo", rsGeo.getString(5));
                upGeoFence.putExtra("OutGeo", rsGeo.getString(6));
                upGeoFence.putExtra("Serial", rsGeo.getString(7));
                startActivity(upGeoFence);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                // No match, for example when the row was deleted elsewhere since the list was
                // built, shows an error toast and stays on this screen.
                Toast.makeText(GeoFenceList.this,
                        "خطا در پردازش اطلاعات",
                        Toast.LENGTH_SHORT).show();
            }
            rsGeo.close();
            db.close();

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Same timer rule as the car list: the timer starts only when no alert is up, there is
            // no own navigation, and the in-foreground flag is false. Setting the flag prevents a
            // second start.
            if (!AppState.getAlertShowing() && !exiting && !AppState.getInForeground()) {
                appState.setInForeground(true);
                appState.startInactivityTimer(this);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appState.setAlertShowing(false);
        exiting = false;
        loadFences();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning from the background cancels the pending timer and clears the flag.
        if (AppState.getInForeground()) {
            appState.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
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

    public final void loadFences() {
        try {
            // The adapter is cleared and the lists are recreated before querying, so a failure
            // leaves an empty list instead of stale rows.
            geoFenceListView.setAdapter(null);
            geoName = new ArrayList<>();
            geoName = new ArrayList<>();
            geoLatLon = new ArrayList<>();
            geoRadius = new ArrayList<>();
            geoInGeo = new ArrayList<>();
            geoOutGeo = new ArrayList<>();
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor rsGeoList = db.rawQuery("SELECT Name,Lat,Lon,Radius,InGeo,OutGeo FROM " + AppState.geoFenceTable + " WHERE Serial = ?",
                    new String[]{String.valueOf(serial)});
            if (rsGeoList.moveToFirst()) {
                do {
                    geoName.add(rsGeoList.getString(0));
                    String tmpLat = rsGeoList.getString(1);
                    String tmpLon = rsGeoList.getString(2);
                    // Coordinates are cut to eight characters for display only. For example,
                    // "36.8412345678" becomes "36.84123". A null Lat or Lon throws here and ends
                    // in the catch, leaving the list cleared.
                    if (tmpLat.length() > 8) {
                        tmpLat = tmpLat.substring(0, 8);
                    }
                    if (tmpLon.length() > 8) {
                        tmpLon = tmpLon.substring(0, 8);
                    }
                    // One list column shows latitude and longitude joined by a comma.
                    geoLatLon.add(tmpLat + "," + tmpLon);
                    geoRadius.add(rsGeoList.getString(3));
                    geoInGeo.add(rsGeoList.getString(4));
                    geoOutGeo.add(rsGeoList.getString(5));

                } while (rsGeoList.moveToNext());
            }
                // With no rows the "no fences" message replaces the car name.
                if (geoName.size() > 0) {
                    messageView.setText(selectedItem);
                    String[] arlGeoLatLon = geoLatLon.toArray(new String[0]);
                    String[] arlGeoRadius = geoRadius.toArray(new String[0]);
                    String[] arlGeoIn = geoInGeo.toArray(new String[0]);
                    String[] arlGeoOut = geoOutGeo.toArray(new String[0]);
                    String[] arlGeoName = geoName.toArray(new String[0]);
                    GeoFenceAdapter geoFenceAdapter = new GeoFenceAdapter(GeoFenceList.this, arlGeoName, arlGeoLatLon,arlGeoRadius, arlGeoIn, arlGeoOut);
                    geoFenceListView.setAdapter(geoFenceAdapter);

                } else {
                    messageView.setText("هیچ محدوده ای  از قبل برای دستگاه " + selectedItem + "ثبت نشده است.");
                }
            rsGeoList.close();
            db.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public final void confirmDelete(final String name) {
        try {
            AlertDialog.Builder deleteAllDialog = new AlertDialog.Builder(GeoFenceList.this);
            deleteAllDialog.setTitle("حذف محدوده " + name);
            deleteAllDialog.setMessage("آیا قصد حذف محدوده جغرافیایی " + name + "  را دارید؟")
                    .setPositiveButton("حذف اطلاعات", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Every row with this name and serial is deleted, so same-named
                            // duplicates go together.
                            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                            db.execSQL("DELETE FROM tbl_GeoFence WHERE Name = ? AND Serial = ?",
                                    new Object[]{name, String.valueOf(serial)});
                            Toast.makeText(GeoFenceList.this,
                                    "محدوده مورد نظر با موفقیت حذف شد",
                                    Toast.LENGTH_SHORT).show();
                            // The list is reloaded first so it shows the deletion, and then the
                            // car row is updated if this was the device's last fence.
                            loadFences();
                            ensureDefaultFence();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog deleteDlg = deleteAllDialog.create();
            deleteDlg.show();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // Clears the car's geofence flag once it has no geofences left
    public final void ensureDefaultFence() {
        // Runs after each delete. Any remaining row for the serial leaves the car row unchanged.
        // Otherwise "0" is passed for the AGeoFence field of the car row keyed by serial.
        DatabaseHelper dbh = new DatabaseHelper(this);

        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor rsGFCar = db.rawQuery("SELECT CarName FROM " + AppState.geoFenceTable + " WHERE Serial = ?",
                new String[]{String.valueOf(serial)});
        // An empty result is tested with moveToFirst, because only whether any row exists matters,
        // not its contents.
        if (!rsGFCar.moveToFirst()) {
            dbh.updateTableField(AppState.carTableName, "0", serial, "AGeoFence");
        }
        rsGFCar.close();
        db.close();
    }
}
