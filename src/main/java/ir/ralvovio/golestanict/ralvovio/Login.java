/*
 * Signs the user in one of two ways from the typed name, password and server choice. With a
 * network, LoginTask calls the tracking API in the background, stores or updates every car in the
 * answer and copies account values into static AppState fields. Then, on the main thread, it saves
 * the account and calls signedIn. Without a network, the accounts table is checked and signedIn
 * gets no serials. At start, a fingerprint prompt, when offered, fills the form and runs the same
 * login.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.db.AppState;
import app.db.DatabaseHelper;
import app.db.NetworkChecker;
import base.BaseActivity;

/**
 * The launcher. Signs the user in on the chosen tracking server, stores the account's cars and
 * fills the state that the other screens read; with no network it signs in from the accounts table.
 * With fingerprint login on, a good fingerprint signs in as the account chosen in Settings.
 */
public class Login extends BaseActivity {
    /** The answer's keys of a car, in the order of DatabaseHelper.insertCar's columns. */
    public static final String[] CAR_KEYS = {"strTEID", "strCarNum", "strTESim", "nTEType", "strOwnerName", "strOwnerTel",
            "strOwnerAddress", "strRemark", "nTime", "dbLon", "dbLat", "nSpeed", "nMileage", "nCarState", "nDirection", "nTEState",
            "nAlarmState", "nFuel", "nTemp", "nLimitTime", "IsValid303Serial"};
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * earlier screen's destroy doesn't clear a later one.
     */
    public static Activity instance;
    public EditText userNameEdit;
    public EditText passwordEdit;
    public RadioGroup serverGroup;
    public Button loginButton;
    public TextView signUpLink;
    public SharedPreferences prefs;
    public ProgressDialog progressDialog;
    public AppState appState = new AppState();
    public String server;
    public String port;
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.PromptInfo promptInfo;
    /**
     * Filled in onCreate from the preferences and the accounts table, and read by the prompt's
     * success callback.
     */
    public String fingerPrintUserName, fingerPrintPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;
        prefs = getSharedPreferences("text", MODE_PRIVATE);
        userNameEdit = findViewById(R.id.etLoginUserName);
        passwordEdit = findViewById(R.id.etLoginPassword);
        serverGroup = findViewById(R.id.rgbServerLogin);
        loginButton = findViewById(R.id.btnLoginOK);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        signUpLink = findViewById(R.id.tvLoginSignUp);
        signUpLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Login.this, Register.class));
            }
        });
        setupBiometric();
        try {
            // Without a saved fingerprint user, the name last given to AppState.setCarSearchFilter
            // is tried; signedIn sets that name to the signed-in user.
            fingerPrintUserName = prefs.getString("FingerPrintUserName", AppState.getCarSearchFilter());
            SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT PasswordFingerPrint FROM "
                    + AppState.accountsTable + " WHERE UserName = ?", new String[]{fingerPrintUserName});
            // The prompt opens only when the account has a row, fingerprint sign-in is on (default
            // true), the system is Android 6.0 or later and a sensor is present. The short-circuit
            // order keeps FingerprintManager untouched on older systems.
            if (cursor.moveToFirst() && prefs.getBoolean("FingerPrintLogin", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ((FingerprintManager) getSystemService(FINGERPRINT_SERVICE)).isHardwareDetected()) {
                fingerPrintPassword = cursor.getString(0);
                biometricPrompt.authenticate(promptInfo);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
        }
    }

    /** The prompt as WidgetSettingActivity sets it up; on error or cancel the form stays for a typed sign-in. */
    public final void setupBiometric() {
        biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The stored name and password go into the fields, so login() validates and routes
                // them like typed input.
                userNameEdit.setText(fingerPrintUserName);
                passwordEdit.setText(fingerPrintPassword);
                login();
            }
        });
        // The androidx builder requires negative button text when device credentials aren't
        // allowed, so the cancel label is needed.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("احراز هویت")
                .setSubtitle("ورود با احراز هویت")
                .setNegativeButtonText("انصراف")
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }

    public void login() {
        // Only the user name is trimmed; spaces in a password are kept.
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (userName.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "نام کاربری و رمز عبور را وارد نمایید", Toast.LENGTH_LONG).show();
            return;
        }
        // The checked button's position picks the host. Position 1 gives one fixed address;
        // position 0 or no choice (-1) gives the other. AppState.serverHost then receives the
        // context and that address.
        int index = serverGroup.indexOfChild(findViewById(serverGroup.getCheckedRadioButtonId()));
        server = AppState.serverHost(this, index == 1 ? "203.0.113.198" : "203.0.113.14");
        // A port saved under "ServerPort" takes precedence over AppState.serverPort.
        port = prefs.getString("ServerPort", AppState.serverPort);
        if (NetworkChecker.isConnected(this)) {
            new LoginTask().execute(userName, password);
        } else if (new DatabaseHelper(this).checkUserLogin(userName, password)) {
            // Marks an offline session: DisplayAlert then reads the car table, and signedIn opens
            // OfflineMapMain.
            appState.setReportEnabled(true);
            // No serials are known offline, so "LastSerials" keeps its earlier value.
            signedIn(userName, password, new ArrayList<String>());
        } else {
            Toast.makeText(this, "نام کاربری یا رمز عبور اشتباه است", Toast.LENGTH_LONG).show();
        }
    }

    /** Writes the prefs and the state of the signed-in user. */
    public void signedIn(String userName, String password, ArrayList<String> serials) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserName", userName);
        editor.putString("Password", password);
        editor.putInt("LogginCount", prefs.getInt("LogginCount", 0) + 1);
        if (serials.size() > 0)
            editor.putString("LastSerials", String.join(",", serials));
        editor.apply();
        if (prefs.getBoolean("FingerPrintLogin", true))
            new DatabaseHelper(this).updateFingerPrintPassword(userName, password);
        appState.setCarSearchFilter(userName);
        appState.setLastCommandReply(appState.formatTimestamp(System.currentTimeMillis() / 1000));
        Toast.makeText(this, "ورود با موفقیت انجام شد", Toast.LENGTH_LONG).show();
        // The main map: Google's unless offline or the "DefaultMap" setting names another map.
        boolean google = !AppState.getReportEnabled() && prefs.getString("DefaultMap", "Google").equalsIgnoreCase("google");
        startActivity(new Intent(this, google ? MapsActivity.class : OfflineMapMain.class));
    }

    public class LoginTask extends AsyncTask<String, Integer, String> {
        public boolean success;
        public String errorReport = "";
        public String userName, password, userTel = "";
        public ArrayList<String> serials = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disabling the button keeps a second task from starting while this one runs;
            // onPostExecute enables it again either way.
            loginButton.setEnabled(false);
            if (progressDialog == null)
                progressDialog = new ProgressDialog(Login.this);
            progressDialog.setTitle("در حال ورود...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            userName = params[0];
            password = params[1];
            try {
                // The base URL is set before the request, whose path below is relative to it.
                AppState.apiBaseUrl = "http://" + server + ":" + port + "/iranavlapi/";
                // Both values are URL-encoded, so a password like "a&b" is sent as "a%26b" rather
                // than splitting the query.
                String strJson = AppState.httpGet("LoginstrSubUser/gettrackerstosqlWithManage?UserName="
                        + URLEncoder.encode(userName, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&", Login.this, false, 5000);
                JSONArray jsonArray = new JSONArray(strJson);
                // The first element carries the account's Result, ErrorReport and the account
                // values read below. A false Result returns the server's message unchanged.
                JSONObject account = jsonArray.getJSONObject(0);
                errorReport = account.getString("ErrorReport");
                success = account.getBoolean("Result");
                if (!success)
                    return errorReport;
                DatabaseHelper helper = new DatabaseHelper(Login.this);
                // Every element, including the first, is treated as a car row; an element whose
                // strTEID is the text "null" holds no car and is skipped.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject car = jsonArray.getJSONObject(i);
                    String serial = car.getString("strTEID");
                    if (serial.equalsIgnoreCase("null"))
                        continue;
                    String[] v = new String[CAR_KEYS.length];
                    for (int k = 0; k < CAR_KEYS.length; k++)
                        v[k] = car.getString(CAR_KEYS[k]);
                    int isActive = car.getInt("nIsActive");
                    // Known serials are updated and new ones inserted, both with the user name and
                    // server. A missing key throws and ends the whole task as a connection error,
                    // while cars stored before it stay in the table.
                    if (helper.checkSerialExists(serial))
                        helper.updateCar(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15],
                                v[16], userName, server, v[17], v[18], v[19], isActive, v[20], userName);
                    else
                        helper.insertCar(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15],
                                v[16], userName, server, v[17], v[18], v[19], isActive, v[20], userName);
                    helper.updateCarField(server, serial, "DefaultServer");
                    serials.add(serial);
                }
                userTel = account.getString("strUserTel");
                AppState.retryCount = account.getInt("nYearCardPrice");
                AppState.pollCount = account.getInt("nMonthCardPrice");
                AppState.queueSize = account.getInt("nRenewPrice");
                AppState.sessionCount = account.getInt("nAccountPrice");
                AppState.satelliteCount = account.getInt("nTax");
                AppState.gpsCount = account.getInt("nTaxPars");
                // Takes the nTaxPars value when the server string contains the address the second
                // radio button selects, else the nTax value.
                AppState.eventCount = server.contains("203.0.113.198") ? AppState.gpsCount : AppState.satelliteCount;
                AppState.lastOdometer = account.getString("strAgents");
                AppState.timeZoneOffset = account.getString("YearRemainCard");
                AppState.lastStatus = account.getString("MonthRemainCard");
                AppState.lastDistance = account.getString("nlimitCars");
                AppState.lastVoltage = account.getString("nLimitSubUsers");
                AppState.userPassword = account.getString("PaymentEnabled");
                AppState.lastCommand = account.getString("RenewEnabled");
                appState.setStartTime(account.getLong("nUserExpireTime"));
                appState.setMaxRetries(account.getInt("nRecharge"));
                // The server and port become app-wide only after the whole answer was read.
                appState.setServerIp(server);
                AppState.serverPort = port;
            } catch (Exception e) {
                // Every exception, whether from the network, the JSON or the database, ends up as
                // the same connection message.
                success = false;
                errorReport = "مشکل در برقراری ارتباط با سرور";
            }
            return errorReport;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            loginButton.setEnabled(true);
            if (!success) {
                Toast.makeText(Login.this, "بروز خطا: " + errorReport, Toast.LENGTH_LONG).show();
                return;
            }
            DatabaseHelper helper = new DatabaseHelper(Login.this);
            // The account is saved with its phone number, which also goes to
            // appState.setDoorLockState, and its server and port are stored per user.
            helper.saveUser(userName, password, userTel, true);
            appState.setDoorLockState(userTel);
            helper.updateUserField(userName, "DefaultServer", server);
            helper.updateUserField(userName, "DefaultPort", port);
            // The key is written as spelled, so readers must use the same spelling.
            prefs.edit().putString("DefulatDefaultServer", server).apply();
            appState.setReportEnabled(false);
            signedIn(userName, password, serials);
        }
    }
}
