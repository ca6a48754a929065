/*
 * Lets the user pick one vehicle, or all of them, plus a time range, and then runs the report or
 * download named by the "From" intent extra. onCreate reads the extras "CarName", "From" and
 * "SelectedItem", shapes the car list and wires a spinner and a type-to-search box. Both controls
 * feed selectedSerial and selectedCarName through loadSerialForCar or loadSerialsForCar.
 * updateDateLabels sets the default range. The start button checks it with isRangeValid, then
 * starts one AsyncTask. When session.getReportEnabled() is true the tasks read per-serial SQLite
 * tables; otherwise they fetch JSON from the server and copy rows into those tables. Results reach
 * the next screen through AppState setters and intent extras.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import locale.LocaleHelper;

import app.db.AppState;
import app.db.FontApplier;
import app.db.NetworkChecker;
import app.db.PersianDate;

import persiancalendar.ConfigHolder;

import org.json.JSONArray;

/**
 * The activity keeps its selection as plain fields that the listeners and the inner task classes
 * read when they run. selectedSerial must hold a value before a task starts, and the start button
 * enforces this.
 */
public class pickDate extends Activity {
    public TextView hoursText;
    public String[] carNameList;
    public TextView startTimeText;
    public Spinner timeSpinner;
    public Spinner carSpinner;
    public TextView titleText;
    /**
     * Holds the moment the range ends; updateDateLabels derives both epochs and both labels from
     * it, and it is also reachable by the date-picker listener through pickDate.this.
     */
    public Calendar calendar;
    /**
     * Range bounds in whole seconds, not milliseconds, because updateDateLabels divides by 1000;
     * isRangeValid compares their difference against second counts and the tasks put them straight
     * into SQL and URLs.
     */
    public Long startEpoch;
    public Long endEpoch;
    public String endHour;
    public String endMinute;
    public String startHour;
    public String startDateText;
    public String endDateText;
    public String startMinute;
    /**
     * An empty string means no valid car, and the start button refuses to run. "All" marks the
     * aggregate entry, and any other value is a serial from the car table.
     */
    public String selectedSerial;
    public SharedPreferences credentialPrefs;
    public String selectedCarName;
    public SharedPreferences userPrefs;
    public SharedPreferences mapPrefs;
    public Switch detailsSwitch;
    public SharedPreferences settingsPrefs;
    /**
     * Set only for the Distance and Alert screens, as the car names without the aggregate entry;
     * its index i pairs with carSerials[i] in the "All" loops.
     */
    public String[] carNames;
    public ArrayAdapter searchAdapter;
    /**
     * True while the autocomplete box replaces the spinner; the search button uses it to decide
     * whether to open or close search.
     */
    public Boolean searchMode = false;
    public ImageButton searchButton;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public InputMethodManager inputManager;
    public AutoCompleteTextView searchText;
    public String fromScreen;
    public String selectedItem;
    public Button startReportButton;
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Activity currentActivity;
    /**
     * Shared row buffer appended by DetailsReportTask and HistoryReportTask. Each row holds 14
     * strings in the same order as the INSERT column list, so the array can be bound directly as
     * the statement arguments.
     */
    public final ArrayList<String[]> detailsRows = new ArrayList<>();
    /**
     * Replaced with a fresh list in DistanceReportTask.onPreExecute, then filled in the background
     * and handed to AppState in onPostExecute.
     */
    public ArrayList<String[]> mileageRows;
    /**
     * Serials parallel to carNames when "All" is chosen, or a single-element array for one car;
     * both are filled by loadSerialsForCar.
     */
    public String[] carSerials;
    public AppState session = new AppState();


