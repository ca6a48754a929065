/*
 * Runs before any screen: it publishes the context, builds the database, and makes one shared
 * Tracker on first request.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import app.db.AddressResolver;
import app.db.DatabaseHelper;

/**
 * The app's Application. It opens the database once, so screens that open it directly find the
 * tables, and hands out the one analytics Tracker, also to instances made with new.
 */
public class AnalyticsApplication extends Application {
    /**
     * Static, so every AnalyticsApplication instance, even one made with new, shares one Tracker.
     */
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // DataSource.login reads this context.
        AddressResolver.context = this;
        // Opening a writable database makes DatabaseHelper create or upgrade the schema; it is
        // closed straight away.
        new DatabaseHelper(this).getWritableDatabase().close();
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
