/*
 * Configures a home-screen widget for one vehicle: the user logs in to a tracking server, picks a
 * device, and that device's latest data and address are saved to the local database for the
 * widget. onCreate wires the views and may prefill credentials from the database and start
 * LoginCarsTask at once. LoginCarsTask fills three parallel lists that back the spinner. Pressing
 * OK with the device-selection caption starts WidgetDataTask, which updates the widget's row and
 * then starts AddressResolver. AddressResolver stores the address, broadcasts a widget update and
 * closes the screen. The OK button's caption decides which of the two requests a click sends.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import base.BaseActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.db.AppState;
import app.db.NetworkChecker;

import org.json.JSONArray;

/**
 * Per-screen state is kept in public fields that the inner tasks read and write directly, so the
 * tasks only work while this activity instance is alive.
 */
public class WidgetSettingActivity extends BaseActivity {
    public Button btnCancel;
    public Button btnOK;
    public EditText username;
    public EditText password;
    public RadioButton rbWinMap;
    public RadioButton rbOpenStreetMap;
    /**
     * Host used to build the API base URL; set from AppState.serverHost, from the stored widget or
     * account row, or by the server radio group.
     */
    public String strServer;
    public RadioGroup rgbServer;
    public String strPort;
    public Spinner spCarName;
    public TableRow trSpinner;
    public SharedPreferences prefs;
    /**
     * Serial of the device chosen in the spinner; WidgetDataTask sends it as the Serial query
     * value.
     */
    public String SelectedSerial;
    public String strLimitTime;
    public String SelectedCarName;
    public ProgressDialog progressDialog;
    /**
     * SerialList, LimitTimeList and CarList are parallel: index i in each describes the car shown
     * at spinner position i. They are recreated by every LoginCarsTask.
     */
    public ArrayList<String> SerialList;
    public ArrayList<String> LimitTimeList;
    public ArrayList<String> CarList;
    /**
     * Widget id from the launching intent's KEY_ID extra, or -1 when the extra is absent; every
     * database lookup and update is keyed on it.
     */
    public int intWidgetId;
    /**
     * BiometricPrompt delivers its callbacks on this executor, not on the main thread.
     */
    public Executor executor;
    public androidx.fragment.app.FragmentActivity activity = this;
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.PromptInfo promptInfo;

