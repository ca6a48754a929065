/*
 * Shows an account and device details screen. onCreate binds dozens of TextViews, reads static
 * values from AppState and the "text" SharedPreferences file, and fills each view, using a fixed
 * label instead when the all-devices entry is selected or the subscription has expired. A
 * main-thread Handler rewrites the current date every second until onDestroy removes its
 * callbacks. onResume refreshes the editable owner and SIM fields. Each change button launches
 * ChangeInput with a From key, the current value and the device serial. The alert flag and
 * exitRequested are set before any deliberate navigation and cleared in onResume, and together
 * they decide whether onStop starts the inactivity timer.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import base.BaseActivity;

import locale.LocaleHelper;

import app.db.AppState;
import app.db.FontApplier;
import app.db.PersianDate;

/**
 * Fields are public and mutable; the edit handlers, onCreate, onResume and onStop share
 * allDevicesSelected, subscriptionValid and exitRequested, so their order of assignment in
 * onCreate matters.
 */
public class UserDetails extends BaseActivity {

	/**
	 * Views bound in onCreate; most are written once there, while the owner, SIM, remark and car
	 * name views are rewritten on every onResume.
	 */
	public TextView versionView, gpsCounterView, loginCountView,
			expireDateView, carLimitView, subUserLimitView, lastLoginView,
			currentDateView, gpsActiveCountView, gpsDeactiveCountView,
			gpsUnsentCountView, serialView, carNameView, mobileNumberView,
			mobileNumberOwnerView, ownerNameView, mobileOwnerView,
			addressOwnerView, extraView, modelView, latestReportView,
			mileageView, currentSpeedView, carAlarmView, addressTrackerView,
			carEngineView, expireCarView, yearCardBalanceView,
			monthCardBalanceView;
	public TextView carNameSubjectView, ownerMobileAccountView, userNameView;
	public Button carNameButton, mobileNumberButton, mobileNumberOwnerButton,
			ownerNameButton, exitButton, mobileOwnerButton,
			addressOwnerButton, extraButton, ownerMobileAccountButton;
	/**
	 * Display texts computed in onResume, each holding either the AppState value or a placeholder
	 * label.
	 */
	public String mobileNumber, mobileNumberOwner, mobileOwner, ownerName,
			addressOwner, extra;
	/**
	 * All four handles open the same "text" preferences file, so they share the UserName,
	 * LastLoggin and LogginCount keys.
	 */
	public SharedPreferences loginCountPrefs, lastLoginPrefs, textPrefs,
			userNamePrefs;
	/**
	 * Layout to inflate; saved under "layoutId" in onSaveInstanceState and read back in onCreate
	 * when the activity is recreated.
	 */
	public int layoutResId = R.layout.activity_user_details;
	/**
	 * Set in onCreate when the stored car name equals the all-devices label; many fields then show
	 * a no-device-selected text instead of device data, and the edit buttons are hidden.
	 */
	public Boolean allDevicesSelected = false;
	public AppState session = new AppState();
	/**
	 * True while this activity is leaving on purpose (edit screen, exit button, back); it keeps
	 * onStop from starting the inactivity timer and is cleared at the end of onResume.
	 */
	public Boolean exitRequested = false;
	/**
	 * Defaults to true, so the edit handlers allow changes if the expiry check in onCreate throws;
	 * otherwise it holds whether AppState.getExpireTime() is at or after the current time.
	 */
	public Boolean subscriptionValid = true;
	/**
	 * Kept in a field so onDestroy can remove the pending one-second clock callbacks.
	 */
	private Handler clockHandler;

