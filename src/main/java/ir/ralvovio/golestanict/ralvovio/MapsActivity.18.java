/*
 * Declares a map activity that implements the map-ready, location-client connection and
 * location-update callbacks, and holds its preferences, refresh button, counters and icons in
 * public fields. Nested in it are four helpers: a background search task, a progress-state enum, a
 * fragment factory and a themed dropdown adapter. The task's pre-execute step resets the
 * activity's route and history rows, animates the refresh button, opens the app database and
 * points nextTask at itself. The adapter hands dropdown theming to a support-library helper, so a
 * spinner can style its items differently from the rest of the screen.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.fragment.app.Fragment;
import app.db.AppState;
import base.BaseActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public SharedPreferences mapPrefs;
    public SharedPreferences cachePrefs;
    public SharedPreferences smsPrefs;

    public ImageButton refreshButton;
    public int counter;
    public boolean active;

    public ImageView alarmIcon,buyAccountIcon;
    public ImageView arrowView;

    public class SearchTask extends AsyncTask<Boolean, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // AsyncTask runs onPreExecute on the UI thread before the background work, so both
            // setters get fresh empty lists on that thread.
            setRouteRows(MapsActivity.this, new ArrayList());
            setHistoryRows(MapsActivity.this, new ArrayList());

            Animation myFadeInAnimation = AnimationUtils.loadAnimation
                    (MapsActivity.this.getApplicationContext(), ir.ralvovio.golestanict.ralvovio.R.anim.action_serach_animator);
            // isShown is true only if the button and all its ancestors are visible, so a hidden
            // button is not animated.
            if (refreshButton.isShown()) {

                refreshButton.startAnimation(myFadeInAnimation);
            }
            // Uses the outer activity's openOrCreateDatabase with MODE_PRIVATE and no cursor
            // factory, and keeps the handle in this task's database field.
            database = openOrCreateDatabase(
                    AppState.dbName, android.content.Context.MODE_PRIVATE,
                    null);
            nextTask = this;
            // The returned interval is discarded here.
            AppState.getRefreshInterval();
        }

        public String message;
        public SearchTask nextTask;
        public double amount;
        public SQLiteDatabase database;
    }

    public enum ProgressState {
        INDETERMINATE,
        PROGRESS_POSITIVE,
        PROGRESS_NEGATIVE,
        HIDDEN,
        PROGRESS_NO_ANIMATION,
        PROGRESS_NO_BACKGROUND
    }

    public static class SectionFragment extends Fragment {

        /**
         * The number goes into the arguments bundle under "section_number", which the fragment
         * keeps when it is recreated.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();

            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /*
      Themed ArrayAdapter implementation. This allows us to apply a custom theme to the items of the Dropdown actionbar
     */
    public static class ThemedArrayAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {

        /**
         * Holds the dropdown theme that getDropDownViewTheme and setDropDownViewTheme read and
         * write.
         */
        public final ThemedSpinnerAdapter.Helper themeHelper;

        public ThemedArrayAdapter(Context context, String[] data) {
            super(context, android.R.layout.simple_list_item_1, data);

            themeHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled convertView is reused as is, and only a null one is inflated through the
            // helper's themed inflater; passing false lets the spinner attach the view itself.
            if (convertView == null) {
                LayoutInflater inflater = themeHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            // simple_list_item_1 contains a single TextView with id text1, which receives the item
            // string.
            final TextView textView = (TextView) view.findViewById(android.R.id.text1);

            //Get the text from parent adapter call, apply it to the current view
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return themeHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            // Only views inflated after this call use the new theme, while recycled views keep the
            // theme they were inflated with.
            themeHelper.setDropDownViewTheme(theme);
        }

    }

}
