/*
 * Lets the user edit one setting of a tracked car or of the user's account in a small dialog-style
 * activity. The caller passes the edit kind, the current value and the device serial as intent
 * extras. onCreate uses the kind to pick the title, hint, keyboard type and length limit, and the
 * OK listener checks the trimmed input by the same kind. Name, phone, address and remark changes
 * go to the server through UpdateTask and, on an OK reply, are copied into the local database and
 * AppState. Mileage, speed and temperature limits are written straight into the local car table.
 * The source, serial and fieldKey fields set in onCreate are shared by the listeners and the task,
 * and saved tells onStop whether leaving should start the inactivity timer.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import java.net.URLEncoder;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.FontApplier;

public class ChangeInput extends Activity {

    //class objects and wokables
    public String newValue;
    /**
     * Lower temperature bound typed into the second field; it is read only for the ATemp kind.
     */
    public String secondValue;
    /**
     * Device serial from the Serial extra; it keys every local UPDATE and is sent as the serial
     * parameter of most server requests.
     */
    public String serial;
    public EditText inputField;
    public EditText secondInputField;
    public Button okButton;
    public Button cancelButton;
    /**
     * Local column key that onPostExecute passes to updateCarField after a successful reply; only
     * the text and phone kinds set it, so it stays null for AMileage, ASpeedMax and ATemp.
     */
    public String fieldKey;
    public AppState store = new AppState();
    public TableRow tempRow;
    /**
     * True once the dialog is closed on purpose (saved limit, cancel or back); while it is true,
     * onStop does not start the inactivity timer.
     */
    public Boolean saved = false;
    /**
     * Holds the SQL text most recently built by the OK listener or by clearFlag.
     */
    public String lastQuery = "";
    /**
     * Edit kind taken from the From extra; the setup switch, the validation switch and clearFlag
     * all branch on it, so a new kind must be added to each of them.
     */
    public String source = "";
    /**
     * Value shown when the dialog opens; the OK listener rejects input equal to it, so an
     * unchanged value is never sent.
     */
    public String originalValue = "";
    /**
     * Both preference fields open the same "text" file; doInBackground reads the UserName and
     * Password keys from them.
     */
    public SharedPreferences passwordPrefs;
    public SharedPreferences userPrefs;


    /**
     * Layout to inflate; onSaveInstanceState stores it so a recreated activity inflates the same
     * layout.
     */
    public int layoutId = R.layout.activity_change_input;
    public TextView titleView;
    @Override
    public void onCreate(Bundle savedInstanceState  ) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the saved layout id is used, falling back to the default change-input
            // layout when the key is absent.
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_change_input);
        }
        setContentView(layoutId);
        ViewGroup container = findViewById(android.R.id.content);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont(container);
        // Keeps the dialog-style window open when the user touches outside it, so input can only
        // be left through OK, cancel or back.
        this.setFinishOnTouchOutside(false);
        // Registers finishReceiver, so a finish broadcast can close this screen along with the
        // rest of the app.
        AppState.registerFinishReceiver(this, finishReceiver);

        Tracker t = new AnalyticsApplication().getDefaultTracker();
        t.setScreenName("Activity~ChangeImput");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        passwordPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences("text", Context.MODE_PRIVATE);

        try {
            Analytics.trackEvent("ChangeInput");
            // A missing From extra leaves source null; the later switch statements on it then
            // throw, and their catch blocks show the error toast.
            source = getIntent().getStringExtra("From");
            originalValue = getIntent().getStringExtra("Value");
            serial = getIntent().getStringExtra("Serial");

        } catch (Exception ex) {
            Toast.makeText(ChangeInput.this, "خطا در پردازش اطلاعات" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        inputField = findViewById(R.id.etChangeInput);
        titleView = findViewById(R.id.tvChangInput);
        okButton = findViewById(R.id.btnChangeInpuOK);
        cancelButton = findViewById(R.id.btnChangeInpuCancell);
        tempRow = findViewById(R.id.tblTemp);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open, because the dialog exists only to take typed input.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        try {
            // Fallback title, kept when source matches none of the cases below.
            String title = "بروز خطا" ;
            // Each case sets the hint, the input type and an InputFilter array that pairs
            // blockFilter with a maximum length, so the field limits what can be typed before OK
            // is pressed.
            switch (source) {
                case "CarName": {
                    inputField.setHint("نام جدید خودرو");
                    // Car names are capped at 15 characters here, and the OK listener also
                    // requires at least 4.
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(15)});
                    fieldKey = "CarName";
                    title = "نام جدید خودرو";
                    break;
                }
                case "MobileNumber": {
                    title = "شماره سیمکارت ردیاب";
                    inputField.setHint("09121234567");
                    // The three phone kinds use a numeric keyboard and an 11-character cap; OK
                    // then demands exactly 11 digits, as in the 09121234567 hint.
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(11)});
                    fieldKey = "Mobile";
                    break;
                }
                case "MobileNumberOwner": {
                    title = "سیمکارت مالک ردیاب";
                    inputField.setHint("09121234567");
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(11)});
                    fieldKey = "OwnerTel";
                    break;
                }
                case "strUserTel": {
                    title = "سیمکارت مالک";
                    inputField.setHint("09121234567");
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(11)});

                    // The owner phone of the account is saved locally as a user field, not a car
                    // field, so this key is only for reference in onPostExecute.
                    fieldKey = "OwnerTelAccount";
                    break;
                }
                case "OwnerName": {
                    inputField.setHint("نام راننده");
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(25)});
                    fieldKey = "OwnerName";
                    title = "نام راننده";
                    break;
                }
                case "AddressOwner": {
                    title = "آدرس دارنده خودرو";
                    inputField.setHint("آدرس دارنده خودرو را وارد کنید");
                    inputField.setMinLines(3);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(45)});
                    fieldKey = "OwnerAddress";
                    break;
                }
                case "Extra": {
                    title = "توضیحات";
                    inputField.setHint("توضیحات اضافی را وارد کنید");
                    inputField.setMinLines(3);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(45)});
                    fieldKey = "Remark";
                    break;
                }
                // The limit kinds set no fieldKey because they never go through UpdateTask; their
                // values are written to the local table by the OK listener.
                case "AMileage": {
                    title = "مسافت مجاز (متر)";
                    inputField.setHint("مسافت به متر");
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // A 5-character cap on a number field keeps the distance at or below 99999
                    // metres, so parseInt cannot overflow.
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(5)});
                    break;
                }
                case "ASpeedMax": {
                    title = "سرعت مجاز(کیلومتر)";
                    inputField.setHint("سرعت به کیلومتر");
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(3)});
                    break;
                }
                case "ATemp": {
                    title = "حداکثر دمای مجاز:";
                    inputField.setHint("40 (سانتیگراد)");
                    inputField.setFilters(new InputFilter[]{blockFilter, new InputFilter.LengthFilter(3)});
                    // Temperature needs two bounds, so the hidden row with the second field is
                    // shown; this field holds the maximum and the new one the minimum.
                    tempRow.setVisibility(View.VISIBLE);
                    secondInputField = findViewById(R.id.etChangeInput2);
                    // The signed flag lets a minus sign be typed, for minimum temperatures below
                    // zero; blockFilter is not applied to this field.
                    secondInputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    secondInputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                }
            }
            titleView.setText(title);
            // Prefills the current value, and select-all-on-focus lets the first keystroke replace
            // it.
            inputField.setText(originalValue);
            inputField.requestFocus();
            inputField.setSelectAllOnFocus(true);
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(ChangeInput.this, "خطا در پردازش اطلاعات" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The input is normalised before any check, so the length limits count the
                    // trimmed text with Persian yeh already mapped to Arabic yeh.
                    newValue = (inputField.getText().toString());
                    // Normalise Persian yeh to Arabic yeh
                    newValue = newValue.replace("\u06cc","\u064a").trim();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Each case rejects too short or unchanged input with a toast and reselects
                    // the text for retyping; only valid input is saved.
                    switch (source) {
                        case "CarName": {
                            if (newValue.length() < 4) {
                                Toast.makeText(ChangeInput.this, "نام دستگاه وارد شده کمتر از 4 حرف میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "نام ردیاب وارد شده مشابه نام قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                newValue = newValue.replace("\u06cc","\u064a");
                                // UpdateTask takes three strings: the action name that chooses the
                                // server endpoint, the serial and the new value.
                                new UpdateTask().execute("strCarNum", serial, newValue);
                        }
                            break;
                        }
                        case "MobileNumber": {
                            // The length filter already caps input at 11, so this check only
                            // rejects shorter numbers; e.g. a 10-digit entry is refused.
                            if (newValue.length() != 11) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده 11 رقم نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده مشابه شماره قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                new UpdateTask().execute("strTESim", serial, newValue);
                            }
                            break;
                        }
                        case "MobileNumberOwner": {
                            if (newValue.length() != 11) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده 11 رقم نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده مشابه شماره قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                // The action name here equals the source name, and doInBackground
                                // maps it to the strOwnerTel endpoint.
                                new UpdateTask().execute("MobileNumberOwner", serial, newValue);
                            }
                            break;
                        }
                        case "strUserTel": {
                            if (newValue.length() != 11) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "شماره وارد شده مشابه شماره قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {

                                // The serial is passed but not used by this action: its request
                                // carries only the credentials and the new value.
                                new UpdateTask().execute("strUserTel", serial, newValue);
                            }
                            break;
                        }
                        case "OwnerName": {
                            // Owner names and addresses need at least 2 characters, and the remark
                            // needs at least 5.
                            if (newValue.length() < 2) {
                                Toast.makeText(ChangeInput.this, "نام دارنده وارد شده کمتر از 2 حرف میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "نام دارنده وارد شده مشابه مقدار قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                newValue = newValue.replace("\u06cc","\u064a");
                                new UpdateTask().execute("strOwnerName", serial, newValue);
                            }
                            break;
                        }
                        case "AddressOwner": {
                            if (newValue.length() < 2) {
                                Toast.makeText(ChangeInput.this, "آدرس وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "آدرس وارد شده مشابه مقدار قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                newValue = newValue.replace("\u06cc","\u064a");
                                new UpdateTask().execute("strOwnerAddress", serial, newValue);
                            }
                            break;
                        }
                        case "Extra": {
                            if (newValue.length() < 5) {
                                Toast.makeText(ChangeInput.this, "توضیحات وارد شده کافی نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (newValue.equals(originalValue)) {
                                Toast.makeText(ChangeInput.this, "توضیحات وارد شده مشابه توضیحت قبلی میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                newValue = newValue.replace("\u06cc","\u064a");
                                new UpdateTask().execute("strRemark", serial, newValue);
                            }
                            break;
                        }
                        case "AMileage": {
                            // An empty field is rejected before parseInt, which would throw on an
                            // empty string.
                            if (newValue.length() == 0) {
                                Toast.makeText(ChangeInput.this, "عدد وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();

                            } else if (Integer.parseInt(newValue) < 500) {
                                Toast.makeText(ChangeInput.this, "حداقل مسافت 500 متر میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE , null);
                                lastQuery = "SELECT Mileage FROM " + AppState.carTableName + " WHERE Serial = ?";
                                // Reads the current mileage of this device from the local car
                                // table; if no row matches, an error toast is shown and nothing is
                                // saved.
                                Cursor cursor = db.rawQuery(lastQuery, new String[]{String.valueOf(serial)});
                                if (cursor.moveToFirst()) {
                                    String baseMileage = cursor.getString(0);
                                    // Store the current mileage as the starting point of the allowed distance
                                    lastQuery = "UPDATE " + AppState.carTableName + " SET AMileage = '1' ,AOldMileage = '" + baseMileage + "',ADistanceMileage = '" + newValue + "' WHERE Serial = ?";
                                    db.execSQL(lastQuery, new Object[]{serial});

                                    Toast.makeText(ChangeInput.this, "ثبت مسافت مجاز با موفقیت انجام شد.", Toast.LENGTH_SHORT).show();
                                    saved = true;
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                } else {

                                    Toast.makeText(ChangeInput.this, "خطا در عملیات ثبت", Toast.LENGTH_SHORT).show();
                                }
                                // The cursor and database are closed on both the success and the
                                // no-row path, but not when an exception jumps to the outer catch.
                                cursor.close();
                                db.close();
                            }
                            break;
                        }
                        case "ASpeedMax": {
                            if (newValue.length() == 0) {
                                Toast.makeText(ChangeInput.this, "سرعت وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (Integer.parseInt(newValue) < 20) {
                                Toast.makeText(ChangeInput.this, "حداقل سرعت غیرمجاز 20 کیلومتر در ساعت میباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE , null);
                                // Stores the limit and sets the ASpeed flag to 1 in the same row
                                // update.
                                lastQuery = "UPDATE " + AppState.carTableName + " SET ASpeedMax = '" + newValue + "',ASpeed = '1' WHERE Serial = ?";
                                db.execSQL(lastQuery, new Object[]{serial});

                                Toast.makeText(ChangeInput.this, "ثبت سرعت مجاز با موفقیت انجام شد.", Toast.LENGTH_SHORT).show();
                                saved = true;
                                finish();
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                db.close();
                                // Clears debug mode on the shared AppState after a speed limit is
                                // saved.
                                store.setDebugMode(false);
                            }
                            break;
                        }
                        case "ATemp": {
                            // Both temperature fields must be filled, and the maximum must be
                            // strictly greater than the minimum.
                            secondValue = secondInputField.getText().toString();
                            if (newValue.length() == 0 || secondValue.length() == 0) {
                                Toast.makeText(ChangeInput.this, "مقادیر وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else if (Integer.parseInt(newValue) <= Integer.parseInt(secondValue)) {
                                Toast.makeText(ChangeInput.this, "مقادیر وارد شده معتبر نمیباشد", Toast.LENGTH_SHORT).show();
                                inputField.selectAll();
                            } else {
                                SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE , null);
                                // Stores the minimum, the maximum and the ATemp flag set to 1 in
                                // one row update for this serial.
                                lastQuery = "UPDATE " + AppState.carTableName + " SET AMinTemp = '" + secondValue + "', AMaxTemp = '" + newValue + "' ,ATemp = '1' WHERE Serial = ?";
                                db.execSQL(lastQuery, new Object[]{serial});

                                Toast.makeText(ChangeInput.this, "ثبت دمای مجاز با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show();
                                saved = true;
                                db.close();
                                finish();
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    Toast.makeText(ChangeInput.this, "خطا در ثبت اطلاعات", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Marking the dialog saved before it finishes stops onStop from starting the
                    // inactivity timer.
                    saved = true;
                    // Cancelling a limit edit switches its alarm off through clearFlag; for the
                    // other kinds clearFlag writes nothing.
                    clearFlag();
                } catch (Exception ex) {
                    ex.getMessage();
                    Toast.makeText(ChangeInput.this, "خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes even if hiding the keyboard or clearFlag failed.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
    @Override
    public void onBackPressed() {
        try {
            // The base call finishes the activity; the flags below are set in the same call,
            // before onStop runs.
            super.onBackPressed();
            store.setAlertShowing(true);
            saved = true;
            // Back behaves like cancel: a pending mileage or temperature alarm is switched off.
            clearFlag();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    // Resets the mileage or temperature alarm flag of the current device
    public final void clearFlag(){
        // Only AMileage and ATemp have an off state written here; ASpeedMax and the text kinds
        // leave the table unchanged, but the database is still opened and closed.
        SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE , null);
        if (source.equalsIgnoreCase("AMileage")){
            lastQuery = "UPDATE " + AppState.carTableName + " SET AMileage = '0' WHERE Serial = ?";
            db.execSQL(lastQuery, new Object[]{serial});
        } else if (source.equalsIgnoreCase("ATemp")) {
            lastQuery = "UPDATE " + AppState.carTableName + " SET ATemp = '0' WHERE Serial = ?";
            db.execSQL(lastQuery, new Object[]{serial});
        }
        db.close();
    }
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int i, String[] strings, int[] grantResults) {

        try {
            if (grantResults.length > 0) {
                int result0 = grantResults[0];

            }
        } catch (Exception e) {
            Toast.makeText(ChangeInput.this, "شما دسترسی مناسب جهت انجام تغییرات را ندادید." + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can inflate the same layout after the activity is recreated.
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Pairs with onStop: if leaving the screen set the flag and started the inactivity timer,
        // returning clears the flag and cancels the timer.
        if (AppState.getInForeground()){
            store.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }
    @Override
    public void onResume(){
        super.onResume();

        // Clears the alert flag set by onBackPressed, so a later onStop can start the inactivity
        // timer again.
        store.setAlertShowing(false);
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            // The keyboard is hidden through whichever view has focus; with no focused view there
            // is no window token, so this step is skipped.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            // The timer starts only when no alert is showing, the dialog was not closed on purpose
            // and the flag is not already set, so the timer is not started twice.
            if (!(AppState.getAlertShowing())) {
                if (!(saved.booleanValue())) {
                    if (!(AppState.getInForeground())) {
                        // Leaving the app: start counting inactivity
                        store.setInForeground(true);
                        store.startInactivityTimer(this);
                    }
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
    /**
     * Sends one field change to the server off the main thread and, on an OK reply, copies it into
     * the local database and AppState. It runs once per OK press, and the task is cancelled if it
     * is still running 2.5 s after onPreExecute.
     */
    public class  UpdateTask extends AsyncTask<String, Void, String> {

        /**
         * The last server reply; onPostExecute falls back to it when the returned text matches
         * neither OK nor Error.
         */
        public String result = "";
        /**
         * Local database helper used by onPostExecute to mirror a successful change.
         */
        public DatabaseHelper syncer = new DatabaseHelper(ChangeInput.this);
        /**
         * Set by doInBackground to the action name, and read afterwards by onPostExecute to pick
         * the local update.
         */
        public String action ;
        /**
         * Reference to this task so the anonymous timer can check and cancel it.
         */
        public UpdateTask self;
        public ProgressDialog progressDialog;
        @Override
        public void onPreExecute() {

            super.onPreExecute();
            progressDialog = new ProgressDialog(ChangeInput.this);
            progressDialog.setTitle("در حال برقراری ارتباط...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
            // Both buttons are disabled while the request runs, so no second task can start and
            // the dialog cannot be closed mid-request.
            okButton.setEnabled(false);
            okButton.setBackgroundResource(R.drawable.btn_deactive);
            cancelButton.setEnabled(false);
            cancelButton.setTextColor(Color.parseColor("#a69eb0"));
            self = this;
            // Cancel the request if it is still running after the timeout
            new CountDownTimer(2500, 2500) {

                @Override
                public void onFinish() {
                    // cancel(false) does not interrupt the request; once doInBackground returns,
                    // AsyncTask calls onCancelled with its result instead of onPostExecute, so the
                    // buttons are re-enabled and the dialog stays open.
                    if (self.getStatus() == AsyncTask.Status.RUNNING) {
                        self.cancel(false);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        }

        @Override
        public String doInBackground(String... strings) {
            // Each case builds a GET path naming the endpoint and URL-encodes the stored user name
            // and password, which default to "demo" when absent, along with the serial and the new
            // value.
            try {
                switch (strings[0]) {
                    case "strCarNum": {

                        action = "strCarNum";
                        result = AppState.httpGet("ChangeInput/strCarNum?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "strTESim": {

                        action = "strTESim";
                        result = AppState.httpGet("ChangeInput/strTESim?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "strUserTel": {

                        action = "strUserTel";
                        result = AppState.httpGet("ChangeInput/strUserTel?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "strOwnerName": {

                        action = "strOwnerName";
                        result = AppState.httpGet("ChangeInput/strOwnerName?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "MobileNumberOwner": {

                        action = "MobileNumberOwner";
                        result = AppState.httpGet("ChangeInput/strOwnerTel?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "strOwnerAddress": {

                        action = "strOwnerAddress";
                        result = AppState.httpGet("ChangeInput/strOwnerAddress?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    case "strRemark": {

                        action = "strRemark";
                        result = AppState.httpGet("ChangeInput/strRemarkUpdate?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(passwordPrefs.getString("Password", "demo"), "UTF-8") + "&serial=" + URLEncoder.encode(strings[1], "UTF-8") + "&newValue=" + URLEncoder.encode(strings[2], "UTF-8") + "&", ChangeInput.this, false, 1500);

                        break;
                    }
                    default: {
                        // An unknown action returns "9" without a request; "9" contains neither OK
                        // nor Error, so onPostExecute passes the still-empty result field to
                        // onCancelled, which only re-enables the buttons.
                        return "9";
                    }
                }
                return result;
            } catch (Exception ex) {
                   ex.getMessage();
                   // Encoding or request failures return an error message instead of throwing; it
                   // contains neither OK nor Error, so it reaches onCancelled through the fallback
                   // branch.
                   return "خطا در هنگام اتصال به سرور";
            }
        }
        /**
         * Handles both a timed-out task and the failure branches of onPostExecute: it closes the
         * progress dialog, picks a toast from substrings of the reply and re-enables the buttons.
         */
        @Override
        public void onCancelled(String result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // The specific Error Athentication and duplicate-key texts are checked before the
                // plain Error match, because the general match would catch them first; a non-null
                // reply with none of these shows no toast.
                if (result != null) {
                    if (result.contains("Error Athentication")) {
                        Toast.makeText(ChangeInput.this, "بروز خطا در ثبت اطلاعات.", Toast.LENGTH_SHORT).show();
                    } else if (result.contains("Cannot insert duplicate key row")) {
                        Toast.makeText(ChangeInput.this, "نام وارد شده قبلا ثبت شده است", Toast.LENGTH_SHORT).show();
                    } else if (result.contains("Error")) {
                        Toast.makeText(ChangeInput.this, "بروز خطا در ثبت اطلاعات. مقدار وارد شده تکراری است", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChangeInput.this, "بروز خطا در هنگام ارتباط با سرور.", Toast.LENGTH_SHORT).show();
                }
                // Restores the enabled look that onPreExecute removed, so the user can retry or
                // cancel.
                okButton.setEnabled(true);
                okButton.setBackgroundResource(R.drawable.btnok);
                cancelButton.setEnabled(true);
                cancelButton.setTextColor(Color.parseColor("#f39c12"));
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        /**
         * Runs on the main thread with the reply; any reply containing OK counts as success.
         */
        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                if (result.contains("OK")){
                        // Car fields are updated under the serial and the fieldKey chosen in
                        // onCreate; e.g. the MobileNumber kind sends strTESim and updates the
                        // Mobile column.
                        if (newValue != null && serial != null && fieldKey != null && !(action.equals("strUserTel"))) {
                            syncer.updateCarField(newValue, serial, fieldKey);
                        } else if (action.equals("strUserTel")) {
                            // The account phone is written to the user record selected by
                            // AppState.getCarSearchFilter() instead of a car row.
                            syncer.updateUserField(AppState.getCarSearchFilter(), "OwnerTelAccount", newValue);
                        }
                        // Each action pushes the new value into a setter on the shared AppState so
                        // other screens read it without reloading; a car rename also clears the
                        // stored car name list.
                        switch (action) {
                            case "strCarNum": {

                                store.setCarName(newValue);
                                store.setCarNames(null);
                                break;
                            }
                            case "strTESim": {

                                store.setTrackerSim(newValue);
                                break;
                            }
                            case "strUserTel": {

                                store.setDoorLockState(newValue);
                                break;
                            }
                            case "MobileNumberOwner": {

                                store.setLastAngle(newValue);
                                break;
                            }
                            case "strOwnerAddress": {

                                store.setOwnerAddress(newValue);
                                break;
                            }
                            case "strOwnerName": {

                                store.setOwnerName(newValue);
                                break;
                            }
                            case "strRemark": {

                                store.setRemark(newValue);
                                break;
                            }

                        }
                        Toast.makeText(ChangeInput.this, "اطلاعات مورد نظر با موفقیت تغییر کرد", Toast.LENGTH_LONG).show();
                        // Only this success path closes the dialog; every other outcome leaves it
                        // open for another try.
                        finish();
                } else if (result.contains("Error")) {
                    onCancelled(result);
                } else if (result.contains("Error Athentication")) {
                    onCancelled("Error Athentication");
                } else {
                    // Falls back to the result field rather than the returned text; e.g. for the
                    // default action the field is still empty, so only the buttons are reset.
                    onCancelled(this.result);
                }
            } catch (Exception ex) {
                ex.getMessage();
                Toast.makeText(ChangeInput.this, "بروز خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                // An exception while applying the reply, such as a null result, shows its message
                // and resets the buttons through onCancelled; "2" contains none of the matched
                // substrings.
                onCancelled("2");
            }
        }
    }
    // Rejects typed text that is one of the special characters
    public final InputFilter blockFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Drops the typed chunk when AppState.specialCharacters contains it, by returning an
            // empty replacement; returning null keeps the input unchanged.
            if (source != null && AppState.specialCharacters.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };

    /**
     * Closes this activity and the tasks below it in the same affinity when the finish broadcast
     * arrives, and clears the in-foreground flag first so onRestart has no timer to cancel.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            store.setInForeground(false);
            final Activity activity = (Activity) context;
            // Skips an activity that is already finishing, so finish is not called twice.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };
}
