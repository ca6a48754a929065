/*
 * Map screen activity that keeps its UI controls, tile data source, car markers and a queue of
 * progress states. Before each run, CarInfoTask spins the refresh button, opens the app database,
 * makes sure the marker list exists and starts a 3.5 second watchdog. If the task is still running
 * when the watchdog fires, it cancels the task, stops the spin and, on the first timeout only,
 * calls selectFromMenu with the refresh interval. ThemedArrayAdapter shows strings in a spinner
 * whose drop-down rows follow a supplied theme.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import app.db.AppState;
import app.db.CarMarker;
import base.BaseActivity;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.LinkedList;
import source.DataSource;

public class OfflineMapMain extends BaseActivity {

	public FloatingActionMenu actionMenu;
	public ImageButton refreshButton;
	public ImageButton menuButton;
	public String mapPath;
	public Boolean isFirstRun;
	/**
	 * Set after the first timeout-triggered selectFromMenu call, so later timeouts skip that call.
	 */
	public boolean timerRunning = false;

	public DataSource tileCache;
	public ArrayList<CarMarker> carMarkers;

	public LinkedList<ProgressState> progressStates;

	public class CarInfoTask extends AsyncTask<Boolean, Void, String> {

		public String dbName;
		public double altitude;
		public String isActive2;
		public SQLiteDatabase database;
		public CarInfoTask nextTask;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			Animation rotation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.action_serach_animator);
			if (refreshButton.isShown())
				refreshButton.startAnimation(rotation);

			database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
			// Created lazily, so repeated task runs keep adding to the same list instead of
			// replacing it.
			if (carMarkers == null)
				carMarkers = new ArrayList<>();

			// Lets the anonymous timer below reach this task so it can check its status and cancel
			// it.
			nextTask = this;
			// Cancel the task if it is still running after 3.5 seconds
			new CountDownTimer(3500, 3500) {

				@Override
				public void onTick(long l) {
				}

				@Override
				public void onFinish() {
					// A task that already finished is left alone, so only a timed-out run gets
					// cancelled.
					if (nextTask.getStatus() == Status.RUNNING) {
						nextTask.cancel(true);
						if (refreshButton.isShown())
							refreshButton.setAnimation(null);
						if (!timerRunning) {
							OfflineMapMain.selectFromMenu(OfflineMapMain.this,
									AppState.getRefreshInterval());
							timerRunning = true;
						}
					}
				}
			}.start();
		}
	}

	public static class ThemedArrayAdapter extends ArrayAdapter<String>
			implements ThemedSpinnerAdapter {
		public final ThemedSpinnerAdapter.Helper themeHelper;

		public ThemedArrayAdapter(Context context, String[] objects) {
			super(context, android.R.layout.simple_list_item_1, objects);

			themeHelper = new ThemedSpinnerAdapter.Helper(context);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused and only filled with text; new rows come from the helper's
			// inflater, which uses the current drop-down theme.
			if (view == null) {
				LayoutInflater inflater = themeHelper.getDropDownViewInflater();
				view = inflater.inflate(
						android.R.layout.simple_list_item_activated_1, parent,
						false);
			}

			((TextView) view.findViewById(android.R.id.text1))
					.setText(getItem(position));

			return view;
		}

		@Override
		public void setDropDownViewTheme(Resources.Theme theme) {
			themeHelper.setDropDownViewTheme(theme);
		}

		@Override
		public Resources.Theme getDropDownViewTheme() {
			return themeHelper.getDropDownViewTheme();
		}
	}

	public enum ProgressState {
		INDETERMINATE, PROGRESS_POSITIVE, PROGRESS_NEGATIVE, HIDDEN, PROGRESS_NO_ANIMATION, PROGRESS_NO_BACKGROUND
	}
}