	// Closes the activity and its task when a broadcast arrives
	public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The foreground flag is cleared before finishing. The cast assumes the delivering
			// context is an Activity; any other context type throws ClassCastException here.
			session.setInForeground(false);
			Activity activity = (Activity) context;
			// The isFinishing check stops a repeated broadcast from finishing twice;
			// finishAffinity also closes the activities below this one that share its task
			// affinity.
			if (!activity.isFinishing()) {
				activity.finish();
				activity.finishAffinity();
			}
		}
	};

	/**
	 * Opens ChangeInput for the owner mobile account value. Only the guest check applies here,
	 * unlike the other edit handlers, so it also works for expired devices and when
	 * AppState.getReportEnabled() is true. Because UserName defaults to "demo", a missing key is
	 * treated as the guest account.
	 */
	private void onOwnerMobileAccountClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "strUserTel");
				back.putExtra("Value", AppState.getDoorLockState());
				back.putExtra("Serial", AppState.getDeviceId());
				// Both flags are set before startActivity so the onStop that follows sees a
				// deliberate navigation and does not start the inactivity timer; onResume clears
				// them on return.
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks run in a fixed order: guest user, expired subscription, then
	 * AppState.getReportEnabled(); the first match shows its toast and nothing is launched.
	 * Otherwise ChangeInput receives From "CarName", the current name and the device serial.
	 */
	private void onCarNameClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "CarName");
				back.putExtra("Value", AppState.getCarName());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern as the car name handler, but the report check comes before the expiry check, so
	 * an expired device with reporting enabled gets the offline toast instead of the expired one.
	 * It sends From "MobileNumberOwner" with AppState.getLastAngle() as the value.
	 */
	private void onMobileNumberOwnerClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();
			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "MobileNumberOwner");
				back.putExtra("Value", AppState.getLastAngle());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Edit handler for the tracker SIM number, sent as From "MobileNumber" with
	 * AppState.getTrackerSim(); as in the previous handler, the report check precedes the expiry
	 * check.
	 */
	private void onMobileNumberClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "MobileNumber");
				back.putExtra("Value", AppState.getTrackerSim());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Edit handler for the owner name (From "OwnerName", value AppState.getOwnerName()); expiry is
	 * checked before the report flag.
	 */
	private void onOwnerNameClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "OwnerName");
				back.putExtra("Value", AppState.getOwnerName());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends exactly the same extras as onMobileNumberOwnerClicked, From "MobileNumberOwner" with
	 * AppState.getLastAngle(), so both buttons pass identical data to ChangeInput.
	 */
	private void onMobileOwnerClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "MobileNumberOwner");
				back.putExtra("Value", AppState.getLastAngle());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Edit handler for the owner address (From "AddressOwner", value AppState.getOwnerAddress()),
	 * with expiry checked before the report flag.
	 */
	private void onAddressOwnerClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();

			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "AddressOwner");
				back.putExtra("Value", AppState.getOwnerAddress());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Edit handler for the remark (From "Extra", value AppState.getRemark()), with the same check
	 * order as the address handler.
	 */
	private void onExtraClicked(View view) {
		try {
			if (userNamePrefs.getString("UserName", "demo").equals("demo"))
				Toast.makeText(this, "امکان تغییرات برای کاربر میهمان وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (!subscriptionValid)
				Toast.makeText(this, "امکان تغییر اطلاعات دستگاه منقضی شده وجود ندارد", Toast.LENGTH_SHORT).show();

			else if (AppState.getReportEnabled())
				Toast.makeText(this, "امکان تغییرات در حالت آفلاین وجود ندارد", Toast.LENGTH_SHORT).show();
			else {
				Intent back = new Intent(getApplicationContext(),
						ChangeInput.class);
				back.putExtra("From", "Extra");
				back.putExtra("Value", AppState.getRemark());
				back.putExtra("Serial", AppState.getDeviceId());
				session.setAlertShowing(true);
				exitRequested = true;
				startActivity(back);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Marks the exit as deliberate before finish so the following onStop skips the inactivity
	 * timer.
	 */
	private void onExitClicked(View view) {
		session.setAlertShowing(true);
		exitRequested = true;
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * Static adapter used by the clock Runnable; it only forwards to the instance method, so
	 * activity must not be null.
	 */
	public static String formatTimestamp(UserDetails activity, Long seconds) {
		return activity.formatDateTime(seconds);
	}

	/**
	 * Compares a Unix time in seconds with the current time, and the boundary itself counts as
	 * valid: an expiry of 1000 gives true when the current time is 999 and false when it is 1001.
	 * The time zone does not change the millisecond value. A null argument throws on unboxing.
	 */
	public final Boolean isNotExpired(Long expiryTimestamp) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		Long currentTime = cal.getTimeInMillis() / 1000;
		return expiryTimestamp >= currentTime;
	}

	/**
	 * Converts Unix seconds to a Persian date string followed by the time in parentheses. The
	 * Gregorian date is formatted, then split on '/' into year, month and day integers for
	 * PersianDate. On any exception, including a null argument, a toast is shown and a fixed zero
	 * string is returned, so callers always get text.
	 */
	public final String formatDateTime(Long seconds) {
		String result;
		try {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

			// Multiplying by 1000L turns seconds into the milliseconds Date expects; the date and
			// time parts are formatted from the same instant in the default time zone.
			String datePart = sdfDate.format(new Date(seconds * 1000L));
			String timePart = sdfTime.format(new Date(seconds * 1000L));

			String[] parts = datePart.split("/");
			String year = parts[0];
			String month = parts[1];
			String day = parts[2];

			PersianDate persinaDate = new PersianDate();
			persinaDate.setGregorianDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			// The date part comes from PersianDate's string form; onCreate later keeps only the
			// first ten characters of this result.
			result = persinaDate + " (" + timePart + ")";

		} catch (Exception e) {
			Toast.makeText(this, "مشکل در تاریخ خورشیدی", Toast.LENGTH_LONG).show();
			result = "0/0/0 00:00:00";
			e.getMessage();
		}
		return result;

	}

	/**
	 * Wraps the base context with LocaleHelper before any resources are loaded, so the layout
	 * inflated in onCreate uses that locale.
	 */
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.wrapContext(base));
	}


	/**
	 * The default super.onBackPressed finishes the activity. The flags are set afterwards, still
	 * inside this call and before onStop runs, so the inactivity timer is not started.
	 */
	@Override
	public void onBackPressed() {

		try {
			super.onBackPressed();
			session.setAlertShowing(true);
			exitRequested = true;
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Binds views, sets visibility from the selection, fills the static fields and wires the
	 * buttons. Fields that depend on subscriptionValid are filled only after the expiry check
	 * further down. Most fills have their own try, so one failing value leaves its view unchanged
	 * while the rest still fill.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the saved layout id replaces the default; with no saved state the field
		// initializer applies.
		if (savedInstanceState != null)
			layoutResId = savedInstanceState.getInt("layoutId", R.layout.activity_user_details);

		// Set the content view
		setContentView(layoutResId);


        // The font override walks the content root, so it must run after setContentView has
        // inflated it.
        FontApplier fontApplier = new FontApplier(this.getAssets(), this);
        fontApplier.overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));

		// Reports the screen to two analytics services: an App Center event and a Google Analytics
		// screen view.
		Analytics.trackEvent(
				"UserDetails");

		AnalyticsApplication application = new AnalyticsApplication();
		Tracker tracker = application.getDefaultTracker();
		tracker.setScreenName("Activity~UserDetails");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		loginCountPrefs = this.getSharedPreferences("text", Context.MODE_PRIVATE);

		currentDateView = findViewById(R.id.tvCurrentDate);
		lastLoginView = findViewById(R.id.tvLastLoggin);
		gpsCounterView = findViewById(R.id.tvGpsCounter);
		subUserLimitView = findViewById(R.id.tvSubUserLimit);
		carLimitView = findViewById(R.id.tvCarLimit);
		versionView = findViewById(R.id.tvVerionName);
		userNameView = findViewById(R.id.tvuserDetailsUserU);
		carNameSubjectView = findViewById(R.id.tvCarNameDetailsSubject);
		serialView = findViewById(R.id.tvSerialDetailsReport);
		mobileNumberView = findViewById(R.id.tvMobileNumberDetailsReport);
		mobileNumberOwnerView = findViewById(R.id.tvMobileNumberOwnerDetailsReport);
		yearCardBalanceView = findViewById(R.id.tvYearCardBalance);
		monthCardBalanceView = findViewById(R.id.tvMonthCardBalance);

		carNameView = findViewById(R.id.tvCarNameDetailsReport);
		ownerMobileAccountView = findViewById(R.id.tvOwnerMobileAccountDetailsReport);
		loginCountView = findViewById(R.id.tvCountLogginDetails);
		expireDateView = findViewById(R.id.tvExpireDate);
		addressTrackerView = findViewById(R.id.tvAddressTrackerDetailsReport);
		currentSpeedView = findViewById(R.id.tvCurrentSpeedDetailsReport);
		mileageView = findViewById(R.id.tvMileageDistanceDetailsReport);
		carEngineView = findViewById(R.id.tvCarEngineDetailsReport);
		latestReportView = findViewById(R.id.tvLatestReportDetailsReport);
		carAlarmView = findViewById(R.id.tvCarAlarmDetailsReport);
		modelView = findViewById(R.id.tvModelDetailsReport);
		ownerNameView = findViewById(R.id.tvOwnerNameDetailsReport);
		mobileOwnerView = findViewById(R.id.tvMobileOwnerDetailsReport);
		addressOwnerView = findViewById(R.id.tvAddressOwnerDetailsReport);
		extraView = findViewById(R.id.tvExtraDetailsReport);
		expireCarView = findViewById(R.id.tvExpireCarReport);
		gpsUnsentCountView = findViewById(R.id.tvGpsUnsentDataCount);
		gpsDeactiveCountView = findViewById(R.id.tvGpsDeactiveCount);
		gpsActiveCountView = findViewById(R.id.tvGpsActiveCount);
		textPrefs = this.getSharedPreferences("text", Context.MODE_PRIVATE);
		userNamePrefs = this.getSharedPreferences("text", Context.MODE_PRIVATE);

		// Row ids are not in numeric order: tblRow5 is bound to tblr66 and tblRow6 to tblr5.
		TableRow tblRow1 = findViewById(R.id.tblr1);
		TableRow tblRow2 = findViewById(R.id.tblr2);
		TableRow tblRow3 = findViewById(R.id.tblr3);
		TableRow tblRow4 = findViewById(R.id.tblr4);
		TableRow tblRow5 = findViewById(R.id.tblr66);
		TableRow tblRow6 = findViewById(R.id.tblr5);
		TableRow tblRow7 = findViewById(R.id.tblr6);
		TableRow tblRow8 = findViewById(R.id.tblr7);
		TableRow tblRow9 = findViewById(R.id.tblr8);
		exitButton = findViewById(R.id.btnExitDetailsReport);
		carNameButton = findViewById(R.id.btnCarNameDetailsReportChange);
		ownerMobileAccountButton = findViewById(R.id.btnOwnerMobileAccountChange);
		mobileNumberButton = findViewById(R.id.btnMobileNumberDetailsReporChange);
		mobileNumberOwnerButton = findViewById(R.id.btnMobileNumberOwnerDetailsReporChange);
		ownerNameButton = findViewById(R.id.btnOwnerNameDetailsReportChange);
		mobileOwnerButton = findViewById(R.id.btnMobileOwnerDetailsReportChange);
		addressOwnerButton = findViewById(R.id.btnAddressOwnerDetailsReportChange);
		extraButton = findViewById(R.id.btnExtraDetailsReportChange);
		Button btnModel = findViewById(R.id.btnModelDetailsReport);
		Button btnSerialchange = findViewById(R.id.btnSerialDetailsReportChange);
		Button btnExpireCardchanged = findViewById(R.id.btnExpireCarReport);
		TableRow trUserNameCar = findViewById(R.id.trUserNameCarDetails);

		lastLoginPrefs = this.getSharedPreferences("text", Context.MODE_PRIVATE);
		// Registered before any field is filled, so a finish broadcast can close the screen from
		// this point on.
		AppState.registerFinishReceiver(this, finishReceiver);

		try {
			// A null car name makes equals throw; the catch then shows an error toast,
			// allDevicesSelected stays false, and the buttons keep the visibility set in the
			// layout.
			String carName = AppState.getCarName();

			if (carName.equals("همه دستگاه ها")) {
				allDevicesSelected = true;

				carNameButton.setVisibility(View.GONE);
				mobileNumberButton.setVisibility(View.GONE);
				mobileNumberOwnerButton.setVisibility(View.GONE);
				ownerNameButton.setVisibility(View.GONE);
				mobileOwnerButton.setVisibility(View.GONE);
				addressOwnerButton.setVisibility(View.GONE);
				extraButton.setVisibility(View.GONE);
				btnModel.setVisibility(View.GONE);
				btnSerialchange.setVisibility(View.GONE);
				btnExpireCardchanged.setVisibility(View.GONE);
				trUserNameCar.setVisibility(View.GONE);

				// layout(0, 0, 0, 0) gives these views zero-size bounds for now; a later layout
				// pass from the parent can reassign them.
				carNameView.layout(0, 0, 0, 0);
				ownerMobileAccountView.layout(0, 0, 0, 0);
				modelView.layout(0, 0, 0, 0);
				serialView.layout(0, 0, 0, 0);
				expireCarView.layout(0, 0, 0, 0);
				mobileNumberView.layout(0, 0, 0, 0);
				mobileNumberOwnerView.layout(0, 0, 0, 0);
				ownerNameView.layout(0, 0, 0, 0);
				mobileOwnerView.layout(0, 0, 0, 0);
				addressOwnerView.layout(0, 0, 0, 0);
				extraView.layout(0, 0, 0, 0);

				tblRow1.setPadding(5, 5, 5, 5);
				tblRow2.setPadding(5, 5, 5, 5);
				tblRow3.setPadding(5, 5, 5, 5);
				tblRow4.setPadding(5, 5, 5, 5);
				tblRow6.setPadding(5, 5, 5, 5);
				tblRow7.setPadding(5, 5, 5, 5);
				tblRow8.setPadding(5, 5, 5, 5);
				tblRow9.setPadding(5, 5, 5, 5);
				tblRow5.setPadding(5, 5, 5, 5);
			} else {
				carNameButton.setVisibility(View.VISIBLE);
				mobileNumberButton.setVisibility(View.VISIBLE);
				mobileNumberOwnerButton.setVisibility(View.VISIBLE);
				ownerNameButton.setVisibility(View.VISIBLE);
				mobileOwnerButton.setVisibility(View.VISIBLE);
				addressOwnerButton.setVisibility(View.VISIBLE);
				extraButton.setVisibility(View.VISIBLE);
				trUserNameCar.setVisibility(View.VISIBLE);

				// In the single-device branch the model, serial and expiry buttons are INVISIBLE,
				// so they keep their space in the row, while the edit buttons are shown.
				btnModel.setVisibility(View.INVISIBLE);
				btnSerialchange.setVisibility(View.INVISIBLE);
				btnExpireCardchanged.setVisibility(View.INVISIBLE);

				carNameView.layout(2, 0, 0, 0);
				ownerMobileAccountView.layout(2, 0, 0, 0);
				modelView.layout(2, 0, 0, 0);
				serialView.layout(2, 0, 0, 0);
				expireCarView.layout(2, 0, 0, 0);
				mobileNumberView.layout(2, 0, 0, 0);
				mobileNumberOwnerView.layout(2, 0, 0, 0);
				ownerNameView.layout(2, 0, 0, 0);
				mobileOwnerView.layout(2, 0, 0, 0);
				addressOwnerView.layout(2, 0, 0, 0);
				extraView.layout(2, 0, 0, 0);

				tblRow1.setPadding(1, 1, 1, 1);
				tblRow2.setPadding(1, 1, 1, 1);
				tblRow3.setPadding(1, 1, 1, 1);
				tblRow4.setPadding(1, 1, 1, 1);
				tblRow6.setPadding(1, 1, 1, 1);
				tblRow7.setPadding(1, 1, 1, 1);
				tblRow8.setPadding(1, 1, 1, 1);
				tblRow9.setPadding(1, 1, 1, 1);
				tblRow5.setPadding(1, 1, 1, 1);
			}
		} catch (Exception e) {
			String sss = "" + e.getMessage();
			Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// These four views take the static AppState fields directly, without the all-devices or
		// expiry substitution used below.
		yearCardBalanceView.setText(AppState.timeZoneOffset);
		monthCardBalanceView.setText(AppState.lastStatus);
		carLimitView.setText(AppState.lastDistance);
		subUserLimitView.setText(AppState.lastVoltage);

		// Refresh the current date and time every second
		final Handler handler = new Handler(this.getMainLooper());
		clockHandler = handler;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				currentDateView.setText(formatTimestamp(UserDetails.this,
						Calendar.getInstance().getTimeInMillis() / 1000));
				// Re-posting itself gives a tick every 1000 ms after the first run at 10 ms; the
				// chain continues until onDestroy removes the callbacks.
				handler.postDelayed(this, 1000);
			}
		}, 10);
		userNameView.setText(userNamePrefs.getString("UserName", "demo"));

		exitButton.setOnClickListener(this::onExitClicked);

		ownerMobileAccountButton.setOnClickListener(this::onOwnerMobileAccountClicked);

		carNameButton.setOnClickListener(this::onCarNameClicked);

		mobileNumberOwnerButton.setOnClickListener(this::onMobileNumberOwnerClicked);

		mobileNumberButton.setOnClickListener(this::onMobileNumberClicked);

		ownerNameButton.setOnClickListener(this::onOwnerNameClicked);

		mobileOwnerButton.setOnClickListener(this::onMobileOwnerClicked);

		addressOwnerButton.setOnClickListener(this::onAddressOwnerClicked);

		extraButton.setOnClickListener(this::onExtraClicked);

		// Must run before the blocks below, which branch on subscriptionValid. If getExpireTime
		// throws or returns null, the default true remains.
		try {
			subscriptionValid = this.isNotExpired(AppState.getExpireTime());
		} catch (Exception e) {
			e.getMessage();
		}

		try {
			if (this.allDevicesSelected) {
				latestReportView.setText("عدم انتخاب دستگاه");
			} else if (!subscriptionValid) {
				latestReportView.setText("منقضی شده");
			} else {
				// The report date goes through Long.valueOf, so a non-numeric value throws
				// NumberFormatException and leaves the view unchanged.
				latestReportView.setText(this
						.formatDateTime(Long.valueOf(AppState.getReportDate())));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		try {
			gpsActiveCountView.setText(AppState.getActiveCarCount() + "");

		} catch (Exception e) {
			e.getMessage();
		}

		try {
			gpsDeactiveCountView.setText(AppState.getGeoFenceRadius() + "");

		} catch (Exception e) {
			e.getMessage();
		}

		try {
			gpsUnsentCountView.setText(AppState.getUnsentCount() + "");

		} catch (Exception e) {
			e.getMessage();
		}

		try {
			if (allDevicesSelected) {
				carEngineView.setText("عدم انتخاب دستگاه");
			} else if (!subscriptionValid) {
				carEngineView.setText("منقضی شده");
			} else {
				carEngineView.setText(session.describeIgnition(AppState
						.getEngineState()) + "");
			}
		} catch (Exception e) {
			e.getMessage();
		}

		try {
			// Same three-way choice as the neighbouring blocks, written as a nested conditional:
			// all-devices label first, then the expired label, then the address.
			String addressText = allDevicesSelected ? "عدم انتخاب دستگاه" : !subscriptionValid ? "منقضی شده" : AppState.getAddress();
			addressTrackerView.setText(addressText);
		} catch (Exception e) {
			e.getMessage();
		}

		try {
			if (allDevicesSelected) {
				currentSpeedView.setText("عدم انتخاب دستگاه");
			} else if (!subscriptionValid) {
				currentSpeedView.setText("منقضی شده");
			} else {
				currentSpeedView.setText(AppState.getSpeed()
						+ " کیلومتردرساعت");
			}

		} catch (Exception e) {
			e.getMessage();
		}

		// The expiry date is shown even when the subscription has expired, because only the
		// all-devices case is replaced.
		try {
			if (allDevicesSelected) {
				expireCarView.setText("عدم انتخاب دستگاه");
			} else {
				expireCarView.setText(this
						.formatDateTime(AppState.getExpireTime()));
			}
		} catch (Exception e) {
			e.getMessage();
		}

		try {
			if (allDevicesSelected) {
				mileageView.setText("عدم انتخاب دستگاه");
			} else if (!subscriptionValid) {
				mileageView.setText("منقضی شده");
			} else {
				mileageView.setText(session.trimLastThree(AppState
						.getMileage()) + " کیلومتر");
			}

		} catch (Exception e) {
			e.getMessage();
		}

		// The "0" default doubles as the first-login marker: a LastLoggin that is missing or equal
		// to "0" shows the first-login label.
		if (lastLoginPrefs.getString("LastLoggin", "0").equals("0"))
			lastLoginView.setText("اولین ورود");
		else
			lastLoginView.setText(lastLoginPrefs.getString("LastLoggin", "0"));

		gpsCounterView.setText(AppState.getCarCount() + " عدد");

		try {
			if (allDevicesSelected) {
				carAlarmView.setText("عدم انتخاب دستگاه");
			} else if (!subscriptionValid) {
				carAlarmView.setText("منقضی شده");
			} else {
				carAlarmView.setText(session
						.describeStatusCode(AppState.getAlarmState()) + "");
			}

		} catch (Exception e) {
			e.getMessage();
		}
		if (allDevicesSelected) {
			carNameSubjectView.setText("عدم انتخاب دستگاه");
		} else {
			carNameSubjectView.setText(AppState.getCarName());
		}

		if (allDevicesSelected) {
			serialView.setText("عدم انتخاب دستگاه");
		} else {
			serialView.setText(AppState.getDeviceId());
		}

		// getInt throws ClassCastException if LogginCount was stored as another type; the catch
		// then leaves the view as it was.
		try {
			loginCountView.setText(loginCountPrefs.getInt("LogginCount", 0)
					+ " مرتبه");
		} catch (Exception e) {
			e.getMessage();
		}

		// substring(0, 10) keeps the first ten characters of the formatted date; if formatDateTime
		// returns its fallback "0/0/0 00:00:00", the view shows "0/0/0 00:0". A result shorter
		// than ten characters throws and shows the operation-error label.
		try {
			expireDateView
					.setText(formatDateTime(AppState.getStartTime())
							.substring(0, 10));
		} catch (Exception e) {
			e.getMessage();
			expireDateView.setText("خطا در عملیات");
		}

		// VERSION_CODE stays "0" when getAppVersion throws; only the second array element is
		// displayed.
		String VERSION_CODE = "0";
		try {
			String VERSION_NAME = AppState.getAppVersion(this)[0];
			VERSION_CODE = AppState.getAppVersion(this)[1];
		} catch (Exception e) {
			e.getStackTrace();
		}
		versionView.setText(VERSION_CODE);

		try {
			if (allDevicesSelected) {
				modelView.setText("عدم انتخاب دستگاه");
			} else {
				// Both values are checked for null before calling detectDeviceModel, and only the first
				// element of its result is displayed.
				if (AppState.getDeviceId() == null
						|| AppState.getNteType() == null) {
					modelView.setText("بروز خطا");
				} else {
					modelView.setText(session.detectDeviceModel(
							AppState.getNteType(),
							AppState.getDeviceId())[0]);
				}
			}
		} catch (Exception ex) {
			// Any other exception here, such as a result array with no elements, shows the
			// operation-error label.
			modelView.setText("خطا در عملیات");
		}

	}

	/**
	 * When onStop set the foreground flag, coming back here clears it and cancels the static
	 * inactivity timer, so a return before the timer fires stops it.
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		if (AppState.getInForeground()) {
			session.setInForeground(false);
			AppState.inactivityTimer.cancel();
		}
	}

	/**
	 * Re-reads the editable values each time the screen returns, so edits made in ChangeInput
	 * appear without recreating the activity. Each field picks the all-devices label first, then a
	 * not-registered label for null or empty values, and otherwise the AppState value.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (allDevicesSelected) {
				carNameView.setText("عدم انتخاب دستگاه");
			} else {
				carNameView.setText(AppState.getCarName());
			}

			// This value is shown exactly as returned, with no all-devices or empty-value
			// replacement.
			ownerMobileAccountView.setText(AppState.getDoorLockState());

			if (allDevicesSelected) {
				ownerName = "عدم انتخاب دستگاه";
			} else if (AppState.getOwnerName() == null
					|| AppState.getOwnerName().equals("")) {
				ownerName = "ثبت نشده";
			} else {
				ownerName = AppState.getOwnerName();
			}
			ownerNameView.setText(ownerName);

			// mobileOwner and the later mobileNumberOwner both come from AppState.getLastAngle()
			// through the same checks, so the two views always show the same text.
			if (allDevicesSelected) {
				mobileOwner = "عدم انتخاب دستگاه";
			} else if (AppState.getLastAngle() == null
					|| AppState.getLastAngle().equals("")) {
				mobileOwner = "ثبت نشده";
			} else {
				mobileOwner = AppState.getLastAngle();
			}
			mobileOwnerView.setText(mobileOwner);

			if (allDevicesSelected) {
				extra = "عدم انتخاب دستگاه";
			} else if (AppState.getRemark() == null
					|| AppState.getRemark().equals("")) {
				extra = "ثبت نشده";
			} else {
				extra = AppState.getRemark();
			}
			extraView.setText(extra);

			if (allDevicesSelected) {
				mobileNumber = "عدم انتخاب دستگاه";
			} else if (AppState.getTrackerSim() == null
					|| AppState.getTrackerSim().equals("")) {
				mobileNumber = "ثبت نشده";
			} else {
				mobileNumber = AppState.getTrackerSim();
			}
			mobileNumberView.setText(mobileNumber);

			if (allDevicesSelected) {
				mobileNumberOwner = "عدم انتخاب دستگاه";
			} else if (AppState.getLastAngle() == null
					|| AppState.getLastAngle().equals("")) {
				mobileNumberOwner = "ثبت نشده";
			} else {
				mobileNumberOwner = AppState.getLastAngle();
			}

			mobileNumberOwnerView.setText(mobileNumberOwner);

			if (allDevicesSelected) {
				addressOwner = "عدم انتخاب دستگاه";
			} else if (AppState.getOwnerAddress() == null
					|| AppState.getOwnerAddress().equals("")) {
				addressOwner = "ثبت نشده";
			} else {
				addressOwner = AppState.getOwnerAddress();
			}
			addressOwnerView.setText(addressOwner);

			// The alert flag and exitRequested are cleared here so that a later onStop can start
			// the timer again. If an exception occurs earlier in this block, the flags stay set.
			session.setAlertShowing(false);
			exitRequested = false;
		} catch (Exception e) {

			String mainException = "" + e.getMessage();
			mainException.length();
			Toast.makeText(this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * layoutId is written before calling super; onCreate reads it back when the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("layoutId", layoutResId);

		super.onSaveInstanceState(outState);
	}

	/**
	 * The inactivity timer starts only when the app leaves by some other path: no alert showing,
	 * no deliberate exit, and the foreground flag not yet set. Setting the flag first means a
	 * second onStop will not start another timer, and onRestart clears it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (!AppState.getAlertShowing()) {
				if (!exitRequested) {
					if (!AppState.getInForeground()) {

						session.setInForeground(true);
						session.startInactivityTimer(this);

					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Removing every callback on the clock handler ends the self-posting loop, which would
	 * otherwise keep running and keep a reference to this activity.
	 */
	@Override
	protected void onDestroy() {
		if (clockHandler != null)
			clockHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
