/*
 * Builds a three-line text per alert (car name, formatted time, alarm text) and lists the texts.
 * The source depends on AppState.getReportEnabled(). When it is set, as the offline sign-in does,
 * rows come from AppState.getCarCursor(); otherwise they come from the JSON array in
 * AppState.getCarsJson(). Car names are looked up from the serial arrays passed in the intent.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.db.AppState;

/**
 * The alert report: one line per alert pickDate hands over, from the server (AppState.getCarsJson())
 * or offline from a car's table (AppState.getCarCursor()): the car, the time and the alarm.
 */
public class DisplayAlert extends Activity {
    public ListView alertList;
    public AppState appState = new AppState();
    public String[] carNames;
    public String[] carSerials;
    public String selectedCarName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_alert);
        alertList = findViewById(R.id.lvDisplayAlert);
        carNames = getIntent().getStringArrayExtra("CarName");
        carSerials = getIntent().getStringArrayExtra("CarSerials");
        selectedCarName = getIntent().getStringExtra("CarNameSelected");
        ArrayList<String> lines = new ArrayList<>();
        try {
            if (AppState.getReportEnabled()) {
                Cursor alerts = AppState.getCarCursor();
                // Rewinds the shared cursor so every row is read, even if it was left moved.
                alerts.moveToPosition(-1);
                while (alerts.moveToNext()) {
                    lines.add(describe(alerts.getString(alerts.getColumnIndexOrThrow("Serial")),
                            alerts.getString(alerts.getColumnIndexOrThrow("Date")), alerts.getString(alerts.getColumnIndexOrThrow("Alarm"))));
                }
            } else {
                JSONArray alerts = AppState.getCarsJson();
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = alerts.getJSONObject(i);
                    // The server's keys supply the same three values as the table's Serial, Date
                    // and Alarm columns.
                    lines.add(describe(alert.getString("strTEID"), alert.getString("nTime"), alert.getString("nAlarmState")));
                }
            }
        } catch (JSONException e) {
            // A malformed JSON entry stops the loop; the lines built before it are still listed
            // below this toast.
            Toast.makeText(this, "مشکل در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
        }
        alertList.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, lines));
        findViewById(R.id.btnDisplayAlertExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The car's name, the Persian date and time, and the alarm, one per line. */
    public String describe(String serial, String date, String alarm) {
        // The parts are joined with "\n" so one list item shows three lines. date must be a
        // whole-number string, since it is parsed as a long before formatTimestamp.
        return carName(serial) + "\n" + appState.formatTimestamp(Long.parseLong(date)) + "\n" + appState.describeStatusCode(alarm);
    }

    /**
     * For all cars, CarSerials and CarName pair by position; for one car, CarSerials holds its
     * serial and CarNameSelected its name.
     */
    public String carName(String serial) {
        // The serial is matched by position: with carSerials {"A","B"} and carNames {"X","Y"},
        // serial "B" gives "Y". A single-entry carSerials returns selectedCarName instead.
        for (int i = 0; i < carSerials.length; i++) {
            if (serial.equals(carSerials[i])) {
                return carSerials.length > 1 ? carNames[i] : selectedCarName;
            }
        }
        // A serial missing from carSerials is shown as it is rather than dropped.
        return serial;
    }
}