    @Override
    public void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the wrapped context, so the wrap
        // must be in place before onCreate runs.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Registered in onCreate through AppState.registerFinishReceiver. It casts its context to
     * Activity, so it must be registered with an activity context. On receipt it clears the
     * foreground flag and closes this screen and every activity below it in the task.
     */
    public final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            session.setInForeground(false);
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };
    /**
     * Set to true whenever the user leaves on purpose (back, cancel, or starting a task), so that
     * onStop does not start the inactivity timer; onResume resets it.
     */
    public Boolean leavingScreen = false;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity inflates the
     * same layout.
     */
    public int layoutId = R.layout.activity_pick_date_history;

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but onStop runs only after this method
        // returns, so the flags set next still reach it.
        try {
            super.onBackPressed();
            session.setAlertShowing(true);
            leavingScreen = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception j) {
            // The exception is swallowed; the message is read and then dropped.
            j.getMessage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the key sits in the same bundle that onCreate later receives.
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Android only accepts window features requested before setContentView, so this call must
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (bundle != null) {
            // Only a recreated activity has a bundle; on a fresh start the history layout is used.
            layoutId = bundle.getInt("layoutId", R.layout.activity_pick_date_history);
        }
        setContentView(layoutId);
        AppState.registerFinishReceiver(this, logoutReceiver);
        // Runs after setContentView, because it walks the inflated content view.
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        // [START] ------------- Analytics -----------------------
        Analytics.trackEvent("PickDate");
        AnalyticsApplication application = new AnalyticsApplication();
        // This local tracker is captured by the start button listener below, which sends a click
        // event for each report that starts.
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Activity~PickDate");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // [END] -------------------------------------------------------------------
        currentActivity = this;
        // settingsPrefs, mapPrefs, credentialPrefs and userPrefs all open the same "text"
        // preferences file under different names.
        settingsPrefs = getSharedPreferences("text", MODE_PRIVATE);
        mapPrefs = getSharedPreferences("text", MODE_PRIVATE);
        Button changeStartTimeButton = findViewById(R.id.btnChangeStartTime);

        carSpinner = findViewById(R.id.spCarNumSelectHistoryReport);

        startReportButton = findViewById(R.id.btnStartHistoryReport);
        Button cancellButton = findViewById(R.id.btnCancellHistoryReport);

        startTimeText = findViewById(R.id.txtStartTimeReport);
        hoursText = findViewById(R.id.txtHoursReport);
        titleText = findViewById(R.id.txtTitle);
        searchButton = findViewById(R.id.ivSerachPickDate);
        detailsSwitch = findViewById(R.id.swDetailsShowHistory);
        timeSpinner = findViewById(R.id.spTimeReport);

        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        credentialPrefs = getSharedPreferences("text", MODE_PRIVATE);
        userPrefs = getSharedPreferences("text", MODE_PRIVATE);


        // Three fixed choices are shown with the custom spinner and drop-down layouts.
        final String[] timeSpinnerStrings = new String[]{"امروز", "دیروز", "انتخاب زمان"};
        ArrayAdapter timeAdapter = new ArrayAdapter<>(this, R.layout.pickdatespinner, timeSpinnerStrings);
        timeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        timeSpinner.setAdapter(timeAdapter);
        timeAdapter.setNotifyOnChange(true);
        // Passed to DatePickerDialogClickListener at the end of onCreate, together with this
        // activity.
        ConfigHolder configHolder = new ConfigHolder();
        // Starts at the current instant, so the default range ends now.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        // A missing "From" extra makes the equalsIgnoreCase call throw. The catch then shows a
        // toast and finishes the screen, but onCreate still runs to its end.
        try {
            carNameList = getIntent().getStringArrayExtra("CarName");
            fromScreen = getIntent().getStringExtra("From");
            selectedItem = getIntent().getStringExtra("SelectedItem");
            // The accepted values are History, RportsDetails (spelled that way), Distance, Alert
            // and GetData, all compared without regard to case; any other value closes the screen.
            if (fromScreen.equalsIgnoreCase("History")) {
                titleText.setText("گزارش تاریخچه");

            } else if (fromScreen.equalsIgnoreCase("RportsDetails")) {
                titleText.setText("گزارش عملکرد");
            } else if (fromScreen.equalsIgnoreCase("Distance")) {
                titleText.setText("گزارش مسافت");
                // carNames keeps the list exactly as received. Only carNameList gets the aggregate
                // entry, and only when there are at least two cars. Example: ["A","B"] leaves
                // carNames as ["A","B"] and makes carNameList three entries long, with the
                // aggregate entry at index 0. A single car leaves both lists equal.
                List<String> carNameListInlist = new LinkedList<>(Arrays.asList(carNameList));
                carNames = carNameListInlist.toArray(new String[carNameListInlist.size()]);
                List<String> distancecCarNameList = new LinkedList<>(Arrays.asList(carNameList));
                if (carNameList.length > 1) {
                    distancecCarNameList.add(0, "همه دستگاه ها");
                }
                carNameList = distancecCarNameList.toArray(new String[distancecCarNameList.size()]);

            } else if (fromScreen.equalsIgnoreCase("Alert")) {
                titleText.setText("گزارش اخطار ها");
                List<String> carNameListInlist = new LinkedList<>(Arrays.asList(carNameList));
                carNames = carNameListInlist.toArray(new String[carNameListInlist.size()]);
                List<String> alertCarNameList = new LinkedList<>(Arrays.asList(carNameList));
                // Unlike Distance, Alert adds the aggregate entry only when
                // session.getReportEnabled() is false.
                if (carNameList.length > 1 && !session.getReportEnabled()) {
                    alertCarNameList.add(0, "همه دستگاه ها");
                }
                carNameList = alertCarNameList.toArray(new String[alertCarNameList.size()]);

            } else if (fromScreen.equalsIgnoreCase("GetData")) {
                titleText.setText("بارگزاری اطلاعات از سرور");
                // This is the only mode that shows the explanatory dialog; showOfflineDataDialog
                // decides whether it actually appears.
                showOfflineDataDialog();
            } else {
                Toast.makeText(pickDate.this, "خطا در اجرای عملیات", Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } catch (Exception error) {
            String.valueOf(error.getMessage());
            Toast.makeText(pickDate.this, "خطا در اجرای عملیات", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        // The spinner and the suggestions start from the same carNameList, so any index from
        // either one maps back to the same name.
        searchAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNameList);
        searchAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        ArrayAdapter carSpinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNameList);
        carSpinner.setAdapter(carSpinnerAdapter);
        // "NoActive" means no car to preselect. Any other name goes through indexOfCar, which
        // falls back to index 0 when the name is not found.
        if (!selectedItem.equals("NoActive")) {
            carSpinner.setSelection(indexOfCar(selectedItem));
        }
        searchText = findViewById(R.id.AutoTextView);

        searchAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
        searchText.setAdapter(searchAdapter);
        searchAdapter.setNotifyOnChange(true);
        // Remembered so that closing search can restore this name in the text box and the spinner.
        selectedCarName = AppState.getCarName();
        searchText.setOnClickListener(this::showCarDropDown);
        searchText.setOnFocusChangeListener(this::moveCursorToEnd);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // Typed Arabic yeh (U+064A) is turned into Farsi yeh (U+06CC), so keyboards
                    // that emit either one still match the stored names.
                    String typeCarName = s.toString().replace("\u064a", "\u06cc");
                    // Only a whole-name match, ignoring case, counts. A match closes search, hides
                    // the keyboard, selects that car in the spinner and resolves its serial at
                    // once.
                    if ((containsCar(typeCarName))) {
                        new StringBuilder().append(carSpinner.getCount()).append("");
                        int finalCount = searchAdapter.getCount();
                        new StringBuilder().append(finalCount).append("");
                        int count2 = carSpinner.getCount();
                        new StringBuilder().append(count2).append("");
                        searchText.setAnimation(fadeOutAnimation);
                        searchText.setVisibility(View.GONE);
                        carSpinner.setAnimation(fadeInAnimation);
                        carSpinner.setVisibility(View.VISIBLE);
                        searchButton.setAnimation(fadeInAnimation);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchMode = false;
                        int visibleCount = carSpinner.getCount();
                        new StringBuilder().append(visibleCount).append("");
                        int carCount = carSpinner.getCount();
                        new StringBuilder().append(carCount).append("");
                        inputManager.hideSoftInputFromWindow(searchText.getRootView().getWindowToken(), 0);
                        carSpinner.setSelection(indexOfCar(typeCarName));
                        // Here only the Alert screen uses the multi-serial loader. The spinner
                        // listener and the search button also use it for Distance.
                        if (fromScreen.equalsIgnoreCase("alert")) {
                            loadSerialsForCar(indexOfCar(typeCarName));
                        } else {
                            loadSerialForCar(indexOfCar(typeCarName));
                        }
                    } else {
                        // Partial or unknown text clears the serial, so the start button shows its
                        // invalid-device toast until a full name is typed.
                        selectedSerial = "";
                    }

                    int lastCount = carSpinner.getCount();
                    new StringBuilder().append(lastCount).append("");

                } catch (Exception Y) {
                    Toast.makeText(pickDate.this, "خطا در انجام عملیات", Toast.LENGTH_SHORT).show();
                    new StringBuilder().append(Y.getMessage()).append("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the box is emptied, the full suggestion list is reopened after 300 ms.
                if (searchText.length() == 0) {
                    searchText.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            searchText.showDropDown();
                        }
                    }, 300);
                }
            }
        });


        // The exact, case-sensitive "History" check means only that screen offers the details
        // switch, whose state HistoryReportTask later passes on as "details".
        if (fromScreen.equals("History")) {
            detailsSwitch.setVisibility(View.VISIBLE);
        }

        // Must run before the start button can be used, since isRangeValid unboxes startEpoch and
        // endEpoch.
        updateDateLabels();

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Closes search. setText fires the TextWatcher above, and because
                    // selectedCarName matches a list entry it already switches views and loads the
                    // serial. The steps that follow repeat that work.
                    if (searchMode) {
                        searchText.setText(selectedCarName);

                        searchText.setAnimation(fadeOutAnimation);
                        searchText.setVisibility(View.GONE);
                        carSpinner.setAnimation(fadeInAnimation);
                        carSpinner.setVisibility(View.VISIBLE);
                        searchButton.setAnimation(fadeInAnimation);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchMode = false;

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        carSpinner.setSelection(indexOfCar(selectedCarName));
                        if (fromScreen.equalsIgnoreCase("alert") || fromScreen.equalsIgnoreCase("distance")) {

                            loadSerialsForCar(indexOfCar(selectedCarName));
                        } else {

                            loadSerialForCar(indexOfCar(selectedCarName));
                        }
                    } else {

                        // With several cars, the suggestions are rebuilt without a leading
                        // aggregate entry, so search can only pick real cars. A single-car list
                        // keeps the existing adapter.
                        if (carNameList.length > 1) {


                            List<String> carNameListInlist = new LinkedList<>(Arrays.asList(carNameList));

                            String temp = carNameListInlist.get(0);

                            if (temp.equalsIgnoreCase("همه دستگاه ها")) {

                                carNameListInlist.remove(0);
                            }
                            String[] searchNames = carNameListInlist.toArray(new String[carNameListInlist.size()]);
                            searchAdapter = new ArrayAdapter<>(pickDate.this, R.layout.spinner_item, searchNames);
                            searchText.setAdapter(searchAdapter);
                            searchAdapter.setNotifyOnChange(true);


                        }

                        searchText.setText("");
                        searchText.setAnimation(fadeInAnimation);
                        searchText.setVisibility(View.VISIBLE);
                        carSpinner.setAnimation(fadeOutAnimation);
                        carSpinner.setVisibility(View.GONE);
                        searchButton.setAnimation(fadeOutAnimation);
                        searchButton.setBackgroundResource(R.mipmap.close);
                        searchMode = true;
                        searchText.requestFocus();
                        // Forces the soft keyboard open for the newly focused search box.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    }
                } catch (Exception e) {

                    new StringBuilder().append(e.getMessage()).append("");
                    Toast.makeText(pickDate.this, "بروز خطا در سامانه", Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancellButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does the same as back: it marks a deliberate exit so onStop skips the inactivity
                // timer.
                session.setAlertShowing(true);
                leavingScreen = true;
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        startReportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The range is checked first, and isRangeValid shows its own toast; the serial
                // check only runs for a valid range.
                if (isRangeValid()) {
                    if (selectedSerial != null && !selectedSerial.equals("")) {
                        new StringBuilder().append(startEpoch).append(" I_EEpochEending-->").append(endEpoch);

                        // In this branch the tasks run without a network check. GetData is refused
                        // here with a toast, because HistoryDataTask always calls the server.
                        if (session.getReportEnabled()) {
                            session.setAlertShowing(true);
                            leavingScreen = true;
                            if (fromScreen.equalsIgnoreCase("history")) {
                                new HistoryReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                new StringBuilder().append(startEpoch).append(" END-->").append(endEpoch);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("OfflinehistoryReport").setAction("Click").build());
                            } else if (fromScreen.equalsIgnoreCase("rportsdetails")) {
                                new StringBuilder().append("epochStartSent-->").append(startEpoch);
                                new StringBuilder().append("epochEndSent-->").append(endEpoch);
                                new DetailsReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("OfflineReportsdetails").setAction("Click").build());
                            } else if (fromScreen.equalsIgnoreCase("distance")) {
                                new StringBuilder().append("epochStartSent-->").append(startEpoch);
                                new StringBuilder().append("epochEndSent-->").append(endEpoch);
                                new DistanceReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("OfflineDistance").setAction("Click").build());
                            } else if (fromScreen.equalsIgnoreCase("alert")) {
                                new AlertReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("OfflineAlert").setAction("Click").build());
                            } else if (fromScreen.equalsIgnoreCase("getdata")) {
                                Toast.makeText(pickDate.this, "امکان دریافت اطلاعات در حالت آفلاین وجود ندارد. لطفا به اینترنت متصل شوید ومجددا تلاش کنید", Toast.LENGTH_SHORT).show();

                            }
                        } else {

                            // The server branch needs a connection. Without one, nothing starts
                            // and the flags stay unchanged.
                            if (NetworkChecker.isConnected(pickDate.this)) {


                                session.setAlertShowing(true);
                                leavingScreen = true;

                                if (fromScreen.equalsIgnoreCase("history")) {
                                    new HistoryReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("OnlineHistoryReport").setAction("Click").build());
                                } else if (fromScreen.equalsIgnoreCase("rportsDetails")) {
                                    new DetailsReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("OnlineReportsDetails").setAction("Click").build());
                                } else if (fromScreen.equalsIgnoreCase("distance")) {

                                    new DistanceReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("OnlineDistance").setAction("Click").build());
                                } else if (fromScreen.equalsIgnoreCase("Alert")) {
                                    new AlertReportTask().execute(selectedSerial, startEpoch, endEpoch);
                                    mTracker.send(new HitBuilders.EventBuilder().setCategory("OnlineAlert").setAction("Click").build());
                                } else if (fromScreen.equalsIgnoreCase("GetData")) {
                                    // The connection is checked a second time just before the
                                    // download starts.
                                    if (NetworkChecker.isConnected(pickDate.this)) {
                                        new HistoryDataTask().execute(selectedSerial, startEpoch, endEpoch);
                                        mTracker.send(new HitBuilders.EventBuilder().setCategory("OnlineGetData").setAction("Click").build());
                                    } else {
                                        Toast.makeText(pickDate.this, "برای دریافت گزارش لطفا به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();

                                    }
                                }
                            } else {
                                Toast.makeText(pickDate.this, "برای دریافت گزارش لطفا به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else
                        Toast.makeText(pickDate.this, "دستگاه انتخاب شده معتبر نیست", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Android also calls this listener for the spinner's initial selection, so selectedSerial
        // gets its first value from whichever car starts out selected.
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                try {
                    new StringBuilder().append(carSpinner.getCount()).append("");
                    new StringBuilder().append(parent.getItemAtPosition(i)).append("");

                    // For Alert and Distance, index 0 may be the aggregate entry, which only
                    // loadSerialsForCar understands.
                    if (fromScreen.equalsIgnoreCase("alert") || fromScreen.equalsIgnoreCase("distance")) {
                        loadSerialsForCar(i);
                    } else {
                        loadSerialForCar(i);
                    }
                } catch (Exception s) {
                    s.getMessage();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        changeStartTimeButton.setOnClickListener(new DatePickerDialogClickListener(pickDate.this, pickDate.this, configHolder));
    }

    /**
     * Resolves the serials for spinner index i. The aggregate case sets selectedSerial to "All"
     * and fills carSerials from every car-table row for the stored UserName (default "demo"). The
     * tasks pair carSerials[i] with carNames[i], so this assumes the table holds exactly those
     * cars in the same order. Any other index looks up one serial by CarName.
     */
    public final void loadSerialsForCar(int i) {
        try {
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);

            // All three conditions are needed, because index 0 is a real car whenever no aggregate
            // entry was prepended.
            if (carNameList.length > 1 && i == 0 && carNameList[0].equalsIgnoreCase("همه دستگاه ها")) {
                // The array is sized from carNames and not from the query result, so it holds at
                // most carNames.length serials.
                carSerials = new String[carNames.length];
                selectedSerial = "All";
                Cursor carData = db.rawQuery("SELECT Serial FROM " + AppState.carTableName + " WHERE UserName = ?", new String[]{userPrefs.getString("UserName", "demo")});
                int counter = 0;
                while (carData.moveToNext()) {
                    carSerials[counter] = carData.getString(0);
                    counter++;
                }
                carData.close();
            } else {
                Cursor carData = db.rawQuery("SELECT Serial FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{carNameList[i]});
                // When no row matches, selectedSerial and carSerials keep their previous values,
                // while selectedCarName still moves to the new name.
                if (carData.moveToFirst()) {
                    selectedSerial = carData.getString(0);
                    carSerials = new String[1];
                    carSerials[0] = carData.getString(0);
                    new StringBuilder().append("serialLastLocation -->").append(selectedSerial);
                }
                selectedCarName = carNameList[i];
                carData.close();
                db.close();
            }
        } catch (Exception Y) {
            // Errors are swallowed, so a failed lookup leaves the earlier selection in place
            // without any message.
            new StringBuilder().append(Y.getMessage()).append("");
        }
    }

    /**
     * Returns true only when some entry of carNameList equals z ignoring case. That list can
     * include the aggregate entry, so typing that text exactly also counts as a match. A null list
     * is caught and shown as a toast, and the method then returns false.
     */
    public final boolean containsCar(String z) {


        boolean found = false;
        try {
            for (String carNameInList : carNameList) {

                if (carNameInList.equalsIgnoreCase(z)) {
                    found = true;
                    new StringBuilder().append(carSpinner.getCount()).append("");
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(pickDate.this, "مشکل در پردازش", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(e.getMessage()).append("");

        }

        return found;

    }

    /**
     * Returns false and shows a toast for a reversed range or a length outside the screen's
     * limits. The limits are in seconds and the switch compares case-sensitively. History allows 7
     * days (604800) on the local path and 3 days (259200) on the server path. RportsDetails and
     * Alert allow 30 days (2592000) locally and 7 days on the server. Photo allows 7 days. All of
     * these need at least 300 seconds.
     */
    public final boolean isRangeValid() {
        // A reversed range is refused for every screen, before the per-screen limits apply.
        if (endEpoch < startEpoch) {
            Toast.makeText(pickDate.this, "زمان شروع و پایان معتبر نیست", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Screens not listed here, such as Distance, pass any non-reversed range.
        switch (fromScreen) {
            case "History":
                if (session.getReportEnabled()) {
                    if (endEpoch - startEpoch > (3600 * 24 * 7)) { // > 7 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان نباید بیش از یک هفته  باشد", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) { // < 5 minutes
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    if (endEpoch - startEpoch > (3600 * 24 * 3)) { // > 3 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان نباید بیش از سه روز باشد", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) {
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                return true;
            // The label must match "RportsDetails" exactly, because unlike elsewhere this switch
            // does not ignore case.
            case "RportsDetails":
                if (session.getReportEnabled()) {
                    if (endEpoch - startEpoch > (3600 * 24 * 30)) { // > 30 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان  بیش از یک ماه مجاز نمیباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) { // < 5 minutes
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    if (endEpoch - startEpoch > (3600 * 24 * 7)) { // > 7 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان گزارش بیش از یک هفته مجاز نیست", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) {
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                return true;
            // Example: an Alert range from 00:00 to 00:20 is 1200 seconds, which passes the
            // 300-second minimum here but then fails the 1800-second minimum after the switch.
            case "Alert":
                if (session.getReportEnabled()) {
                    if (endEpoch - startEpoch > (3600 * 24 * 30)) { // > 30 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان گزارش بیش از یک ماه مجاز نیست", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) { // < 5 minutes
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    if (endEpoch - startEpoch > (3600 * 24 * 7)) { // > 7 days
                        Toast.makeText(pickDate.this, "زمان شروع و پایان گزارش بیش از یک هفته مجاز نیست", Toast.LENGTH_SHORT).show();
                        return false;
                    } else if (endEpoch - startEpoch < 300) {
                        Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // Alert ranges are also held to the data download limits below
                break;
            case "Photo":
                if (endEpoch - startEpoch > (3600 * 24 * 7)) { // > 7 days
                    Toast.makeText(pickDate.this, "زمان شروع و پایان گزارش بیش از یک هفته مجاز نیست", Toast.LENGTH_SHORT).show();
                    return false;
                } else if (endEpoch - startEpoch < 300) {
                    Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت گزارش 5 دقیقه میباشد", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            // GetData has no limit of its own and only gets the shared check below.
            case "GetData":
                break;
            default:
                return true;
        }
        // 3600 × 24 × 60 = 5184000 seconds, which still fits in an int. Reached only by Alert and
        // GetData, it also raises their minimum to 30 minutes (1800 seconds).
        if (endEpoch - startEpoch > (3600 * 24 * 60)) { // > 60 days
            Toast.makeText(pickDate.this, "زمان شروع و پایان دریافت اطلاعات بیش از دو ماه مجاز نیست", Toast.LENGTH_SHORT).show();
            return false;
        } else if (endEpoch - startEpoch < 1800) {
            Toast.makeText(pickDate.this, "حداقل زمان جهت دریافت اطلاعات  30 دقیقه میباشد", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Collects mileage rows into mileageRows: from local tables when getReportEnabled() is true,
     * otherwise one server call per serial. It then opens Distance with the rows stored through
     * session.setCarRows. The parameters are the serial, or "All", followed by the start and end
     * epochs in seconds.
     */
    public class DistanceReportTask extends AsyncTask<Object, Void, Object> {

        public String serial;
        public DistanceReportTask selfTask;
        public ProgressDialog progressDialog;
        public SQLiteDatabase db;

        @Override
        public String doInBackground(Object... params) {
            try {
                serial = (String) params[0];
                Long epochStart = (Long) params[1];
                Long epochEnd = (Long) params[2];

                if (session.getReportEnabled()) {
                    // A single serial reads its own table. "tbl_" plus the serial with '-'
                    // replaced by '_' is checked in sqlite_master before the quoted name from
                    // tableName is queried, and both refer to the same table.
                    if (!serial.equalsIgnoreCase("all")) {
                        db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                        if (HTableCursor.getCount() == 1) {
                            String Q = "SELECT Serial,Mileage FROM " + tableName(serial.replace("-", "_")) + " WHERE  (Date BETWEEN  " + epochStart + " AND " + epochEnd + ")";
                            Cursor distanceResults = db.rawQuery(Q, null);
                            // Only the first matching row is kept. If the range has no rows,
                            // reading it throws, and the task ends through cancel and onCancelled.
                            distanceResults.moveToFirst();
                            mileageRows.add(new String[]{distanceResults.getString(0), distanceResults.getString(1), selectedCarName});
                            distanceResults.close();
                            HTableCursor.close();
                        } else
                            return "ErrorReport";

                    } else {
                        // The aggregate path walks carNames by index and reads carSerials[i], so
                        // the two arrays must be the same length and in the same order. Cars
                        // without a table are skipped, and every row in range is kept.
                        for (int i = 0; i < carNames.length; i++) {
                            db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                            String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                            Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + carSerials[i].replace("-", "_")});
                            if (HTableCursor.getCount() == 1) {
                                String Q = "SELECT Serial,Mileage FROM " + tableName(carSerials[i].replace("-", "_")) + " WHERE  (Date BETWEEN  " + epochStart + " AND " + epochEnd + ")";
                                Cursor distanceResults = db.rawQuery(Q, null);
                                distanceResults.moveToFirst();

                                for (int j = 0; j < distanceResults.getCount(); j++) {

                                    mileageRows.add(new String[]{distanceResults.getString(0), distanceResults.getString(1), carNames[i]});
                                    distanceResults.moveToNext();
                                }
                                HTableCursor.close();
                                distanceResults.close();
                            }
                        }
                    }
                } else {
                    if (serial.equalsIgnoreCase("All")) {
                        // Group requests are capped at 99 cars. At 100 or more the task returns
                        // "Over" without contacting the server.
                        if (carNames.length < 100) {
                            for (int i = 0; i < carNames.length; i++) {
                                // Each car costs one request with URL-encoded credentials, serial
                                // and epochs. Only the first JSON object of each reply is used,
                                // and its Result flag is not checked here.
                                String response = AppState.httpGet("PickDate/CheckMileages?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(carSerials[i], "UTF-8") + "&StartTime=" + URLEncoder.encode(epochStart + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(epochEnd + "", "UTF-8") + "&", pickDate.this, false, 6000);
                                JSONArray output = new JSONArray(response);
                                mileageRows.add(new String[]{output.getJSONObject(0).getString("strTEID"), output.getJSONObject(0).getString("nMileage"), carNames[i]});

                                int size = output.length();
                                new StringBuilder().append(output.getJSONObject(0).getString("strTEID")).append("");
                                new StringBuilder().append(output.getJSONObject(0).getString("nMileage")).append("");
                                new StringBuilder().append(output.getJSONObject(0).getString("Result")).append("");
                                new StringBuilder().append(output.getJSONObject(0).getString("ErrorReport")).append("");
                                new StringBuilder().append(size).append("-----------------");
                            }

                        } else {
                            return "Over";
                        }
                    } else {
                        String msg = AppState.httpGet("PickDate/CheckMileages?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(serial, "UTF-8") + "&StartTime=" + URLEncoder.encode(epochStart + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(epochEnd + "", "UTF-8") + "&", pickDate.this, false, 6000);
                        JSONArray distancePoint = new JSONArray(msg);
                        // A false Result returns the server's ErrorReport text. onPostExecute
                        // shows a toast only for OK, NoReportOffline, Over and NoDATA, so any
                        // other text simply re-enables the button.
                        if (distancePoint.getJSONObject(0).getBoolean("Result")) {
                            mileageRows.add(new String[]{serial, distancePoint.getJSONObject(0).getString("nMileage"), selectedCarName});
                            return "OK";
                        } else {
                            return distancePoint.getJSONObject(0).getString("ErrorReport");
                        }
                    }


                }
                return "OK";
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                // A cancelled AsyncTask delivers its result to onCancelled instead of
                // onPostExecute, so the "OK" returned after this call is never treated as success.
                cancel(true);
            }
            return "OK";
        }

        @Override
        public void onCancelled(Object aVoid) {
            // Runs on the main thread, whether the cancel came from an error or from the timer
            // started in onPreExecute, and always re-enables the start button.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startReportButton.setEnabled(true);
            startReportButton.setBackgroundResource(R.drawable.btnok);
            Toast.makeText(pickDate.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.equals("OK")) {
                    Intent showDistnaceData = new Intent(getApplicationContext(), Distance.class);
                    // Rows go through AppState and not through the intent. The names, selected
                    // name and serials go as extras so the next screen can match rows to cars.
                    session.setCarRows(mileageRows);
                    showDistnaceData.putExtra("CarName", carNames);
                    showDistnaceData.putExtra("CarNameSelected", selectedCarName);
                    showDistnaceData.putExtra("CarSerials", carSerials);


                    startActivity(showDistnaceData);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (result.equals("NoReportOffline")) {
                    Toast.makeText(pickDate.this, "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی آفلاین برنامه یافت نشد.", Toast.LENGTH_SHORT).show();
                } else if (result.equals("Over")) {
                    Toast.makeText(pickDate.this, "تعداد دستگاه ها برای دریافت گزارش گروهی بیش از حد مجاز است", Toast.LENGTH_SHORT).show();
                } else if (result.toString().equalsIgnoreCase("NoDATA")) {
                    Toast.makeText(pickDate.this, "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی سرور یافت نشد", Toast.LENGTH_SHORT).show();
                }
                startReportButton.setEnabled(true);
                startReportButton.setBackgroundResource(R.drawable.btnok);

            } catch (Exception msg) {
                new StringBuilder().append(msg.getMessage()).append("");
                cancel(true);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A fresh list for every run, so rows from an earlier task are not carried into this
            // report.
            mileageRows = new ArrayList<>();
            // ---------- ProgressWindow ----------------------
            progressDialog = new ProgressDialog(pickDate.this);
            progressDialog.setTitle("در حال دریافت اطلاعات...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);

            progressDialog.show();
            startReportButton.setEnabled(false);
            startReportButton.setBackgroundResource(R.drawable.btn_deactive);
            selfTask = this;
            // A single 40-second timer. cancel(false) does not interrupt the background work, but
            // it sends the eventual result to onCancelled so the dialog closes and an error toast
            // appears.
            new CountDownTimer(40000, 40000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (selfTask.getStatus() == AsyncTask.Status.RUNNING) {
                        selfTask.cancel(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Produces the detailed report. Locally it hands an open cursor over the range to AppState.
     * From the server it hands the JSON array to AppState and also copies the rows into the car's
     * local table. Either way it then opens DetailsReport.
     */
    public class DetailsReportTask extends AsyncTask<Object, Void, Object> {

        public String serial;
        public DetailsReportTask selfTask;
        public int counter = 0;
        public SQLiteDatabase db;
        public ProgressDialog progressDialog;

        @Override
        public String doInBackground(Object... params) {
            try {
                serial = (String) params[0];
                Long epochStart = (Long) params[1];
                Long epochEnd = (Long) params[2];

                if (session.getReportEnabled()) {
                    db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                    Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                    if (HTableCursor.getCount() == 1) {
                        // The epochs are concatenated into the SQL as numbers; only the table name
                        // is quoted, through tableName.
                        String Q = "SELECT Date,Speed,Mileage,CarState,Temp,NTEstate,Alarm FROM " + tableName(serial.replace("-", "_")) + " WHERE  (Date BETWEEN  " + epochStart + " AND " + epochEnd + ")";
                        Cursor detailsResults = db.rawQuery(Q, null);
                        if (detailsResults.getCount() > 0) {
                            // On success the cursor, still open, is handed to AppState, which then
                            // owns it. JSON data is cleared so the next screen reads the cursor
                            // only.
                            if (session.getCarCursor() != null) {
                                session.setCarCursor(null);
                            }
                            session.setCarsJson(null);
                            session.setCarCursor(detailsResults);
                            return "OK";
                        } else {
                            return "NoReportOffline";
                        }

                    } else {
                        HTableCursor.close();
                        return "NoReportOffline";
                    }
                } else {
                    // The URL reads the field selectedSerial at request time, while the table name
                    // below uses the serial argument.
                    String msg = AppState.httpGet("PickDate/PickDateData?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(selectedSerial, "UTF-8") + "&StartTime=" + URLEncoder.encode(epochStart + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(epochEnd + "", "UTF-8") + "&", pickDate.this, false, 6000);
                    JSONArray myJson = new JSONArray(msg);
                    if (myJson.getJSONObject(0).getBoolean("Result")) {
                        if (AppState.getCarsJson() != null) {
                            session.setCarsJson(null);
                        }
                        session.setCarCursor(null);
                        session.setCarsJson(myJson);
                    } else {
                        return myJson.getJSONObject(0).getString("ErrorReport");
                    }
                    int length = myJson.length();
                    new StringBuilder().append(length).append("");
                    // Replies with more than 300000 rows are reported as "Over" and are neither
                    // stored nor parsed.
                    if (length > 300000) {
                        return "Over";
                    } else {
                        for (int i = 0; i < myJson.length(); i++) {

                            String carSerial = myJson.getJSONObject(i).getString("strTEID");
                            String logDate = myJson.getJSONObject(i).getString("nTime");
                            String longitude = myJson.getJSONObject(i).getString("dbLon");
                            String latitude = myJson.getJSONObject(i).getString("dbLat");
                            String speed = myJson.getJSONObject(i).getString("nSpeed");
                            String mileage = myJson.getJSONObject(i).getString("nMileage");
                            String carStStatus = myJson.getJSONObject(i).getString("nCarState");
                            String direction = myJson.getJSONObject(i).getString("nDirection");
                            String TEStatus = myJson.getJSONObject(i).getString("nTEState");
                            String alarms = myJson.getJSONObject(i).getString("nAlarmState");
                            String gsm = myJson.getJSONObject(i).getString("nGSMSignal");
                            String gps = myJson.getJSONObject(i).getString("nGPSSignal");
                            String fuel = myJson.getJSONObject(i).getString("nFuel");
                            String temp = myJson.getJSONObject(i).getString("nTemp");
                            // The element order here must follow the INSERT column list (Serial,
                            // Date, Lon, Lat, Speed, Mileage, CarState, Direction, NTEstate,
                            // Alarm, GsmSignal, GPSSignal, Fuel, Temp), because the array is bound
                            // positionally.
                            detailsRows.add(new String[]{carSerial, logDate, longitude, latitude, speed, mileage, carStStatus, direction, TEStatus, alarms, gsm, gps, fuel, temp});
                        }
                        db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                        if (HTableCursor.getCount() == 0) {
                            // Date is UNIQUE, so each timestamp appears at most once per car. The
                            // statement is wrapped so a failed CREATE does not abort the download.
                            String TableSql = "CREATE TABLE IF  NOT EXISTS " + tableName(serial.replace("-", "_")) + " (     ID        INTEGER PRIMARY KEY,    Serial    TEXT    DEFAULT ( 0 ),    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),    Lon       TEXT    DEFAULT ( 0.0 ),    Lat       TEXT    DEFAULT ( 0.0 ),    direction TEXT    DEFAULT ( 0 ),    Speed     TEXT    DEFAULT ( 0 ),    GsmSignal TEXT    DEFAULT ( 0 ),    GPSSignal TEXT    DEFAULT ( 0 ),    Fuel      TEXT    DEFAULT ( 0 ),    Mileage   TEXT    DEFAULT ( 0 ),    TEMP    TEXT    DEFAULT ( 0 ),    CarState  TEXT    DEFAULT ( 0 ),    NTEstate  TEXT    DEFAULT ( 0 ),    Alarm     TEXT    DEFAULT ( 0 ),    Other     TEXT    DEFAULT ( 0 ) );";
                            try {
                                db.execSQL(TableSql);
                            } catch (Exception t) {
                                new StringBuilder().append(t.getMessage()).append("");
                            }
                        }

                        HTableCursor.close();
                        // All inserts share one transaction. An exception skips
                        // setTransactionSuccessful, so endTransaction rolls back every row from
                        // this run.
                        db.beginTransaction();
                        try {
                            for (int j = 0; j < detailsRows.size(); j++) {
                                // The target table comes from each row's own serial, which must
                                // name a table that exists. A Date already present is skipped, so
                                // downloading an overlapping range inserts only the new
                                // timestamps.
                                String SelectDate = "SELECT Date FROM " + tableName(detailsRows.get(j)[0].replace("-", "_")) + " WHERE Date = ?";
                                Cursor m = db.rawQuery(SelectDate, new String[]{detailsRows.get(j)[1]});
                                if (m.getCount() == 0) {
                                    String insertQueryh = "INSERT INTO " + tableName(detailsRows.get(j)[0].replace("-", "_")) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    db.execSQL(insertQueryh, detailsRows.get(j));
                                    // Counts only rows actually inserted, so duplicates are not
                                    // included.
                                    counter++;
                                }
                                m.close();
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }

                    }
                }
                return "OK";
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                cancel(true);
                return "OK";
            }

        }

        @Override
        public void onCancelled(Object aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startReportButton.setEnabled(true);
            startReportButton.setBackgroundResource(R.drawable.btnok);
            Toast.makeText(pickDate.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // ---------- ProgressWindow ----------------------
            progressDialog = new ProgressDialog(pickDate.this);
            progressDialog.setTitle("در حال اتصال...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);

            progressDialog.show();
            startReportButton.setEnabled(false);
            startReportButton.setBackgroundResource(R.drawable.btn_deactive);
            selfTask = this;
            // A single 10-second timer. It only flags the task cancelled, so onCancelled handles
            // the result even if the download later completes.
            new CountDownTimer(10000, 10000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (selfTask.getStatus() == AsyncTask.Status.RUNNING) {
                        selfTask.cancel(false);
                    }
                }
            }.start();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {

                if (result.equals("OK")) {
                    Intent showDetails = new Intent(getApplicationContext(), DetailsReport.class);
                    showDetails.putExtra("CarName", selectedCarName);
                    showDetails.putExtra("Serial", serial);
                    startActivity(showDetails);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (result.equals("NoReportOffline")) {
                    Toast.makeText(pickDate.this, "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی آفلاین برنامه یافت نشد", Toast.LENGTH_SHORT).show();
                } else {
                    // A NoDATA reply is replaced by a readable message. Any other server error
                    // text is shown as it was received.
                    if (result.toString().equalsIgnoreCase("NoDATA")) {
                        result = "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی سرور یافت نشد";
                    }
                    Toast.makeText(pickDate.this, "" + result, Toast.LENGTH_SHORT).show();
                }
                startReportButton.setEnabled(true);
                startReportButton.setBackgroundResource(R.drawable.btnok);

            } catch (Exception msg) {
                new StringBuilder().append(msg.getMessage()).append("");
                cancel(true);
            }
        }
    }

    /**
     * Downloads a range from the server and stores it in the local per-serial table, with a
     * determinate progress bar for both phases. It never opens another screen; it only reports how
     * many rows were new. This is the only task started for GetData, and only when a connection
     * exists.
     */
    public class HistoryDataTask extends AsyncTask<Object, Integer, Object> {
        public HistoryDataTask selfTask;
        public int counter = 0;
        /**
         * Starts true while rows are being parsed and is set to false once storing begins, so
         * onProgressUpdate switches the dialog message to the saving phase.
         */
        public Boolean success = true;
        public String serial;
        public ResultSet rs;
        public ProgressDialog progressDialog;

        /**
         * The value returned from doInBackground. The local msg declared inside doInBackground
         * holds the raw reply, so the assignments to this.msg are what decide the result.
         */
        public String msg = "OK";
        public SQLiteDatabase db;
        public final ArrayList<String[]> insertRowData = new ArrayList<>();
        public int index = 0;
        public int arraySize = 0;

        @Override
        public String doInBackground(Object... params) {
            try {

                serial = (String) params[0];
                Long epochStart = (Long) params[1];
                Long epochEnd = (Long) params[2];
                // This call passes 7000 as its last argument, where the other tasks pass 6000.
                String msg = AppState.httpGet("PickDate/PickDateData?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(serial, "UTF-8") + "&StartTime=" + URLEncoder.encode(epochStart + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(epochEnd + "", "UTF-8") + "&", pickDate.this, false, 7000);
                JSONArray myJson = new JSONArray(msg);
                // A false Result keeps the server's ErrorReport as the return value, but parsing
                // and storing still go ahead with whatever the array holds.
                if (myJson.getJSONObject(0).getBoolean("Result")) {
                    if (AppState.getCarsJson() != null) {
                        session.setCarsJson(null);
                    }
                    session.setCarCursor(null);
                    session.setCarsJson(myJson);
                    this.msg = "OK";
                } else {
                    this.msg = myJson.getJSONObject(0).getString("ErrorReport");
                }

                int length = myJson.length();
                new StringBuilder().append(length).append("");
                if (length > 300000) {
                    return "Over";
                } else {
                    for (int i = 0; i < myJson.length(); i++) {

                        String carSerial = myJson.getJSONObject(i).getString("strTEID");
                        String logDate = myJson.getJSONObject(i).getString("nTime");
                        String longitude = myJson.getJSONObject(i).getString("dbLon");
                        String latitude = myJson.getJSONObject(i).getString("dbLat");
                        String speed = myJson.getJSONObject(i).getString("nSpeed");
                        String mileage = myJson.getJSONObject(i).getString("nMileage");
                        String carStStatus = myJson.getJSONObject(i).getString("nCarState");
                        String direction = myJson.getJSONObject(i).getString("nDirection");
                        String TEStatus = myJson.getJSONObject(i).getString("nTEState");
                        String alarms = myJson.getJSONObject(i).getString("nAlarmState");
                        String gsm = myJson.getJSONObject(i).getString("nGSMSignal");
                        String gps = myJson.getJSONObject(i).getString("nGPSSignal");
                        String fuel = myJson.getJSONObject(i).getString("nFuel");
                        String temp = myJson.getJSONObject(i).getString("nTemp");
                        insertRowData.add(new String[]{carSerial, logDate, longitude, latitude, speed, mileage, carStStatus, direction, TEStatus, alarms, gsm, gps, fuel, temp});
                        index++;
                        // Progress for the parse phase. Example: with length 400, the 100th row
                        // gives 100 × 100 / 400 = 25.
                        int Y = index * 100 / length;
                        publishProgress(Y);
                    }

                    success = false;
                    db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                    Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                    if (HTableCursor.getCount() == 0) {
                        String TableSql = "CREATE TABLE IF  NOT EXISTS " + tableName(serial.replace("-", "_")) + " (     ID        INTEGER PRIMARY KEY,    Serial    TEXT    DEFAULT ( 0 ),    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),    Lon       TEXT    DEFAULT ( 0.0 ),    Lat       TEXT    DEFAULT ( 0.0 ),    direction TEXT    DEFAULT ( 0 ),    Speed     TEXT    DEFAULT ( 0 ),    GsmSignal TEXT    DEFAULT ( 0 ),    GPSSignal TEXT    DEFAULT ( 0 ),    Fuel      TEXT    DEFAULT ( 0 ),    Mileage   TEXT    DEFAULT ( 0 ),    TEMP    TEXT    DEFAULT ( 0 ),    CarState  TEXT    DEFAULT ( 0 ),    NTEstate  TEXT    DEFAULT ( 0 ),    Alarm     TEXT    DEFAULT ( 0 ),    Other     TEXT    DEFAULT ( 0 ) );";
                        try {
                            db.execSQL(TableSql);
                        } catch (Exception t) {
                            new StringBuilder().append(t.getMessage()).append("");
                        }
                    }

                    HTableCursor.close();
                    db.beginTransaction();
                    try {
                        for (int j = 0; j < insertRowData.size(); j++) {
                            String SelectDate = "SELECT Date FROM " + tableName(insertRowData.get(j)[0].replace("-", "_")) + " WHERE Date = ?";
                            Cursor m = db.rawQuery(SelectDate, new String[]{insertRowData.get(j)[1]});
                            if (m.getCount() == 0) {
                                String insertQueryh = "INSERT INTO " + tableName(insertRowData.get(j)[0].replace("-", "_")) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                db.execSQL(insertQueryh, insertRowData.get(j));
                                counter++;
                                // Progress for the storing phase uses the loop index and advances
                                // only for inserted rows. Example: j = 200 of length 400 reports
                                // 50; if every row is a duplicate the bar stays where parsing left
                                // it.
                                int Y = j * 100 / length;
                                publishProgress(Y);
                            }
                            m.close();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();

                    }
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                cancel(true);
            }
            return msg;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            new StringBuilder().append(index).append("");
            // The dialog starts indeterminate and becomes a 0–100 bar on the first update.
            if (progressDialog.isIndeterminate()) {
                progressDialog.setIndeterminate(false);
            }
            if (!success) {
                progressDialog.setMessage("دریافت اطلاعات ممکن است تا چند دقیقه به طول بی انجامد.\nدرحال ذخیره اطلاعات...");

            }
            progressDialog.setProgress(values[0]);
        }

        @Override
        public void onCancelled(Object aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startReportButton.setEnabled(true);
            startReportButton.setBackgroundResource(R.drawable.btnok);
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }

            Toast.makeText(pickDate.this, "بروز خطا در برنامه", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startReportButton.setEnabled(false);
            startReportButton.setBackgroundResource(R.drawable.btn_deactive);
            // ---------- ProgressWindow ----------------------
            progressDialog = new ProgressDialog(pickDate.this);
            progressDialog.setTitle("لطفا منتظر بمانید...");
            progressDialog.setMessage("دریافت اطلاعات ممکن است تا چند دقیقه به طول بی انجامد.\nدرحال دریافت اطلاعات...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // Unlike the other tasks, this dialog cannot be dismissed with back either.
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
            selfTask = this;
            // Allows ten minutes (600000 ms) and then cancels with interruption, which sends the
            // outcome to onCancelled.
            new CountDownTimer(600000, 600000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (selfTask.getStatus() == AsyncTask.Status.RUNNING) {
                        selfTask.cancel(true);
                    }
                }
            }.start();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.toString().equals("OK")) {
                    // counter holds only newly inserted rows, so a re-download of stored data
                    // reports that nothing was new.
                    if (counter == 0) {
                        Toast.makeText(pickDate.this, "هیچ رکورد جدیدی موجود نیست", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(pickDate.this, "تعداد " + counter + " رکورد اطلاعاتی باموفقیت بارگزاری شد", Toast.LENGTH_SHORT).show();

                    }

                } else if (result.toString().equals("Over")) {
                    Toast.makeText(pickDate.this, "تعداد گزارشات بیش از حدمجاز است. لطفا بازه زمانی کوتاه تری انتخاب نمایید", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.toString().equalsIgnoreCase("NoDATA")) {
                        result = "گزارشی در این بازه زمانی یافت نشد";
                    }
                    Toast.makeText(pickDate.this, result.toString(), Toast.LENGTH_SHORT).show();
                }
                startReportButton.setEnabled(true);
                startReportButton.setBackgroundResource(R.drawable.btnok);
                db.close();

            } catch (Exception msg) {
                new StringBuilder().append(Arrays.toString(msg.getStackTrace())).append("");
                cancel(true);
            }
        }
    }

    /**
     * Builds the history track. Locally it hands a cursor to AppState. From the server it stores
     * the JSON in AppState and caches the rows locally. It then opens one of two map screens,
     * passing the device model looked up from the car table.
     */
    public class HistoryReportTask extends AsyncTask<Object, Void, Object> {

        public String serial;
        /**
         * These fields shadow the activity's epochs and keep the values this task was started
         * with, so the next screen gets the range that was actually queried.
         */
        public Long startEpoch;
        public Long endEpoch;
        public HistoryReportTask selfTask;
        /**
         * Stays "ErrorModel" when the car table has no Ntetype row for this serial.
         */
        public String model = "ErrorModel";
        public int counter = 0;
        public ProgressDialog progressDialog;
        public SQLiteDatabase db;

        @Override
        public String doInBackground(Object... params) {
            try {
                serial = (String) params[0];
                startEpoch = (Long) params[1];
                endEpoch = (Long) params[2];
                db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                String modelSelect = "SELECT Ntetype from " + AppState.carTableName + " WHERE Serial = ?";
                Cursor getModel = db.rawQuery(modelSelect, new String[]{serial});
                if (getModel.moveToFirst()) {
                    // Only the first element of detectDeviceModel's result is used as the model.
                    model = session.detectDeviceModel(getModel.getString(0), serial)[0];

                }
                getModel.close();
                if (session.getReportEnabled()) {

                    String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                    Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                    if (HTableCursor.getCount() == 1) {
                        String Q = "SELECT Date,Lat,Lon,Speed,Mileage,CarState,Direction,NTEState,Alarm FROM " + tableName(serial.replace("-", "_")) + " WHERE  (Date BETWEEN  " + startEpoch + " AND " + endEpoch + ")";
                        Cursor historyResult = db.rawQuery(Q, null);
                        HTableCursor.close();
                        if (historyResult.getCount() > 0) {
                            if (session.getCarCursor() != null) {
                                session.setCarCursor(null);
                            }
                            session.setCarsJson(null);
                            session.setCarCursor(historyResult);
                            return "OK";
                        } else {
                            return "NoReportOffline";
                        }

                    } else {
                        HTableCursor.close();
                        return "NoReportOffline";
                    }
                } else {
                    String msg = AppState.httpGet("PickDate/PickDateData?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(serial, "UTF-8") + "&StartTime=" + URLEncoder.encode(startEpoch + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(endEpoch + "", "UTF-8") + "&", pickDate.this, false, 7000);
                    JSONArray myJson = new JSONArray(msg);
                    // A false Result returns early, before anything is stored in AppState, and the
                    // ErrorReport text becomes the toast.
                    if (!myJson.getJSONObject(0).getBoolean("Result")) {
                        return myJson.getJSONObject(0).getString("ErrorReport");
                    }
                    if (AppState.getCarsJson() != null) {
                        session.setCarsJson(null);
                    }
                    session.setCarCursor(null);
                    session.setCarsJson(myJson);
                    int length = myJson.length();
                    new StringBuilder().append(length).append("");
                    if (length > 300000) {
                        return "Over";
                    } else {
                        for (int i = 0; i < myJson.length(); i++) {

                            String carSerial = myJson.getJSONObject(i).getString("strTEID");
                            String logDate = myJson.getJSONObject(i).getString("nTime");
                            String longitude = myJson.getJSONObject(i).getString("dbLon");
                            String latitude = myJson.getJSONObject(i).getString("dbLat");
                            String speed = myJson.getJSONObject(i).getString("nSpeed");
                            String mileage = myJson.getJSONObject(i).getString("nMileage");
                            String carStStatus = myJson.getJSONObject(i).getString("nCarState");
                            String direction = myJson.getJSONObject(i).getString("nDirection");
                            String TEStatus = myJson.getJSONObject(i).getString("nTEState");
                            String alarms = myJson.getJSONObject(i).getString("nAlarmState");
                            String gsm = myJson.getJSONObject(i).getString("nGSMSignal");
                            String gps = myJson.getJSONObject(i).getString("nGPSSignal");
                            String fuel = myJson.getJSONObject(i).getString("nFuel");
                            String temp = myJson.getJSONObject(i).getString("nTemp");
                            detailsRows.add(new String[]{carSerial, logDate, longitude, latitude, speed, mileage, carStStatus, direction, TEStatus, alarms, gsm, gps, fuel, temp});
                        }
                        db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                        if (HTableCursor.getCount() == 0) {
                            String TableSql = "CREATE TABLE IF  NOT EXISTS " + tableName(serial.replace("-", "_")) + " (     ID        INTEGER PRIMARY KEY,    Serial    TEXT    DEFAULT ( 0 ),    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),    Lon       TEXT    DEFAULT ( 0.0 ),    Lat       TEXT    DEFAULT ( 0.0 ),    direction TEXT    DEFAULT ( 0 ),    Speed     TEXT    DEFAULT ( 0 ),    GsmSignal TEXT    DEFAULT ( 0 ),    GPSSignal TEXT    DEFAULT ( 0 ),    Fuel      TEXT    DEFAULT ( 0 ),    Mileage   TEXT    DEFAULT ( 0 ),    TEMP    TEXT    DEFAULT ( 0 ),    CarState  TEXT    DEFAULT ( 0 ),    NTEstate  TEXT    DEFAULT ( 0 ),    Alarm     TEXT    DEFAULT ( 0 ),    Other     TEXT    DEFAULT ( 0 ) );";
                            try {
                                db.execSQL(TableSql);
                            } catch (Exception t) {
                                new StringBuilder().append(t.getMessage()).append("");
                            }
                        }

                        HTableCursor.close();
                        db.beginTransaction();
                        try {
                            for (int j = 0; j < detailsRows.size(); j++) {
                                String SelectDate = "SELECT Date FROM " + tableName(detailsRows.get(j)[0].replace("-", "_")) + " WHERE Date = ?";
                                Cursor m = db.rawQuery(SelectDate, new String[]{detailsRows.get(j)[1]});
                                if (m.getCount() == 0) {
                                    String insertQueryh = "INSERT INTO " + tableName(detailsRows.get(j)[0].replace("-", "_")) + " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'')";
                                    db.execSQL(insertQueryh, detailsRows.get(j));
                                    counter++;
                                }
                                m.close();
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        return "OK";

                    }
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                cancel(true);
            }
            // Reached only when an exception skipped every return above; cancel has already routed
            // the outcome to onCancelled.
            return "params";
        }

        @Override
        public void onCancelled(Object aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startReportButton.setEnabled(true);
            startReportButton.setBackgroundResource(R.drawable.btnok);
            Toast.makeText(pickDate.this, "خطا در اتصال به سرور", Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startReportButton.setEnabled(false);
            startReportButton.setBackgroundResource(R.drawable.btn_deactive);
            // ---------- ProgressWindow ----------------------
            progressDialog = new ProgressDialog(pickDate.this);
            progressDialog.setTitle("در حال اتصال...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            selfTask = this;
            // A single 10-second timer with cancel(false), the same mechanism as
            // DetailsReportTask.
            new CountDownTimer(10000, 10000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (selfTask.getStatus() == AsyncTask.Status.RUNNING) {
                        selfTask.cancel(false);
                    }
                }
            }.start();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {

                if (result.equals("OK")) {
                    // Offline, or when the "DefaultMap" setting names another map, the history goes to the offline map.
                    if (!session.getReportEnabled() && mapPrefs.getString("DefaultMap", "Google").equalsIgnoreCase("google")) {
                        Intent showHistoryData = new Intent(getApplicationContext(), DisplayTrackerHistory.class);
                        Boolean details = detailsSwitch.isChecked();
                        showHistoryData.putExtra("CarName", selectedCarName);
                        showHistoryData.putExtra("details", details);
                        showHistoryData.putExtra("Serial", serial);
                        showHistoryData.putExtra("Model", model);
                        showHistoryData.putExtra("TimeReportStart", startEpoch + "");
                        showHistoryData.putExtra("TimeReportEnd", endEpoch + "");

                        startActivity(showHistoryData);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        Boolean details = detailsSwitch.isChecked();
                        Intent showReport = new Intent(getApplicationContext(), OfflineMapHistoryReport.class);
                        showReport.putExtra("CarName", selectedCarName);
                        showReport.putExtra("details", details);
                        showReport.putExtra("Serial", serial);
                        showReport.putExtra("TimeReportStart", startEpoch + "");
                        showReport.putExtra("TimeReportEnd", endEpoch + "");
                        showReport.putExtra("Model", model);
                        startActivity(showReport);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    }
                } else if (result.equals("NoReportOffline")) {
                    Toast.makeText(pickDate.this, "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی آفلاین برنامه یافت نشد", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.toString().equalsIgnoreCase("NoDATA")) {
                        result = "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی سرور یافت نشد";
                    }
                    Toast.makeText(pickDate.this, "" + result, Toast.LENGTH_SHORT).show();
                }
                startReportButton.setEnabled(true);
                startReportButton.setBackgroundResource(R.drawable.btnok);
                // db was opened in doInBackground, so it is set on every path that reaches OK or
                // NoReportOffline.
                db.close();

            } catch (Exception msg) {
                new StringBuilder().append(Arrays.toString(msg.getStackTrace())).append("");
                cancel(true);
            }
        }
    }

    /**
     * Fetches alert records for the chosen car and opens DisplayAlert with the car lists. The
     * server path stores the JSON in AppState. The local path stores a cursor over rows whose
     * Alarm is not '0' within the range.
     */
    public class AlertReportTask extends AsyncTask<Object, Void, Object> {

        public String serial;
        public AlertReportTask selfTask;
        public ProgressDialog progressDialog;
        public SQLiteDatabase db;

        @Override
        public String doInBackground(Object... params) {
            try {
                // The database is opened before the mode is checked, so onPostExecute can close it
                // on both paths.
                db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                serial = (String) params[0];
                Long epochStart = (Long) params[1];
                Long epochEnd = (Long) params[2];
                if (!session.getReportEnabled()) {
                    String msg = AppState.httpGet("PickDate/PickDateAlert?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&Serial=" + URLEncoder.encode(serial, "UTF-8") + "&StartTime=" + URLEncoder.encode(epochStart + "", "UTF-8") + "&EndTime=" + URLEncoder.encode(epochEnd + "", "UTF-8") + "&", pickDate.this, false, 6000);
                    JSONArray myJson = new JSONArray(msg);
                    if (myJson.getJSONObject(0).getBoolean("Result")) {
                        if (AppState.getCarsJson() != null) {
                            session.setCarsJson(null);
                        }
                        session.setCarCursor(null);
                        session.setCarsJson(myJson);
                        return "OK";
                    } else {
                        return myJson.getJSONObject(0).getString("ErrorReport");
                    }
                } else {
                    if (!serial.equalsIgnoreCase("All")) {
                        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                        Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + serial.replace("-", "_")});
                        if (HTableCursor.getCount() == 1) {
                            // SELECT * returns every column, so the next screen reads columns in
                            // table order.
                            String Q = "SELECT * FROM " + tableName(serial.replace("-", "_")) + " WHERE Alarm <> '0' AND (Date BETWEEN  " + epochStart + " AND " + epochEnd + ")";
                            Cursor alertResults = db.rawQuery(Q, null);
                            HTableCursor.close();
                            if (alertResults.getCount() > 0) {
                                if (session.getCarCursor() != null) {
                                    session.setCarCursor(null);
                                }
                                session.setCarsJson(null);
                                session.setCarCursor(alertResults);
                                return "OK";
                            } else {
                                return "NoReportOffline";
                            }
                        } else {
                            HTableCursor.close();
                            return "NoReportOffline";
                        }
                    } else {
                        String joinedAlertString = "";
                        for (int i = 0; i < carNames.length; i++) {
                            String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
                            Cursor HTableCursor = db.rawQuery(selectQuery, new String[]{"tbl_" + carSerials[i].replace("-", "_")});
                            if (HTableCursor.getCount() == 1) {
                                String Q = "SELECT * FROM " + tableName(carSerials[i].replace("-", "_")) + " WHERE Alarm <> '0';";
                                joinedAlertString = joinedAlertString.concat(Q);
                                new StringBuilder().append(joinedAlertString).append("");

                            }
                            HTableCursor.close();

                        }
                        new StringBuilder().append(joinedAlertString).append("");
                    }
                }
            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
                cancel(true);
            }
            return "NoReport";
        }

        @Override
        public void onCancelled(Object aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startReportButton.setEnabled(true);
            startReportButton.setBackgroundResource(R.drawable.btnok);
            Toast.makeText(pickDate.this, "خطا در هنگام اتصال به سرور", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // ---------- ProgressWindow ----------------------
            startReportButton.setEnabled(false);
            startReportButton.setBackgroundResource(R.drawable.btn_deactive);
            progressDialog = new ProgressDialog(pickDate.this);
            progressDialog.setTitle("در حال اتصال...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            selfTask = this;
            // Eight seconds, with interruption, which is the shortest limit of the four tasks.
            new CountDownTimer(8000, 8000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (selfTask.getStatus() == AsyncTask.Status.RUNNING) {
                        selfTask.cancel(true);
                    }
                }
            }.start();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result.equals("OK")) {
                    Intent show = new Intent(getApplicationContext(), DisplayAlert.class);
                    show.putExtra("CarName", carNames);
                    show.putExtra("CarNameSelected", selectedCarName);
                    show.putExtra("CarSerials", carSerials);
                    startActivity(show);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (result.equals("NoReportOffline")) {
                    Toast.makeText(pickDate.this, "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی آفلاین برنامه یافت نشد", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.toString().equalsIgnoreCase("NoDATA")) {
                        result = "هیچ گزارشی  در تاریخ انتخاب شده در بانک اطلاعاتی سرور یافت نشد";
                    }
                    Toast.makeText(pickDate.this, result + "", Toast.LENGTH_SHORT).show();
                }
                startReportButton.setEnabled(true);
                startReportButton.setBackgroundResource(R.drawable.btnok);
                db.close();
            } catch (Exception msg) {
                new StringBuilder().append(Arrays.toString(msg.getStackTrace())).append("");
                cancel(true);
            }

        }
    }

    /**
     * Returns the index of the first carNameList entry equal to z ignoring case. Unknown names,
     * and a null list after the toast, both give 0, which selects the first entry. Example: "b" in
     * ["A","B"] gives 1, and "C" gives 0.
     */
    public final int indexOfCar(String z) {
        new StringBuilder().append(carSpinner.getCount()).append("");
        int station = 0;
        try {
            for (int i = 0; i < carNameList.length; i++) {
                if (carNameList[i].equalsIgnoreCase(z)) {
                    station = i;
                    break;
                }
            }
        } catch (Exception e) {
            Toast.makeText(pickDate.this, "مشکل در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(e.getMessage()).append("");
        }
        return station;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Cancels the inactivity timer that onStop started, if this screen comes back before it
        // fires.
        if (session.getInForeground()) {
            session.setInForeground(false);
            session.inactivityTimer.cancel();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flags set on a deliberate exit, so a later unplanned stop is treated as the
        // app going to the background.
        session.setAlertShowing(false);
        leavingScreen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The timer starts only when no alert is showing, the user is not leaving on purpose,
            // and it has not already started.
            if ((!session.getAlertShowing()) && (!leavingScreen) && (!session.getInForeground())) {
                session.setInForeground(true);
                session.startInactivityTimer(this);
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Resolves one serial by exact CarName. When no row matches, selectedSerial keeps its old
     * value while selectedCarName still changes. An out-of-range index ends in a toast instead.
     */
    public final void loadSerialForCar(int i) {
        try {
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor carData = db.rawQuery("SELECT Serial FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{carNameList[i]});
            if (carData.moveToFirst()) {
                selectedSerial = carData.getString(0);

                new StringBuilder().append("serialLastLocation -->").append(selectedSerial);
            }
            carData.close();
            db.close();
            selectedCarName = carNameList[i];
        } catch (Exception Y) {
            Toast.makeText(pickDate.this, "خطا در پردازش", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sets the default range from midnight of the calendar's day to the calendar's instant, both
     * in the default time zone. Example: a calendar at 14:05 gives endEpoch − startEpoch = 14 ×
     * 3600 + 5 × 60 = 50700 and the label "00:00  ~  14:05".
     */
    public final void updateDateLabels() {
        // Month and day are not zero-padded, which still parses, because SimpleDateFormat reads
        // any number of digits for a numeric field that is not adjacent to another. MONTH is
        // zero-based, hence the + 1.
        String startDateString = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + "00:00:00";
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone timeZone = TimeZone.getDefault();
        formatter.setTimeZone(timeZone);
        Date startDate = null;
        try {
            startDate = formatter.parse(startDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing fails, startEpoch becomes 0, and isRangeValid then treats the range as
        // spanning far beyond any limit.
        long epoch = 0;
        if (startDate != null) {
            epoch = startDate.getTime();
        }
        startEpoch = epoch / 1000;
        endEpoch = calendar.getTimeInMillis() / 1000;
        new StringBuilder().append("I_EepochSTARTOncretae-->").append(startEpoch);
        new StringBuilder().append("epochEnd-->").append(endEpoch);
        SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
        endHour = hourDateFormat.format(calendar.getTime());
        SimpleDateFormat minuteDateFormat = new SimpleDateFormat("mm", Locale.getDefault());
        endMinute = minuteDateFormat.format(calendar.getTime());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The Gregorian date is converted to the Persian calendar for display, with its separators
        // changed to '/'. Start and end share the same day.
        PersianDate startDate2 = new PersianDate();
        startDate2.setGregorianDate(year, month, day);
        startDateText = startDate2.toString().replace("-", "/");
        endDateText = startDate2.toString().replace("-", "/");
        startHour = "00";
        startMinute = "00";
        startTimeText.setText(startDateText);
        hoursText.setText("00:00" + "  ~  " + endHour + ":" + endMinute);
    }

    public final void showOfflineDataDialog() {
        // The flag defaults to true, so the dialog appears until the user picks the second button,
        // which stores false.
        boolean firsttime = settingsPrefs.getBoolean("FirstTImeRunGetOfflineDATA", true);
        if (firsttime) {
            try {
                AlertDialog.Builder ad = new AlertDialog.Builder(pickDate.this);
                ad.setTitle("اطلاعات آفلاین");
                ad.setMessage(" از این بخش اطلاعات و گزارشات ردیاب را دانلود نمایید تا در هنگامی که به اینترنت دسترسی ندارید بتوانید هنگام ورود وارد برنامه شده و گزارشات دانلود شده را بدون نیاز به اینترنت مشاهده نمایید.");
                ad.setCancelable(false);
                ad.setPositiveButton("بسیار خب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                ad.setNegativeButton("دیگر نمایش نده", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        SharedPreferences.Editor editor = settingsPrefs.edit();
                        editor.putBoolean("FirstTImeRunGetOfflineDATA", false);
                        editor.apply();
                        arg0.dismiss();
                    }
                });
                final AlertDialog dialog = ad.create();
                // The dialog is shown one second later, and only if the activity is not finishing
                // by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            dialog.show();
                    }
                }, 1000);


            } catch (Exception e) {
                new StringBuilder().append(e.getMessage()).append("");
            }
        }
    }

    private void moveCursorToEnd(View v, boolean b) {
        // Runs on both focus gain and loss and puts the caret after the last character.
        int endPosition = searchText.getText().length();
        searchText.setSelection(endPosition);
    }

    private void showCarDropDown(View v) {
        // Avoids reopening a drop-down that is already showing when the box is tapped.
        if (!searchText.isPopupShowing()) {
            searchText.showDropDown();
        }
    }

    private static String tableName(String name) {
        // Double-quotes the name as an SQL identifier and doubles any embedded quote. Example:
        // "a-b" after the callers' '-' to '_' step becomes "tbl_a_b" in quotes.
        return "\"tbl_" + name.replace("\"", "\"\"") + "\"";
    }
}
