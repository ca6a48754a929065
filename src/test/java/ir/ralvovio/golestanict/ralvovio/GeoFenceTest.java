/*
 * Tests the fence flow across several screens. GeoFence sets the map point, range and name;
 * GeoFenceReg picks the car and the in/out checks, and OK saves. GeoFenceCarsList and GeoFenceList
 * show the stored fences. setUp stores two cars and sets AppState's current car and position. The
 * helpers drawFence, newFence and openList chain the screens by building each from the intent the
 * previous activity started. Results are read back with query from the geofence table and from
 * each car's AGeoFence flag.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.AppState;
import app.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private static final String[] CARS = {"پژو 405", "پراید"};
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppState.okLabel = "OK";
        AppState state = new AppState();
        state.setCarName(CARS[0]);
        state.setCurrentLatitude(36.84);
        state.setCurrentLongitude(54.44);
        DatabaseHelper dbh = new DatabaseHelper(context);
        // Serials come out as 861-0001 and 861-0002, matching CARS by index, so car index 1 in the
        // spinner is 861-0002.
        for (int i = 0; i < 2; i++)
            dbh.insertCar("861-000" + (i + 1), CARS[i], "0935111000" + (i + 1), "0", "", "", "", "", "0", "54.44", "36.84",
                    "0", "0", "0", "0", "0", "0", "reza", "127.0.0.1", "0", "0", "0", 1, "1", "reza");
    }

    /** Draws a fence on GeoFence (NEW or EDIT extras) and returns the GeoFenceReg it starts. */
    private GeoFenceReg drawFence(Intent extras, String name, int radius, LatLng centre) {
        extras.setClass(context, GeoFence.class);
        GeoFence geo = Robolectric.buildActivity(GeoFence.class, extras).setup().get();
        // Runs pending main looper work so the map is ready before getMap is used.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = GeoFence.getMap(geo);
        // A null centre leaves the map point as the screen set it; the edit test relies on this to
        // keep the stored centre.
        if (centre != null)
            map.onMapClickListener.onMapClick(centre);
        geo.sbRange.setProgress(radius);
        geo.etGeoFenceName.setText(name);
        geo.btnRegister.performClick();
        // Register starts GeoFenceReg with the drawn fence, and that intent is taken here to build
        // the screen.
        Intent reg = shadowOf(geo).getNextStartedActivity();
        return Robolectric.buildActivity(GeoFenceReg.class, reg).setup().get();
    }

    /**
     * Saves a fence of radius 800 at 36.85, 54.45 for CARS[car], with the exit check off.
     */
    private GeoFenceReg newFence(String name, int car) {
        Intent intent = new Intent().putExtra("FROM", "NEW").putExtra("CarName", CARS);
        GeoFenceReg reg = drawFence(intent, name, 800, new LatLng(36.85, 54.45));
        reg.carSpinner.setSelection(car);
        reg.chkOut.setChecked(false);
        reg.findViewById(R.id.btnGeoFenceRegOK).performClick();
        return reg;
    }

    /**
     * Runs sql on the app database and flattens the result: columns are joined by |, each row ends
     * with ;, and no rows give an empty string. For example, a single row of 861-0002 and 1 gives
     * "861-0002|1;".
     */
    private String query(String sql, String... args) {
        SQLiteDatabase db = context.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                rows.append(i == 0 ? "" : "|").append(c.getString(i));
            rows.append(";");
        }
        c.close();
        db.close();
        return rows.toString();
    }

    /**
     * The car's AGeoFence flag as query text: "1;" when the car has a fence and "0;" when not.
     */
    private String aGeoFence(String serial) {
        return query("SELECT AGeoFence FROM " + AppState.carTableName + " WHERE Serial = ?", serial);
    }

    /**
     * Only cars with a fence appear in GeoFenceCarsList, so after one newFence the list holds one
     * car although both names are passed. Clicking it opens that car's GeoFenceList.
     */
    private GeoFenceList openList() {
        GeoFenceCarsList cars = Robolectric.buildActivity(GeoFenceCarsList.class,
                new Intent(context, GeoFenceCarsList.class).putExtra("CarName", CARS)).setup().get();
        ListView list = cars.carsListView;
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(GeoFenceList.class, shadowOf(cars).getNextStartedActivity()).setup().get();
    }

    @Test
    public void newFenceIsSavedForPickedCar() {
        GeoFenceReg reg = newFence("خانه", 1);

        assertTrue(reg.isFinishing());
        // GeoFence is closed as well once the fence is saved from GeoFenceReg.
        assertTrue(GeoFence.currentActivity.isFinishing());
        // InGeo stays on and OutGeo is off because newFence unchecked it. The fence is filed under
        // the picked car's serial.
        assertEquals("reza|861-0002|پراید|خانه|36.85|54.45|800|true|false;",
                query("SELECT UserName,Serial,CarName,Name,Lat,Lon,Radius,InGeo,OutGeo FROM " + AppState.geoFenceTable));
        assertEquals("1;", aGeoFence("861-0002"));
        assertEquals("0;", aGeoFence("861-0001"));
    }

    @Test
    public void fenceShowsInListAndEditChangesIt() {
        newFence("خانه", 1);
        GeoFenceList list = openList();
        assertEquals("861-0002", list.serial);
        assertEquals(1, list.geoFenceListView.getAdapter().getCount());
        assertEquals("خانه", list.geoFenceListView.getAdapter().getItem(0));

        list.geoFenceListView.performItemClick(null, 0, 0);
        // Passing null keeps the stored centre, so only the name and radius change. The edit form
        // opens with the saved OutGeo off.
        GeoFenceReg reg = drawFence(shadowOf(list).getNextStartedActivity(), "محل کار", 1200, null);
        assertFalse(reg.chkOut.isChecked());
        reg.chkOut.setChecked(true);
        reg.findViewById(R.id.btnGeoFenceRegOK).performClick();

        // Still a single row: the edit replaced the fence rather than adding a second one.
        assertEquals("861-0002|محل کار|36.85|54.45|1200|true|true;",
                query("SELECT Serial,Name,Lat,Lon,Radius,InGeo,OutGeo FROM " + AppState.geoFenceTable));
    }

    @Test
    public void longPressDeletesFenceAndClearsFlag() {
        newFence("خانه", 1);
        GeoFenceList list = openList();
        ListView view = list.geoFenceListView;
        // A long press asks for confirmation. The positive button deletes the fence, and the
        // looper is idled so the list refresh runs.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", query("SELECT Name FROM " + AppState.geoFenceTable));
        // With its only fence gone, the car's flag returns to 0 and the list shows the no-fence
        // message for that car.
        assertEquals("0;", aGeoFence("861-0002"));
        assertEquals("هیچ محدوده ای  از قبل برای دستگاه پرایدثبت نشده است.", list.messageView.getText().toString());
    }

    @Test
    public void duplicateNameIsRefused() {
        newFence("خانه", 1);
        // A second NEW fence for the same car, reusing the name already stored.
        Intent intent = new Intent(context, GeoFence.class).putExtra("FROM", "NEW").putExtra("CarName", CARS);
        ActivityController<GeoFence> controller = Robolectric.buildActivity(GeoFence.class, intent).setup();
        GeoFence geo = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        geo.etGeoFenceName.setText("خانه");
        geo.btnRegister.performClick();
        // GeoFence is paused while GeoFenceReg is in front and resumed afterwards, following the
        // lifecycle on a device.
        controller.pause();
        GeoFenceReg reg = Robolectric.buildActivity(GeoFenceReg.class, shadowOf(geo).getNextStartedActivity()).setup().get();
        reg.carSpinner.setSelection(1);
        reg.findViewById(R.id.btnGeoFenceRegOK).performClick();
        controller.resume();

        // The refusal closes GeoFenceReg but keeps GeoFence open with an error on the name field,
        // and no second row is stored.
        assertTrue(reg.isFinishing());
        assertFalse(geo.isFinishing());
        assertNotNull(geo.etGeoFenceName.getError());
        assertEquals("1;", query("SELECT COUNT(*) FROM " + AppState.geoFenceTable));
    }
}
