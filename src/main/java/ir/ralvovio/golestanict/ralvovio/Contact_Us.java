/*
 * Builds one text block from the app name, the first element of AppState.getAppVersion,
 * AppState.siteName and AppState.gpsServerHost. The screen closes on the shared finish broadcast.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.AppState;
import app.db.FontApplier;
import base.BaseActivity;

/** The about screen: the app's name and version, and its web site and web panel. */
public class Contact_Us extends BaseActivity {
    public AppState appState = new AppState();

    /**
     * Same shutdown as the other screens: marks the app as not in the foreground and finishes the
     * task's activities.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appState.setInForeground(false);
            finish();
            finishAffinity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);
        ((TextView) findViewById(R.id.tvContactUs)).setText(getString(R.string.app_name) + "\n"
                + "نسخه: " + AppState.getAppVersion(this)[0] + "\n"
                + "سایت: " + AppState.siteName + "\n"
                + "پنل وب: " + AppState.gpsServerHost);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerFinishReceiver in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(closeReceiver);
    }
}