    /**
     * The executor is created before onCreate so that setupBiometric can hand it to the prompt.
     */
    public WidgetSettingActivity() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the prompt and its callback but does not show it; onCreate calls authenticate only
     * after checking for fingerprint hardware. Any exception here leaves biometricPrompt null, and
     * the later authenticate call then throws inside onCreate's own catch.
     */
    public final void setupBiometric() {
        try {
            biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Errors 12 and 11 are ignored and the screen stays open; any other error code
                    // closes this activity and the one held in Login.instance.
                    if (errorCode == 12 || errorCode == 11) {

                    } else {
                        Activity activity = Login.instance;
                        if (activity != null) {
                            activity.finishAffinity();
                        }
                        finish();
                        String ss = String.valueOf(errorCode);
                        String s2 = String.valueOf(errString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Activity activity = Login.instance;
                    if (activity != null) {
                        activity.finishAffinity();
                    }
                    finish();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                }
            });

            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("احراز هویت")
                    .setSubtitle("ورود با احراز هویت")
                    .setNegativeButtonText("انصراف")
                    .build();
        } catch (Exception e) {
            // Handle potential crashes during setup
            String es = e.getMessage();
        }

    }

    /**
     * Switching server invalidates any fetched car list: the spinner is emptied and hidden, and
     * the caption is reset so the next OK click logs in again against the new host.
     */
    private void onServerChanged(RadioGroup group, int checkedId) {
        RadioButton btn = findViewById(rgbServer.getCheckedRadioButtonId());
        try {
            // Only child indexes 0 and 1 are handled; any other index leaves strServer unchanged.
            int ItemID = rgbServer.indexOfChild(btn);
            switch (ItemID) {
                case 0:
                    strServer = AppState.serverHost(this, "203.0.113.87");

                    spCarName.setAdapter(null);
                    trSpinner.setVisibility(View.GONE);
                    btnOK.setText("دریافت اطلاعات");
                    break;
                case 1:
                    strServer = AppState.serverHost(this, "203.0.113.91");

                    spCarName.setAdapter(null);
                    trSpinner.setVisibility(View.GONE);
                    btnOK.setText("دریافت اطلاعات");
                    break;
            }

        } catch (Exception e) {
            String es = e.getMessage();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_setting);

        // Preferences supply only the port fallback; the database values read below take priority
        // when present.
        prefs = getSharedPreferences("text", 0);
        rbOpenStreetMap = findViewById(R.id.rbParsWidget);
        rbWinMap = findViewById(R.id.rbSoroushWidget);
        username = findViewById(R.id.etWidgetUserName);
        password = findViewById(R.id.etWidgetPassword);
        rgbServer = findViewById(R.id.rgbServerWidget);
        btnOK = findViewById(R.id.btnWidgetOK);
        btnCancel = findViewById(R.id.btnWidgetCancel);
        spCarName = findViewById(R.id.spWidgetCarName);
        trSpinner = findViewById(R.id.trWidgetSpinner);

        // Default host before any stored value is read; strPort falls back to AppState.serverPort
        // when the preference is missing.
        strServer = AppState.serverHost(this, "203.0.113.91");
        strPort = prefs.getString("ServerPort", AppState.serverPort);
        try {
            Intent extras = getIntent();
            intWidgetId = extras.getIntExtra("KEY_ID", -1);
        } catch (Exception e) {
            String es = e.getMessage();
            Activity activity = Login.instance;
            if (activity != null) {
                activity.finishAffinity();
            }
            finish();
        }

        // Registered before the database prefill below, so a setChecked call during prefill
        // already reaches onServerChanged.
        rgbServer.setOnCheckedChangeListener(this::onServerChanged);
        spCarName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Spinner position indexes the parallel lists directly. The adapter is built
                    // from CarList in the same order, so position 2, for example, yields
                    // SerialList.get(2). A spinner reports its first item as selected once a
                    // non-empty adapter is set, so SelectedSerial has a value before the user
                    // picks one.
                    SelectedSerial = SerialList.get(position);
                    strLimitTime = LimitTimeList.get(position);
                    SelectedCarName = (String) parent.getItemAtPosition(position);
                    String es = SelectedSerial;
                    String es2 = SelectedCarName;
                } catch (Exception e) {
                    Toast.makeText(activity, "بروز خطا" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Prefill only runs with a network connection, because each branch goes straight on to a
        // LoginCarsTask request.
        try {
            if (NetworkChecker.isConnected(this)) {

                SQLiteDatabase db = this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                Cursor cursor = db.rawQuery(
                        "SELECT UserName,Password,DefaultServer,DefaultPort FROM " + AppState.widgetCarsTable
                                + " WHERE WidgetID ='" + intWidgetId + "'"
                        , null);

                if (cursor.moveToFirst()) {
                    String storedUsername = cursor.getString(0);
                    String storedPassword = cursor.getString(1);
                    // Both stored fields must be non-empty for the widget's own row to be used;
                    // otherwise the last account login is tried instead. If no row exists for the
                    // widget id, nothing is filled.
                    if (!storedUsername.equals("") && !storedPassword.equals("")) {


                        username.setText(storedUsername);
                        password.setText(storedPassword);
                        strServer = cursor.getString(2);
                        strPort = cursor.getString(3);
                        btnOK.setEnabled(false);
                        btnOK.setBackgroundResource(R.drawable.btn_deactive);
                        btnCancel.setEnabled(false);
                        btnCancel.setClickable(false);
                        new LoginCarsTask().execute(strServer, strPort);

                    } else {
                        // The accounts table is read without a filter and only its first row is
                        // used.
                        Cursor c = db.rawQuery("SELECT LastLogginUserName,LastLogginPassword,DefaultServer,DefaultPort FROM "
                                + AppState.accountsTable, null);
                        if (c.moveToFirst()) {
                            // A last login named demo (any case) or an empty name is not reused,
                            // so the user must type credentials.
                            if (!c.getString(0).equalsIgnoreCase("demo") && !c.getString(0).equalsIgnoreCase("")) {

                                username.setText(c.getString(0));
                                password.setText(c.getString(1));
                                strServer = c.getString(2);
                                strPort = c.getString(3);
                                btnOK.setEnabled(false);
                                btnOK.setBackgroundResource(R.drawable.btn_deactive);
                                btnCancel.setEnabled(false);
                                btnCancel.setClickable(false);
                                // setChecked fires onServerChanged when the checked button
                                // changes, and that reassigns strServer through
                                // AppState.serverHost before the task on the next lines reads it.
                                if (strServer.contains("203.0.113.91"))
                                    rbOpenStreetMap.setChecked(true);
                                else
                                    rbWinMap.setChecked(true);
                                new LoginCarsTask().execute(strServer, strPort);
                            }
                        } else {
                            username.setText("");
                            password.setText("");
                        }
                        c.close();
                        cursor.close();
                        db.close();
                    }
                }
            } else {
                Toast.makeText(activity, "ارتباط با اینترنت برقرار نیست. لطفا اتصال خود با اینترنت را بررسی نمایید", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            String es = e.getMessage();
        }

        // Editing either credential resets the caption, so a changed login cannot go on to request
        // widget data with a car list fetched for the old login.
        password.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOK.setText("دریافت اطلاعات");
            }
        });
        username.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOK.setText("دریافت اطلاعات");
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    //noinspection ConstantConditions
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (NetworkChecker.isConnected(WidgetSettingActivity.this)) {


                        // The caption works as state: LoginCarsTask sets this text once cars are
                        // listed, and onServerChanged and the text watchers replace it with the
                        // fetch caption.
                        if (btnOK.getText().toString().equals("انتخاب دستگاه")) {


                            // Both buttons stay disabled until the task's onPostExecute or
                            // onCancelled turns them back on, which blocks a second concurrent
                            // request.
                            btnOK.setEnabled(false);
                            btnOK.setBackgroundResource(R.drawable.btn_deactive);
                            btnCancel.setEnabled(false);
                            btnCancel.setClickable(false);
                            new WidgetDataTask().execute();


                        } else {

                            // Minimum lengths are four characters for the user name and three for
                            // the password; for example, "abcd" with "xyz" passes, while "abc" is
                            // refused with a toast.
                            if (username.getText().toString().length() > 3 && password.getText().toString().length() > 2) {

                                btnOK.setEnabled(false);
                                btnOK.setBackgroundResource(R.drawable.btn_deactive);
                                btnCancel.setEnabled(false);
                                btnCancel.setClickable(false);

                                new LoginCarsTask().execute(strServer, strPort);

                            } else {
                                Toast.makeText(activity, "مقادیر وارد شده معتبر نمیباشد", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(activity, "اتصال با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    String ex = e.getMessage() + "";
                    Toast.makeText(activity, "خطا" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Cancel also closes the activity held in Login.instance, so the whole task stack is left,
        // not just this screen.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Activity activity = Login.instance;
                if (activity != null) {
                    activity.finishAffinity();
                }
                finish();
            }
        });

        setupBiometric();

        // FingerprintManager exists from API 23. A missing service or a null biometricPrompt
        // throws, and the empty catch then skips authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean showBiometric = false;

            try {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                showBiometric = fingerprintManager.isHardwareDetected();
                if (showBiometric) {
                    biometricPrompt.authenticate(promptInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs in and lists the account's trackers; takes the host and the port as its two parameters.
     */
    public class LoginCarsTask extends AsyncTask<String, Integer, String> {
        public boolean boolSuccess;
        public String strErrorReport = "";
        public AsyncTask<String, Integer, String> task;

        @Override
        public String doInBackground(String... Params) {
            String url = Params[0];
            String Port = Params[1];
            JSONArray jsonArray;

            try {
                AppState.apiBaseUrl = "http://" + url + ":" + Port + "/trackingapi/";
                String Operation = "LoginstrSubUser/gettrackerstosqlWithManage?UserName=";
                String parameter = URLEncoder.encode(username.getText().toString(), "UTF-8")
                        + "&Password=" + URLEncoder.encode(password.getText().toString(), "UTF-8") + "&";
                String strJson;
                strJson = AppState.httpGet(Operation + parameter, WidgetSettingActivity.this, false, 5000);
                jsonArray = new JSONArray(strJson);
                // Result and ErrorReport come only from the first array element; on any parse or
                // network exception boolSuccess stays false and strErrorReport stays empty.
                strErrorReport = jsonArray.getJSONObject(0).getString("ErrorReport");
                boolSuccess = jsonArray.getJSONObject(0).getBoolean("Result");
                if (jsonArray.length() > 0) {
                    // The literal text "null" in the first element's strTEID means the server sent
                    // no devices, and the lists stay empty.
                    if (!jsonArray.getJSONObject(0).getString("strTEID")
                            .equalsIgnoreCase("null")) {

                        // The first element's nLimitTime is copied for every car, so LimitTimeList
                        // holds one repeated value; with three cars all three lists end up with
                        // three entries.
                        String nLimitTime = jsonArray.getJSONObject(0).getString("nLimitTime");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String strCarNum = jsonArray.getJSONObject(i).getString("strCarNum");
                            String strteid = jsonArray.getJSONObject(i).getString("strTEID");

                            CarList.add(strCarNum);
                            SerialList.add(strteid);
                            LimitTimeList.add(nLimitTime);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is not read by onPostExecute, which uses the strErrorReport and
            // boolSuccess fields instead.
            return strErrorReport;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(WidgetSettingActivity.this);
            }
            task = this;
            // The lists are replaced here on the main thread before doInBackground appends to
            // them, so an earlier login's cars are dropped.
            SerialList = new ArrayList<>();
            CarList = new ArrayList<>();
            LimitTimeList = new ArrayList<>();
            progressDialog.setTitle("در حال دریافت اطلاعات...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // cancel the request if it is still running after five seconds
            new CountDownTimer((5000), (5000)) {
                public void onTick(long arg0) {


                }

                public void onFinish() {

                    // The timer is never stopped, so after a normal finish this check finds the
                    // task no longer running and does nothing. A cancel here makes AsyncTask call
                    // onCancelled instead of onPostExecute.
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {

                        task.cancel(true);
                    }
                }
            }.start();
        }

        @Override
        public void onCancelled(String result) {
            // Runs in place of onPostExecute after a timeout cancel and must re-enable the buttons
            // itself, since onPostExecute's finally block never runs.
            try {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(WidgetSettingActivity.this,
                        "مشکل در برقراری ارتباط با سرور", Toast.LENGTH_LONG)
                        .show();
                btnOK.setEnabled(true);
                btnOK.setBackgroundResource(R.drawable.btnok);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);

            } catch (Exception e) {
                Toast.makeText(WidgetSettingActivity.this,
                        "بروز خطا" + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }

        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Success with cars shows the spinner and switches the caption; success with an
                // empty list only shows a toast and keeps the fetch caption.
                if (boolSuccess) {
                    if (CarList.size() > 0) {

                        spCarName.setAdapter(null);
                        trSpinner.setVisibility(View.VISIBLE);
                        String[] items = CarList.toArray(new String[0]);
                        ArrayAdapter<String> carAdapter = new ArrayAdapter<String>(
                                WidgetSettingActivity.this, R.layout.spinner_item,
                                items);
                        carAdapter
                                .setDropDownViewResource(R.layout.spinner_dropdown_list);
                        spCarName.setAdapter(carAdapter);
                        btnOK.setText("انتخاب دستگاه");
                    } else {

                        Toast.makeText(activity, "هیچ دستگاهی در این اکانت یافت نشد", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The error text is matched by substring, checking authentication first, then
                    // "No DATA", then falling back to showing the raw report.
                    if (strErrorReport.contains("Error Athentication")) {
                        Toast.makeText(activity, "نام کاربری یا رمز عبور وارد شده در این سرور یافت نشد", Toast.LENGTH_LONG).show();
                    } else {
                        if (strErrorReport.contains("No DATA")) {
                            Toast.makeText(activity, "هیچ دستگاهی در این اکانت یافت نشد", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, "بروز خطا:" + strErrorReport, Toast.LENGTH_LONG).show();

                        }
                    }
                }
            } catch (Exception e12) {
                String ex = e12.getMessage();
                Toast.makeText(WidgetSettingActivity.this,
                        "بروز خطا" + e12.getMessage(), Toast.LENGTH_LONG)
                        .show();
            } finally {
                // Runs on every path, including exceptions, so the buttons disabled before execute
                // are always restored.
                btnOK.setEnabled(true);
                btnOK.setBackgroundResource(R.drawable.btnok);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
            }
        }
    }

    /**
     * Fetches the selected device's current data and writes it into the widget's existing database
     * row; returns "5" on success, "1" after an exception, or the server's ErrorReport text.
     */
    public class WidgetDataTask extends AsyncTask<Object, Void, String> {
        public AsyncTask<Object, Void, String> task;
        public String latString;
        public String lngString;
        /**
         * Set to 1 whenever this task cancels itself, whether from the timer or from
         * doInBackground.
         */
        public int errorState = 0;


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Same timeout pattern as LoginCarsTask: five seconds after start, a still-running
            // task is cancelled so onCancelled runs.
            task = this;
            // cancel the request if it is still running after five seconds
            new CountDownTimer((5000), (5000)) {
                public void onTick(long arg0) {


                }

                public void onFinish() {

                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(true);
                        errorState = 1;
                    }
                }
            }.start();

        }

        @Override
        public String doInBackground(Object... params) {
            String responseCode = "";

            try {
                // Rebuilt from the current strServer and strPort, so a server change after login
                // is reflected in the shared base URL.
                AppState.apiBaseUrl = "http://" + strServer + ":" + strPort + "/trackingapi/";
                String operation = "Select/GetWidgetData?UserName=" + username.getText().toString()
                        + "&Password=" + URLEncoder.encode(password.getText().toString(), "UTF-8")
                        + "&&Serial=" + SelectedSerial
                        + "&";
                String strJson = AppState.httpGet(operation, WidgetSettingActivity.this, false, 3000);
                JSONArray jsonArray = new JSONArray(strJson);

                // Result is read as a string and parsed, so any value other than "true"
                // (case-insensitive) takes the error branch.
                if (Boolean.parseBoolean(jsonArray.getJSONObject(0).getString("Result"))) {


                    String strTeid = jsonArray.getJSONObject(0).getString("strTEID");
                    String strspeed = jsonArray.getJSONObject(0).getString("nSpeed");
                    latString = jsonArray.getJSONObject(0).getString("dbLat");
                    lngString = jsonArray.getJSONObject(0).getString("dbLon");
                    String strAlarmState = jsonArray.getJSONObject(0).getString("nAlarmState");
                    String nTime = jsonArray.getJSONObject(0).getString("nTime");
                    // "5" is the success marker that onPostExecute checks before starting address
                    // lookup.
                    responseCode = "5";
                    SQLiteDatabase db = WidgetSettingActivity.this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                    Cursor cursor = db.rawQuery("SELECT Serial  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + intWidgetId + "'", null);
                    // The row is updated only when one already exists for intWidgetId; no row is
                    // inserted here. The widget's stored credentials, server and port are
                    // overwritten with the ones just used.
                    if (cursor.moveToFirst()) {
                        db.execSQL("UPDATE " + AppState.widgetCarsTable + " set Date = ? ,Speed = ?, UserName = ?, Password = ?, ndbLat = ?, ndbLon = ?, CarName = ? " +
                                        ", DefaultServer = ?, DefaultPort = ?, CarName = ?, nAlarmState = ?, Serial = ?  WHERE WidgetID = ?",
                                new Object[]{nTime, strspeed, username.getText().toString(), password.getText().toString(),
                                        latString, lngString, String.valueOf(SelectedCarName), String.valueOf(strServer),
                                        String.valueOf(strPort), String.valueOf(SelectedCarName), strAlarmState, strTeid,
                                        String.valueOf(intWidgetId)});
                        cursor.close();
                        db.close();
                    }

                } else {

                    // This server text is passed on unchanged to onPostExecute, which matches
                    // known messages by exact equality.
                    responseCode = jsonArray.getJSONObject(0).getString("ErrorReport");
                }

            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {

                String ex = e.getMessage() + "";
                responseCode = "1";
                // Cancelling from inside doInBackground makes AsyncTask deliver this return value
                // to onCancelled rather than onPostExecute.
                task.cancel(true);
                errorState = 1;
            } catch (RuntimeException e) {

                String ex = e.getMessage() + "";
                responseCode = "1";
                task.cancel(true);
                errorState = 1;
            } catch (Exception e3) {

                String ex = e3.getMessage() + "";
                responseCode = "1";
                task.cancel(true);
                errorState = 1;
            }
            return responseCode;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // Exact string comparison: "5" continues to the address step and each known server
                // message gets its own toast.
                if (result.equals("5")) {

                    // The activity and the coordinate strings are handed over as the three
                    // parameters that AddressResolver.doInBackground reads by position.
                    new AddressResolver().execute(WidgetSettingActivity.this, latString, lngString);

                } else {

                    if (result.equals("Serial is not valid")) {
                        Toast.makeText(WidgetSettingActivity.this, "دستگاه انتخاب شده در لیست مجاز نمیباشد", Toast.LENGTH_LONG).show();
                    } else {
                        if (result.equals("Car is Not exist")) {
                            Toast.makeText(WidgetSettingActivity.this, "دستگاه مورد نظر در  لیست وجود ندارد", Toast.LENGTH_LONG).show();
                        } else {
                            if (result.equals("Car is Expired")) {
                                Toast.makeText(WidgetSettingActivity.this, "دستگاه انتخاب شده منقضی شذه و قابل رهگیری نیست", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(WidgetSettingActivity.this, result, Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                }

            } catch (Exception ex2) {
                String ext = ex2.getMessage() + "";
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                    errorState = 1;
                }
            } finally {

                // Buttons are re-enabled even while AddressResolver is still running after a
                // success.
                btnOK.setEnabled(true);
                btnOK.setBackgroundResource(R.drawable.btnok);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
            }
        }

        @Override
        public void onCancelled(String result) {
            try {


                // A null result or "10" suppresses the retry toast; a timeout cancel usually
                // arrives with the empty default, so the toast is shown.
                if (result != null && !result.equals("10")) {
                    Toast.makeText(activity, "مجدد امتحان کنید", Toast.LENGTH_LONG).show();
                    String ex = errorState + "";

                }
            } catch (Exception exption) {
                exption.printStackTrace();
            } finally {

                btnOK.setEnabled(true);
                btnOK.setBackgroundResource(R.drawable.btnok);
                btnCancel.setEnabled(true);
                btnCancel.setClickable(true);
            }
        }
    }

    /**
     * Turns the saved coordinates into an address, stores it on the widget's row, and then
     * refreshes every instance of Widgetprovider.
     */
    public class AddressResolver extends AsyncTask<Object, Void, String> {

        public AsyncTask<Object, Void, String> task;
        public Context context;
        public String strAddress = "";
        public Boolean boolAnotherAddressError = false;
        public Boolean boolActive = true;

        @Override
        public String doInBackground(Object... params) {

            // Parameters are positional: the context first, then latitude and longitude as
            // strings.
            context = (Context) params[0];
            double latitude = Double.parseDouble((String) params[1]);
            double longitude = Double.parseDouble((String) params[2]);

            try {

                // Any failure in the lookup is swallowed and leaves strAddress empty, which
                // onPostExecute then stores as "Error".
                strAddress = app.db.AddressResolver.getAddressLine(app.db.AddressResolver.getAddresses(latitude, longitude));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException e) {
                String ex = "IllegalArgumentException>>E_ " + e.getMessage() + "";

            } catch (RuntimeException e) {
                String ex = "RuntimeExceptionAnotherAddress>>E_ " + e.getMessage() + "";

            } catch (Exception e) {
                String ex = "E_AnotherAddress>>E_ " + e.getMessage() + "";
            }
            return strAddress;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Fires once after 111199 ms; cancel(false) does not interrupt the lookup, it only
            // makes AsyncTask call onCancelled when the lookup returns.
            task = this;
            // stop waiting for the address after the timeout
            new CountDownTimer((111199), (111199)) {
                public void onTick(long arg0) {


                }

                public void onFinish() {
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(false);
                    }

                }
            }.start();

        }

        @Override
        public void onCancelled(String string) {
            // After a timeout the widgets are still told to refresh from the row written by
            // WidgetDataTask, but no address is stored and the screen stays open.
            Intent intent = new Intent(context, Widgetprovider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, Widgetprovider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty address means the lookup failed or found nothing; "Error" is stored so
                // the row never keeps an empty address from this path.
                if (result.equals("")) {
                    result = "Error";
                }
                Intent intent = new Intent(context, Widgetprovider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                SQLiteDatabase db = WidgetSettingActivity.this.openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                // As in WidgetDataTask, the address is written only when the widget's row already
                // exists.
                Cursor cursor = db.rawQuery("SELECT Serial  FROM " + AppState.widgetCarsTable + " WHERE WidgetID='" + intWidgetId + "'", null);
                if (cursor.moveToFirst()) {
                    db.execSQL("UPDATE " + AppState.widgetCarsTable + " set Address = ? WHERE WidgetID = ?",
                            new Object[]{result, String.valueOf(intWidgetId)});

                }
                cursor.close();
                db.close();
                // The widget id is left in AppState.menuIndex before the broadcast is sent.
                AppState.menuIndex = intWidgetId;
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // The update is sent for every Widgetprovider instance, not only intWidgetId, so
                // all of them reread their rows.
                int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, Widgetprovider.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);

                // Closing the activity held in Login.instance along with this one ends the
                // configuration flow once the widget has been written.
                Activity activity = Login.instance;
                if (activity != null) {
                    activity.finishAffinity();
                }
                finish();
            } catch (Exception exr) {
                String ex = "E_AnotherSelect>>E_ " + exr.getMessage() + "";
            }
        }
    }
}
