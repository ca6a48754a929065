/*
 * Hosts the app's settings screen: a PreferenceFragment that loads preference controls from XML,
 * fills their checked states and summaries from one shared "text" preferences file, and writes
 * each change back to that file. The activity handles locale wrapping, analytics, and an
 * inactivity timer that starts when the screen goes to the background. The fragment also opens
 * child screens (font, alarm sound, password change, offline map download), deletes the offline
 * map files, and clears cached tracker tables in a background task. Most handlers are lambdas
 * wired in the fragment's onCreate, so every preference must be found before any listener is
 * attached.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import locale.LocaleHelper;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.NetworkChecker;
import app.db.FontApplier;

/**
 * Settings host activity; its fragment does the preference work, and this class handles lifecycle,
 * the finish broadcast and inactivity-timer bookkeeping through AppState.
 */
public class SettingActivity extends Activity
{
	/**
	 * Static context that the fragment's onCreate sets to its own activity; fragment helpers use
	 * it for toasts, system services and starting activities, and cast it back to Activity for
	 * transitions.
	 */
	public static Context appContext;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Activity activityInstance;
	public AppState appState = new AppState();
	/**
	 * True once the user backs out, so onStop does not start the inactivity timer for a screen
	 * that is closing; onResume clears it again.
	 */
	public Boolean leaving= false;

	/**
	 * Wraps the base context with LocaleHelper before the activity uses it, so resources resolve
	 * in the app's chosen locale.
	 */
	@Override
	public void attachBaseContext(Context newBase){
		super.attachBaseContext(LocaleHelper.wrapContext(newBase));
	}

