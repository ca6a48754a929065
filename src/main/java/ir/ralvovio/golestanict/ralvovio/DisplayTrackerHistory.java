/*
 * Shows one car's route on a Google map. onCreate reads the "details" flag and the car name, then
 * asks the map fragment for its map. onMapReady turns each JSON row from AppState.getCarsJson()
 * into a position and adds it to route and to the camera bounds. It adds markers showing time,
 * speed and ignition text, draws route as one blue line and, once the map has loaded, fits the
 * camera to all positions.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.db.AppState;

/**
 * The history of a car on the Google map: the positions pickDate hands over from the server
 * (AppState.getCarsJson()) drawn as a line, with a marker at every position when "details" is on,
 * else at the first and the last.
 */
public class DisplayTrackerHistory extends FragmentActivity implements OnMapReadyCallback {
    public GoogleMap map;
    public Polyline routeLine;
    public final List<LatLng> route = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    public boolean showDetails;
    public AppState appState = new AppState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_tracker_history);
        // Defaults to false, so without the extra only the start and the end of the route get
        // markers.
        showDetails = getIntent().getBooleanExtra("details", false);
        ((TextView) findViewById(R.id.tvDTHCarName)).setText(getIntent().getStringExtra("CarName"));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapTrackerHistory)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        try {
            JSONArray rows = AppState.getCarsJson();
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Rows are taken in array order, so the line joins positions in the order the
                // server sent them.
                LatLng position = new LatLng(Double.parseDouble(row.getString("dbLat")), Double.parseDouble(row.getString("dbLon")));
                route.add(position);
                bounds.include(position);
                // For a single row i is both 0 and the last index, so one marker is added. For
                // three rows without details, rows 0 and 2 get markers.
                if (showDetails || i == 0 || i == rows.length() - 1) {
                    markers.add(map.addMarker(new MarkerOptions().position(position)
                            .title(appState.formatTimestamp(Long.parseLong(row.getString("nTime"))))
                            .snippet(row.getString("nSpeed") + " کیلومتر در ساعت، " + appState.describeIgnition(row.getString("nCarState")))));
                }
            }
            routeLine = map.addPolyline(new PolylineOptions().addAll(route).width(6).color(Color.BLUE));
            // LatLngBounds.Builder.build() throws when no point was included, so the camera move
            // is only set up when there is at least one position.
            if (!route.isEmpty()) {
                // newLatLngBounds needs the map's laid-out size, hence the wait for the load
                // callback; 50 is the padding in pixels around the bounds.
                map.setOnMapLoadedCallback(() -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)));
            }
        } catch (JSONException e) {
            Toast.makeText(this, "بروز خطا هنگام نمایش گزارش", Toast.LENGTH_SHORT).show();
        }
    }
}
