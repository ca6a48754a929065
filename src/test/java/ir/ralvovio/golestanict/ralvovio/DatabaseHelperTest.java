/*
 * Checks that a fresh DatabaseHelper creates every table the app uses. It collects the table names
 * from sqlite_master after opening the database, then looks each AppState table name up in that
 * set.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import app.db.AppState;
import app.db.DatabaseHelper;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsItsTables() {
        Context context = RuntimeEnvironment.getApplication();
        // Opening the database is what runs the helper's table creation on a new file.
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        Set<String> tables = new HashSet<>();
        while (cursor.moveToNext())
            tables.add(cursor.getString(0));
        cursor.close();
        db.close();
        for (String table : new String[]{AppState.carTableName, AppState.accountsTable, AppState.markersTable, AppState.geoFenceTable,
                AppState.carServicesTable, AppState.logTable, AppState.widgetCarsTable, AppState.backgroundServiceTable})
            assertTrue(table, tables.contains(table));
    }
}
