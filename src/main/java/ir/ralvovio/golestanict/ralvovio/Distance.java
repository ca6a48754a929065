/*
 * Lists one line per row of AppState.getCarRows(): the car name from row[2], then the mileage from
 * row[1] passed through appState.trimLastThree, then the kilometre unit. An exit button closes the
 * screen.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.db.AppState;

/**
 * The distance report: one line per row pickDate hands over (AppState.getCarRows(): serial,
 * mileage value in metres, car name), the car's name and the value in kilometres.
 */
public class Distance extends Activity {
    public ListView distanceList;
    public AppState appState = new AppState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance);
        distanceList = findViewById(R.id.lvDistance);
        ArrayList<String> lines = new ArrayList<>();
        for (String[] row : AppState.getCarRows()) {
            // Each row must hold at least three entries; row[0], the serial, isn't shown.
            lines.add(row[2] + ": " + appState.trimLastThree(row[1]) + " کیلومتر");
        }
        distanceList.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, lines));
        findViewById(R.id.btnDistanceExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
