/*
 * Lists each car name that has at least one row in the geofence table and, on a tap, looks up that
 * car's serial and user name in the car table and opens GeoFenceList with them plus the forwarded
 * carNames array. The exiting flag and AppState's alert-showing flag are set on every path that
 * leaves on purpose, so onStop starts the inactivity timer only when the app is really sent to the
 * background. onRestart cancels that timer, and onResume clears both flags and rebuilds the list,
 * so the list is current again after returning from the geofence screens.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashSet;
import java.util.Set;

import base.BaseActivity;
import app.db.AppState;
import app.db.CarNamesAdapter;
import app.db.FontApplier;

public class GeoFenceCarsList extends BaseActivity {

    public ListView carsListView;
    public String[] carNames;
    public int layoutId = R.layout.activity_geo_fence_cars_list;
    public AppState appState = new AppState();
    /**
     * True only while this screen is leaving through its own navigation (back, exit button, item
     * tap, alert button). onStop then skips the inactivity timer, and onResume sets it back to
     * false.
     */
    public Boolean exiting = false;


    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Sets the alert flag as well as exiting, because onStop starts the timer only when
            // both are false.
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
        // Restores the layout saved by onSaveInstanceState. A missing key falls back to the same
        // default layout.
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_geo_fence_cars_list);
        }
        setContentView(layoutId);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        // closeReceiver is handed over before the views are used, so a close request can reach
        // this screen from its first frame.
        AppState.registerFinishReceiver(this, closeReceiver);

        carsListView = findViewById(R.id.lstCarsGeoCarsList);
        Button btnGeoCarsListExit = findViewById(R.id.btnCarsGeoCarsListExit);

        try {
            Analytics.trackEvent("GeoFEnceCarList");
            // getStringArrayExtra gives null when the extra is absent. The array is never read
            // here, only forwarded to GeoFenceList.
            carNames = getIntent().getStringArrayExtra("CarName");

            btnGeoCarsListExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exiting = true;
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The database is opened per tap, and the tapped list text is bound as the
                    // CarName parameter.
                    SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    Cursor rsUser = db.rawQuery("SELECT Serial,UserName,CarName FROM " + AppState.carTableName + " WHERE CarName = ?",
                            new String[]{String.valueOf(parent.getItemAtPosition(position))});
                    // If no car row matches, all three stay empty strings and GeoFenceList still
                    // opens. Because the Serial extra is then non-null, it uses these empty values
                    // rather than its AppState fallback.
                    String Serial = "", UserName = "", SelectedItem = "";
                    if (rsUser.moveToFirst()) {
                        Serial = rsUser.getString(0);
                        UserName = rsUser.getString(1);
                        SelectedItem = rsUser.getString(2);
                    }
                    rsUser.close();
                    db.close();
                    Intent inGeoFenceList = new Intent(getApplicationContext(), GeoFenceList.class);
                    inGeoFenceList.putExtra("Serial", Serial);
                    inGeoFenceList.putExtra("UserName", UserName);
                    inGeoFenceList.putExtra("SelectedItem", SelectedItem);
                    inGeoFenceList.putExtra("CarName", carNames);
                    // Both flags are set before startActivity because this activity's onStop runs
                    // once the next screen covers it.
                    appState.setAlertShowing(true);
                    exiting = true;
                    startActivity(inGeoFenceList);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                }
            });
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(GeoFenceCarsList.this,
                    "خطا در انجام عملیات",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            appState.setInForeground(false);
            // The cast needs the receiver to be called with the activity as its context. The
            // isFinishing check keeps a repeated broadcast from finishing the task twice.
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The timer starts only when no alert is up, the screen is not leaving by its own
            // navigation, and the shared in-foreground flag is still false. Setting that flag
            // blocks a second start until onRestart clears it.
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
        // Clears the dialog and exit flags on return so a later background move can start the
        // timer again.
        appState.setAlertShowing(false);
        exiting = false;
        loadCars();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back from the background cancels a timer that onStop started, and clears the flag
        // for the next stop.
        if (AppState.getInForeground()) {
            appState.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }


    public final void loadCars() {
        try {

            // The geofence table holds one row per fence, so the set collapses repeats. For
            // example, rows CarA, CarA, CarB give two list entries. HashSet order is unspecified,
            // so the list order can differ from row order.
            Set<String> allSet = new HashSet<>();
            // The old adapter is dropped first, so a failed query leaves an empty list rather than
            // stale names.
            carsListView.setAdapter(null);
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor rsDeviceCar = db.rawQuery("SELECT CarName FROM " + AppState.geoFenceTable, null);
            if (rsDeviceCar.moveToFirst()) {
                do {
                    allSet.add(rsDeviceCar.getString(0));
                } while (rsDeviceCar.moveToNext());
                if (allSet.size() > 0) {
                    String[] deviceCarNames = allSet.toArray(new String[0]);
                    CarNamesAdapter adapter = new CarNamesAdapter(this, deviceCarNames);
                    carsListView.setAdapter(adapter);
                } else {
                    showAlert();
                }
            } else {
                // An empty table shows the non-cancelable alert, whose only button closes this
                // screen.
                showAlert();
            }
            rsDeviceCar.close();
            db.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }


    public final void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اطلاعات موجود نیست")
                .setIcon(R.mipmap.alert).setCancelable(false);
        builder.setMessage("هیچ دستگاه دارای حصار محدوده بندی موجود نیست.")
                .setPositiveButton("بسیار خب", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alr, int id) {
                        // The flags are set before finish so onStop does not read the close as a
                        // move to the background.
                        appState.setAlertShowing(true);
                        exiting = true;
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
        final AlertDialog dlgAlert = builder.create();
        dlgAlert.show();
    }
}
