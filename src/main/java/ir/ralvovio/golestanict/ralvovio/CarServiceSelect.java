/*
 * Android activity that sets, edits or switches off one reminder for the row of
 * AppState.carServicesTable keyed by the Serial extra; the From extra picks which of the eight
 * reminder types is handled. onCreate reads the extras and shows the input rows for the mode in
 * the FromMA extra. When the row's flag column for that type holds "1", it fills the inputs from
 * the stored start and due values. Text watchers and the start-date picker then keep the shared
 * string fields currentTime, timeDistance, mileageDistance and endDate in step with what the user
 * enters. The OK button checks them, sets a Flag, and writes them with an UPDATE or INSERT before
 * finishing. The lifecycle methods share AppState's foreground and alert flags with the closing
 * field to decide whether onStop starts the inactivity timer.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.appcenter.analytics.Analytics;

import ir.smartlab.persiandatepicker.PersianDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;
import app.db.PersianDate;

import persiancalendar.ConfigHolder;

public class CarServiceSelect extends Activity {
    /**
     * Instance handle on AppState used for the setters setInForeground, setAlertShowing and
     * startInactivityTimer. The matching getters and inactivityTimer are called on the class
     * itself, in onStop, onRestart and onResume, so those methods read back what the setters here
     * wrote.
     */
    public AppState settings=new AppState();
    /**
     * Set to true just before the finish calls in onBackPressed, the Cancel button and the save
     * and deactivate paths, and never set back to false. onStop reads it so that leaving the
     * screen on purpose does not start the inactivity timer. The finish in onCreate's load catch
     * does not set it.
     */
    public boolean closing =false;
    /**
     * Filled from the intent extras CarName, From, Serial and UserName in onCreate. fromScreen
     * picks the branch in all three switches and must match a case label exactly, or no case runs.
     * serial is the WHERE key of every SELECT and UPDATE. userName and carName are written only by
     * the INSERT statements.
     */
    public String fromScreen,serial,userName,carName;
    /**
     * Null until the date picker's OK button runs. It then holds the picker's ConfigHolder, which
     * can be assigned here only because it is a Calendar. Its YEAR, MONTH and DAY_OF_MONTH fields
     * build the text that is parsed into startTime.
     */
    public Calendar selectedCalendar;
    /**
     * selectedDate is the start date shown in startDateView: the Persian date text with '/'
     * separators. The picker splits it on '/' into year, month and day, so it must keep that
     * three-part numeric form. selectedTime receives the zero-padded HH:mm from the picker
     * handler. EngineOnHours is replaced by the stored engine-on column when a row loads, and is
     * used only to prefill hoursInput.
     */
    public String selectedTime,selectedDate,EngineOnHours="0" ;
    /**
     * Finishes this activity and its affinity group when the broadcast arrives, after clearing the
     * foreground flag. The Context argument is cast to Activity, so a non-Activity context throws
     * ClassCastException here. The isFinishing check skips both finish calls when a finish is
     * already under way.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctx, Intent intent) {
            settings.setInForeground(false);
            Activity activity = (Activity)ctx;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };
    /**
     * Numeric values carried as strings between onCreate, the watchers and the save button.
     * currentTime and timeDistance are the start and due instants in epoch seconds. initialMileage
     * is the mileage passed in, currentMileage is the mileage the reminder counts from, and
     * mileageDistance is the target mileage. endDate is the due-date text used in the end view and
     * the success toasts. Apart from endDate, each is parsed with parseInt or parseLong somewhere,
     * so a non-numeric value becomes a NumberFormatException at that point.
     */
    public String currentTime,timeDistance,mileageDistance,currentMileage,initialMileage,endDate;
    /**
     * Only the exact strings "Mileage" and "Time" are tested. Any other non-null value takes the
     * else branches, both for row visibility in onCreate and for the column pair written on save.
     */
    public String fromMode;// Mileage, Time or engine hours
    /**
     * Start instant in epoch seconds, boxed as Long. Duration edits add seconds to it and pass the
     * sum to updateDisplay. It starts at the onCreate time. A loaded row replaces it with a stored
     * value, and the picker's OK replaces it with the picked day.
     */
    public Long startTime;
    /**
     * Inputs for the three modes. mileageInput is the distance added to the current mileage.
     * durationInput is a count whose unit depends on fromScreen. hoursInput is the engine-hour
     * figure saved as typed. Their watchers are attached only after the load switch in onCreate,
     * so the setText calls made while loading do not fire them.
     */
    public EditText mileageInput;
    public EditText durationInput;
    public EditText hoursInput;
    /**
     * Read-only displays. currentMileageView is the base that the mileage watcher adds to,
     * startDateView opens the date picker when clicked, endDateView shows the due date, and
     * nextMileageView shows the target mileage.
     */
    public TextView currentMileageView;
    public TextView startDateView;
    public TextView endDateView;
    public TextView nextMileageView;
    /**
     * Labels whose text and hints are set per reminder type in the load switch.
     * nextMileageLabelView is changed only by the Weels case.
     */
    public TextView titleView;
    public TextView startLabelView;
    public TextView nextMileageLabelView;
    /**
     * Row groups for the three modes. onCreate makes exactly one group VISIBLE based on fromMode
     * and never hides any, so their initial visibility comes from the layout.
     */
    public TableRow rowMileage1,rowMileage2,rowMileage3,rowTime1,rowTime2,rowTime3,rowEngine1;
    /**
     * Turns an epoch-seconds due instant into a Persian date in the default time zone. It stores
     * the text in endDate and endDateView, and the instant in timeDistance, which the save button
     * writes for Time-mode and date-type reminders. The duration watcher and the picker handler
     * call it with startTime plus the duration in seconds, e.g. startTime S and 30 days give S +
     * 2592000. If the conversion throws, the message is toasted and the fields keep their earlier
     * values.
     */
    public final void updateDisplay (Long mls) {
        try {
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            // Seconds to milliseconds. Without the factor, an epoch-seconds value read as
            // milliseconds would give a day within weeks of the epoch.
            c.setTimeInMillis(mls*1000);
            int year= c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, and PersianDate.setGregorianDate is always given a 1-based
            // month here.
            int month= c.get(Calendar.MONTH)+1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            PersianDate persianDate = new PersianDate();
            persianDate.setGregorianDate(year,month,day);
            String perDate=persianDate.toString();
            // Any '-' from PersianDate.toString becomes '/', the same form selectedDate uses in
            // the start view.
            perDate=perDate.replace("-","/");
            endDate=perDate;
            // The due instant is stored exactly as given, not rounded to the day, so a later save
            // writes startTime plus the full duration in seconds.
            timeDistance=""+mls;
            endDateView.setText(endDate);
        }
        catch (Exception ex){
            ex.getMessage();
            Toast.makeText(CarServiceSelect.this,ex.getMessage(),Toast.LENGTH_SHORT).show();        }
    }
    /**
     * Lets the superclass handle back, then sets alertShowing and closing so the onStop that
     * follows does not start the inactivity timer. onResume clears alertShowing again if the
     * screen comes back. Any exception in these steps is dropped without a message.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            settings.setAlertShowing(true);
            closing=true;
            finish();
            // Fade animation in place of the default transition, the same pair used after each
            // save.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        catch (Exception ex){
            ex.getMessage();
        }
    }
    /**
     * Builds the screen in three stages. First it reads the extras and sets defaults. Next it
     * loads any stored reminder for serial into the inputs. Last it attaches the watchers and
     * click handlers that edit the shared fields. The order matters: the watchers are added after
     * the load, so the load's setText calls neither recompute the due date nor overwrite
     * mileageDistance.
     */
    @Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window features requested after the
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_car_service_select);
        // Registers finishReceiver through AppState, passing this activity as the context.
        AppState.registerFinishReceiver(this, finishReceiver);
    ViewGroup viewgroup = findViewById(android.R.id.content);
    // Applies the app font to every view under the content root. It runs after setContentView so
    // that the views already exist.
    FontApplier fa = new FontApplier(getAssets(), CarServiceSelect.this);
    fa.overrideDefaultFont(viewgroup);
        // Sends one screen-view hit named Activity~CarServiceSelect each time the screen is
        // created.
        AnalyticsApplication application = new AnalyticsApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~" + CarServiceSelect.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // All view lookups happen before the extras are read. The catch block below lets onCreate
        // continue, and the code after it uses these views.
        Button btnOK = findViewById(R.id.btnCSS_OK);
        Button btnCancell = findViewById(R.id.btnCSS_Cancell);
        startDateView = findViewById(R.id.txtCSS_StartTime);
    final TextInputLayout tilCSS_CarOilEngineEndSelect =  findViewById(R.id.tilCSS_CarOilEngineEndSelect);
    final TextInputLayout tilCSS_EngineOil =  findViewById(R.id.tilCSS_EngineOil);
    final TextInputLayout tilCSS_CarOilTimeEndSelect = findViewById(R.id.tilCSS_CarOilTimeEndSelect);
        titleView = findViewById(R.id.CSS_title);
        endDateView = findViewById(R.id.etCSS_CarOilTimeEndAlarm);
        mileageInput = findViewById(R.id.etCSS_EngineOil);
        nextMileageView = findViewById(R.id.etCSS_EngineOilNextMileage);
        durationInput = findViewById(R.id.etCSS_CarOilTimeEndSelect);
        hoursInput = findViewById(R.id.etCSS_CarOilEngineEndSelect);
        currentMileageView = findViewById(R.id.etCSS_EngineOilCurrent);
        startLabelView = findViewById(R.id.txtAStartTimeReport);
        nextMileageLabelView = findViewById(R.id.tvCSS_EngineOilNextMileage2);
        rowMileage1 = findViewById(R.id.CSS_trM1);
        rowMileage2 = findViewById(R.id.CSS_trM2);
        rowMileage3 = findViewById(R.id.CSS_trM3);
        rowTime1 = findViewById(R.id.CSS_trT1);
        rowTime2 = findViewById(R.id.CSS_trT2);
        rowTime3 = findViewById(R.id.CSS_trT3);
        rowEngine1 = findViewById(R.id.CSS_trE1);


        try {
            // getStringExtra returns null for a missing extra instead of throwing. A null fromMode
            // or fromScreen is caught later, in the load block, which finishes the screen. If
            // anything here throws, the toast appears and onCreate carries on with whichever
            // fields were already set.
            Analytics.trackEvent("CarServiceSelect");
            carName = getIntent().getStringExtra("CarName");
            fromScreen = getIntent().getStringExtra("From");
            serial = getIntent().getStringExtra("Serial");
            userName = getIntent().getStringExtra("UserName");
            fromMode=getIntent().getStringExtra("FromMA");
            // Every mileage default and comparison below uses this processed value, not the raw
            // Mileage extra.
            initialMileage = settings.trimLastThree(getIntent().getStringExtra("Mileage"));
            InputMethodManager inputMethodManager =
                    (InputMethodManager) this.getSystemService(CarServiceSelect.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open when the screen starts; onPause hides it again.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(CarServiceSelect.this,"بروز خطا در دریافت اطلاعات",Toast.LENGTH_SHORT).show();
        }
        // Defaults for a reminder with no stored row. Current and target mileage both equal
        // initialMileage, so an empty mileage input means "no distance" and save turns that into
        // Flag 2 in Mileage mode.
        currentMileageView.setText(initialMileage);
        currentMileage=initialMileage;
        // Null marks that no start day has been picked in the dialog yet.
        selectedCalendar=null;
        // A single ConfigHolder reused every time the date picker opens, to seed its displayed
        // date from selectedDate.
        final ConfigHolder initDate = new ConfigHolder();
        // Taken once and captured by the picker's OK handler, which reads its HOUR_OF_DAY and
        // MINUTE, so it is declared final.
        final Calendar c = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        int year= c.get(Calendar.YEAR);
        int month= c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // startTime in epoch seconds. currentTime and timeDistance both start equal to it, so a
        // save before any duration is typed would have the due time equal to the start. In Time
        // mode that case becomes Flag 1 through the empty-duration check.
        startTime=c.getTimeInMillis()/1000;
        currentTime=""+startTime;
        timeDistance=""+startTime;
        nextMileageView.setText(initialMileage);
        PersianDate persianDate = new PersianDate();
        persianDate.setGregorianDate(year,month+1,day);
        selectedDate=persianDate.toString();
        selectedDate=selectedDate.replace("-","/");
        // Start and end views both show today until a stored reminder or a typed duration replaces
        // them. The duration watcher also puts selectedDate back into the end view when its input
        // is cleared.
        startDateView.setText(selectedDate);
        endDateView.setText(selectedDate);
        mileageDistance=initialMileage;
        // Any exception in this block shows a toast and finishes the screen. Examples are a null
        // fromMode or fromScreen, a NULL or non-numeric stored column, or a column name that
        // getColumnIndexOrThrow cannot find. The listeners below are still attached, because
        // finish only schedules the close.
        try {
            // Exact-match test on the mode string; only the matching row group is shown.
            if (fromMode.equals("Mileage")) {
                rowMileage1.setVisibility(View.VISIBLE);
                rowMileage2.setVisibility(View.VISIBLE);
                rowMileage3.setVisibility(View.VISIBLE);
            }
            else if (fromMode.equals("Time")){
                rowTime1.setVisibility(View.VISIBLE);
                rowTime2.setVisibility(View.VISIBLE);
                rowTime3.setVisibility(View.VISIBLE);
            }
            else {
                rowEngine1.setVisibility(View.VISIBLE);
            }
            // Each case sets the title, start label, input hints and a maximum length for
            // durationInput. It then loads the row for serial if that type's flag column holds
            // "1". Switching on a null fromScreen throws NullPointerException, which the catch
            // below handles. An unknown value matches no case and leaves the defaults.
            switch (fromScreen){
                case "EngineOil":
                    titleView.setText("روغن موتور");
                    startLabelView.setText("تعویض روغن: ");
                    tilCSS_CarOilTimeEndSelect.setHint("کارکرد روغن(روز)");
                    // Caps the typed day count at three digits, so the largest duration is 999
                    // days.
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    tilCSS_CarOilEngineEndSelect.setHint("کارکرد روغن کارکرد انجین (ساعت)");
                    tilCSS_EngineOil.setHint("کارکرد روغن(کیلومتر)");
                    // The labelled block only scopes myDB and c1 for this case; no break targets
                    // the label.
                    carServiceData:{
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        // Parameterised lookup by serial. String.valueOf turns a null serial into
                        // the text "null" instead of throwing. Only the first matching row is
                        // read.
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        // With no row, the defaults set above stay in place and the inputs remain
                        // empty.
                        if (c1.moveToFirst()) {
                            //Engine Oil
                            String engineOil = c1.getString(c1.getColumnIndexOrThrow("EngineOil"));
                            // The reminder counts as set only when the flag column holds exactly
                            // "1". The deactivate path on save writes '0', which makes this load
                            // skip the row.
                            if (engineOil.equals("1")) {
                                // Reads the stored start mileage, target mileage, start time, due
                                // time and engine-on hours. mileageDistance, timeDistance and
                                // EngineOnHours are overwritten here even when the checks below
                                // leave the inputs unfilled.
                                String EngineOilCurrent = c1.getString(c1.getColumnIndexOrThrow("EngineOilCurrent"));
                                mileageDistance = c1.getString(c1.getColumnIndexOrThrow("EngineOilDistance"));
                                String EngineOilCurrentTime = c1.getString(c1.getColumnIndexOrThrow("EngineOilCurrentTime"));
                                timeDistance = c1.getString(c1.getColumnIndexOrThrow("EngineOilTimeDistance"));
                                EngineOnHours = c1.getString(c1.getColumnIndexOrThrow("EngineOilTimeDistanceEngineOn"));
                                // check current mileage with current mileage data
                                if (Integer.parseInt(initialMileage) < Integer.parseInt(mileageDistance)) {
                                    currentMileage = EngineOilCurrent;
                                    currentMileageView.setText(currentMileage);
                                    int currentMileageDiff = Integer.parseInt(mileageDistance) - Integer.parseInt(currentMileage);
                                    mileageInput.setText(""+currentMileageDiff);
                                    nextMileageView.setText(mileageDistance);
                                }
                                // check current time with current time data
                                if (Long.parseLong(timeDistance) > startTime) {
                                    currentTime = EngineOilCurrentTime;
                                    startTime = Long.parseLong(currentTime);
                                    Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                    serviceCalendar.setTimeInMillis(Long.parseLong(currentTime)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                            serviceCalendar.get(Calendar.MONTH) + 1,
                                            serviceCalendar.get(Calendar.DATE));
                                    selectedDate = persianDate.toString();
                                    selectedDate = selectedDate.replace("-", "/");
                                    startDateView.setText(selectedDate);
                                    // As in the tyre case: whole days from the stored start to the
                                    // stored due time, e.g. 90 days and 5 hours becomes 90, and the
                                    // stored due date.
                                    long diffTime=Long.parseLong(timeDistance)-Long.parseLong(currentTime);
                                    long currentDateDiff=diffTime/(60*60*24);
                                    durationInput.setText(""+currentDateDiff);
                                    serviceCalendar.setTimeInMillis(Long.parseLong(timeDistance)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                    endDate = persianDate.toString();
                                    endDate=endDate.replace("-","/");
                                    endDateView.setText(endDate);
                                }
                                // Engine-on hours are shown only when they are positive, so a
                                // stored 0 leaves hoursInput empty. A NULL column fails parseInt
                                // and ends in the outer catch.
                                if (Integer.parseInt(EngineOnHours) > 0) {
                                    hoursInput.setText(EngineOnHours);
                                }
                            }
                            c1.close();
                            myDB.close();
                        }
                    }

                    break;
                // Same load as EngineOil, reading the GearOil columns, with a three-digit day
                // count.
                case "GearOil":
                    titleView.setText("روغن گیربکس");
                    startLabelView.setText("تعویض روغن: ");
                    tilCSS_CarOilTimeEndSelect.setHint("کارکرد روغن(روز)");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    tilCSS_CarOilEngineEndSelect.setHint("کارکرد روغن کارکرد انجین (ساعت)");
                    tilCSS_EngineOil.setHint("کارکرد روغن(کیلومتر)");
                    // Identical lookup and checks to the EngineOil block; the mileage and day
                    // examples there apply unchanged.
                    carServiceData:{
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            //Gear Oil
                            String GearOil = c1.getString(c1.getColumnIndexOrThrow("GearOil"));
                            if (GearOil.equals("1")) {
                                String GearOilCurrent = c1.getString(c1.getColumnIndexOrThrow("GearOilCurrent"));
                                mileageDistance = c1.getString(c1.getColumnIndexOrThrow("GearOilDistance"));
                                String GearOilCurrentTime = c1.getString(c1.getColumnIndexOrThrow("GearOilCurrentTime"));
                                timeDistance = c1.getString(c1.getColumnIndexOrThrow("GearOilTimeDistance"));
                                EngineOnHours = c1.getString(c1.getColumnIndexOrThrow("GearOilTimeDistanceEngineOn"));
                                // check current mileage with current mileage data
                                if (Integer.parseInt(initialMileage) < Integer.parseInt(mileageDistance)) {
                                    currentMileage = GearOilCurrent;
                                    currentMileageView.setText(currentMileage);
                                    int currentMileageDiff = Integer.parseInt(mileageDistance) - Integer.parseInt(currentMileage);
                                    mileageInput.setText(""+currentMileageDiff);
                                    nextMileageView.setText(mileageDistance);
                                }
                                // check current time with current time data
                                if (Long.parseLong(timeDistance) > startTime) {
                                    currentTime = GearOilCurrentTime;
                                    startTime = Long.parseLong(currentTime);
                                    Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                    serviceCalendar.setTimeInMillis(Long.parseLong(currentTime)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                            serviceCalendar.get(Calendar.MONTH) + 1,
                                            serviceCalendar.get(Calendar.DATE));
                                    selectedDate = persianDate.toString();
                                    selectedDate = selectedDate.replace("-", "/");
                                    startDateView.setText(selectedDate);
                                    long diffTime=Long.parseLong(timeDistance)-Long.parseLong(currentTime);
                                    long currentDateDiff=diffTime/(60*60*24);
                                    durationInput.setText(""+currentDateDiff);
                                    serviceCalendar.setTimeInMillis(Long.parseLong(timeDistance)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                    endDate = persianDate.toString();
                                    endDate=endDate.replace("-","/");
                                    endDateView.setText(endDate);
                                }
                                if (Integer.parseInt(EngineOnHours) > 0) {
                                    hoursInput.setText(EngineOnHours);
                                }
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                break;
                // Same load as the oil cases from the Services columns, but the duration is the
                // stored gap divided by 2629743 seconds instead of by one day.
                case "Services":
                    titleView.setText("سرویس های دوره ای");
                    startLabelView.setText("تاریخ اولین سرویس: ");
                    tilCSS_CarOilTimeEndSelect.setHint("کارکرد سرویس(زمان)");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    tilCSS_CarOilEngineEndSelect.setHint("کارکرد سرویس کارکرد انجین (ساعت)");
                    tilCSS_EngineOil.setHint("کارکرد سرویس(کیلومتر)");
                    carServiceData:{
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            //Services
                            String Services = c1.getString(c1.getColumnIndexOrThrow("Services"));
                            if (Services.equals("1")) {
                                String ServicesCurrent = c1.getString(c1.getColumnIndexOrThrow("ServicesCurrent"));
                                mileageDistance = c1.getString(c1.getColumnIndexOrThrow("ServicesDistance"));
                                String ServicesCurrentTime = c1.getString(c1.getColumnIndexOrThrow("ServicesCurrentTime"));
                                timeDistance = c1.getString(c1.getColumnIndexOrThrow("ServicesTimeDistance"));
                                EngineOnHours = c1.getString(c1.getColumnIndexOrThrow("ServicesTimeDistanceEngineOn"));
                                // check current mileage with current mileage data
                                if (Integer.parseInt(initialMileage) < Integer.parseInt(mileageDistance)) {
                                    currentMileage = ServicesCurrent;
                                    currentMileageView.setText(currentMileage);
                                    int currentMileageDiff = Integer.parseInt(mileageDistance) - Integer.parseInt(currentMileage);
                                    mileageInput.setText(""+currentMileageDiff);
                                    nextMileageView.setText(mileageDistance);
                                }
                                // check current time with current time data
                                if (Long.parseLong(timeDistance) > startTime) {
                                    currentTime = ServicesCurrentTime;
                                    startTime = Long.parseLong(currentTime);
                                    Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                    serviceCalendar.setTimeInMillis(Long.parseLong(currentTime)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                            serviceCalendar.get(Calendar.MONTH) + 1,
                                            serviceCalendar.get(Calendar.DATE));
                                    selectedDate = persianDate.toString();
                                    selectedDate = selectedDate.replace("-", "/");
                                    startDateView.setText(selectedDate);
                                    long diffTime=Long.parseLong(timeDistance)-Long.parseLong(currentTime);
                                    // Example: a stored gap of 7889229 seconds gives 3. The
                                    // duration watcher multiplies the typed number by the same
                                    // 2629743, so 3 maps back to that gap; a gap of 7889228 gives
                                    // 2.
                                    long currentDateDiff=diffTime/2629743;
                                    durationInput.setText(""+currentDateDiff);
                                    serviceCalendar.setTimeInMillis(Long.parseLong(timeDistance)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                    endDate = persianDate.toString();
                                    endDate=endDate.replace("-","/");
                                    endDateView.setText(endDate);
                                }
                                if (Integer.parseInt(EngineOnHours) > 0) {
                                    hoursInput.setText(EngineOnHours);
                                }
                            }
                            c1.close();
                            myDB.close();
                        }
                    }

                    break;
                // Date-only type: a two-digit count, with no mileage or engine-hour hints set. The
                // row is loaded whenever its flag is "1"; unlike the oil cases, it is not first
                // compared with the current time.
                case "Technical_diagnosis":
                    titleView.setText("معاینه فنی");
                    startLabelView.setText("صدور معاینه: ");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    tilCSS_CarOilTimeEndSelect.setHint("مدت اعتبار(سال)");
                    carServiceData: {
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            String techDiag = c1.getString(c1.getColumnIndexOrThrow("Technical_diagnosis"));
                            if (techDiag.equals("1")) {
                                // startTime is loaded from the due column and PrevTime from the
                                // issue column. startDateView shows PrevTime's date, currentTime
                                // becomes PrevTime, and timeDistance becomes the due instant.
                                startTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("Technical_diagnosisDistanceTimeDistance")));
                                long PrevTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("Technical_diagnosisCurrentTime")));
                                Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                serviceCalendar.setTimeInMillis(PrevTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                        serviceCalendar.get(Calendar.MONTH) + 1,
                                        serviceCalendar.get(Calendar.DATE));
                                selectedDate = persianDate.toString();
                                selectedDate = selectedDate.replace("-", "/");
                                timeDistance=""+startTime;
                                currentTime=""+PrevTime;
                                startDateView.setText(selectedDate);
                                long diffTime=startTime-PrevTime;
                                // Whole periods of 31557600 seconds between issue and due. A gap
                                // of 63115200 gives 2, and a gap one day shorter gives 1, because
                                // the division drops the remainder.
                                long currentDateDiff=diffTime/31557600;
                                durationInput.setText(""+currentDateDiff);
                                serviceCalendar.setTimeInMillis(startTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                endDate = persianDate.toString();
                                endDate=endDate.replace("-","/");
                                endDateView.setText(endDate);
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                    break;
                // Same load as Technical_diagnosis, with the issue time in InsuarnceCurrent and
                // the due time in InsuarnceDistance.
                case "Insuarnce":
                    titleView.setText("بیمه نامه شخص ثالث");
                    startLabelView.setText("صدور بیمه نامه: ");
                    tilCSS_CarOilTimeEndSelect.setHint("مدت اعتبار(سال)");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    carServiceData: {
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            String Insuarnce = c1.getString(c1.getColumnIndexOrThrow("Insuarnce"));
                            if (Insuarnce.equals("1")) {
                                long PrevTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("InsuarnceCurrent")));
                                startTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("InsuarnceDistance")));
                                Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                serviceCalendar.setTimeInMillis(PrevTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                        serviceCalendar.get(Calendar.MONTH) + 1,
                                        serviceCalendar.get(Calendar.DATE));
                                selectedDate = persianDate.toString();
                                selectedDate = selectedDate.replace("-", "/");
                                timeDistance=""+startTime;
                                currentTime=""+PrevTime;
                                startDateView.setText(selectedDate);
                                long diffTime=startTime-PrevTime;
                                long currentDateDiff=diffTime/31557600;
                                durationInput.setText(""+currentDateDiff);
                                serviceCalendar.setTimeInMillis(startTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                endDate = persianDate.toString();
                                endDate=endDate.replace("-","/");
                                endDateView.setText(endDate);
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                    break;
                // Uses the full mileage, time and engine-hour load of the oil cases, but also
                // relabels the next-mileage row, and its duration unit is 31557600 seconds.
                case "Weels":
                    titleView.setText("تعویض لاستیک");
                    startLabelView.setText("تعویض اولیه لاستیک: ");
                    nextMileageLabelView.setText("کیلومتر بعدی:");
                    tilCSS_CarOilTimeEndSelect.setHint("کارکردلاستیک(زمان)");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    tilCSS_CarOilEngineEndSelect.setHint("تعویض لاستیک بر اساس انجین (ساعت)");
                    tilCSS_EngineOil.setHint("کارکردلاستیک(کیلومتر)");

                    carServiceData:{
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            String Weels = c1.getString(c1.getColumnIndexOrThrow("Weels"));
                            if (Weels.equals("1")) {
                                String WeelsCurrent = c1.getString(c1.getColumnIndexOrThrow("WeelsCurrent"));
                                String WeelsCurrentTime = c1.getString(c1.getColumnIndexOrThrow("WeelsCurrentTime"));
                                mileageDistance = c1.getString(c1.getColumnIndexOrThrow("WeelsDistance"));
                                timeDistance = c1.getString(c1.getColumnIndexOrThrow("WeelsTimeDistance"));
                                EngineOnHours=c1.getString(c1.getColumnIndexOrThrow("WeelsTimeDistanceEngineOn"));
                                // check current mileage with current mileage data
                                if (Integer.parseInt(initialMileage) < Integer.parseInt(mileageDistance)) {
                                    currentMileage = WeelsCurrent;
                                    currentMileageView.setText(currentMileage);
                                    mileageInput.setText(""+(Integer.parseInt(mileageDistance) - Integer.parseInt(currentMileage)));
                                    nextMileageView.setText(mileageDistance);
                                }

                                // Loaded only while the stored due time is later than the onCreate
                                // time in startTime.
                                if (Long.parseLong(timeDistance) > startTime) {
                                    currentTime = WeelsCurrentTime;
                                    startTime = Long.parseLong(currentTime);
                                    Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                    serviceCalendar.setTimeInMillis(Long.parseLong(currentTime)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                            serviceCalendar.get(Calendar.MONTH) + 1,
                                            serviceCalendar.get(Calendar.DATE));
                                    selectedDate = persianDate.toString();
                                    selectedDate = selectedDate.replace("-", "/");
                                    startDateView.setText(selectedDate);
                                    // The tyre duration is the stored start-to-due gap counted in
                                    // 365.25-day years, and the end view shows the stored due date.
                                    long diffTime=Long.parseLong(timeDistance)-Long.parseLong(currentTime);
                                    long currentDateDiff=diffTime/31557600;
                                    durationInput.setText(""+currentDateDiff);
                                    serviceCalendar.setTimeInMillis(Long.parseLong(timeDistance)*1000);
                                    persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                    endDate = persianDate.toString();
                                    endDate=endDate.replace("-","/");
                                    endDateView.setText(endDate);
                                }

                                if (Integer.parseInt(EngineOnHours) > 0) {
                                    hoursInput.setText(EngineOnHours);
                                }
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                    break;
                // Same load as Insuarnce, reading the issue time from DriveLicCurrent and the due
                // time from DriveLicDistance.
                case "DriveLic":
                    titleView.setText("گواهینامه رانندگی");
                    startLabelView.setText("صدور گواهینامه: ");
                    tilCSS_CarOilTimeEndSelect.setHint("مدت اعتبار(سال)");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    carServiceData: {
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            String driveLic = c1.getString(c1.getColumnIndexOrThrow("DriveLic"));
                            if (driveLic.equals("1")) {
                                long PrevTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("DriveLicCurrent")));
                                startTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("DriveLicDistance")));
                                Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                serviceCalendar.setTimeInMillis(PrevTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                        serviceCalendar.get(Calendar.MONTH) + 1,
                                        serviceCalendar.get(Calendar.DATE));
                                selectedDate = persianDate.toString();
                                selectedDate = selectedDate.replace("-", "/");
                                timeDistance=""+startTime;
                                currentTime=""+PrevTime;
                                startDateView.setText(selectedDate);
                                long diffTime=startTime-PrevTime;
                                long currentDateDiff=diffTime/31557600;
                                durationInput.setText(""+currentDateDiff);
                                serviceCalendar.setTimeInMillis(startTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                endDate = persianDate.toString();
                                endDate=endDate.replace("-","/");
                                endDateView.setText(endDate);
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                    break;
                // Same load as Insuarnce, reading the issue time from Health_cardCurrent and the
                // due time from Health_cardDistance.
                case "Health_card":
                    titleView.setText("کارت سلامت");
                    startLabelView.setText("صدور کارت سلامت: ");
                    durationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    tilCSS_CarOilTimeEndSelect.setHint("مدت اعتبار(سال)");
                    carServiceData:{
                        SQLiteDatabase myDB;
                        myDB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        Cursor c1 = myDB.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                        if (c1.moveToFirst()) {
                            //Health card
                            String Health_card = c1.getString(c1.getColumnIndexOrThrow("Health_card"));
                            if (Health_card.equals("1")) {
                                long PrevTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("Health_cardCurrent")));
                                startTime = Long.parseLong(c1.getString(c1.getColumnIndexOrThrow("Health_cardDistance")));
                                Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault());
                                serviceCalendar.setTimeInMillis(PrevTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),
                                        serviceCalendar.get(Calendar.MONTH) + 1,
                                        serviceCalendar.get(Calendar.DATE));
                                selectedDate = persianDate.toString();
                                selectedDate = selectedDate.replace("-", "/");
                                timeDistance=""+startTime;
                                currentTime=""+PrevTime;
                                startDateView.setText(selectedDate);
                                long diffTime=startTime-PrevTime;
                                long currentDateDiff=diffTime/31557600;
                                durationInput.setText(""+currentDateDiff);
                                serviceCalendar.setTimeInMillis(startTime*1000);
                                persianDate.setGregorianDate(serviceCalendar.get(Calendar.YEAR),serviceCalendar.get(Calendar.MONTH)+1,serviceCalendar.get(Calendar.DATE));
                                endDate = persianDate.toString();
                                endDate=endDate.replace("-","/");
                                endDateView.setText(endDate);
                            }
                            c1.close();
                            myDB.close();
                        }
                    }
                    break;
            }
        }
        catch (Exception ex){
            // Ends the screen on any load failure. The toast appends the exception message to its
            // text.
            ex.getMessage();
            Toast.makeText(CarServiceSelect.this,"بروز خطا در پردازش"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Keeps the target mileage in step with typing: next = typed distance + the current
        // mileage view. Example: a current view of 10000 and 5000 typed give 15000 in
        // nextMileageView and mileageDistance. Clearing the input resets both to the current
        // view's text. Text that does not fit an int, such as eleven digits, shows a toast and
        // leaves the previous values.
        mileageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // By the time onTextChanged runs, mileageInput already holds the new text, so
                // reading it gives the same digits as s.
                try {
                    if (s.length() > 0) {
                        int nextTarget=Integer.parseInt(mileageInput.getText().toString()) + Integer.parseInt(currentMileageView.getText().toString());
                        nextMileageView.setText(""+nextTarget);
                        mileageDistance=""+nextTarget;
                    } else {
                        nextMileageView.setText(currentMileageView.getText().toString());
                        mileageDistance=currentMileageView.getText().toString();
                    }
                } catch (Exception ex) {
                    Toast.makeText(CarServiceSelect.this, "بروز خطا", Toast.LENGTH_SHORT).show();
                    ex.getMessage();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    // Converts the typed duration to seconds by type and sets the due date from startTime.
    // EngineOil and GearOil use days (86400), Services uses 2629743, and Technical_diagnosis,
    // Insuarnce, DriveLic, Health_card and Weels use 31557600. Example: EngineOil with startTime S
    // and "30" typed calls updateDisplay(S + 2592000). Clearing the input only puts selectedDate
    // back into endDateView; endDate and timeDistance keep their last computed values.
    durationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                try {
                    if (s.length() > 0) {
                        // A fromScreen with no matching case changes nothing; the inner length
                        // checks repeat the outer test on s.
                        switch (fromScreen){
                            case "Technical_diagnosis":
                                if (durationInput.getText().length()>0) {
                                    // Example: "2" typed on Technical_diagnosis adds 63115200
                                    // seconds to startTime.
                                    long a = Integer.parseInt(s.toString()) * 31557600;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "Insuarnce":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 31557600;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "Weels":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 31557600;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "DriveLic":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 31557600;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "EngineOil":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 86400;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "Health_card":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 31557600;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "GearOil":
                                if (durationInput.getText().length()>0) {
                                    long a = Integer.parseInt(s.toString()) * 86400;
                                    updateDisplay(startTime+a);
                                }
                                break;
                            case "Services":
                                if (durationInput.getText().length()>0) {
                                    long a = (long)(Integer.parseInt(s.toString()) * 2629743);
                                    updateDisplay(startTime+a);
                                }
                                break;
                        }

                    } else {
                        endDateView.setText(selectedDate);
                    }
                } catch (Exception ex) {
                    Toast.makeText(CarServiceSelect.this, "بروز خطا", Toast.LENGTH_SHORT).show();
                    ex.getMessage();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Opens the Persian date picker, seeded from selectedDate. On OK it moves the start to the
        // picked day and recomputes the due date from the current duration. selectedDate must be
        // three '/'-separated integers. Otherwise parseInt or the array index throws, and the
        // catch toasts the message after the dialog is already showing.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(CarServiceSelect.this);
                    dialog.setContentView(R.layout.persian_date_picker_component);
                    dialog.setTitle("انتخاب زمان شروع");
                    dialog.show();
                    Button btnOK = dialog.findViewById(R.id.btnPersianDatePickerOK);
                    final PersianDatePicker picker = dialog.findViewById(R.id.pDatePicker1);
                    String[] startDateStringArray=selectedDate.split("/");
                    Integer startDateYear = Integer.parseInt(startDateStringArray[0]);
                    Integer startDateMonth = Integer.parseInt(startDateStringArray[1]);
                    Integer startDateDay = Integer.parseInt(startDateStringArray[2]);
                    // Seeds the picker with the current start date, so reopening it shows the last
                    // picked or loaded day.
                    initDate.setDate(startDateYear,startDateMonth,startDateDay);
                    picker.setDisplayPersianDate(initDate);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker's ConfigHolder is read and set to the default zone before
                            // its text and fields are used.
                            ConfigHolder picCl = picker.getDisplayPersianDate();
                            picCl.setTimeZone(TimeZone.getDefault());
                            // selectedDate becomes the picker's own date text. startDateView shows
                            // it, and the next opening splits it on '/'.
                            selectedDate = picCl.getDateText();
                            selectedCalendar= picker.getDisplayPersianDate();
                            selectedCalendar.setTimeZone(TimeZone.getDefault());
                            dialog.dismiss();
                            startDateView.setText(selectedDate);
                            // Hour and minute come from the onCreate calendar c and are
                            // zero-padded to two digits, so 9 and 5 become "09" and "05".
                            int hour = c.get(Calendar.HOUR_OF_DAY);
                            int min = c.get(Calendar.MINUTE);
                            String hourString=String.valueOf(hour);
                            String minuteString=String.valueOf(min);
                            if (hourString.length()<2){
                                hourString="0"+hourString;
                            }
                            if (minuteString.length()<2){
                                minuteString="0"+minuteString;
                            }
                            selectedTime=hourString+":"+minuteString;
                            // TD has the form year-month-day HH:mm:00 with an unpadded month and
                            // day, e.g. month 3 and day 7 give "-3-7". SimpleDateFormat's numeric
                            // parsing accepts the shorter fields, so the yyyy-MM-dd HH:mm:ss
                            // pattern still matches.
                            String TD=""+selectedCalendar.get(Calendar.YEAR)+"-"+(selectedCalendar.get(Calendar.MONTH)+1)+"-"+selectedCalendar.get(Calendar.DAY_OF_MONTH)+" "+hourString+":"+minuteString+":00";
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            formatter.setTimeZone(TimeZone.getDefault());
                            Date d = null;
                            try {
                                // A ParseException only prints its trace and leaves d null.
                                d = formatter.parse(TD);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The picker gives the picked local day, so the start is that day at the
                            // onCreate time; no day is taken off.
                            // d is null if parsing failed, which throws here. The outer catch
                            // turns that into a toast.
                            startTime = (d.getTime()/1000);
                            // currentTime follows the picked start, so both Time-mode saves and
                            // date-type saves write the new start.
                            currentTime=""+startTime;
                            // Recomputes the due date from the new start, using the same units as
                            // the duration watcher. For Technical_diagnosis, Insuarnce, DriveLic
                            // and Health_card, an empty duration leaves endDate and timeDistance
                            // as they were.
                            switch (fromScreen){
                                case "Technical_diagnosis":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 31557600;
                                        updateDisplay(startTime+a);
                                    }
                                    break;
                                case "Insuarnce":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 31557600;
                                        updateDisplay(startTime+a);
                                    }
                                    break;
                                case "Weels":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 31557600;
                                        updateDisplay(startTime+a);
                                    }else {
                                        if (hoursInput.getText().length()>0) {
                                            updateDisplay(Long.parseLong(hoursInput.getText().toString()));
                                        }
                                    }
                                    break;
                                case "DriveLic":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 31557600;
                                        updateDisplay(startTime+a);
                                    }
                                    break;
                                case "EngineOil":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 86400;
                                        updateDisplay(startTime+a);
                                    }else {
                                        if (hoursInput.getText().length()>0) {
                                            updateDisplay(Long.parseLong(hoursInput.getText().toString()));
                                        }
                                    }
                                    break;
                                case "Health_card":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 31557600;
                                        updateDisplay(startTime+a);
                                    }
                                    break;
                                case "GearOil":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 86400;
                                        updateDisplay(startTime+a);
                                    }else {
                                        if (hoursInput.getText().length()>0) {
                                            updateDisplay(Long.parseLong(hoursInput.getText().toString()));
                                        }
                                    }
                                    break;
                                case "Services":
                                    if (durationInput.getText().length()>0) {
                                        long a = Integer.parseInt(durationInput.getText().toString()) * 2629743;
                                        updateDisplay(startTime+a);
                                    }else {
                                        if (hoursInput.getText().length()>0) {
                                            updateDisplay(Long.parseLong(hoursInput.getText().toString()));
                                        }
                                    }
                                    break;
                            }

                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    // Covers failures while opening or seeding the dialog, not those inside the OK
                    // handler, which runs later.
                    ex.getMessage();
                    Toast.makeText(CarServiceSelect.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Checks the active mode and sets Flag, then writes, deactivates or shows an error.
        // Exceptions are caught and dropped with no message, so a failed parse leaves the screen
        // open as it was.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A fresh calendar, so the due-time check compares against the moment OK is
                    // pressed, not against the onCreate time.
                    final Calendar c = Calendar.getInstance(TimeZone.getDefault());
                    // Check times and display current alert status,add new or delete
                    int Flag = 0;
                    // Later checks overwrite earlier ones. In Time mode, an empty or "0" duration
                    // gives 1 even when the due time has also passed; only a non-empty duration
                    // with a past due time gives 5. Example: a start picked ten days back with "2"
                    // days typed makes the due time eight days ago, giving 5. Clearing the input
                    // instead gives 1.
                    if (fromMode.equals("Time")) {
                        if (Long.parseLong(timeDistance) < (c.getTimeInMillis()/1000)) {
                            Flag = 5;
                        }
                        if (durationInput.getText().length() == 0 ||
                                durationInput.getText().toString().equals("0")) {
                            Flag = 1;
                        }
                    } else if (fromMode.equals("Mileage")) {
                        // Compares the target mileage, kept by the mileage watcher or the load,
                        // with initialMileage. Example: a loaded start of 10000, 1000 typed and
                        // initialMileage 12000 give a target of 11000 and Flag 4. Typing "0"
                        // instead sets the target to 10000 and then Flag 2, which wins.
                        if (Long.parseLong(mileageDistance) < Long.parseLong(initialMileage)) {
                            Flag = 4;
                        }
                        if (mileageInput.getText().length() == 0 ||
                                mileageInput.getText().toString().equals("0")) {
                            Flag = 2;
                        }
                    } else {
                        if (hoursInput.getText().length() < 1) {
                            Flag = 6;
                        }
                        if (hoursInput.getText().length()==0  ||
                                hoursInput.getText().toString().equals("0")) {
                            Flag = 3;
                        }
                    }
                    // Flag 0 updates or inserts the row. Flags 1–3 write '0' into the reminder's
                    // flag and value columns, but only when a row already exists. With no row,
                    // only Flag 0 inserts a record; the others save nothing.
                    if (Flag < 4) {
                        // Technical_diagnosis, DriveLic, Health_card and Insuarnce write
                        // currentTime and timeDistance whatever fromMode is. Weels, EngineOil,
                        // GearOil and Services write only the column pair of the active mode.
                        switch (fromScreen) {
                            case "Technical_diagnosis":
                                // This handle holds the cursor while the branches open their own
                                // handles for the writes; all of them point at AppState.dbName.
                                SQLiteDatabase Technical_diagnosis= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c5 = Technical_diagnosis.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c5.moveToFirst()) {

                                    if (Flag!=0) {
                                        // Deactivation stores '0' in the flag and in both time
                                        // columns. The load in onCreate then skips the row,
                                        // because the flag is no longer "1".
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set Technical_diagnosis = '0' ,Technical_diagnosisCurrentTime = '0',Technical_diagnosisDistanceTimeDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار معاینه فنی غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        String Update_Query;
                                        Update_Query="Update "+AppState.carServicesTable+" Set Technical_diagnosis = '1' ,Technical_diagnosisCurrentTime = ?,Technical_diagnosisDistanceTimeDistance = ? WHERE Serial = ?";
                                        // Saves the start and due instants as epoch-second text;
                                        // the load reads them back with parseLong.
                                        insertDrive.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض معاینه فنی در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertDrive.close();

                                    }
                                }
                                else if (Flag == 0) {
                                    SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    // A new row gets the user name, serial and car name plus this
                                    // type's three columns. The other reminder columns are left to
                                    // the table's defaults.
                                    insertDrive.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                            "(UserName,Serial,CarName,Technical_diagnosis,Technical_diagnosisCurrentTime,Technical_diagnosisDistanceTimeDistance) VALUES (?,?,?,'1',?,?)",
                                            new Object[]{userName, serial, carName, currentTime, timeDistance});
                                    Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض معاینه فنی در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                    closing=true;
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    insertDrive.close();


                                }
                                c5.close();
                                Technical_diagnosis.close();
                                break;
                            case "DriveLic":
                                // Same update-or-insert flow as Technical_diagnosis, using the
                                // DriveLic flag with DriveLicCurrent holding the start and
                                // DriveLicDistance the due instant.
                                SQLiteDatabase driveLic= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c2 = driveLic.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c2.moveToFirst()) {

                                    if (Flag!=0) {
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set DriveLic = '0' ,DriveLicCurrent = '0',DriveLicDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض گواهینامه رانندگی غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        String Update_Query;
                                        Update_Query="Update "+AppState.carServicesTable+" Set DriveLic = '1' ,DriveLicCurrent = ?,DriveLicDistance = ? WHERE Serial = ?";
                                        insertDrive.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض گواهینامه رانندگی در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertDrive.close();

                                    }
                                }
                                else if (Flag == 0) {
                                    SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    // Inserts only when no row exists for serial and Flag is 0;
                                    // endDate in the toast is the date computed by updateDisplay
                                    // or the load.
                                    insertDrive.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                            "(UserName,Serial,CarName,DriveLic,DriveLicCurrent,DriveLicDistance) VALUES (?,?,?,'1',?,?)",
                                            new Object[]{userName, serial, carName, currentTime, timeDistance});
                                    Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض گواهینامه رانندگی در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                    closing=true;
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    insertDrive.close();
                                }
                                c2.close();
                                driveLic.close();
                                break;
                            case "Weels":
                                // Weels splits the non-zero-flag save three ways by fromMode. Each
                                // update or insert touches only the flag and one column pair.
                                SQLiteDatabase weels= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c21 = weels.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c21.moveToFirst()) {

                                    if (Flag!=0) {
                                        // Zeroes the flag and the mileage and time columns; the
                                        // engine-on columns are not touched.
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set Weels = '0' " +
                                                ",WeelsCurrent = '0',WeelsDistance = '0'," +
                                                "WeelsCurrentTime = '0',WeelsTimeDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "هشدار تعویض لاستیک غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        // Only the active mode's pair is replaced, so a time value
                                        // saved earlier stays in the row when a mileage value is
                                        // saved.
                                        if (fromMode.equals("Mileage")) {
                                            String Update_Query;
                                            // If Exists Update Next Check Data
                                            Update_Query = "Update " + AppState.carServicesTable + " " +
                                                    "Set Weels = '1' " +
                                                    ",WeelsCurrent = ?," +
                                                    "WeelsDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            // currentMileage is initialMileage unless the load
                                            // took the stored start. mileageDistance is the
                                            // watcher's start-plus-typed value, or the loaded
                                            // target if the input was not edited.
                                            myDB.execSQL(Update_Query, new Object[]{currentMileage, mileageDistance, serial});
                                            myDB.close();
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض لاستیک پس از " + mileageInput.getText().toString() + " کیلومتر با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                        else if (fromMode.equals("Time")){
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set Weels = '1' " +
                                                    ",WeelsCurrentTime = ?," +
                                                    "WeelsTimeDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض لاستیک در تاریخ "+endDate+"  با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                        else {
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set Weels = '1' " +
                                                    ",WeelsCurrentTimeEngineOn = ?," +
                                                    "WeelsTimeDistanceEngineOn = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            // hoursInput's text is saved exactly as typed. The
                                            // load later shows it again only if it parses to a
                                            // value above 0.
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, hoursInput.getText().toString(), serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض لاستیک پس از  " + hoursInput.getText() + " ساعت کارکرد با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                    }
                                }
                                else if (Flag == 0) {
                                    // With no existing row, the insert column pair is chosen by
                                    // the same fromMode split as the update above.
                                    if (fromMode.equals("Mileage")) {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Weels,WeelsCurrent,WeelsDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentMileage, mileageDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض لاستیک پس از "+mileageInput.getText().toString()+" کیلومتر با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else if (fromMode.equals("Time")){
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Weels,WeelsCurrentTime,WeelsTimeDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, timeDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض لاستیک در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Weels,WeelsCurrentTimeEngineOn,WeelsTimeDistanceEngineOn) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, hoursInput.getText().toString()});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض لاستیک پس از "+hoursInput.getText()+" ساعت کارکرد  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                    }

                                }
                                weels.close();
                                c21.close();
                                break;
                            case "Health_card":
                                // Same update-or-insert flow as DriveLic, using the Health_card
                                // flag with Health_cardCurrent and Health_cardDistance.
                                SQLiteDatabase Health_card= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c3 = Health_card.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c3.moveToFirst()) {
                                    if (Flag!=0) {
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set Health_card = '0' ,Health_cardCurrent = '0',Health_cardDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض کارت سلامت غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        String Update_Query;
                                        Update_Query="Update "+AppState.carServicesTable+" Set Health_card = '1' ,Health_cardCurrent = ?,Health_cardDistance = ? WHERE Serial = ?";
                                        insertDrive.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض کارت سلامت در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertDrive.close();

                                    }
                                }
                                else if (Flag == 0) {
                                    SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    insertDrive.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                            "(UserName,Serial,CarName,Health_card,Health_cardCurrent,Health_cardDistance) VALUES (?,?,?,'1',?,?)",
                                            new Object[]{userName, serial, carName, currentTime, timeDistance});
                                    Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض کارت سلامت در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                    closing=true;
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    insertDrive.close();
                                }
                                Health_card.close();
                                c3.close();
                                break;
                            case "Insuarnce":
                                // Same update-or-insert flow as DriveLic, using the Insuarnce flag
                                // with InsuarnceCurrent and InsuarnceDistance.
                                SQLiteDatabase insuarnce= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c4 = insuarnce.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c4.moveToFirst()) {

                                    if (Flag!=0) {
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set Insuarnce = '0' ,InsuarnceCurrent = '0',InsuarnceDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض بیمه نامه غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        String Update_Query;
                                        Update_Query="Update "+AppState.carServicesTable+" Set Insuarnce = '1' ,InsuarnceCurrent = ?,InsuarnceDistance = ? WHERE Serial = ?";
                                        insertDrive.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض بیمه نامه در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertDrive.close();

                                    }
                                }
                                else if (Flag == 0) {
                                    SQLiteDatabase insertDrive= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                    insertDrive.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                            "(UserName,Serial,CarName,Insuarnce,InsuarnceCurrent,InsuarnceDistance) VALUES (?,?,?,'1',?,?)",
                                            new Object[]{userName, serial, carName, currentTime, timeDistance});
                                    Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض بیمه نامه در تاریخ ."+endDate+" با موفقیت انجام شد.",Toast.LENGTH_SHORT).show();
                                    closing=true;
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    insertDrive.close();
                                }
                                c4.close();
                                insuarnce.close();
                                break;
                            case "EngineOil":

                                // Same three-way mode split as Weels, on the EngineOil columns.
                                SQLiteDatabase EngineOil= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c6 = EngineOil.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c6.moveToFirst()) {

                                    if (Flag!=0) {
                                        // Deactivation zeroes the flag and the mileage and time
                                        // columns, leaving EngineOilCurrentTimeEngineOn and
                                        // EngineOilTimeDistanceEngineOn as stored.
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set EngineOil = '0' ," +
                                                "EngineOilCurrent = '0',EngineOilDistance = '0' ," +
                                                "EngineOilCurrentTime = '0',EngineOilTimeDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن موتور غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        if (fromMode.equals("Mileage")) {
                                            String Update_Query;
                                            // If Exists Update Next Check Data
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set EngineOil = '1' " +
                                                    ",EngineOilCurrent = ?," +
                                                    "EngineOilDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            // Example: a loaded start of 10000 with 5000 typed
                                            // writes EngineOilCurrent 10000 and EngineOilDistance
                                            // 15000, which the next load turns back into an input
                                            // of 5000 while 15000 is above initialMileage.
                                            myDB.execSQL(Update_Query, new Object[]{currentMileage, mileageDistance, serial});
                                            myDB.close();
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن موتور پس از " + mileageInput.getText().toString() + " کیلومتر با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                        else if (fromMode.equals("Time")){
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set EngineOil = '1' " +
                                                    ",EngineOilCurrentTime = ?," +
                                                    "EngineOilTimeDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            // Writes the start and due instants; the next load
                                            // refills the day count as (due - start) / 86400.
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن موتور در تاریخ "+endDate+"  با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                        else {

                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable + " Set EngineOil = '1' ," +
                                                    "EngineOilCurrentTimeEngineOn = ?,EngineOilTimeDistanceEngineOn = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, hoursInput.getText().toString(), serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن موتور پس از " + hoursInput.getText() + " ساعت کارکرد با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                    }
                                }
                                else if (Flag == 0) {
                                    if (fromMode.equals("Mileage")) {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,EngineOil,EngineOilCurrent,EngineOilDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentMileage, mileageDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن موتور پس از "+mileageInput.getText().toString()+" کیلومتر با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else if (fromMode.equals("Time")){
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,EngineOil,EngineOilCurrentTime,EngineOilTimeDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, timeDistance});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن موتور در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertOilData.close();

                                    }
                                    else {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,EngineOil,EngineOilCurrentTimeEngineOn,EngineOilTimeDistanceEngineOn) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, hoursInput.getText().toString()});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن موتور پس از  "+hoursInput.getText()+" ساعت کارکرد با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertOilData.close();
                                    }
                                }
                                EngineOil.close();
                                c6.close();
                                break;
                            case "GearOil":

                                // Same three-way mode split and partial deactivation as EngineOil,
                                // on the GearOil columns.
                                SQLiteDatabase GearOil= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c7 = GearOil.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c7.moveToFirst()) {

                                    if (Flag!=0) {
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set GearOil = '0' ,GearOilCurrent = '0',GearOilDistance = '0',GearOilCurrentTime = '0',GearOilTimeDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن گیربکس غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        if (fromMode.equals("Mileage")) {
                                            String Update_Query;
                                            // If Exists Update Next Check Data
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set GearOil = '1' " +
                                                    ",GearOilCurrent = ?," +
                                                    "GearOilDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentMileage, mileageDistance, serial});
                                            myDB.close();
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن گیربکس پس از " + mileageInput.getText().toString() + " کیلومتر با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                        else if (fromMode.equals("Time")){
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set GearOil = '1' " +
                                                    ",GearOilCurrentTime = ?," +
                                                    "GearOilTimeDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن گیربکس در تاریخ "+endDate+"  با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                        else {
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set GearOil = '1' " +
                                                    ",GearOilCurrentTimeEngineOn = ?," +
                                                    "GearOilTimeDistanceEngineOn = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, hoursInput.getText().toString(), serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار تعویض روغن گیربکس پس از " + hoursInput.getText() + " ساعت کارکرد با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                    }
                                }
                                else if (Flag == 0) {
                                    if (fromMode.equals("Mileage")) {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,GearOil,GearOilCurrent,GearOilDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentMileage, mileageDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن گیربکس پس از "+mileageInput.getText().toString()+" کیلومتر با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else if (fromMode.equals("Time")){
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,GearOil,GearOilCurrentTime,GearOilTimeDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, timeDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن گیربکس در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,GearOil,GearOilCurrentTimeEngineOn,GearOilTimeDistanceEngineOn) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, hoursInput.getText().toString()});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار تعویض روغن گیربکس پس از  "+hoursInput.getText()+" ساعت کارکرد با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                }
                                GearOil.close();
                                c7.close();
                                break;
                            case "Services":
                                // Same three-way mode split and partial deactivation as EngineOil,
                                // on the Services columns. Its time pair is read back with the
                                // 2629743 divisor.
                                SQLiteDatabase Services= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                Cursor c8 = Services.rawQuery("SELECT * FROM " + AppState.carServicesTable + " WHERE Serial = ?", new String[]{String.valueOf(serial)});
                                if (c8.moveToFirst()) {

                                    if (Flag!=0) {
                                        String Update_Query = "Update " + AppState.carServicesTable + " Set Services = '0' ,ServicesCurrent = '0',ServicesDistance = '0',ServicesCurrentTime = '0',ServicesTimeDistance = '0' WHERE Serial = ?";
                                        SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        myDB.execSQL(Update_Query, new Object[]{serial});
                                        myDB.close();
                                        Toast.makeText(CarServiceSelect.this, "ثبت هشدار سرویس های منظم غیرفعال شد ", Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        if (fromMode.equals("Mileage")) {
                                            String Update_Query;
                                            // If Exists Update Next Check Data
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set Services = '1' " +
                                                    ",ServicesCurrent = ?," +
                                                    "ServicesDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentMileage, mileageDistance, serial});
                                            myDB.close();
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار سرویس های منظم پس از " + mileageInput.getText().toString() + " کیلومتر با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        }
                                        else if (fromMode.equals("Time")){
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable +
                                                    " Set Services = '1' " +
                                                    ",ServicesCurrentTime = ?," +
                                                    "ServicesTimeDistance = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, timeDistance, serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار سرویس های منظم در تاریخ "+endDate+"  با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                        else {
                                            String Update_Query;
                                            Update_Query = "Update " + AppState.carServicesTable + " Set Services = '1' ,ServicesCurrentTimeEngineOn = ?,ServicesTimeDistanceEngineOn = ? WHERE Serial = ?";
                                            SQLiteDatabase myDB = CarServiceSelect.this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                            myDB.execSQL(Update_Query, new Object[]{currentTime, hoursInput.getText().toString(), serial});
                                            Toast.makeText(CarServiceSelect.this, "ثبت هشدار سرویس های منظم پس از  " + hoursInput.getText() + " ساعت کارکرد با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                            closing=true;
                                            finish();
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            myDB.close();
                                        }
                                    }
                                }
                                else if (Flag == 0) {
                                    if (fromMode.equals("Mileage")) {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Services,ServicesCurrent,ServicesDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentMileage, mileageDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار سرویس های منظم پس از "+mileageInput.getText().toString()+" کیلومتر با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else if (fromMode.equals("Time")){
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Services,ServicesCurrentTime,ServicesTimeDistance) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, timeDistance});
                                        insertOilData.close();
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار سرویس های منظم در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                    else {
                                        SQLiteDatabase insertOilData= openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                                        // In this insert the engine-hours columns receive
                                        // currentTime (epoch seconds) and the typed hours, as in
                                        // the update branch above.
                                        insertOilData.execSQL( "INSERT INTO  " + AppState.carServicesTable + " " +
                                                "(UserName,Serial,CarName,Services,ServicesCurrentTimeEngineOn,ServicesTimeDistanceEngineOn) VALUES (?,?,?,'1',?,?)",
                                                new Object[]{userName, serial, carName, currentTime, hoursInput.getText().toString()});
                                        Toast.makeText(CarServiceSelect.this,"ثبت هشدار سرویس های منظم در تاریخ "+endDate+"  با موفقیت ثبت شد.",Toast.LENGTH_SHORT).show();
                                        closing=true;
                                        finish();
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        insertOilData.close();
                                    }
                                }
                                Services.close();
                                c8.close();
                                break;
                        }
                    } else if (Flag == 4) {
                        // Flags 4 and 5 leave the screen open with an error on the field that
                        // caused them; nothing is written.
                        mileageInput.setError("کیلومتر نهایی کمتر از کیلومتر کنونی ردیاب میباشد");
                    } else if (Flag == 5) {
                        durationInput.setError("زمان وارد شده از روز کنونی کمتر است");
                    } else if (Flag == 6) {
                        hoursInput.setError("ساعت کارکرد وارد شده معتبر نمیباشد");
                    }
                } catch (Exception ex) {
                    // Swallows any save failure, such as a non-numeric stored distance or a null
                    // fromMode; no toast is shown.
                    ex.getMessage();
                }
            }
        });

        // Closes without writing. closing is set first so onStop does not start the inactivity
        // timer.
        btnCancell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closing=true;
                finish();
            }
        });
    }

    /**
     * Hides the keyboard that onCreate forced open, using whichever view has focus. With no
     * focused view, nothing is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Undoes onStop's timer. If the foreground flag was set when the screen stopped, it is cleared
     * and AppState.inactivityTimer is cancelled, so the timer started in onStop stops when the
     * screen returns.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if ((AppState.getInForeground())) {
            settings.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    /**
     * Clears alertShowing each time the screen is shown, so the value set by onBackPressed affects
     * only the stop that follows it.
     */
    @Override
    public void onResume() {
        super.onResume();
        settings.setAlertShowing(false);
    }

    /**
     * Calls DatabaseHelper.hasCarsWithCircle on every stop, then may start the inactivity timer.
     * Any exception, including one from the helper, is dropped and skips the timer.
     */
    @Override
    public void onStop() {
        super.onStop();
        try{
            DatabaseHelper db = new DatabaseHelper(this);
            db.hasCarsWithCircle(this);
             if (!AppState.getAlertShowing()&&!closing) {
            //  if no alert is shown and the screen is not closing, start the inactivity timer
                if (!AppState.getInForeground()) {
                    // The inForeground check stops a second stop from starting another timer
                    // before onRestart has cleared the flag and cancelled the first.
                    settings.setInForeground(true);
                    settings.startInactivityTimer(this);
                }
             }
        }catch (Exception ex){
            ex.getMessage();
        }

    }
}