	/**
	 * Marks an alert as showing and sets leaving before finishing, so the onStop that follows
	 * skips the inactivity timer; any exception from the back-stack handling is swallowed.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			super.onBackPressed();
			appState.setAlertShowing(true);
			leaving = true;
			finish();
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		} catch (Exception ignored){}
	}


	/**
	 * Registers the finish receiver, keeps the screen on, places the settings fragment in the
	 * content area, applies the app font, and records a screen view with both App Center and
	 * Google Analytics.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance=this;
		// Lets AppState register finishReceiver, which closes this activity when the matching
		// broadcast arrives.
		AppState.registerFinishReceiver(this, finishReceiver);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Replacing android.R.id.content puts the fragment in the root content view, so no layout
		// file is needed.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		FontApplier tf = new FontApplier(getAssets(),this);
		tf.overrideDefaultFont((ViewGroup)findViewById(android.R.id.content));

		Analytics.trackEvent("Settings");
		AnalyticsApplication application = new AnalyticsApplication();
		Tracker googleAnalytics = application.getDefaultTracker();
		googleAnalytics.setScreenName("Activity~Settings");
		googleAnalytics.send(new HitBuilders.ScreenViewBuilder().build());
	}
	/**
	 * On return from the background, cancels the inactivity timer that onStop started and clears
	 * the in-foreground flag.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if(AppState.getInForeground())
		{
			appState.setInForeground(false);
			AppState.inactivityTimer.cancel();
		}
	}

	/**
	 * Coming back into view clears both the alert flag and leaving, so a later onStop can again
	 * start the timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appState.setAlertShowing(false);
		leaving = false;
	}
	/**
	 * Starts the inactivity timer only when no alert or child screen is flagged, the user is not
	 * leaving, and the timer is not already marked as running; the in-foreground flag guards
	 * against starting it twice.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try
		{
			if(!AppState.getAlertShowing() && !leaving)
			{
				if(!AppState.getInForeground())
				{
					appState.setInForeground(true);
					appState.startInactivityTimer(this);
				}
			}
		}
		catch (Exception ignored){}
	}
	/**
	 * On the finish broadcast, clears the in-foreground flag and, unless the activity is already
	 * finishing, ends it and every activity below it in the same task.
	 */
	public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			appState.setInForeground(false);
			Activity activity = (Activity) context;
			if (!activity.isFinishing()){
				activity.finish();
				activity.finishAffinity();
			}
		}
	};




	/**
	 * Preference screen whose onCreate binds stored values to each control and attaches handlers;
	 * onResume refreshes values that can change while a child screen is open.
	 */
	public static class SettingsFragment extends PreferenceFragment
	{
		public Preference fontPref;
		public ListPreference alarmVolumePref;
		public AppState appState=new AppState();
		public Preference alarmAudioPref;
		public AudioManager audioManager;

		/**
		 * Set before a child screen is launched and cleared at the end of onResume.
		 */
		public Boolean launchingChild=false;

		/**
		 * Path of the downloaded offline map; assigned in onResume and read by the click and
		 * delete handlers, which can only run after onResume.
		 */
		public File offlineMapFile;
		public Preference offlineMapPref;
		public Preference clearCachePref;

		public SharedPreferences appPreferences;
		public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

		/**
		 * Used only to show the current database size in the clear-cache summary.
		 */
		public DatabaseHelper storageUsage;

		public ListPreference serviceTimePref;
		public ListPreference fingerPrintAccountPref;
		/**
		 * Notification-stream volume read in onResume; it decides which alarm volume entry is
		 * shown.
		 */
		public int originalVolume;
		/**
		 * Reads stored values into each control, sets summaries and enabled states, then wires
		 * click and change handlers; everything is read from or written to the same preferences
		 * file.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.setting_activity_perferences);
			appContext=getActivity();
			storageUsage=new DatabaseHelper(getActivity());
			audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			// All these handles name the same "text" file, so a value written through one is
			// visible through every other.
			SharedPreferences trackPreferences = appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences sharedPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			appPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences alarmServiceTimePreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences fingerPrintAccountPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences trackAutoMarkerPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences trafficPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences checkSmsPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences vibratorPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences alarmServicePreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences fingerPrintLiginPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences notificationPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences alarmSmsPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			SharedPreferences userMarkersPreferences= appContext.getApplicationContext().getSharedPreferences("text", 0);
			// Reached through the activity context but with the same file name, so it reads the
			// same stored UserName that the other handles see.
			SharedPreferences userPreference= appContext.getSharedPreferences("text", Context.MODE_PRIVATE);
			ListPreference trackAutoSeconds = (ListPreference) findPreference("lstTrackAutoSeconds");
			alarmVolumePref =(ListPreference) findPreference("lstAlarmVolume");
			serviceTimePref=(ListPreference) findPreference("lstAlarmServiceTime");
			fingerPrintAccountPref=(ListPreference) findPreference("lstFingerPrintAccount");
			fontPref= getPreferenceManager().findPreference("btnAppFont");
			alarmAudioPref = getPreferenceManager().findPreference("btnAppAlarmAudio");
			Preference changePassword=getPreferenceManager().findPreference("btnChangePass");
			offlineMapPref= getPreferenceManager().findPreference("btnOfflineMapDownload");
			clearCachePref = getPreferenceManager().findPreference("btnClearDATACache");
			CheckBoxPreference trafficOnMap=(CheckBoxPreference)findPreference("pchkTrafficOnMap");
			CheckBoxPreference chkCheckSMS=(CheckBoxPreference)findPreference("pchkCheckRecevedSMS");
			CheckBoxPreference vibratorChecked =(CheckBoxPreference)  findPreference("pchkVibrator");
			CheckBoxPreference alarmServiceCheck =(CheckBoxPreference) findPreference("pchkServiceAlarms");
			CheckBoxPreference fingerPrintLoginCheck =(CheckBoxPreference) findPreference("pchkFingerPrintLogin");
			CheckBoxPreference notificationCheck =(CheckBoxPreference) findPreference("pchkNotification");
			CheckBoxPreference alarmSmsCheck =(CheckBoxPreference) findPreference("pchkAlarm");
			CheckBoxPreference userMarkersCheck =(CheckBoxPreference) findPreference("pchkDisplayUserMarkers");
			try
			{
				// Must run before the fingerprint-account block below, which indexes into the
				// entries this call installs.
				loadFingerPrintAccounts();
				int _index;
				try
				{
					// Looks up the stored interval (default "2") among the list's values; its
					// entry text becomes part of the summary and the same value becomes both the
					// current and the default selection.
					_index= trackAutoSeconds.findIndexOfValue(trackPreferences.getString("TrackAutoSeconds","2"));
					trackAutoSeconds.setSummary("بازه زمانی جهت دریافت موقعیت جدید" + "\n" + "زمان کنونی: " + trackAutoSeconds.getEntries()[_index]);
					trackAutoSeconds.setValue(trackPreferences.getString("TrackAutoSeconds","2"));
					trackAutoSeconds.setDefaultValue(trackPreferences.getString("TrackAutoSeconds","2"));

				}
				catch (Exception ex)
				{
					Toast.makeText(appContext,"خطا" + ex.getMessage(),Toast.LENGTH_SHORT).show();
					ex.getMessage();
				}


				try
				{
					// With nothing stored, "3" is looked up; if no entry has that value the index
					// is -1, the array access throws, and the catch shows an error toast.
					int index= alarmVolumePref.findIndexOfValue(sharedPreferences.getString("AlarmVolume","3"));
					alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: " + alarmVolumePref.getEntries()[index]);
					alarmVolumePref.setValue(sharedPreferences.getString("AlarmVolume", "3"));
					alarmVolumePref.setDefaultValue(sharedPreferences.getString("AlarmVolume", "3"));
				}
				catch (Exception ex)
				{
					Toast.makeText(appContext,"خطا" + ex.getMessage(),Toast.LENGTH_SHORT).show();
					ex.getMessage();
				}

				try
				{
					int systemIndex = serviceTimePref.findIndexOfValue(alarmServiceTimePreferences.getString("AlarmServiceTimes","10"));
					serviceTimePref.setSummary("بازه زمانی بررسی هشدارهای سرویس" + "\n" + "زمان کنونی: " + serviceTimePref.getEntries()[systemIndex]);
					serviceTimePref.setValue(sharedPreferences.getString("AlarmServiceTimes",  "10"));
					serviceTimePref.setDefaultValue(sharedPreferences.getString("AlarmServiceTimes",  "10"));
				}
				catch (Exception ex)
				{
					Toast.makeText(appContext,"خطا" + ex.getMessage(),Toast.LENGTH_SHORT).show();
					ex.getMessage();
				}


				try
				{
					// Falls back to AppState.getCarSearchFilter() when no fingerprint account has
					// been stored.
					int fingerPrintUserName= fingerPrintAccountPref.findIndexOfValue(fingerPrintAccountPreferences.getString("FingerPrintUserName", AppState.getCarSearchFilter()));
					// A value that is not in the loaded account list shows the first entry, for
					// example "No Account" when the accounts table is empty.
					if(fingerPrintUserName==-1)
						fingerPrintUserName=0;
					fingerPrintAccountPref.setSummary("ورود از طریق تشخیص هویت" + "\n" + "اکانت پیش فرض: " + fingerPrintAccountPref.getEntries()[fingerPrintUserName]);
					fingerPrintAccountPref.setValue(fingerPrintAccountPreferences.getString("FingerPrintUserName", AppState.getCarSearchFilter()));
					fingerPrintAccountPref.setDefaultValue(fingerPrintAccountPreferences.getString("FingerPrintUserName", AppState.getCarSearchFilter()));
				}
				catch (Exception ex)
				{
					Toast.makeText(appContext,"خطا" + ex.getMessage(),Toast.LENGTH_SHORT).show();
					ex.getMessage();
				}

			}catch (Exception ex)
			{
				ex.getMessage();
				// If anything escapes the inner handlers, the stored alarm volume is reset to "2"
				// and a toast reports the failure.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("AlarmVolume", "2");
				editor.apply();
				Toast.makeText(appContext, "بروز خطا در نمایش بخش تنظیمات" + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}


			// Stored booleans default to true except Traffic, which defaults to false.
			trafficOnMap.setChecked(trafficPreferences.getBoolean("Traffic", false));
			vibratorChecked.setChecked(vibratorPreferences.getBoolean("Vibrator",true));
			// Each of these toggles also enables or disables its dependent list: service time,
			// fingerprint account and alarm volume.
			if(alarmServicePreferences.getBoolean("AlarmsService", true))
			{
				alarmServiceCheck.setChecked(true);
				serviceTimePref.setEnabled(true);
			}
			else
			{
				alarmServiceCheck.setChecked(false);
				serviceTimePref.setEnabled(false);
			}

			if(fingerPrintLiginPreferences.getBoolean("FingerPrintLogin", true))
			{
				fingerPrintLoginCheck.setChecked(true);
				fingerPrintAccountPref.setEnabled(true);
			}
			else
			{
				fingerPrintLoginCheck.setChecked(false);
				fingerPrintAccountPref.setEnabled(false);
			}

			if(alarmSmsPreferences.getBoolean("SmsAlarm",true))
			{
				alarmSmsCheck.setChecked(true);
				alarmVolumePref.setEnabled(true);
			}
			else
			{
				alarmSmsCheck.setChecked(false);
				alarmVolumePref.setEnabled(false);
			}

			notificationCheck.setChecked(notificationPreferences.getBoolean("Notification",true));
			// With SMS checking off, every SMS-dependent control is unchecked and disabled in the
			// UI only; the stored values for those controls are not changed here.
			if(checkSmsPreferences.getBoolean("CheckSMS", true))
				chkCheckSMS.setChecked(true);
			else
			{
				chkCheckSMS.setChecked(false);
				vibratorChecked.setEnabled(false);
				vibratorChecked.setChecked(false);
				alarmSmsCheck.setEnabled(false);
				alarmSmsCheck.setChecked(false);
				notificationCheck.setEnabled(false);
				notificationCheck.setChecked(false);
				alarmVolumePref.setEnabled(false);
				alarmAudioPref.setEnabled(false);
			}

			// Admin mode runs after the SMS block, so it overrides the SMS controls regardless of
			// what was stored, and the SMS category title gets AppState.updateUrl appended.
			if(AppState.adminMode)
			{
				chkCheckSMS.setEnabled(false);
				chkCheckSMS.setChecked(false);
				vibratorChecked.setEnabled(false);
				vibratorChecked.setChecked(false);
				alarmSmsCheck.setEnabled(false);
				alarmSmsCheck.setChecked(false);
				notificationCheck.setEnabled(false);
				notificationCheck.setChecked(false);
				alarmVolumePref.setEnabled(false);
				alarmVolumePref.setDefaultValue("خاموش");
				PreferenceCategory appSMS=(PreferenceCategory) findPreference("category_SMS_APP");
				appSMS.setTitle(getString(R.string.app_sms_setting) + " " +AppState.updateUrl);
			}
			userMarkersCheck.setChecked(userMarkersPreferences.getBoolean("UserMarkers", true));

			// Each click handler reads isChecked, which the checkbox has already toggled by the
			// time its click listener runs, and returns true to mark the click handled.
			trafficOnMap.setOnPreferenceClickListener((preference) -> saveTrafficSetting(trafficOnMap, trafficPreferences, preference));

			chkCheckSMS.setOnPreferenceClickListener((preference) -> onSmsCheckToggled(chkCheckSMS, checkSmsPreferences, vibratorChecked, vibratorPreferences, alarmSmsCheck, alarmSmsPreferences, notificationPreferences, notificationCheck, preference));

			offlineMapPref.setOnPreferenceClickListener((preference) -> onOfflineMapClicked(preference));

			vibratorChecked.setOnPreferenceClickListener((preference) -> saveVibratorSetting(vibratorChecked, vibratorPreferences, preference));

			fingerPrintLoginCheck.setOnPreferenceClickListener((preference) -> onFingerPrintToggled(fingerPrintLoginCheck, fingerPrintLiginPreferences, preference));

			alarmServiceCheck.setOnPreferenceClickListener((preference) -> onAlarmsServiceToggled(alarmServiceCheck, alarmServicePreferences, preference));

			userMarkersCheck.setOnPreferenceClickListener((preference) -> saveUserMarkers(userMarkersCheck, userMarkersPreferences, preference));

			notificationCheck.setOnPreferenceClickListener((preference) -> saveNotificationSetting(notificationCheck, notificationPreferences, preference));

			alarmSmsCheck.setOnPreferenceClickListener((preference) -> saveSmsAlarm(alarmSmsCheck, alarmSmsPreferences, preference));

			fontPref.setOnPreferenceClickListener((preference) -> openFontSettings(preference));

			alarmAudioPref.setOnPreferenceClickListener((preference) -> openAlarmAudio(preference));

			changePassword.setOnPreferenceClickListener((preference) -> openChangePassword(userPreference, preference));

			clearCachePref.setOnPreferenceClickListener((preference) -> confirmClearCache(preference));

			// Change handlers return true, so the ListPreference also accepts and persists the new
			// value itself.
			alarmVolumePref.setOnPreferenceChangeListener((preference, newValue) -> onAlarmVolumeChanged(sharedPreferences, preference, newValue));

			fingerPrintAccountPref.setOnPreferenceChangeListener((preference, newValue) -> onFingerPrintAccountChanged(fingerPrintAccountPreferences, preference, newValue));

			serviceTimePref.setOnPreferenceChangeListener((preference, newValue) -> onServiceTimeChanged(alarmServiceTimePreferences, preference, newValue));

			trackAutoSeconds.setOnPreferenceChangeListener((preference, newValue) -> onTrackIntervalChanged(trackPreferences, trackAutoSeconds, trackAutoMarkerPreferences, preference, newValue));

			// Registered in onResume and unregistered in onPause; its target does nothing.
			prefListener = (pr, s) -> onPrefChanged(pr, s);
		}

		/**
		 * Stores the chosen value, applies it to the notification stream, then refreshes the
		 * summary and selection from the stored value.
		 */
		private boolean onAlarmVolumeChanged(SharedPreferences sharedPreferences, Preference preference, Object newValue) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("AlarmVolume", newValue.toString());
			editor.apply();
			int index = alarmVolumePref.findIndexOfValue(newValue.toString());
			if (index != -1)
			{
				int setVolume = Integer.parseInt(newValue.toString());
				// "15" means the stream maximum: on a device whose notification maximum is 7 the
				// volume is set to 7, while "5" is applied as 5 directly.
				if (setVolume == 15)
					setVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, setVolume, 0);
			}
			alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: " + alarmVolumePref.getEntries()[index]);
			// Reads back the value just written, so the "20" fallback applies only if the write
			// was not visible.
			alarmVolumePref.setValue(sharedPreferences.getString("AlarmVolume", "20"));
			return true;
		}

		/**
		 * Stores the chosen account name and, when it matches an entry, updates the selection and
		 * the summary text; any exception is swallowed and the change is still accepted.
		 */
		private boolean onFingerPrintAccountChanged(SharedPreferences fingerPrintAccountPreferences, Preference preference, Object newValue) {
			try {
				SharedPreferences.Editor editor = fingerPrintAccountPreferences.edit();
				editor.putString("FingerPrintUserName", newValue.toString());
				editor.apply();
				int index = fingerPrintAccountPref.findIndexOfValue(newValue.toString());
				if (index != -1) {
					fingerPrintAccountPref.setValue(fingerPrintAccountPreferences.getString("FingerPrintUserName", AppState.getCarSearchFilter()));
					fingerPrintAccountPref.setSummary("ورود از طریق تشخیص هویت" + "\n" + "اکانت پیش فرض: " + fingerPrintAccountPref.getEntries()[index]);
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
			return true;
		}

		/**
		 * Stores the chosen service-check interval and, when it is a known entry, refreshes the
		 * summary and selection.
		 */
		private boolean onServiceTimeChanged(SharedPreferences alarmServiceTimePreferences, Preference preference, Object newValue) {
			try {
				SharedPreferences.Editor editor = alarmServiceTimePreferences.edit();
				editor.putString("AlarmServiceTimes", newValue.toString());
				editor.apply();
				int index = serviceTimePref.findIndexOfValue(newValue.toString());
				if (index != -1) {
					serviceTimePref.setSummary("بازه زمانی بررسی هشدارهای سرویس" + "\n" + "زمان کنونی: " + serviceTimePref.getEntries()[index]);
					serviceTimePref.setValue(alarmServiceTimePreferences.getString("AlarmServiceTimes", "5"));
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
			return true;
		}

		/**
		 * The argument order differs from the call site, but both preference handles name the same
		 * file, so the stored results are unchanged.
		 */
		private boolean onTrackIntervalChanged(SharedPreferences trackAutoMarkerPreferences, ListPreference trackAutoSeconds, SharedPreferences trackPreferences, Preference preference, Object newValue) {
			// Stored values are seconds; AppState gets milliseconds, so "5" becomes a refresh
			// interval of 5000.
			appState.setRefreshInterval(Integer.parseInt(newValue.toString()) * 1000);
			SharedPreferences.Editor editor = trackAutoMarkerPreferences.edit();
			editor.putString("TrackAutoSeconds", newValue.toString());
			editor.apply();
			int index = trackAutoSeconds.findIndexOfValue(newValue.toString());
			trackAutoSeconds.setSummary("بازه زمانی جهت دریافت موقعیت جدید" + "\n" + "زمان کنونی: " + trackAutoSeconds.getEntries()[index]);
			trackAutoSeconds.setValue(trackAutoMarkerPreferences.getString("TrackAutoSeconds", "2"));
			// These two reads discard their results and have no effect on state.
			trackPreferences.getString("TrackAutoUser", "2");
			trackAutoMarkerPreferences.getString("TrackAutoSeconds", "2");
			return true;
		}

		/**
		 * Persists the CheckSMS flag and enables or disables the dependent SMS controls to match.
		 */
		private boolean onSmsCheckToggled(CheckBoxPreference chkCheckSMS, SharedPreferences checkSmsPreferences, CheckBoxPreference vibratorChecked, SharedPreferences vibratorPreferences, CheckBoxPreference alarmSmsCheck, SharedPreferences alarmSmsPreferences, SharedPreferences notificationPreferences, CheckBoxPreference notificationCheck, Preference preference) {
			//Save CheckSMS Value
			if (chkCheckSMS.isChecked()) {
				SharedPreferences.Editor editor = checkSmsPreferences.edit();
				editor.putBoolean("CheckSMS", true);
				editor.apply();
				vibratorChecked.setEnabled(true);
				// Re-checks a child only when its stored flag is true; a child stored as false
				// keeps the unchecked state left by the disable branch.
				if (vibratorPreferences.getBoolean("Vibrator", true))
					vibratorChecked.setChecked(true);
				alarmSmsCheck.setEnabled(true);
				if (alarmSmsPreferences.getBoolean("SmsAlarm", true))
					alarmSmsCheck.setChecked(true);
				if(notificationPreferences.getBoolean("Notification", true))
					notificationCheck.setChecked(true);
				notificationCheck.setEnabled(true);
				alarmAudioPref.setEnabled(true);
				alarmVolumePref.setEnabled(true);
			} else {
				// Writes only CheckSMS, so the children's stored flags survive and are restored
				// when SMS checking is turned back on.
				SharedPreferences.Editor editor = checkSmsPreferences.edit();
				editor.putBoolean("CheckSMS", false);
				editor.apply();
				alarmAudioPref.setEnabled(false);
				alarmVolumePref.setEnabled(false);
				vibratorChecked.setEnabled(false);
				vibratorChecked.setChecked(false);
				alarmSmsCheck.setChecked(false);
				alarmSmsCheck.setEnabled(false);
				notificationCheck.setChecked(false);
				notificationCheck.setEnabled(false);
			}
			return true;
		}

		/**
		 * From API 23 to 28, asks for storage permission if it is missing; otherwise offers to
		 * delete an existing map or zip, or opens the download screen when neither exists.
		 */
		private boolean onOfflineMapClicked(Preference preference) {
			try {
				// From API 23 to 28, storage permission is requested at runtime; the result comes
				// back in onRequestPermissionsResult with request code 123. Later APIs never grant it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
					Toast.makeText(appContext, "برنامه دسترسی لازم جهت دانلود یا حذف فایل را ندارد. لطفا دسترسی لازم  را ایجاد نمایید", Toast.LENGTH_SHORT).show();
				} else {
					// Both map files live under the app's private files directory in IranAvl; the
					// zip is the one handed to the delete dialog.
					File zipFile = new File(appContext.getFilesDir().getAbsolutePath() + "/IranAvl/iran.zip");
					if (offlineMapFile.exists() || zipFile.exists()) {
						final File file = zipFile;
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle("حذف نقشه آفلاین");
						alertDialogBuilder.setMessage("آیا از حذف نقشه آفلاین مطمئن هستید؟").setPositiveButton("حذف نقشه", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								deleteOfflineMap(file, dialog, id);
							}
						});
						alertDialogBuilder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelDialog(dialog, which);
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();

					} else
						startActivity(new Intent(getActivity(), OfflineMapDownload.class));
				}
			} catch (Exception ex) {
				Toast.makeText(appContext, "بروز خطا  " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Returning false leaves the click unhandled by this listener, so default preference
			// click handling still runs.
			return false;
		}

		/**
		 * Deletes the zip if present, then the map; the summary resets only when the map file was
		 * actually removed, but the toast appears either way.
		 */
		private void deleteOfflineMap(File file, DialogInterface dialog, int id) {
			if (file.exists())
				file.delete();
			if (offlineMapFile.delete())
				offlineMapPref.setSummary("برای بارگزاری نقشه آفلاین کلیک کنید");
			Toast.makeText(appContext, "نقشه آفلاین از برنامه حذف شد", Toast.LENGTH_SHORT).show();
			dialog.cancel();
		}

		/**
		 * Negative-button handler for the delete-map dialog; it only cancels the dialog.
		 */
		public static void cancelDialog(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		/**
		 * Asks for confirmation before deleting cached tracker data; the positive button starts
		 * DeleteTablesTask.
		 */
		private boolean confirmClearCache(Preference preference) {
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("پاکسازی حافظه");

				alertDialogBuilder.setMessage("آیا قصد دارید تمام اطلاعات ذخیره شده ردیاب(ها) در حافظه را حذف نمایید؟").setPositiveButton("حذف اطلاعات", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						clearLocalData(dialog, id);
					}
				});
				alertDialogBuilder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(dialog, which);
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} catch (Exception ex)
			{
				ex.getMessage();
			}
			return true;
		}

		/**
		 * Starts the background delete with the activity as context, then closes the confirmation
		 * dialog.
		 */
		private void clearLocalData(DialogInterface dialog, int id) {
			new DeleteTablesTask(getActivity()).execute();
			dialog.cancel();
		}

		/**
		 * Negative-button handler for the clear-cache dialog; it only cancels the dialog.
		 */
		public static void dismissDialog(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		/**
		 * Flags an alert and a child launch first, then opens the password screen only for a
		 * non-demo user with a network connection.
		 */
		private boolean openChangePassword(SharedPreferences userPreference, Preference preference) {
			appState.setAlertShowing(true);
			launchingChild = true;
			// A missing UserName defaults to "demo" and is refused just like a stored demo
			// account.
			if (userPreference.getString("UserName", "demo").equalsIgnoreCase("demo"))
				Toast.makeText(appContext, "شما اجازه دسترسی به این بخش را ندارید", Toast.LENGTH_SHORT).show();
			else {
				if (NetworkChecker.isConnected(appContext)) {
					startActivity(new Intent(appContext, ChangePass.class));
					((Activity) appContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else
					Toast.makeText(appContext, "برای دسترسی به این بخش باید به اینترنت متصل باشید", Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		/**
		 * Opens the alarm-sound picker; onResume later reads AlarmSelected to refresh this
		 * summary.
		 */
		private boolean openAlarmAudio(Preference preference) {
			appState.setAlertShowing(true);
			launchingChild = true;
			startActivity(new Intent(appContext, ManageAudioAlarm.class));
			((Activity) appContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		}

		/**
		 * Opens the font picker screen after flagging an alert and a child launch, as the other
		 * child-screen openers do.
		 */
		private boolean openFontSettings(Preference preference) {
			appState.setAlertShowing(true);
			launchingChild = true;
			startActivity(new Intent(appContext, DefaultFont.class));
			((Activity) appContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		}

		/**
		 * Copies the checkbox state to the Notification key; the save methods below follow the
		 * same pattern for their own keys.
		 */
		public static boolean saveNotificationSetting(CheckBoxPreference notificationCheck, SharedPreferences notificationPreferences, Preference preference) {
			if (notificationCheck.isChecked()) {
				SharedPreferences.Editor editor = notificationPreferences.edit();
				editor.putBoolean("Notification", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = notificationPreferences.edit();
				editor.putBoolean("Notification", false);
				editor.apply();
			}
			return true;
		}

		public static boolean saveSmsAlarm(CheckBoxPreference alarmSmsCheck, SharedPreferences alarmSmsPreferences, Preference preference) {
			if (alarmSmsCheck.isChecked()) {
				SharedPreferences.Editor editor = alarmSmsPreferences.edit();
				editor.putBoolean("SmsAlarm", true);
				editor.apply();

			} else {
				SharedPreferences.Editor editor = alarmSmsPreferences.edit();
				editor.putBoolean("SmsAlarm", false);
				editor.apply();
			}
			return true;
		}

		public static boolean saveUserMarkers(CheckBoxPreference userMarkersCheck, SharedPreferences userMarkersPreferences, Preference preference) {
			if (userMarkersCheck.isChecked()) {
				SharedPreferences.Editor editor = userMarkersPreferences.edit();
				editor.putBoolean("UserMarkers", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = userMarkersPreferences.edit();
				editor.putBoolean("UserMarkers", false);
				editor.apply();
			}
			return true;
		}

		/**
		 * Persists the alarms-service flag and enables the service-time list only while the flag
		 * is on.
		 */
		private boolean onAlarmsServiceToggled(CheckBoxPreference alarmServiceCheck, SharedPreferences alarmServicePreferences, Preference preference) {
			if (alarmServiceCheck.isChecked()) {
				SharedPreferences.Editor editor = alarmServicePreferences.edit();
				editor.putBoolean("AlarmsService", true);
				editor.apply();
				serviceTimePref.setEnabled(true);
			} else {
				SharedPreferences.Editor editor = alarmServicePreferences.edit();
				editor.putBoolean("AlarmsService", false);
				editor.apply();
				serviceTimePref.setEnabled(false);
			}
			return true;
		}

		/**
		 * Persists the fingerprint-login flag and enables the account list only while the flag is
		 * on.
		 */
		private boolean onFingerPrintToggled(CheckBoxPreference fingerPrintLoginCheck, SharedPreferences fingerPrintLiginPreferences, Preference preference) {
			if (fingerPrintLoginCheck.isChecked()) {
				SharedPreferences.Editor editor = fingerPrintLiginPreferences.edit();
				editor.putBoolean("FingerPrintLogin", true);
				editor.apply();
				fingerPrintAccountPref.setEnabled(true);
			} else {
				SharedPreferences.Editor editor = fingerPrintLiginPreferences.edit();
				editor.putBoolean("FingerPrintLogin", false);
				editor.apply();
				fingerPrintAccountPref.setEnabled(false);
			}
			return true;
		}

		public static boolean saveVibratorSetting(CheckBoxPreference vibratorChecked, SharedPreferences vibratorPreferences, Preference preference) {
			if (vibratorChecked.isChecked()) {
				SharedPreferences.Editor editor = vibratorPreferences.edit();
				editor.putBoolean("Vibrator", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = vibratorPreferences.edit();
				editor.putBoolean("Vibrator", false);
				editor.apply();
			}
			return true;
		}

		public static boolean saveTrafficSetting(CheckBoxPreference trafficOnMap, SharedPreferences trafficPreferences, Preference preference) {
			if (trafficOnMap.isChecked()) {
				SharedPreferences.Editor editor = trafficPreferences.edit();
				editor.putBoolean("Traffic", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = trafficPreferences.edit();
				editor.putBoolean("Traffic", false);
				editor.apply();
			}
			return true;
		}

		/**
		 * Unregisters the listener added in onResume so it is attached only while the screen is in
		 * the foreground.
		 */
		@Override
		public void onPause() {

			getPreferenceManager().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(prefListener);
			super.onPause();

		}
		/**
		 * Opens the map download screen only for request code 123 with a non-empty, granted
		 * result; a denied request does nothing.
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			try
			{
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED && requestCode==123)
				{
					startActivity(new Intent(appContext,OfflineMapDownload.class));
				}
			}catch (Exception ex)
			{

				Toast.makeText(appContext,"بروز خطا" + ex.getMessage(),Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Re-registers the listener and refreshes everything that a child screen or the system may
		 * have changed: alarm sound, offline map state, database size and alarm volume.
		 */
		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(prefListener);
			try
			{
				// The default sound is the app's own a5 raw resource URI; anything else is shown
				// by the display name that getFileName returns.
				String selectedSound =appPreferences.getString("AlarmSelected", "android.resource://" + appContext.getPackageName() + "/" + R.raw.a5);
				if(selectedSound.equalsIgnoreCase("android.resource://" + appContext.getPackageName() + "/" + R.raw.a5))
				{
					alarmAudioPref.setSummary("انتخاب صدای پیش فرض هشدار" + "\n" + "صدای پیش فرض");
				}
				else
				{
					alarmAudioPref.setSummary("انتخاب صدای پیش فرض هشدار" + "\n" + getFileName(Uri.parse(appPreferences.getString("AlarmSelected", "android.resource://" + appContext.getPackageName() + "/" + R.raw.a5))));
				}

				// Map present: the summary offers deletion; absent: the preference stays enabled
				// for download.
				File externalDirectory= new File(appContext.getFilesDir().getAbsolutePath() + "/IranAvl/iran.map");
				offlineMapFile=externalDirectory;
				if (!externalDirectory.exists())
					offlineMapPref.setEnabled(true);
				else
				{
					offlineMapPref.setSummary("نقشه آفلاین بارگزاری شده است. درصورت نیاز به حذف ، کلیک کنید");
				}
				// The volume list reflects the current system notification volume, not the stored
				// AlarmVolume value.
				originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				clearCachePref.setSummary("پاکسازی اطلاعات ذخیره شده ردیاب(ها) از نرم افزار" + "\n" + "حجم اطلاعات آفلاین:  " + storageUsage.getDatabaseSize());
				// Mapping: 0 selects index 0, 15 selects 4, 10–14 select 3, 7–9 select 2 (11 is
				// already taken by the previous range), and other non-zero values select 1; for
				// example a volume of 8 selects index 2.
				if (originalVolume != 0) {
					if (originalVolume == 15) {
						//حداکثر
						alarmVolumePref.setValueIndex(4);
						alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: حداکثر صدا");
					} else if (originalVolume >= 10 && originalVolume <= 14) {
						//زیاد
						alarmVolumePref.setValueIndex(3);
						alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: صدای زیاد");
					} else if (originalVolume >= 7 && originalVolume <= 11) {
						//متوسط
						alarmVolumePref.setValueIndex(2);
						alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: صدای متوسط");
					} else {
						//کم
						alarmVolumePref.setValueIndex(1);
						alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: صدای کم");
					}
				} else {
					/////////////بی صدا
					alarmVolumePref.setValueIndex(0);
					alarmVolumePref.setSummary("میزان صدای هشدار آژیر" + "\n" + "میزان کنونی: خاموش");
				}

				// Clearing these flags here means a return from any child screen re-enables the
				// activity's timer logic.
				appState.setAlertShowing(false);
				launchingChild=false;
			}
			catch (Exception ex)
			{
				ex.getMessage();
			}
		}
		/**
		 * Target of prefListener; it performs no work.
		 */
		public static void onPrefChanged(SharedPreferences sharedPreferences, String key) {

		}
		/**
		 * Drops cached tracker tables from the app database on a background thread, showing
		 * percentage progress in a dialog and reporting "OK", "NoTable" or "error" as its result.
		 */
		public class DeleteTablesTask extends AsyncTask<Object, Integer, Object>
		{
			public ProgressDialog progressDialog;
			/**
			 * Self-reference that the ten-minute timer uses to check and cancel the task.
			 */
			public DeleteTablesTask taskRef;
			/**
			 * Counts only the tables actually dropped; it feeds the progress percentage.
			 */
			public int deletedCount=0;
			public int totalTables=0;
			public final Context context;
			public String resultStatus="OK";
			public DeleteTablesTask(Context c){
				this.context = c;
			}

			@Override
			public String doInBackground(Object... params)
			{
				SQLiteDatabase database = null;
				try
				{

					// Uses the fragment's activity rather than the context field to open the
					// database.
					database = getActivity().openOrCreateDatabase(AppState.dbName, 0, null);
					Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
					List<String> tablesToDelete=new ArrayList<>();
					totalTables=cursor.getCount();
					try
					{
						database.beginTransaction();
						while (cursor.moveToNext()) {
							// Keeps the markers, accounts, cars, services, geofence, log,
							// widget-cars and background-service tables plus android_metadata;
							// every other table is a candidate for deletion.
							if (!cursor.getString(0).equalsIgnoreCase(AppState.markersTable) && !cursor.getString(0).equalsIgnoreCase(AppState.accountsTable) && !cursor.getString(0).equalsIgnoreCase(AppState.carTableName) && !cursor.getString(0).equalsIgnoreCase("android_metadata") && !cursor.getString(0).equalsIgnoreCase(AppState.carServicesTable) && !cursor.getString(0).equalsIgnoreCase(AppState.geoFenceTable) && !cursor.getString(0).equalsIgnoreCase(AppState.logTable))
							{
								if (!cursor.getString(0).equalsIgnoreCase(AppState.widgetCarsTable) && !cursor.getString(0).equalsIgnoreCase(AppState.backgroundServiceTable))
								tablesToDelete.add(cursor.getString(0));
							}
						}
						cursor.close();
						if(tablesToDelete.size()>0)
						{
							for (String name: tablesToDelete)
							{
								// sqlite_sequence is skipped because SQLite manages that table
								// itself.
								if(!name.equalsIgnoreCase("sqlite_sequence"))
								{
									// totalTables includes the kept tables, so with 10 tables and
									// 3 to drop the reported progress is 0, 10 and 20, and the bar
									// never reaches 100.
									publishProgress((deletedCount * 100) / totalTables);
									deletedCount++;
									database.execSQL("DROP TABLE IF EXISTS " + name);
								}
							}
						}
						else
						{
							//هیچ چیزی پیدا نشد!
							resultStatus="NoTable";
						}
						// Marks the transaction successful only if every drop ran; an exception
						// skips this line, so endTransaction rolls back all the drops.
						database.setTransactionSuccessful();
					}
					catch (Exception ex){ex.getMessage();}
					finally
					{
						database.endTransaction();
					}
					database.close();
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				}
				catch (Exception ex)
				{
					ex.getMessage();
					resultStatus="error";
				}
				// This string becomes the Object passed to onPostExecute.
				return resultStatus;
			}
			@Override
			public void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(progressDialog.isIndeterminate())
					progressDialog.setIndeterminate(false);
				progressDialog.setProgress(values[0]);
			}

			/**
			 * Reached when the ten-minute timer cancels the task; it only closes the dialog.
			 */
			@Override
			public void onCancelled(Object o)
			{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			@Override
			public void onPostExecute(Object elapsedTime) {
				super.onPostExecute(elapsedTime);
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				try
				{
					if(elapsedTime.equals("OK"))
						Toast.makeText(context,"عملیات حذف با موفقیت انجام شد",Toast.LENGTH_SHORT).show();
					else if(elapsedTime.equals("NoTable"))
						Toast.makeText(context,"هیچ اطلاعات آفلاینی پیدا نشد.",Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(context,"خطا در انجام عملیات",Toast.LENGTH_SHORT).show();
					clearCachePref.setSummary("پاکسازی اطلاعات ذخیره شده ردیاب(ها) از نرم افزار" + "\n" + "حجم اطلاعات آفلاین:  " + storageUsage.getDatabaseSize());
				}
				catch (Exception ex){Arrays.toString(ex.getStackTrace());cancel(true);}
			}

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("لطفا منتظر بمانید...");
				progressDialog.setMessage("فرایند حذف ممکن است مدتی به طول بی انجامد.\nدرحال حذف اطلاعات...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				progressDialog.show();
				taskRef = this;
				// Cancels the task if it is still running after ten minutes
				new CountDownTimer(10*60000, 10*60000)
				{
					public void onTick(long millisUntilFinished){}
					public void onFinish()
					{
						// The timer cancels only a task that is still running; a finished task is
						// left alone.
						if(taskRef.getStatus() == Status.RUNNING)
							taskRef.cancel(true);
					}
				}.start();
			}
		}
		/**
		 * Returns the display name column for the URI from the content resolver, or "Error" when
		 * the query, its cursor or the column is missing.
		 */
		public final String getFileName(Uri uri) {
			String result = "Error";
			try
			{
				Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
				Objects.requireNonNull(cursor);
				int nameIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				cursor.moveToFirst();
				result = cursor.getString(nameIndex);
			}
			catch (Exception ex) {ex.getMessage();}
			return result;
		}
		/**
		 * Fills the fingerprint-account list from the UserName column of the accounts table, using
		 * each name as both label and value; with no rows the list holds a single "No Account"
		 * entry.
		 */
		public final void loadFingerPrintAccounts()
		{
			try
			{
				List<String> userNames=new ArrayList<>();
				SQLiteDatabase db = getActivity().getApplicationContext().openOrCreateDatabase(AppState.dbName, 0, null);
				final Cursor curs = db.rawQuery("SELECT UserName FROM "+ AppState.accountsTable, null);
				if (curs.moveToFirst())
				{
					do
					{
						userNames.add(curs.getString(0));
					}
					while (curs.moveToNext());
					curs.close();
					CharSequence[] items = new CharSequence[userNames.size()];
					CharSequence[] itemValues = new CharSequence[userNames.size()];
					int index=0;
					for (String s : userNames)
					{
						items[index] = s;
						itemValues[index] = s;
						index++;
					}
					fingerPrintAccountPref.setEntries(items);
					fingerPrintAccountPref.setEntryValues(itemValues);
				}
				else
				{
					// A non-empty entry array keeps the index lookups in onCreate within bounds
					// even when no accounts exist.
					CharSequence[] items={"No Account"};
					CharSequence[] itemValues={"No Account"};
					fingerPrintAccountPref.setEntries(items);
					fingerPrintAccountPref.setEntryValues(itemValues);
				}
			}catch (Exception ex){ex.getMessage();}
		}
	}
}
