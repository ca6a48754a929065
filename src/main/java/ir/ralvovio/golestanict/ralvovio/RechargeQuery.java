/*
 * Lets the user pick one of their tracked cars from a local SQLite table, choose a recharge kind,
 * confirm it, and send the request to the server in the background. A car is chosen three ways:
 * the spinner, an autocomplete search by exact name, or a serial typed into the serial field. Each
 * way ends in selectCar or loadSerial, which fill serialNumber, selectedCarName and the expiry
 * text. The OK button checks rechargeType and the card counts kept in AppState.timeZoneOffset and
 * AppState.lastStatus, then confirmRecharge starts a RechargeTask. On success the task writes the
 * new expiry into the table, and closing the result dialog reloads the counts and list through
 * showCardCounts. fillSpinners must have filled carNames before hasCar, indexOfCar or selectCar
 * can find anything.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.microsoft.appcenter.analytics.Analytics;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.db.AppState;
import app.db.FontApplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state shared by every listener below; carNames, selectedCarName, serialNumber and the two
 * search-mode flags decide what the spinner, autocomplete and serial field show at any moment.
 */
public class RechargeQuery extends Activity {
    /**
     * carSearchMode is true while the autocomplete replaces the spinner; serialSearchMode is true
     * while text typed in serialEdit is looked up as a serial, and it also makes the autocomplete
     * watcher ignore text changes.
     */
    public Boolean carSearchMode=false,serialSearchMode=false;
    /**
     * Lets fillSpinners apply the car passed in from the Maps screen only on the first fill, so
     * later reloads keep the user's own choice.
     */
    public boolean firstLoad=true;
    /**
     * Only rechargeType gets an initial value; it stays "" until a chip is checked, so the OK
     * handler can call equals on it before any choice and fall through to the "none selected"
     * toast.
     */
    public String sourceScreen,trackerName,serialNumber,rechargeType ="";
    /**
     * Positions here match the spinner's adapter positions, so a spinner position can index
     * carNames directly in selectCar.
     */
    public String[] carNames;
    public Spinner trackerSpinner;
    public EditText serialEdit;
    public Animation fadeOutAnim,fadeInAnim;
    public InputMethodManager  inputManager;
    public SharedPreferences prefs,prefsAlt;
    public TextView expiredTimeView,yearCardsView,monthCardsView;
    public AutoCompleteTextView trackerAutoComplete;
    public ArrayAdapter carAdapter;
    /**
     * onStop starts the inactivity timer only while this is false.
     */
    public Boolean stopped=false;
    public ImageView carSearchToggle,serialSearchToggle;
    /**
     * Set from the "Type" extra, true by default; false limits the list to cars whose ExpireTime
     * has passed and adds IsActive = 0 to the lookups in selectCar and loadSerial.
     */
    public boolean showAllCars=true;
    public String selectedCarName;
    /**
     * Instance used for the foreground flag and the inactivity timer in onRestart, onStop and
     * finishReceiver.
     */
    public AppState session = new AppState();
    public List<String> carList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recharge_query);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        // Touches outside the window do not close the screen, so a recharge cannot be abandoned
        // halfway by a stray tap.
        this.setFinishOnTouchOutside(false);
        // Registers finishReceiver so a broadcast sent elsewhere can close this screen along with
        // its task.
        AppState.registerFinishReceiver(this, finishReceiver);
        try {
            Analytics.trackEvent("RechargeQuery");
            AnalyticsApplication application = new AnalyticsApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("Activity~" + "RechargeQuery");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            // The extras are read after the analytics calls in the same try, so an analytics
            // exception skips them and sourceScreen, showAllCars and trackerName keep their
            // initial values.
            sourceScreen=getIntent().getStringExtra("From");
            showAllCars=getIntent().getBooleanExtra("Type",true);
            trackerName=getIntent().getStringExtra("Tracker");
        }catch (Exception ex){
            new StringBuilder().append(ex.getMessage()).append("");
            Toast.makeText(RechargeQuery.this,"خطا در getIntent",Toast.LENGTH_SHORT).show();
        }
        inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
        prefsAlt =  getSharedPreferences("text", 0);
        prefs = getSharedPreferences("text", 0);
        final ChipGroup chipGroup = findViewById(R.id.chipGroup);
        trackerSpinner =findViewById(R.id.spisterRechargeQuery);
        trackerAutoComplete =findViewById(R.id.auRechargeQuery);
        serialEdit = findViewById(R.id.etSerialRechargeQuery);
        expiredTimeView =findViewById(R.id.rqExpiredTime);
        yearCardsView =findViewById(R.id.rqYearsCards);
        monthCardsView =findViewById(R.id.rqMonthCards);
        carSearchToggle=findViewById(R.id.ivSerachisterRechargeQuery);
        serialSearchToggle=findViewById(R.id.ivSerachSerialisterRechargeQuery);
        Button btnOk = findViewById(R.id.btnOKRechargeQuery);
        Button btnCancel = findViewById(R.id.btnCancellRechargeQuery);
        try {
            // Builds carNames and both adapters; the listeners set up below assume it has run, and
            // an empty result shows showExpiredDialog instead.
            fillSpinners();
        }catch (Exception ex){
            ex.getMessage();
            Toast.makeText(RechargeQuery.this,"بروز خطا"+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        // Maps the checked chip's label to one of "CheckTimeReg", "Month" or "Years"; any other
        // label resets rechargeType to "", which the OK button treats as no selection.
        chipGroup.setOnCheckedChangeListener((chip, checkedId) -> {
            try {
                Chip chipCheck = chipGroup.findViewById(checkedId);
                if (chipCheck.getText()!=null) {
                    switch (chipCheck.getText().toString()) {
                        case "بررسی زمان انقضاء":
                            rechargeType = "CheckTimeReg";
                            break;

                        case "تمدید یک ماهه":
                            rechargeType = "Month";
                            break;

                        case "تمدید یک ساله":
                            rechargeType = "Years";
                            break;

                        default:
                            rechargeType = "";
                            break;
                    }
                }
            }catch (Exception ex){
                Toast.makeText(RechargeQuery.this,ex.getMessage()+"بروز خطا",Toast.LENGTH_SHORT).show();
            }
        });
        // Years needs AppState.timeZoneOffset above zero and Month needs AppState.lastStatus above
        // zero; these are the same strings shown as year and month card counts. For example "0"
        // gives the not-enough-cards toast, "3" opens the dialog, and a non-numeric string throws
        // and is toasted by the catch.
        btnOk.setOnClickListener(v -> {
            try {
                if ( rechargeType.equals("Years")) {
                    if (serialNumber != null) {
                        if (Integer.parseInt(AppState.timeZoneOffset) > 0) {
                            // The mode passed on is "Year", not "Years"; confirmRecharge shows its
                            // one-year text for any mode other than Month or CheckTimeReg, and
                            // this string is what the server receives.
                            confirmRecharge(serialNumber, "Year");
                        } else {
                            Toast.makeText(RechargeQuery.this, "موجودی کارت شارژ شما برای تمدید اکانت کافی نیست.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With no serial selected, the screen closes instead of staying open.
                        Toast.makeText(RechargeQuery.this, "بروز خطا سریال تهی", Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else if (rechargeType.equals("Month")) {
                    if (serialNumber  != null) {
                        if (Integer.parseInt(AppState.lastStatus) > 0) {
                            confirmRecharge(serialNumber, "Month");
                        } else {
                            Toast.makeText(RechargeQuery.this, "موجودی کارت شارژ شما برای تمدید اکانت کافی نیست.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RechargeQuery.this, "بروز خطا سریال تهی", Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else if (rechargeType.equals("CheckTimeReg")) {
                    if (serialNumber  != null) {
                           // Checking the registration time uses no card, so no card count is
                           // checked first.
                           confirmRecharge(serialNumber, "CheckTimeReg");
                    } else {
                        Toast.makeText(RechargeQuery.this, "بروز خطا سریال تهی", Toast.LENGTH_SHORT).show();
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else {
                    Toast.makeText(RechargeQuery.this, "هیچ نوعی از تمدید انتخاب نشده است", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){
                ex.getMessage();
                Toast.makeText(RechargeQuery.this,"بروز خطا"+ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });

        trackerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    new StringBuilder().append(trackerSpinner.getCount()).append("");
                    new StringBuilder().append(parent.getItemAtPosition(pos)).append("");
                    // Loads the serial and expiry for the car at this position; the spinner and
                    // carNames share positions.
                    selectCar(pos);
                }catch (Exception ex){
                    ex.getMessage();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        serialEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lookup runs on every keystroke only in serial-search mode, so text set by code
                // while the mode is off, such as in selectCar, triggers no query.
                try {
                    if (serialSearchMode)
                        loadSerial(s.toString());
                }catch (Exception ex){
                    new StringBuilder().append(ex.getMessage()).append("");
                    Toast.makeText(RechargeQuery.this,ex.getMessage()+"بروز خطا در سامانه",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The first touch switches to serial-search mode and clears the field; returning false
        // lets the EditText handle the touch as usual, so focus and cursor still work.
        serialEdit.setOnTouchListener((view, event) -> {
            try {
                if (!serialSearchMode) {
                    // The flag is set before clearing the text, so the watcher already treats the
                    // cleared field as a serial search.
                    serialSearchMode=true;
                    serialEdit.setText("");
                    serialEdit.requestFocus();
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    serialSearchToggle.setAnimation(fadeOutAnim);
                    serialSearchToggle.setBackgroundResource(R.mipmap.close);
                }
            }catch (Exception ex){
                ex.getMessage();
                Toast.makeText(RechargeQuery.this,"بروز خطا"+ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
            return false;
        });

        // Switches serial-search mode on or off; turning it off restores the text to the current
        // serialNumber.
        serialSearchToggle.setOnClickListener(v -> {
            try {
            if (serialSearchMode) {
                // The flag goes false before setText, so restoring the old serial does not start
                // another lookup.
                serialSearchMode=false;
                serialSearchToggle.setBackgroundResource(R.mipmap.search);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                serialEdit.setText(serialNumber);
            }else {
                serialSearchMode=true;
                serialEdit.setText("");
                serialEdit.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                serialSearchToggle.setAnimation(fadeOutAnim);
                serialSearchToggle.setBackgroundResource(R.mipmap.close);
            }
            }catch (Exception ex){
                new StringBuilder().append(ex.getMessage()).append("");
                Toast.makeText(RechargeQuery.this,"بروز خطا در سامانه"+ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
        // Switches between the spinner and the autocomplete search box; on closing, the spinner
        // goes back to selectedCarName and selectCar reloads its serial and expiry.
        carSearchToggle.setOnClickListener(v -> {
            try {
            if (carSearchMode) {
                // Setting this text fires the autocomplete watcher; on an exact name match it also
                // switches back to the spinner and selects that car.
                trackerAutoComplete.setText(selectedCarName);
                trackerAutoComplete.setAnimation(fadeOutAnim);
                trackerAutoComplete.setVisibility(View.GONE);
                trackerSpinner.setAnimation(fadeInAnim);
                trackerSpinner.setVisibility(View.VISIBLE);
                carSearchToggle.setAnimation(fadeInAnim);
                carSearchToggle.setBackgroundResource(R.mipmap.search);
                carSearchMode = false;
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // indexOfCar gives 0 for an unknown name, so a missing selectedCarName falls back
                // to the first car.
                trackerSpinner.setSelection(indexOfCar(selectedCarName));
                selectCar(indexOfCar(selectedCarName));
            }else {
                // With more than one car the autocomplete gets a new adapter built from a copy of
                // carNames; with a single car it keeps the adapter set in fillSpinners.
                if(carNames.length>1) {
                    List<String> adL=new LinkedList<>(Arrays.asList(carNames));
                    String[] adA=new String[adL.size()];
                    adA=adL.toArray(adA);
                    carAdapter = new ArrayAdapter<>
                            (RechargeQuery.this,R.layout.spinner_item, adA );
                    carAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    trackerAutoComplete.setAdapter(carAdapter);
                }
                // Starts the search with an empty field; afterTextChanged then opens the full
                // dropdown after a short delay.
                trackerAutoComplete.setText("");
                trackerAutoComplete.setAnimation(fadeInAnim);
                trackerAutoComplete.setVisibility(View.VISIBLE);
                trackerSpinner.setAnimation(fadeOutAnim);
                trackerSpinner.setVisibility(View.GONE);
                carSearchToggle.setAnimation(fadeOutAnim);
                carSearchToggle.setBackgroundResource(R.mipmap.close);
                carSearchMode = true;
                trackerAutoComplete.requestFocus();
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
           }catch (Exception ex){
                new StringBuilder().append(ex.getMessage()).append("");
                Toast.makeText(RechargeQuery.this,"بروز خطا در سامانه"+ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });

        // Watches the autocomplete; only an exact name match selects a car, and partial text just
        // clears the serial.
        trackerAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                // Skipped in serial-search mode, so serial typing never changes the car chosen by
                // name.
                if (!serialSearchMode) {
                // Normalise the Arabic yeh to the Persian one before matching car names
                String inp=s.toString().replace("ي","ی");
                    // Example: with carNames ["Alpha","Beta"], typing "beta" matches
                    // case-insensitively, hides the box, shows the spinner and selects position 1;
                    // "Bet" matches nothing and sets serialNumber to "".
                    if (hasCar(inp)) {
                        trackerAutoComplete.setAnimation(fadeOutAnim);
                        trackerAutoComplete.setVisibility(View.GONE);
                        trackerSpinner.setAnimation(fadeInAnim);
                        trackerSpinner.setVisibility(View.VISIBLE);
                        carSearchToggle.setAnimation(fadeInAnim);
                        carSearchToggle.setBackgroundResource(R.mipmap.search);
                        serialSearchToggle.setAnimation(fadeInAnim);
                        serialSearchToggle.setBackgroundResource(R.mipmap.search);
                        carSearchMode = false;
                        new StringBuilder().append(trackerSpinner.getCount()).append("");
                        new StringBuilder().append(trackerSpinner.getCount()).append("");
                        inputManager.hideSoftInputFromWindow(trackerAutoComplete.getRootView().getWindowToken(), 0);
                        trackerSpinner.setSelection(indexOfCar(inp));
                        selectCar(indexOfCar(inp));
                    } else {
                        // serialNumber becomes the empty string rather than null until an exact
                        // name is typed.
                        serialNumber ="";
                    }
                    new StringBuilder().append(trackerSpinner.getCount()).append("");
                 }
                }catch (Exception ex){
                    Toast.makeText(RechargeQuery.this,"خطا در انجام عملیات",Toast.LENGTH_SHORT).show();
                    new StringBuilder().append(ex.getMessage()).append("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // When the field is emptied, the whole list is offered again; posting with a
                    // 300 ms delay lets the current text change finish before the dropdown opens.
                    if (trackerAutoComplete.length() == 0) {
                        trackerAutoComplete.postDelayed(() -> trackerAutoComplete.showDropDown(), 300L);
                    }
                }catch (Exception ex){
                    new StringBuilder().append(ex.getMessage()).append("");
                    Toast.makeText(RechargeQuery.this,"بروز خطا در سامانه"+ex.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Closes without sending anything.
        btnCancel.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    /**
     * Coming back from the background cancels the inactivity timer that onStop started, if the
     * foreground flag shows it was running.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if(AppState.getInForeground()) {
            session.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    /**
     * Reloads the year and month card counts from AppState every time the screen becomes visible,
     * so values changed elsewhere show up.
     */
    @Override
    public void onResume(){
        super.onResume();
            try {
                yearCardsView.setText(AppState.timeZoneOffset);
                monthCardsView.setText(AppState.lastStatus);
            }catch (Exception ex){
                new StringBuilder().append(ex.getMessage()).append("");
                Toast.makeText(RechargeQuery.this,"بروز خطا در سامانه"+ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Leaving the screen starts the inactivity timer, unless an alert is showing, stopped is set,
     * or the foreground flag is already set; onRestart undoes this.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (!AppState.getAlertShowing()&&stopped==false) {
                if (!AppState.getInForeground()) {
                    session.setInForeground(true);
                    session.startInactivityTimer(RechargeQuery.this);
                }
            }}catch (Exception ex){
            ex.getMessage();
        }
    }

    /**
     * Closes this activity and every activity below it with the same affinity; the cast requires
     * the delivered context to be an Activity, otherwise it throws.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            session.setInForeground(false);
            Activity activity=(Activity)context;
            // Skips the call if the activity is already finishing, so a repeated broadcast does
            // not finish it twice.
            if (!activity.isFinishing()){
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    /**
     * Called after a recharge result; reloading the list matters when only expired cars are shown,
     * because a car just renewed no longer matches ExpireTime < now and drops out, and an empty
     * list then opens showExpiredDialog.
     */
    public final void showCardCounts() {
        try {
        yearCardsView.setText(AppState.timeZoneOffset);
        monthCardsView.setText(AppState.lastStatus);
        fillSpinners();
        }catch (Exception ex){
            new StringBuilder().append(ex.getMessage()).append("");
            Toast.makeText(RechargeQuery.this,"بروز خطا در سامانه"+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear case-insensitive scan of carNames; a null car never matches, and if carNames is null
     * the exception is toasted and false is returned.
     */
    public final boolean hasCar( String car) {
        boolean res = false;
        try {
            for (String name : carNames) {
                if (name.equalsIgnoreCase(car)) {
                    res = true;
                    new StringBuilder().append(trackerSpinner.getCount()).append("");
                    break;
                }
            }
        } catch (Exception ex) {
            Toast.makeText(RechargeQuery.this, "مشکل در پردازش", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(ex.getMessage()).append("");
        }
        return res;
    }

    /**
     * Looks up the first row for carNames[pos]; if no row exists, reading column 1 throws before
     * selectedCarName and the expiry text change, so the previous selection stays and the error is
     * toasted.
     */
    public final void selectCar(int pos) {
           try {
            // Serial
            String serialQuer = "SELECT " + "Serial,ExpireTime FROM "+AppState.carTableName+" WHERE CarName = ?";
            String[] serialArgs = {carNames[pos]};
               if (!showAllCars)
                   serialQuer = "SELECT " + "Serial,ExpireTime FROM "+AppState.carTableName+" WHERE CarName = ? AND IsActive = 0";
            SQLiteDatabase tracDB = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor c = tracDB.rawQuery(serialQuer, serialArgs);
            if (c.moveToFirst()) {
                serialNumber = c.getString(0);
                new StringBuilder().append("serialLastLocation -->").append(serialNumber);
                // If serial-search mode is on, setting this text runs the serial watcher, which
                // finds this same car again.
                serialEdit.setText(serialNumber);
            }
            // Expired time
            AppState  utl=new AppState();
            // ExpireTime is stored as a string and formatted here; queryCars compares it with
            // seconds since the epoch, so it holds seconds.
            String expiredTimeStatic = utl.formatTimestamp(Long.valueOf(c.getString(1)));
            selectedCarName =carNames[pos];
            expiredTimeView.setText(expiredTimeStatic);
            c.close();
            tracDB.close();}catch (Exception ex){
            ex.getMessage();
            Toast.makeText(RechargeQuery.this,"خطا در پردازش"+ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reverse lookup from a typed serial to its car; on a match it selects that car and leaves
     * serial-search mode, and with no match nothing changes.
     */
    public final void loadSerial( String serial) {
        try {
           String car=selectedCarName;
            String trackerQuery = "SELECT " + "CarName,ExpireTime FROM "+AppState.carTableName+" WHERE Serial = ?";
            if (!showAllCars) {
                trackerQuery = "SELECT " + "CarName,ExpireTime FROM "+AppState.carTableName+" WHERE Serial = ? AND IsActive = 0";
            }
            SQLiteDatabase tracDB = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor c = tracDB.rawQuery(trackerQuery, new String[]{serial});
            boolean res = false;
            if (c.moveToFirst()) {
                new StringBuilder().append("serialLastLocation -->").append(serialNumber);
                car = c.getString(0);
                res = true;
            }
            if (res) {
                // Moving the spinner to a new position fires onItemSelected, which runs selectCar
                // and refreshes the expiry text; if the car is already selected, the expiry shown
                // is left as it is.
                trackerSpinner.setSelection(indexOfCar(car));
                serialNumber =serial;
                selectedCarName =car;
                serialSearchMode=false;
                // The field is disabled once a serial has been found.
                serialEdit.setEnabled(false);
                serialSearchToggle.setAnimation(fadeInAnim);
                serialSearchToggle.setBackgroundResource(R.mipmap.search);
                inputManager.hideSoftInputFromWindow(serialEdit.getWindowToken(), 0);
            }
            c.close();
            tracDB.close();
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(RechargeQuery.this,"خطا در پردازش"+ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before anything is sent; a new RechargeTask is created on each
     * confirmation, because one AsyncTask instance can run only once.
     */
    public final void confirmRecharge(final String serial, final String rechargeMode) {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            String expMe=("آیا از تمدید دستگاه " + selectedCarName + " به مدت 1 سال مطمئن هستید؟");

            // The year message is the default, so any mode other than Month or CheckTimeReg,
            // including "Year", uses it.
            if (rechargeMode.equalsIgnoreCase("Month"))
                expMe=("آیا از تمدید دستگاه " + selectedCarName + " به مدت 1 ماه مطمئن هستید؟");
            else if (rechargeMode.equalsIgnoreCase("CheckTimeReg"))
                expMe=("آیا از بررسی زمان ثبت جهت تمدید ردیاب مطمئن هستید؟ درصورتی که زمان ثبت این ردیاب بعد از زمان فعالسازی ردیاب باشد اکانت بصورت خودکار تا یکسال پس از ثبت نام دستگاه تمدید خواهد شد.");

            // set title
            alertDialogBuilder.setTitle("تمدید اکانت " + selectedCarName);

            // set dialog message
            alertDialogBuilder
                    .setMessage(expMe)
                    .setCancelable(true)
                    .setPositiveButton("انجام عملیات", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                            RechargeTask runner = new RechargeTask();
                                // Parameter order is user name, password, serial, mode, which
                                // doInBackground reads by index; the stored credentials default to
                                // "demo" when missing.
                                runner.execute(prefs.getString("UserName", "demo"), prefs.getString("Password", "demo"), serial, rechargeMode);
                            }catch (Exception ex){
                                Toast.makeText(RechargeQuery.this,"Error"+ex.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton("انصراف", (dialog, id) -> dialog.dismiss());

            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(RechargeQuery.this, "خطا در پردازش"+ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends one recharge request; the progress dialog and the 7-second timer are set up on the UI
     * thread before the request, and the outcome is shown in a dialog afterward.
     */
    public class RechargeTask extends AsyncTask<String, String, JSONArray> {
        public ProgressDialog pdia;
        public Connection con = null;
        /**
         * Held so the timer's callback can check this task's status and cancel it.
         */
        public RechargeTask taskRef;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(RechargeQuery.this);
            pdia.setTitle("در حال برقراری ارتباط...");
            pdia.setMessage("لطفا صبر کنید...");
            pdia.setIndeterminate(true);
            pdia.setCanceledOnTouchOutside(false);
            if (!pdia.isShowing()) {
                pdia.show();
            }
            taskRef = this;
            // Cancel the request if it is still running after 7 seconds
            new CountDownTimer(7000, 7000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    // Only a task still running is cancelled; if the result has already been
                    // delivered, the timer does nothing.
                    if (taskRef.getStatus() == AsyncTask.Status.RUNNING) {
                        taskRef.cancel(false);
                    }}
            }.start();
        }

        @Override
        public JSONArray doInBackground(String... params) {
            try {
                // Every value is URL-encoded as UTF-8, so a serial such as "A B" is sent as "A+B".
                String responseStr=AppState.httpGet("Recharge/RechargeHistory/?UserName=" + URLEncoder.encode(params[0], "UTF-8")+"&Password="+URLEncoder.encode( params[1],"UTF-8")+"&Serial="+URLEncoder.encode( params[2],"UTF-8")+"&RechargeMode="+URLEncoder.encode( params[3],"UTF-8")+"&",RechargeQuery.this,false,2500);
                JSONArray jsonRep=new JSONArray(responseStr);
                    return jsonRep;
                } catch (Exception ex) {
                new StringBuilder().append(ex.getMessage()).append("");
            }
            // Any failure, whether network or JSON parsing, yields null; onPostExecute then fails
            // on result.getJSONObject and its catch shows the no-response toast.
            return null;
        }
        @Override
        public void onCancelled(JSONArray result) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RechargeQuery.this);
            // set title
            alertDialogBuilder.setTitle("عملیات کنسل شد");

            // set dialog message
            alertDialogBuilder
                    .setMessage("پاسخی از سرور دریافت نشد. لحظاتی بعد مجددا امتحان کنید")
                    .setCancelable(true)
                    .setPositiveButton("بسیار خب", (dialogInterface, i) -> pdia.cancel());

            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        @Override
        public void onPostExecute(JSONArray result) {
             super.onPostExecute(result);
            try {
                AppState utl = new AppState();
                // The progress dialog is closed before the result is read, so it also closes when
                // result is null and the catch runs.
                pdia.cancel();
                JSONObject rechargeObject;
                // The success title and the default message are both replaced on the failure path;
                // the two "user not found" cases only break, so they keep this default message.
                String dialogMess = "کاربر یافت نشد", dialogTitle = "عملیات با موفقیت انجام شد";
                rechargeObject = result.getJSONObject(0);
                boolean finalResult = rechargeObject.getBoolean("Result");
                String errReport;
                if (finalResult) {
                    // NewDateRecharge is parsed as a long, used for the message, then stored back
                    // as a string in ExpireTime with ACheckExpired set to 1 for the row with
                    // serialNumber.
                    long expData = Long.parseLong(rechargeObject.getString("NewDateRecharge"));
                    String expDate = utl.formatTimestamp(expData);
                    dialogMess = ("اکانت (" + selectedCarName + ") با موفقیت تا تاریخ " + expDate + " تمدید شد.");
                    String updateTable = "UPDATE " + AppState.carTableName + " SET  ExpireTime = ?,ACheckExpired = 1 WHERE Serial = ?";
                    SQLiteDatabase tracDB = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                    tracDB.execSQL(updateTable, new Object[]{String.valueOf(expData), serialNumber});
                    // The server sends the text "null" when a count is not reported, and then the
                    // stored count is kept. For example YearRemainCard "2" sets
                    // AppState.timeZoneOffset to "2", which showCardCounts displays after OK.
                    if (!rechargeObject.getString("YearRemainCard").equalsIgnoreCase("null"))
                        AppState.timeZoneOffset = rechargeObject.getString("YearRemainCard");
                    if (!rechargeObject.getString("MonthRemainCard").equalsIgnoreCase("null"))
                        AppState.lastStatus = rechargeObject.getString("MonthRemainCard");
                } else {
                    dialogTitle = "بروز خطا";
                    errReport = rechargeObject.getString("ErrorReport");
                    switch (errReport) {
                        case "No Year cards found":
                            dialogMess = "کارت شارژ سالیانه یافت نشد";
                            break;
                        case "No Month cards found":
                            dialogMess = "کارت شارژ ماهیانه یافت نشد";
                            break;
                        case "Car Not Found":
                            dialogMess = "دستگاهی پیدا نشد";
                            break;
                        case "No Recharge Time found":
                            dialogMess = ("تاریخ انقضاء این ردیاب معتبر میباشد");
                            // Marks the row as checked without changing ExpireTime; the nested try
                            // means a database error here only toasts, and the result dialog is
                            // still shown.
                            try {
                                String updateTable = "UPDATE " + AppState.carTableName + " SET ACheckExpired = 1 WHERE Serial = ?";
                                SQLiteDatabase tracDB = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                                tracDB.execSQL(updateTable, new Object[]{serialNumber});
                            }catch (Exception ex){
                                new StringBuilder().append("E_MapsUpdate>>E_ ").append(ex.getMessage()).append("");
                                Toast.makeText(RechargeQuery.this, "E_MapsUpdate"+ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "Athentication Error":
                            dialogMess = ("بروز خطای امنیتی");
                            break;
                        case "Error in Update":
                            dialogMess = ("بروز خطا هنگام بروزرسانی ");
                            break;
                        case "Error on Table_User Update":
                            dialogMess = ("بروز خطا هنگام بروزرسانی جدول کاربرها");
                            break;
                        case "Error on Table_Device Update":
                            dialogMess = ("بروز خطا هنگام بروزرسانی جدول دیوایس");
                            break;
                        case "CreateTime is null":
                            dialogMess = ("تاریخ ایجاد خالی است");
                            break;
                        case "No User found":
                        case "User not found":
                            break;
                        case "Serial not found":
                            dialogMess = ("سریال یافت نشد");
                            break;
                        default:
                            // An unknown ErrorReport is shown to the user as the server sent it.
                            dialogMess = rechargeObject.getString("ErrorReport");
                            break;
                    }
                }
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RechargeQuery.this);
                // set title
                alertDialogBuilder.setTitle(dialogTitle);

                // set dialog message
                alertDialogBuilder
                        .setMessage(dialogMess)
                        .setCancelable(true)
                        .setPositiveButton("بسیار خب", (dialog, id) -> {
                            // Refreshes the counts and reloads the car list before the dialog
                            // closes, so the screen shows the values the server returned.
                            showCardCounts();
                            dialog.cancel();
                        });

                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }catch (Exception ex){
                new StringBuilder().append(ex.getMessage()).append("");
                Toast.makeText(RechargeQuery.this, "پاسخی از سرور دریافت نشد. لحظاتی بعد مجددا امتحان کنید", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the position of the first case-insensitive match, or 0 when none matches or carNames
     * is null. For example, with ["Alpha","Beta"], "beta" gives 1 and "Gamma" gives 0, the first
     * car.
     */
    public final int indexOfCar( String car){
        int index = 0;
        try {
            for (int i = 0; i < carNames.length; i++) {
                if (carNames[i].equalsIgnoreCase(car)) {
                    index = i;
                    break;
                }

            }
        }catch (Exception ex){
            Toast.makeText(RechargeQuery.this,"مشکل در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
            new StringBuilder().append(ex.getMessage()).append("");
        }
        return index;
    }

    /**
     * Reloads carNames from the table and attaches two separate adapters over the same array, one
     * for the spinner and one for the autocomplete. The selection is then chosen in this order:
     * the car from the Maps screen on first load, then the previous selectedCarName if it still
     * exists, then the first car.
     */
    public final void fillSpinners() {
       try {
            // On a reload the old adapters are removed before the list is replaced.
            if (carList != null) {
                carList.clear();
                trackerAutoComplete.setAdapter(null);
                trackerSpinner.setAdapter(null);
            }
           if (showAllCars) {
               carList = queryCars("All");
           } else {
               carList = queryCars("Expired");
           }

        if (carList.size()>0) {
            carNames = new String[carList.size()];
            carNames = carList.toArray(carNames);
            carAdapter = new ArrayAdapter<>
                    (this,R.layout.spinner_item, carNames );
            carAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>
                    (this,R.layout.spinner_item, carNames );
            adapter2.setDropDownViewResource(R.layout.spinner_dropdown_list);
            trackerSpinner.setAdapter(carAdapter);
            trackerAutoComplete.setAdapter(adapter2);
            carAdapter.setNotifyOnChange(true);
            // The Maps branch runs only on the first load; if trackerName is not in the list,
            // selectedCarName is left as it was and the spinner keeps position 0.
            if(firstLoad&&sourceScreen.equalsIgnoreCase("Maps")){
                firstLoad=false;
                    if(hasCar(trackerName)) {
                        trackerSpinner.setSelection(indexOfCar(trackerName));
                        selectedCarName =trackerName;
                    }
            }else if (selectedCarName != null&&hasCar(selectedCarName)) {
                trackerSpinner.setSelection(indexOfCar(selectedCarName));
            }else {
                // Only the name is set here; the serial and expiry come from selectCar when the
                // spinner reports its selection.
                selectedCarName =carNames[0];
            }
        }else{
            // Reached whenever the query returns no cars, in either mode.
            showExpiredDialog();
        }
        }catch (Exception ex){ex.getMessage();
                Toast.makeText(this,"بروز خطا در fillSpGetTrackers"+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Its OK button closes the whole screen, since there is no car to recharge.
     */
    public final void showExpiredDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("عدم وجود دستگاه منقضی شده")
                    .setMessage("هیچ دستگاه منقضی شده در لیست شما وجود ندارد")
                    .setCancelable(true)
                    .setPositiveButton("بسیار خب", (dialog, id) -> {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            new StringBuilder().append(ex.getMessage()).append("");
            Toast.makeText(RechargeQuery.this, "بروز خطا در سامانه" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "All" returns every car for the stored user name; any other status keeps only cars whose
     * ExpireTime is below the current time in seconds, for example ts = 1700000000 when
     * currentTimeMillis is 1700000000500. There is no ORDER BY, so names come in whatever order
     * SQLite returns them.
     */
    public final List<String> queryCars(String status){
        List<String> cars=new ArrayList<>();
        try{
            long ts = System.currentTimeMillis() / 1000;
            // Showing cars
            String carQuer = "SELECT CarName FROM "+AppState.carTableName+" WHERE UserName = ?";
            String[] carArgs = {prefs.getString("UserName", "demo")};
            if (!status.equals("All")) {
                carQuer="SELECT CarName FROM "+AppState.carTableName+" WHERE UserName = ? AND ExpireTime < ?";
                carArgs = new String[]{prefs.getString("UserName", "demo"), String.valueOf(ts)};
            }
            SQLiteDatabase tracDB = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor c = tracDB.rawQuery(carQuer, carArgs);
            if (c.moveToFirst()) {

                do {
                    cars.add(c.getString(0));

                    new StringBuilder().append("serialLastLocation -->").append(serialNumber);
                } while (c.moveToNext());
            }
            c.close();}catch(Exception ex){
            ex.getMessage();
            Toast.makeText(RechargeQuery.this, "بروز خطا در سامانه", Toast.LENGTH_SHORT).show();
        }
        // Returns an empty list on a query error, so fillSpinners then shows the no-car dialog.
        return cars;
    }

}
