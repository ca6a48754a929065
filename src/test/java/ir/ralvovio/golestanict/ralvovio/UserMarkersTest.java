/*
 * Tests the user-markers screen with the FedGeocoder shadow in place. It checks that markers are
 * stored under the signed-in user, reappear after reopening, are edited and deleted only for that
 * user, and can be found by title search. Tests seed and read the markers table directly with SQL.
 * Each test starts with UserName set to a capitalised name and one geocoder address.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.db.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class UserMarkersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithCapitals() {
        // The saved name keeps its capitals, as Login writes it.
        app.getSharedPreferences("text", Context.MODE_PRIVATE).edit().putString("UserName", "Reza").commit();
        // FedGeocoder.addresses is static, so every lookup in every test returns this single
        // address line, which saved rows must then carry.
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "گرگان، میدان شهرداری");
        FedGeocoder.addresses = Collections.singletonList(address);
    }

    /**
     * Opens the screen with two car names in the CarName extra and drains the looper, so stored
     * markers are loaded before the test acts.
     */
    private UserMarkers open() {
        Intent intent = new Intent(app, UserMarkers.class).putExtra("CarName", new String[]{"پژو 405", "پراید"});
        UserMarkers screen = Robolectric.buildActivity(UserMarkers.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Flattens each row to Username|Title|Description|Address|Lat|Lon in ID order, so whole tables
     * compare as lists. Coordinates come back as stored strings: 36.80 passed to store() reads as
     * "36.8", because String.valueOf(36.80) is "36.8".
     */
    private List<String> rows() {
        SQLiteDatabase db = app.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT Username, Title, Description, Address, Lat, Lon FROM " + AppState.markersTable + " ORDER BY ID", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
        c.close();
        db.close();
        return rows;
    }

    /**
     * Inserts a row directly with a fixed address, icon and date, so tests can add markers the
     * screen never made, including another user's.
     */
    private void store(String user, String title, String description, double lat, double lon) {
        SQLiteDatabase db = app.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO " + AppState.markersTable + " (Lat,Lon,UserName,Address,Title,Description,Icon,Date) VALUES (?,?,?,?,?,?,?,?)",
                new Object[]{String.valueOf(lat), String.valueOf(lon), user, "گرگان", title, description, "0", "1710936000"});
        db.close();
    }

    /**
     * Fires the map's long-click listener at 36.85, 54.45, fills title and description in the
     * dialog and confirms. Those coordinates are what end up in the row.
     */
    private void longPress(UserMarkers screen, String title, String description) {
        screen.map.onMapLongClickListener.onMapLongClick(new LatLng(36.85, 54.45));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etMarkerTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.etDexcriptionTitle)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aLongPressSavesTheMarkerWithItsAddressAndItShowsAfterReload() throws Exception {
        UserMarkers screen = open();
        longPress(screen, "خانه", "در سبز");
        // The row appears asynchronously, so the test polls the table. The expected row holds the
        // user name in lower case, although UserName holds it with a capital, and holds the
        // geocoder's address.
        TestSupport.waitUntil(() -> !rows().isEmpty());

        assertEquals(Collections.singletonList("reza|خانه|در سبز|گرگان، میدان شهرداری|36.85|54.45"), rows());
        UserMarkers reopened = open();
        assertEquals(1, reopened.markers.size());
        assertEquals("خانه", reopened.markers.get(0).getTitle());
        assertTrue(reopened.markers.get(0).getSnippet().endsWith("آدرس: گرگان، میدان شهرداری"));
    }

    @Test
    public void editAndDeleteChangeOnlyTheSignedInUsersRows() {
        // Another user of the device has markers with the same titles.
        store("ali", "خانه", "یادداشت علی", 36.80, 54.40);
        store("ali", "محل کار", "یادداشت علی", 36.81, 54.41);
        store("reza", "خانه", "توضیح", 36.85, 54.45);
        store("reza", "محل کار", "توضیح", 36.83, 54.43);
        // Selecting position 1 and editing must change only the third row, this user's first
        // marker, even though the other user has a marker with the same title. The new address
        // typed in the edit dialog replaces the stored one.
        UserMarkers screen = open();

        screen.titleSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.editButton.performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.etMarkerTitle)).setText("خانه پدری");
        ((EditText) edit.findViewById(R.id.etAddress)).setText("گرگان، خیابان ولیعصر");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reza|خانه پدری|توضیح|گرگان، خیابان ولیعصر|36.85|54.45", rows().get(2));

        // Position 2 is this user's second marker. Deleting it must leave both of the other user's
        // rows untouched and only one marker on the map.
        screen.titleSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ali|خانه|یادداشت علی|گرگان|36.8|54.4", "ali|محل کار|یادداشت علی|گرگان|36.81|54.41",
                "reza|خانه پدری|توضیح|گرگان، خیابان ولیعصر|36.85|54.45"), rows());
        assertEquals(1, screen.markers.size());
    }

    @Test
    public void searchFindsAMarkerByTitle() {
        store("reza", "خانه", "توضیح", 36.85, 54.45);
        store("reza", "محل کار", "توضیح", 36.83, 54.43);
        UserMarkers screen = open();

        // Typing the exact title is enough: the spinner selects it, the camera moves to its
        // coordinates and search mode ends, with no confirm step.
        screen.searchButton.performClick();
        screen.searchBox.setText("محل کار");

        assertEquals("محل کار", screen.titleSpinner.getSelectedItem());
        assertEquals(36.83, screen.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(54.43, screen.map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(false, screen.searchMode);
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        // An empty title is refused with a toast even when a description is given. No row is
        // stored and no marker is added.
        UserMarkers screen = open();
        ShadowToast.reset();
        longPress(screen, "", "بی نام");
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("عنوان وارد شده صحیح نمیباشد", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
        assertEquals(0, screen.markers.size());
    }
}
