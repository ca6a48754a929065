/*
 * Registers a GPS tracker, and optionally a new sub-account, on the tracking server from one form.
 * onCreate decides the mode from the "From" intent extra. In any mode other than "Login" it first
 * loads the caller's existing users through UserListTask into a spinner, with a search box that
 * can switch to it. validateAndRegister checks the fields and shares its parsed values with
 * RegisterTask through activity fields; RegisterTask sends them over HTTP and, on success, may
 * text a setup command to the tracker and the account details to the owner. The fields api,
 * finishing and AppState's static flags carry state between the tasks, dialogs and lifecycle
 * callbacks.
 */
package ir.ralvovio.golestanict.ralvovio;

import androidx.core.content.PermissionChecker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.db.AppState;
import app.db.FontApplier;

import org.json.JSONArray;

/**
 * Activity behind the registration form; most state lives in public fields so the inner AsyncTasks
 * and listeners can read and write it directly.
 */
public class Register extends Activity {

    public EditText userNameView;
    public EditText passwordView;
    public EditText carNameView;
    public EditText mobileView;
    public EditText ownerMobileView;
    public EditText serialView;
    public Animation fadeOutAnim,fadeInAnim;

    public Button okButton;

    public String serial,mode;
    public ImageView searchIcon;
    /**
     * Static handle to the last created instance, set in onCreate.
     */
    public static Activity currentActivity;
    public AutoCompleteTextView userAutoComplete;
    public Spinner userSpinner;
    /**
     * True while the autocomplete search box is shown in place of the user spinner;
     * toggleSearchMode and the autocomplete text watcher flip it.
     */
    public Boolean searchOpen = false;
    // Server selection buttons
    public RadioButton parsRadio,soroushRadio;
    public RadioGroup serverGroup;
    /**
     * selectedUser holds either an existing user name or the sentinel "NEWAVLREGISTERED", which
     * every branch treats as "create a new user". The sentinel is also sent to the server as a
     * query parameter.
     */
    public String savedUserName,selectedUser="NEWAVLREGISTERED";
    /**
     * Slot 0 is always the "new user" placeholder text, so spinner position 0 means "new user" and
     * indexOfUser's fallback of 0 lands on it.
     */
    public String [] userList;
    /**
     * Both fields are opened on the same preferences file "text" in onCreate, so they read the
     * same store.
     */
    public SharedPreferences credentialPrefs,userPrefs;
    public ProgressDialog progressDialog;
    /**
     * serverIp starts empty and is filled in onCreate or by the server radio buttons; RegisterTask
     * and UserListTask build the API base URL from it and serverPort.
     */
    public String serverIp="",serverPort;
    /**
     * Defaults of "0" are overwritten with the trimmed field text by validateAndRegister before
     * any task reads them.
     */
    public String mobile="0", ownerMobile="0";
    /**
     * generatedPassword is the password actually sent to the server: the typed one, or a random
     * four-digit code when the field is empty.
     */
    public String userName,carName,userPassword,generatedPassword;
    public AppState api=new AppState();
    /**
     * SecureRandom for the generated password; RegisterTask uses its own plain Random for other
     * numbers.
     */
    public Random random=new SecureRandom();
    /**
     * Set before leaving the screen on purpose (OK, cancel, back, payment) so onStop does not
     * start the inactivity timer; onResume clears it again.
     */
    public Boolean finishing=false;
    /**
     * Kept across recreation through onSaveInstanceState, so a restored activity inflates the same
     * layout.
     */
    public int layoutId = R.layout.activity_register;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the layout chosen before a configuration change; the default applies on a
            // first launch.
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_register);
        }
        setContentView(layoutId);
        FontApplier fa=new FontApplier(getAssets(),this);
        ViewGroup content=(ViewGroup)((ViewGroup)findViewById(android.R.id.content));
        // Applies the asset font to every view under the content root, so it must run after
        // setContentView.
        fa.overrideDefaultFont(content);
        // Set on outside finish false
        setFinishOnTouchOutside(false);
        AnalyticsApplication application = new AnalyticsApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Activity~Register");
        // Sends a screen-view hit for this screen; a second event hit follows inside the try
        // below.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        currentActivity=this;
        try{
            //GA Code
            t.send(new HitBuilders.EventBuilder().setCategory("RegisterClass").setAction("Register").build());

            // A missing "From" extra means the login flow; any other value selects the logged-in
            // flow, which lists existing users.
            if(getIntent().getStringExtra("From")==null)
                mode="Login";
            else
                mode=getIntent().getStringExtra("From");
        }catch (Exception ex)
        {
            ex.getMessage();
            // Any failure here leaves mode null, and the mode.equals call after it would then
            // throw.
            Toast.makeText(Register.this, "خطا در 10", Toast.LENGTH_SHORT).show();
        }
        fadeOutAnim= AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_out);
        fadeInAnim= AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
        TableRow adminlReg=findViewById(R.id.trRegAdminUserName);
        TableRow userReg=findViewById(R.id.trRegUserName);
        TableRow passReg=findViewById(R.id.trRegUserPass);
        TableRow carNameReg=findViewById(R.id.trRegCarName);
        TableRow userSpinnerReg=findViewById(R.id.trSpRegister);
        userNameView=findViewById(R.id.etRegUserName);
        passwordView=findViewById(R.id.etRegUserPass);
        carNameView=findViewById(R.id.etRegCarName);
        serialView=findViewById(R.id.etRegSerial);
        mobileView=findViewById(R.id.etMobileTrackerNumber);
        ownerMobileView=findViewById(R.id.etOwnerMobile);

        okButton=findViewById(R.id.btnRegisterOK);
        Button cancellButton=findViewById(R.id.btnRegisterCancell);
        searchIcon=findViewById(R.id.ivSerachRegister);
        soroushRadio=findViewById(R.id.rbSoroushReg);
        parsRadio=findViewById(R.id.rbParsReg);
        serverGroup=findViewById(R.id.rgbServerReg);


        userSpinner = findViewById(R.id.spRegisterExistUsers);
        userAutoComplete=findViewById(R.id.auRegisterExistUsers);
        credentialPrefs=getSharedPreferences("text",MODE_PRIVATE);
        // Same file as credentialPrefs; the user name and password read later come from this one
        // store.
        userPrefs=getSharedPreferences("text",MODE_PRIVATE);


        // Resolves the default server host through AppState; the radio buttons can replace it
        // later in onServerChanged.
        serverIp = AppState.serverHost(this, AppState.getServerIp());
        serverPort=credentialPrefs.getString("ServerPort", AppState.serverPort);
        // Logged-in flow: the server choice is hidden because the account's server is already
        // fixed, and the user list is fetched before the form is usable.
        if (!mode.equals("Login")){
            savedUserName = userPrefs.getString("UserName", "demo");
            serverGroup.setVisibility(View.GONE);
            // eventCount defaults to satelliteCount and switches to gpsCount only when the
            // resolved host contains one particular address fragment, mirroring the first radio
            // choice in onServerChanged.
            AppState.eventCount=AppState.satelliteCount;
            if(serverIp.contains("203.0.113.1"))
                AppState.eventCount=AppState.gpsCount;

            // Runs the user fetch; its onPostExecute swaps in the real user list and re-enables
            // OK.
            new UserListTask().execute();

        }
        else {
            // Login flow: no admin or existing-user rows, a one-item list holding only the
            // placeholder, and the server choice is visible.
            AppState.eventCount=AppState.satelliteCount;
            adminlReg.setVisibility(View.GONE);
            userSpinnerReg.setVisibility(View.GONE);
            userList=new String[1];
            userList[0]="ثبت کاربر جدید";
            // fill the spinner
            ArrayAdapter<String> spinnerApapter=new ArrayAdapter<String>(this,R.layout.spinner_item,userList);
            spinnerApapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
            ArrayAdapter<String> aComplete=new ArrayAdapter<String>(this,R.layout.spinner_item,userList);
            aComplete.setDropDownViewResource(R.layout.spinner_dropdown_list);
            userAutoComplete.setAdapter(aComplete);
            userSpinner.setAdapter(spinnerApapter);
            selectedUser="NEWAVLREGISTERED";
            // OK is enabled at once here; in the other flow UserListTask enables it after the
            // fetch.
            okButton.setEnabled(true);
            okButton.setBackgroundResource(R.drawable.btnok);
            serverGroup.setVisibility(View.VISIBLE);
        }
        // A listener for server radio selection
        serverGroup.setOnCheckedChangeListener((radioGroup, id) -> onServerChanged(radioGroup, id));
        // Listener for user spinner
        @SuppressWarnings("unchecked")
        AdapterView.OnItemSelectedListener spinnerListener=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,int paramInt, long paramLong) {
                try{
                    if (adapterView.getSelectedItemPosition()==0)
                    {
                        userReg.setVisibility(View.VISIBLE);
                        passReg.setVisibility(View.VISIBLE);
                        selectedUser="NEWAVLREGISTERED";

                    }
                    else
                    {
                        userReg.setVisibility(View.GONE);
                        passReg.setVisibility(View.GONE);
                        selectedUser=adapterView.getSelectedItem().toString();

                    }
                }
                catch (Exception ex)
                {
                    ex.getMessage();
                    Toast.makeText(Register.this, "بروز خطا در سامانه"+ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };
        userSpinner.setOnItemSelectedListener(spinnerListener);

        // AutoComplete Text Listener
        userAutoComplete.setOnClickListener(view -> showSearchDropDown(view));
        // Move the cursor to the end when the focus changes
        userAutoComplete.setOnFocusChangeListener((view, b) -> onSearchFocusChanged(view, b));
        // Show the drop down again when the text is cleared and switch to a typed user
        userAutoComplete.addTextChangedListener(new TextWatcher() {
            // When the search box is emptied, the suggestion list is shown again after 300 ms so
            // the user sees every name without typing.
            public void afterTextChanged(Editable p1) {
                if(userAutoComplete.getText().length()==0) {
                    userAutoComplete.postDelayed(
                            (Runnable) () -> showDropdown(), 300);
                }
            }
            private void showDropdown(){
                userAutoComplete.showDropDown();
            }

            public    void beforeTextChanged(CharSequence p1, int p2, int offset, int count) {
            }

            @SuppressWarnings("unchecked")
            public    void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
                try{
                    p1=p1.toString().replace("\u064a","\u06cc");
                    if(isUserInList(Register.this,p1.toString())){
                        userAutoComplete.setAnimation(fadeOutAnim);
                        userAutoComplete.setVisibility(View.GONE);
                        userSpinner.setAnimation(fadeInAnim);
                        userSpinner.setVisibility(View.VISIBLE);
                        searchIcon.setAnimation(fadeInAnim);
                        searchIcon.setBackgroundResource(R.mipmap.search);
                        searchOpen=false;
                        // indexOfUser returns 0 when the name is missing; the preceding
                        // containsUser check makes that case unreachable here.
                        userSpinner.setSelection(indexOfUser(p1.toString()));
                        selectedUser=p1.toString();
                    }

                }catch (Exception ex)
                {
                    ex.getMessage();
                    Toast.makeText(Register.this, "خطا در 11", Toast.LENGTH_SHORT).show();
                }
            }
        });
        serialView.addTextChangedListener(new TextWatcher() {
            public    void afterTextChanged(Editable p1) {
            }
            // validateAndRegister copies the serial into an empty user-name or car-name field.
            // Before the serial changes, any field still equal to the old serial text is cleared
            // so a stale auto-filled value is not submitted with the new serial.
            public    void beforeTextChanged(CharSequence p1, int p2, int offset, int count) {
                if(userNameView.getText().toString().equalsIgnoreCase(p1.toString()))
                    userNameView.setText("");
                if(carNameView.getText().toString().equalsIgnoreCase(p1.toString()))
                    carNameView.setText("");
            }
            public    void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
            }
        });
        // Search icon listener
        searchIcon.setOnClickListener(view -> toggleSearchMode(view));
        cancellButton.setOnClickListener(view -> onCancelClicked(view));
        // OK runs validation first; RegisterTask starts only when every required check passes.
        okButton.setOnClickListener(view -> validateAndRegister(view));
    }
    // Searches for a specific string in user array
    public final boolean containsUser(String currentUser){
        try{

            for(String user:userList){
                if(user.equalsIgnoreCase(currentUser)){
                    return true;
                }
            }
        }catch(Exception e){
            e.getMessage();
            Toast.makeText(Register.this, "خطا در 9", Toast.LENGTH_SHORT).show();

        }

        return false;
    }

    /**
     * Reads every field, marks each invalid one with an inline error, and collects one boolean per
     * rule. The rules for mobile numbers depend on mode, and an existing user skips the name and
     * password checks. All errors are shown together; nothing is sent unless the combination for
     * the current mode is all true.
     */
    private void validateAndRegister(View view) {
        try {

            // Set before validation, so onStop does not start the inactivity timer while the
            // keyboard or the progress dialog covers the screen.
            api.setAlertShowing(true);
            finishing = true;

            serial = serialView.getText().toString().trim();
            mobile = mobileView.getText().toString().trim();
            ownerMobile = ownerMobileView.getText().toString().trim();
            userPassword = passwordView.getText().toString().trim();
            carName = carNameView.getText().toString().trim();
            userName = userNameView.getText().toString().trim();
            boolean correctInfo = false;
            // The serial must be at least 6 characters, and detectDeviceModel must recognise it;
            // its first element is "ErrorModel" for an unknown model.
            if (serial.length() < 6 || api.detectDeviceModel("12546", serial)[0].equals("ErrorModel")) {
                serialView.setError("این ردیاب توسط سرور ما پشتیبانی نمی شود.");
            } else
                correctInfo = true;
            boolean correctMobile = false;
            // Login flow: the tracker number is mandatory and must be exactly 11 characters
            // beginning "09". Example: "0912123" (7 chars, starts 09) gets the length message,
            // "9121234567" (10 chars) gets the prefix message, and "" or "0" also gets the length
            // message.
            if (mode.equalsIgnoreCase("login")) {

                if (mobile.length() > 1 && mobile.length() < 11) {
                    if (mobile.startsWith("09"))
                        mobileView.setError("شماره موبایل ردیاب باید 11 رقم باشد. مثال: 09121234567");
                    else
                        mobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");
                } else if (mobile.length() == 0 || mobile.length() == 1)
                    mobileView.setError("شماره موبایل ردیاب باید 11 رقم باشد. مثال: 09121234567");
                else if (mobile.length() == 11 && mobile.substring(0, 2).equalsIgnoreCase("09"))
                    correctMobile = true;
                else
                    mobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");

            } else {

                // Logged-in flow: same rules, except an empty number is accepted and later sent as
                // a placeholder by RegisterTask. A single character still falls into the final
                // else and gets the prefix message.
                if (mobile.length() > 1 && mobile.length() < 11) {
                    if (mobile.startsWith("09"))
                        mobileView.setError("شماره موبایل ردیاب باید 11 رقم باشد. مثال: 09121234567");
                    else
                        mobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");
                } else if ((mobile.length() == 11 && mobile.substring(0, 2).equalsIgnoreCase("09")) || mobile.length() == 0)
                    correctMobile = true;
                else
                    mobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");
            }

            boolean correctOwnerMobile = false;
            // Owner number uses the same rules as the tracker number: mandatory in the login flow,
            // optional in the logged-in flow.
            if (mode.equalsIgnoreCase("login")) {

                if (ownerMobile.length() > 1 && ownerMobile.length() < 11) {
                    if (ownerMobile.startsWith("09"))
                        ownerMobileView.setError("شماره موبایل مالک باید 11 رقم باشد. مثال: 09121234567");
                    else
                        ownerMobileView.setError("شماره موبایل مالک باید با 09  شروع شود. مثال: 09121234567");
                } else if (ownerMobile.length() == 0 || ownerMobile.length() == 1)
                    ownerMobileView.setError("شماره موبایل مالک باید 11 رقم باشد. مثال: 09121234567");
                else if (ownerMobile.length() == 11 && ownerMobile.substring(0, 2).equalsIgnoreCase("09"))
                    correctOwnerMobile = true;
                else
                    ownerMobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");

            } else {

                if (ownerMobile.length() > 1 && ownerMobile.length() < 11) {
                    if (ownerMobile.startsWith("09"))
                        ownerMobileView.setError("شماره موبایل مالک باید 11 رقم باشد. مثال: 09121234567");
                    else
                        ownerMobileView.setError("شماره موبایل مالک باید با 09  شروع شود. مثال: 09121234567");
                } else if ((ownerMobile.length() == 11 && ownerMobile.substring(0, 2).equalsIgnoreCase("09")) || ownerMobile.length() == 0)
                    correctOwnerMobile = true;
                else
                    ownerMobileView.setError("شماره موبایل ردیاب باید با 09  شروع شود. مثال: 09121234567");
            }
            boolean correctUser = false;
            // An empty user name is allowed because RegisterTask falls back to the serial;
            // otherwise at least 4 characters are required.
            if (userName.length() == 0)
                correctUser = true;
            else if (userName.length() < 4) {
                userNameView.setError("نام کاربری باید 4 یا بیش از 4 حرف تشکیل شده باشد");
            } else
                correctUser = true;

            boolean correctPassword = false;
            // An empty password is allowed; a random code replaces it below.
            if (userPassword.length() == 0)
                correctPassword = true;
            else if (userPassword.length() < 4) {

                passwordView.setError("رمز وارد شده برای کاربر باید بیش از 4 رقم باشد");
            } else
                correctPassword = true;

            boolean correctCarName = false;
            // Car name is valid when empty (the serial is used) or at least 4 characters long;
            // lengths 1 to 3 get an error.
            if (carName.length() == 0 || carName.length() > 3)
                correctCarName = true;
            if (carName.length() != 0 && carName.length() < 4) {

                carNameView.setError("نام وارد شده برای ردیاب باید بیش از 4 رقم باشد");
            }

            // nextInt(8999) yields 0..8998, so code is a four-digit number from 1000 to 9998.
            int code = random.nextInt(8999) + 1000;
            if (userPassword.length() == 0)
                generatedPassword = code + "";
            else
                generatedPassword = userPassword;
            // Only the visible fields are filled with the serial; the userName and carName fields
            // keep the empty strings, which RegisterTask checks to pick its own fallbacks.
            if (carName.length() == 0)
                carNameView.setText(serial);
            if (userName.length() == 0)
                userNameView.setText(serial);
            // Login flow and a new user in the logged-in flow need every check; an existing user
            // needs only the serial, car name and the two numbers.
            if (mode.equalsIgnoreCase("Login")) {
                if (correctInfo && correctCarName && correctUser && correctPassword && correctMobile && correctOwnerMobile) {
                    // The "Login" argument is not read by RegisterTask; it branches on mode
                    // itself.
                    new RegisterTask().execute("Login");
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } else if (selectedUser.equals("NEWAVLREGISTERED")) {
                if (correctInfo && correctCarName && correctUser && correctPassword && correctMobile && correctOwnerMobile) {
                    new RegisterTask().execute("Login");
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } else if (correctInfo && correctCarName && correctMobile && correctOwnerMobile) {

                new RegisterTask().execute("Login");
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(Register.this, "خطا در عملیات 14", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the same flags as the OK path so onStop treats the exit as intentional, then closes
     * with a fade.
     */
    private void onCancelClicked(View view) {

        api.setAlertShowing(true);
        finishing = true;
        finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }
    private void onSearchFocusChanged(View view, boolean b) {
        // Moves the caret to the end of the search text whenever focus changes.
        userAutoComplete.setSelection(userAutoComplete.getText().length());
    }
    /**
     * The checked button's position in the group picks the server: index 0 is the first host with
     * gpsCount, index 1 the second host with satelliteCount. Any other index leaves serverIp and
     * eventCount unchanged.
     */
    private void onServerChanged(RadioGroup radioGroup, int id) {
        RadioButton radioButton = findViewById(serverGroup
                .getCheckedRadioButtonId());
        try
        {

            switch(serverGroup.indexOfChild(radioButton))
            {
                case 0:
                    serverIp=AppState.serverHost(this,"203.0.113.10");
                    AppState.eventCount=AppState.gpsCount;
                    break;
                case 1 :
                    serverIp=AppState.serverHost(this,"203.0.113.20");
                    AppState.eventCount=AppState.satelliteCount;
                    break;

            }

        }catch (Exception ex)
        {
            ex.getMessage();
        }
    }
    private void showSearchDropDown(View p1) {
        // Opens the suggestion list on tap unless it is already open.
        if(!userAutoComplete.isPopupShowing()) {
            userAutoComplete.showDropDown();
        }
    }

    /**
     * Swaps between the user spinner and the search box with fade animations and flips searchOpen.
     */
    private void toggleSearchMode(View view) {

        try
        {
            // Closing search: the keyboard is hidden and the spinner goes back to the current
            // selectedUser, or position 0 when that name is not in the list.
            if(searchOpen){
                userAutoComplete.setAnimation(fadeOutAnim);
                userAutoComplete.setVisibility(View.GONE);
                userSpinner.setAnimation(fadeInAnim);
                userSpinner.setVisibility(View.VISIBLE);
                searchIcon.setAnimation(fadeInAnim);
                searchIcon.setBackgroundResource(R.mipmap.search);
                searchOpen=false;
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                userSpinner.setSelection(indexOfUser(selectedUser));
            }else{
                // Opening search: the autocomplete adapter is rebuilt without the "new user"
                // placeholder at index 0, so only real user names are suggested.
                if(userList.length>0){
                    List<String> list = new LinkedList<String>(Arrays.asList(userList));
                    if(list.get(0).equalsIgnoreCase("ثبت کاربر جدید"))
                        list.remove(0);
                    String[] users=list.toArray(new String[list.size()]);
                    ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.spinner_item,users);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    userAutoComplete.setAdapter(adapter);
                }
                // Clearing the text fires afterTextChanged, which opens the full suggestion list
                // after its delay.
                userAutoComplete.setText("");
                userAutoComplete.setAnimation(fadeInAnim);
                userAutoComplete.setVisibility(View.VISIBLE);
                userSpinner.setAnimation(fadeOutAnim);
                userSpinner.setVisibility(View.GONE);
                searchIcon.setAnimation(fadeOutAnim);
                searchIcon.setBackgroundResource(R.mipmap.close);
                searchOpen=true;
                userAutoComplete.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

        }catch (Exception ex)
        {
            ex.getMessage();
            Toast.makeText(Register.this, "خطا در 1", Toast.LENGTH_SHORT).show();
        }
    }
    @SuppressWarnings("unchecked")
    public static boolean isUserInList(Register register, String s){

        return register.containsUser(s);
    }

    @SuppressWarnings({ "unchecked", "unused" })
    public final int indexOfUser(String user){

        int position=0;
        try{
            for(int i=0;i<userList.length;i++){
                if(userList[i].equalsIgnoreCase(user)){
                    position=i;
                    break;
                }
            }
        }catch(Exception e){
            e.getMessage();
            Toast.makeText(Register.this, "خطا در 8", Toast.LENGTH_SHORT).show();
        }
        return position;
    }

    @Override
    public void onBackPressed() {
        try{
            super.onBackPressed();
            api.setAlertShowing(true);
            finishing = true;
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }catch(Exception e){
            e.getMessage();
        }
    }



    /**
     * Fetches the logged-in account's sub-users and turns them into userList for the spinner and
     * autocomplete.
     */
    public class UserListTask extends AsyncTask<Boolean, Void, String> {
        public UserListTask selfTask;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is stored in the shared field; RegisterTask reuses it when it
            // is non-null.
            progressDialog = new ProgressDialog(Register.this);
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if(!progressDialog.isShowing())
                progressDialog.show();

            selfTask = this;

            // Five-second timer whose callbacks are empty.
            new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {

                }
            }.start();
        }
        @Override
        public String doInBackground(Boolean... params) {

            try {

                // The shared base URL in AppState is set before httpGet so the relative path below
                // resolves against the chosen server and port.
                AppState.apiBaseUrl = ("http://" + serverIp + ":" + serverPort + "/iranavlapi/");
                // Credentials come from the shared preferences file, with "demo" as the fallback
                // for both; 1500 is passed to httpGet as its last argument.
                String response = AppState.httpGet("OnlineReg/GetUsers?UserName=" + URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8") + "&Password=" + URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8") + "&", Register.this, false, 1500);
                JSONArray result = new JSONArray(response);
                // The first array element is a status header. "No Error" and "No DATA" both count
                // as success, so an account with no sub-users still gets a list.
                if (result.getJSONObject(0).getString("ErrorReport").equalsIgnoreCase("No Error") || result.getJSONObject(0).getString("ErrorReport").equalsIgnoreCase("No DATA")) {

                    // Size is length + 1 because the header is dropped while two fixed entries are
                    // added. Example: a response of header plus users A and B (length 3) gives
                    // [placeholder, own name, A, B].
                    userList = new String[result.length() + 1];
                    userList[0] = "ثبت کاربر جدید";
                    userList[1] = userPrefs.getString("UserName", "demo");
                    int t = 2;
                    if (result.length() > 1)
                        for (int i = 1; i < result.length(); i++) {
                            userList[t] = result.getJSONObject(i).getString("User");
                            t++;
                        }
                } else
                    return result.getJSONObject(0).getString("ErrorReport");
                return "OK";
            }
            catch (Exception ex) {
                ex.getMessage();
                // Cancelling routes the "2" result to onCancelled instead of onPostExecute.
                cancel(true);
                return "2";
            }
        }
        @Override
        public void onCancelled(String result)
        {
            try
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Any non-null result other than "10" shows a blocking dialog whose only button
                // closes the screen, since the form cannot work without the user list.
                if (result != null && !result.equals("10")) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(Register.this);
                    builder.setTitle("خطا هنگام دریافت اطلاعات").setMessage("خطا هنگام دریافت اطلاعات از سرور. مجددا امتحان کنید").setCancelable(false).setPositiveButton("بسیار خب", (dialog, which) -> closeAndExit(dialog, which));
                    builder.create().show();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Toast.makeText(Register.this, "خطا در 7", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
                // Success installs fresh adapters over the new userList and resets the selection
                // to the new-user sentinel.
                if (result.equalsIgnoreCase("OK")) {
                    ArrayAdapter<String> spinnerApapter = new ArrayAdapter<>(Register.this, R.layout.spinner_item, userList);
                    spinnerApapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    ArrayAdapter<String> aComplete = new ArrayAdapter<>(Register.this, R.layout.spinner_item, userList);
                    aComplete.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    userAutoComplete.setAdapter(aComplete);
                    userSpinner.setAdapter(spinnerApapter);
                    selectedUser = "NEWAVLREGISTERED";

                } else {
                    okButton.setEnabled(true);
                    okButton.setBackgroundResource(R.drawable.btnok);
                    Toast.makeText(Register.this, "بروز خطا -->" + result, Toast.LENGTH_SHORT).show();

                }
                // OK is enabled on both success and failure, so a failed fetch still allows
                // registering a new user.
                okButton.setEnabled(true);
                okButton.setBackgroundResource(R.drawable.btnok);
            }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException ex)
            {
                Toast.makeText(Register.this, "خطا در 5", Toast.LENGTH_SHORT).show();
                ex.getMessage();
            }
            catch (RuntimeException ex)
            {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 6", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 4", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Closes the dialog and the whole activity with a fade.
         */
        private void closeAndExit(DialogInterface dialog,int which) {
            dialog.dismiss();
            finish();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }
    }


    /**
     * Sends one registration request built from the fields validateAndRegister filled in, then
     * reports the outcome. On success it may text a setup command to the tracker, the credentials
     * to the owner, and offer activation.
     */
    public class RegisterTask extends AsyncTask<String, Void, JSONArray> {

        public SQLiteDatabase database;
        public int randomNumber;
        public int code;
        public RegisterTask selfTask;
        public Random generator;
        public int errorType = 0;
        public String UserName,CarName,trackerSerial,gpsMobile,adminMobile,adminUserName;
        public JSONArray body;
        /**
         * Device type code sent as nteType; onPreExecute may change it based on the detected
         * model.
         */
        public String nteType = "12546";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reuses the dialog from UserListTask when there is one, so only a single progress
            // dialog is shown.
            if(progressDialog==null)
                progressDialog=new ProgressDialog(Register.this);
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if(!progressDialog.isShowing())
                progressDialog.show();
            // Opens the app database; onPostExecute closes it after the result dialog is shown.
            database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            generator = new Random();
            randomNumber = generator.nextInt(89999) + 10000;
            code = generator.nextInt(8999) + 1000;

            // A "WT5" model switches the type code. When detectDeviceModel's second element is
            // "True" the next check sets a third code, which wins because it runs last.
            if (api.detectDeviceModel("12546", serial)[0].equalsIgnoreCase("WT5")) {
                nteType = "8450";
            }
            if (api.detectDeviceModel("12546", serial)[1].equalsIgnoreCase("True"))
                nteType = "12290";
            // Shows the password that will actually be registered, which is the random code when
            // the field was left empty.
            passwordView.setText(generatedPassword);
            selfTask = this;
        }
        @Override
        public JSONArray doInBackground(String... paramVarArgs) {

            try
            {
                // Login-flow requests identify the admin account by AppState.appVariant rather
                // than stored credentials.
                adminUserName=AppState.appVariant;
                if(userName.length()==0)
                    UserName=serial;
                else
                    UserName=userName;
                if(carName.length()==0)
                    CarName=serial;
                else
                {
                    // Persian yeh is converted back to Arabic yeh before sending, the reverse of
                    // the normalisation used when searching users.
                    CarName = carName.replace("\u06cc","\u064a");

                }
                // A number that is not 11 characters, possible only in the logged-in flow, is sent
                // as the fixed placeholder "0901".
                if(mobile.length()!=11)
                    gpsMobile="0901";
                else
                    gpsMobile=mobile;
                if(ownerMobile.length()!=11)
                {
                    adminMobile="0901";
                    AppState.phoneNumberSuffix="";
                }
                else
                {
                    // A valid owner number is also stored in AppState.phoneNumberSuffix; without
                    // one that field is cleared.
                    AppState.phoneNumberSuffix=adminMobile=ownerMobile;
                }
                trackerSerial=serial;
                // For an existing user the registration attaches the device to that user, whatever
                // the name field held.
                if(!selectedUser.equalsIgnoreCase("NEWAVLREGISTERED"))
                    UserName=selectedUser;
                // These flags tell the server whether a name or car name was typed (more than 3
                // characters) rather than derived from the serial.
                boolean fromNewUser=(userName.length()>3)?true:false;
                boolean fromNewCarName=(carName.length()>3)?true:false;
                String  urlParameter ="OnlineReg/OnlineReg?UserName="+
                        URLEncoder.encode(userPrefs.getString("UserName","demo"),"UTF-8")+"&Password="+
                        URLEncoder.encode(credentialPrefs.getString("Password","demo"),"UTF-8")+
                        "&UserNameST="+URLEncoder.encode(UserName,"UTF-8")+
                        "&CarNameST="+URLEncoder.encode(CarName,"UTF-8")+
                        "&PasswordST="+URLEncoder.encode(generatedPassword,"UTF-8") +
                        "&GpsMobileST="+URLEncoder.encode(gpsMobile,"UTF-8") +
                        "&AdminMobileST="+URLEncoder.encode(adminMobile,"UTF-8") +
                        "&SerialST="+URLEncoder.encode(trackerSerial,"UTF-8")+
                        "&NEWAVLREGISTERED="+URLEncoder.encode(selectedUser,"UTF-8") +
                        "&FromNewUser="+fromNewUser+"&FromNewCarName="+fromNewCarName+"&"+
                        "nteType="+nteType+"&"
                        ;
                // The login flow replaces the whole request with a different endpoint that carries
                // the admin id instead of the stored user name and password.
                if(mode.equalsIgnoreCase("login"))
                {
                    urlParameter="OnlineReg/OnlineRegFromLogin?AdminST="+adminUserName+
                            "&UserNameST="+URLEncoder.encode(UserName,"UTF-8")+
                            "&CarNameST="+URLEncoder.encode(CarName,"UTF-8")+
                            "&PasswordST="+URLEncoder.encode(generatedPassword,"UTF-8")+
                            "&GpsMobileST="+URLEncoder.encode(gpsMobile,"UTF-8")+
                            "&AdminMobileST="+URLEncoder.encode(adminMobile,"UTF-8")+
                            "&SerialST="+URLEncoder.encode(trackerSerial,"UTF-8")+
                            "&"+"nteType="+nteType+"&"
                    ;
                }
                // Base URL is set again here because the server radio buttons may have changed
                // serverIp since the last request.
                AppState.apiBaseUrl = ("http://"+serverIp+":"+serverPort+"/iranavlapi/");
                String result = AppState.httpGet(urlParameter,Register.this,false,2500);
                // Parsing a non-array response throws, which lands in the catch and cancels the
                // task.
                body=new JSONArray(result);
                return body;
            }
            catch (Exception e)
            {
                e.getMessage();
                cancel(true);
                // body is assigned only after a successful parse, so on failure null is returned
                // and onCancelled shows the connection-error dialog.
                return body;
            }
        }

        @Override
        public void onPostExecute(JSONArray result)
        {
            super.onPostExecute(result);
            String message="";
            String title="";
            // Text sent to the owner by SMS after a successful registration
            String smsText="";
            boolean registered=false;

            try{


                // Default text for the existing-user case; the new-user branch below replaces it
                // with a message that includes the credentials.
                smsText="ثبت دستگاه جدید انجام شد."+"\n"+"نام ردیاب: "+CarName+"\n"+"کاربر: "+UserName;
                title="ثبت نام با موفقیت انجام شد";
                if (progressDialog.isShowing())
                    progressDialog.cancel();
                // The first element's "Result" boolean decides success. On failure its
                // "ErrorReport" text is matched against known codes, partly with contains and
                // partly with equals, to pick a field error, title and message.
                if (!result.getJSONObject(0).getBoolean("Result")) {
                    if (result.getJSONObject(0).getString("ErrorReport").contains("SerialExist")) {
                        serialView.setError(" این سریال دستگاه قبلا در سرور به ثبت رسیده است");
                        title = "ثبت سریال تکراری!";
                        message = "این سریال قبلا در سرور ثبت شده است";
                    } else if (result.getJSONObject(0).getString("ErrorReport").contains("UserExistFromUser")) {
                        userNameView.setError(" این نام کاربری قبلا در سرور به ثبت رسیده است");
                        title = "نام کاربری غیرمجاز!";
                        message = "نام کاربری درخواستی قبلا در سامانه ما ثبت شده است. لطفا نام کاربری دیگری انتخاب نمایید";
                    }
                    // Name
                    else if (result.getJSONObject(0).getString("ErrorReport").contains("CarNameExistFromUser")) {
                        carNameView.setError(" این نام دستگاه قبلا در سرور به ثبت رسیده است");
                        title = "نام دستگاه غیرمجاز!";
                        message = "نام دستگاه درخواستی قبلا در سامانه ما ثبت شده است. لطفا نام دستگاه دیگری انتخاب نمایید";
                    } else if (result.getJSONObject(0).getString("ErrorReport").equals("TrackerLimited")) {
                        title = "عدم ظرفیت ثبت نام!";
                        message = "ثبت نام انجام نشد.ظرفیت ثبت نام دستگاه جدید برای اکانت شما به اتمام رسیده است.";
                    } else if (result.getJSONObject(0).getString("ErrorReport").equals("UserLimitedLimited")) {
                        title = "عدم ظرفیت ثبت نام!";
                        message = "ثبت نام انجام نشد.ظرفیت ثبت نام اکانت جدید برای اکانت شما به اتمام رسیده است.";
                    } else if (result.getJSONObject(0).getString("ErrorReport").equals("AdminUserExpired")) {
                        title = "اکانت منقضی شده!";
                        message = "ثبت نام انجام نشد.اکانت کاربری شما منقی شده است .";

                    } else if (result.getJSONObject(0).getString("ErrorReport").contains("BlackList")) {
                        // A blacklisted serial whose model detectDeviceModel still recognises can
                        // be registered after payment (errorType 1). Otherwise the model is
                        // unsupported (errorType 2) and the serial field is marked.
                        if (!api.detectDeviceModel("1", trackerSerial)[0].equalsIgnoreCase("ErrorModel")){
                            title = "نیاز به پرداخت";
                            message = "ردیاب شما در لیست ردیاب های شرکت نیست ولی با پرداخت هزینه ساخت اکانت میتوانید برای ردیاب خود اکانت جدید ایجاد نمایید.";
                            errorType=1;
                        }
                        else {
                            title = "سریال نامعتبر!";
                            message = "در حال حاظر این مدل ردیاب در سرورهای ما پشتیبانی نمیشود";
                            errorType=2;
                            serialView.setError(" سریال پشتیبانی نمیشود.");
                        }
                    } else {
                        title = "خطای نامشخص!";
                        message = "ثبت نام انجام نشد. خطا-->" + result;
                    }
                } else {

                    // Only the logged-in flow receives the remaining car and sub-user quotas.
                    // Negative values are clamped to 0 and kept as strings in
                    // AppState.lastDistance and lastVoltage.
                    if (!mode.equalsIgnoreCase("login")) {
                        int d = Integer.parseInt(result.getJSONObject(0).getString("nlimitCars"));
                        int v = Integer.parseInt(result.getJSONObject(0).getString("nLimitSubUsers"));
                        if (d < 0) d = 0;
                        if (v < 0) v = 0;
                        AppState.lastDistance = d + "";
                        AppState.lastVoltage = v + "";
                    }

                    // The form is cleared on success so a second submit does not re-send the same
                    // device.
                    userNameView.setText("");
                    passwordView.setText("");
                    carNameView.setText("");
                    serialView.setText("");
                    mobileView.setText("");
                    ownerMobileView.setText("");
                    // The setup SMS needs both real numbers, since it is sent to the tracker and
                    // contains the owner's number.
                    if(gpsMobile.length()==11 && adminMobile.length()==11)
                    {
                        // Stays "error" when the model has no known command, which means no SMS is
                        // sent.
                        String alwaysFalse="error";
                        if(api.detectDeviceModel("12546", serial)[0].
                                equalsIgnoreCase("s4"))
                            alwaysFalse="4440000,"+adminMobile;
                        else if(api.detectDeviceModel("12546", serial)[0].
                                equalsIgnoreCase("mw3") ||
                                api.detectDeviceModel("12546", serial)[0].
                                        equalsIgnoreCase("as3") || api.detectDeviceModel("12546", serial)[0].
                                equalsIgnoreCase("as5"))

                            alwaysFalse="+98"+adminMobile.substring(adminMobile.length() - 10)+"0000 1";
                        else if(api.detectDeviceModel("12546", serial)[0].
                                equalsIgnoreCase("wt5"))
                            alwaysFalse="#710#+98"+adminMobile.substring(adminMobile.length() - 10)+"#0000##";

                        // Models flagged "true" are not texted here; the owner number is stored in
                        // AppState.phoneNumberSuffix and activation is offered after the result
                        // dialog closes.
                        if(api.detectDeviceModel("12546", serial)[1].
                                equalsIgnoreCase("true"))
                            AppState.phoneNumberSuffix=adminMobile;
                        else if(!alwaysFalse.equals("error"))
                        {
                            try {
                                // Sent straight from the device, so it needs the SEND_SMS
                                // permission requested in onStart; a SecurityException only shows
                                // a toast.
                                SmsManager.getDefault().sendTextMessage(gpsMobile,null,alwaysFalse,null,null);
                            }
                            catch (SecurityException ex)
                            {
                                Toast.makeText(Register.this,"برنامه دسترسی لازم جهت ارسال پیامک را ندارد.",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // New users get an SMS and dialog text with their user name and the password
                    // actually registered. The SMS wording depends on the package name and server;
                    // an existing user just gets the short "device added" text.
                    if (selectedUser.equalsIgnoreCase("NEWAVLREGISTERED")) {
                        if (getPackageName().equals("ir.ralvovio.iranavl.ralvovio")) {
                            smsText = "ثبت نام پنل ردیابی شما با موفقیت انجام شد" + "\n" + "اطلاعات ورود:" + "\n" + "نام کاربری: " + UserName + "\n" + "رمز عبور: " + generatedPassword + "\n" + "اندروید: " + "\n" + "1.mobile-app.example" + "\n" + "آیفون:" + "\n" + "2.mobile-app.example" + "\n" + "وب:" + "\n" + "web.tracking.example";
                            if (serverIp.contains("203.0.113.1"))
                                smsText = "ثبت نام پنل ردیابی شما با موفقیت انجام شد" + "\n" + "اطلاعات ورود:" + "\n" + "نام کاربری: " + UserName + "\n" + "رمز عبور: " + generatedPassword + "\n" + "اندروید: " + "\n" + "1.mobile-app.example" + "\n" + "آیفون:" + "\n" + "m.tracking.example" + "\n" + "وب:" + "\n" + "v2.tracking.example";
                        } else {
                            smsText = "ثبت نام پنل ردیابی شما با موفقیت انجام شد" + "\n" + "اطلاعات ورود:" + "\n" + "نام کاربری: " + UserName + "\n" + "رمز عبور: " + generatedPassword + "\n" + "پنل وب: " + "\n" + AppState.gpsServerHost;
                        }
                        message = "ثبت نام پنل ردیابی شما با موفقیت انجام شد" + "\n" + "اطلاعات ورود:" + "\n" + "نام کاربری: " + UserName + "\n" + "رمز عبور: " + generatedPassword;
                    } else {
                        message = smsText;
                    }
                    registered = true;

                }
            }
            catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException ex){
                Toast.makeText(Register.this, "خطا در 5", Toast.LENGTH_SHORT).show();
                ex.getMessage();
                return;
            }
            catch (RuntimeException ex)
            {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 6", Toast.LENGTH_SHORT).show();
                return;
            }
            catch (Exception ex) {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 4", Toast.LENGTH_SHORT).show();
                return;
            }
            // The owner SMS is sent only after a successful registration and only to an
            // 11-character owner number.
            if (registered) {
                try
                {
                    if(adminMobile.length()==11)
                        sendSmsRequest(smsText, adminMobile);
                }
                catch(Exception ex)
                {
                    try {
                        Toast.makeText(Register.this, "خطا هنگام ارسال پیام اکانت" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException exc){
                        Toast.makeText(Register.this, "خطا در 5", Toast.LENGTH_SHORT).show();
                        exc.getMessage();
                        return;
                    }
                    catch (RuntimeException exc)
                    {
                        exc.getMessage();
                        Toast.makeText(Register.this, "خطا در 6", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    catch (Exception exc) {
                        exc.getMessage();
                        Toast.makeText(Register.this, "خطا در 4", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }


            try{

                // errorType 1 is the paid-registration case: the dialog offers a payment button
                // that opens PaymentExecute, and a cancel button.
                if(errorType==1)
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(Register.this);
                    builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("اقدام به پرداخت", (dialog, which) -> openPaymentPage(dialog, which)).setNegativeButton("انصراف", (dialog, which) -> dismissAlert(dialog, which));
                    builder.create().show();
                }
                else {
                    AlertDialog.Builder builder=new AlertDialog.Builder(Register.this);
                    builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("بسیار خب", (d, which) -> dismissAlertClosed(d, which));
                    AlertDialog alert=builder.create();
                    alert.show();
                    final String shownTitle=title;
                    // When the success dialog closes, trackers whose model flag is "True" get the
                    // activation prompt. The title check keeps the prompt from appearing after a
                    // failure that left errorType at 0.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                if (api.detectDeviceModel("12546", serial)[1].equalsIgnoreCase("True") && errorType == 0 && shownTitle.contains("با موفقیت")) {

                                    showActivationDialog(gpsMobile);
                                }
                            }
                            catch (Exception ex)
                            {
                                // errors while offering the activation are ignored
                            }

                        }
                    });
                }
                database.close();


            }catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException ex){
                Toast.makeText(Register.this, "خطا در 5", Toast.LENGTH_SHORT).show();
                ex.getMessage();

            }
            catch (RuntimeException ex)
            {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 6", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {
                ex.getMessage();
                Toast.makeText(Register.this, "خطا در 4", Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Hands every registration value to PaymentExecute so the paid flow can register the same
         * device without re-entering the form.
         */
        private void openPaymentPage(DialogInterface dialog, int which) {
            api.setAlertShowing(true);
            finishing = true;
            Intent pay=new Intent(getApplicationContext(),PaymentExecute.class);
            pay.putExtra("From", "Register");
            pay.putExtra("AdminAccount", AppState.appVariant);
            pay.putExtra("CarnameST",CarName);
            pay.putExtra("UserNameST",UserName);
            pay.putExtra("PasswordST",generatedPassword);
            pay.putExtra("AdminMobileST",adminMobile);
            pay.putExtra("nteType", nteType);
            pay.putExtra("Serial",trackerSerial);
            pay.putExtra("GpsMobileST",gpsMobile);
            pay.putExtra("Type",false);

            startActivity(pay);
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            dialog.dismiss();
        }
        private void dismissAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        private void dismissAlertClosed(DialogInterface dialog, int which) {
            dialog.dismiss();

        }

        @Override
        public void onCancelled(JSONArray result) {
            try{
                if(progressDialog.isShowing())
                    progressDialog.cancel();
                if(result==null){
                    showMessageDialog("خطای اتصال","خطا هنگام دریافت اطلاعات از سرور. مجددا امتحان کنید");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Toast.makeText(Register.this, "خطا در 7", Toast.LENGTH_SHORT).show();
            }

        }
    }
    // Sends the account details by SMS.
    public    void sendSmsRequest(String message,final String mobile) {

        String encodedURL="";
        try {
            encodedURL = URLEncoder.encode(message, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedURL="Error";
        }

        final String strEncodedURL=encodedURL;

        String mURLRequest=AppState.serverUrl(this,"http://sms.iransms.com/post/sendsms.ashx")+"?from="+AppState.senderNumber+"&to="+mobile+"&text="+strEncodedURL+"&password="+AppState.phoneNumberRaw+"&username="+AppState.targetPhone;
        if(!strEncodedURL.equalsIgnoreCase("Error"))
            new HttpGetTask().execute(mURLRequest);
    }
    /**
     * Fires a single GET in the background. Reading the response code makes the request actually
     * go out; the connection is always disconnected in finally.
     */
    public class HttpGetTask extends AsyncTask<String,String, String>{
        @Override
        public String doInBackground(String... uri) {

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(uri[0]).openConnection();
                urlConnection.getResponseCode();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                return null;
            }
            finally {
                if(urlConnection !=null)
                    urlConnection.disconnect();
            }

            // The returned value is not checked by sendSmsRequest; null means an IOException was
            // raised.
            return "Done";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves layoutId so onCreate can inflate the same layout after recreation.
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Leaving without an intentional exit (no alert shown and finishing false) flags the app
        // as backgrounded and starts the inactivity timer, unless it is already flagged.
        super.onStop();
        try {
            if (!AppState.getAlertShowing() && !finishing) {
                if (!AppState.getInForeground()) {
                    api.setInForeground(true);

                    api.startInactivityTimer(this);
                }
            }
            // Stop the pending SMS timer when the screen is left
            if (AppState.smsPending) {
                if (AppState.smsTimer != null)
                    AppState.smsTimer.cancel();
                AppState.smsPending = false;
            }
        }
        catch (Exception ex){ex.getMessage();}

    }

    @Override
    public void onStart() {
        super.onStart();
        try
        {

            // On Android 6 and later, asks for whichever of RECEIVE_SMS and SEND_SMS is missing,
            // with request code 1234, which onRequestPermissionsResult does not act on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                        PermissionChecker.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){

                    int hasWriteContactsPermission = checkSelfPermission(android.Manifest.permission.RECEIVE_SMS);

                    int hasReadContactsPermission = checkSelfPermission(android.Manifest.permission.SEND_SMS);

                    List<String> permissions = new ArrayList<>();

                    if(hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED){
                        permissions.add(android.Manifest.permission.RECEIVE_SMS);
                    }
                    if(hasReadContactsPermission != PackageManager.PERMISSION_GRANTED){
                        permissions.add(android.Manifest.permission.SEND_SMS);
                    }

                    if (!permissions.isEmpty())
                    {
                        requestPermissions(permissions.toArray(new String[permissions.size()]),1234);
                    }
                }
            }


        } catch (Exception e) {
            // permission request errors are ignored
        }


    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        try
        {

            // Only request code 6666, raised from validateSmsNumber, leads to sending the
            // activation command, and only if the first permission in the result was granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 6666)
            {
                sendActivationCode();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this,"برنامه دسترسی لازم جهت ارسال پیامک را ندارد."+ ex.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    public void onResume (){
        super.onResume();
        // Returning to the screen clears both exit flags, so a later onStop is treated as leaving
        // the app again.
        api.setAlertShowing(false);
        finishing=false;
    }
    @Override
    public void onRestart(){
        super.onRestart();
        try
        {
            // Coming back from the background clears the flag and cancels the inactivity timer
            // started in onStop.
            if(AppState.getInForeground())
            {
                api.setInForeground(false);
                AppState.inactivityTimer.cancel();
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
            Toast.makeText(this, "بروز خطا در سامانه"+ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts only an 11-character number, stores it as AppState.adminPhoneNumber, and sends the
     * activation command. If SMS permissions are missing on Android 6 and later, it requests them
     * with code 6666 and returns; sending then happens in onRequestPermissionsResult.
     */
    private void validateSmsNumber(EditText smsFrom,DialogInterface dialog, int which) {
        if (smsFrom.getText().toString().length() == 11) {
            AppState.adminPhoneNumber = smsFrom.getText().toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Request the phone number
                if (PermissionChecker.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                        PermissionChecker.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    int hasWriteContactsPermission = checkSelfPermission(android.Manifest.permission.RECEIVE_SMS);

                    int hasReadContactsPermission = checkSelfPermission(android.Manifest.permission.SEND_SMS);

                    List<String> permissions = new ArrayList<>();

                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.RECEIVE_SMS);
                    }
                    if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.SEND_SMS);
                    }

                    if (!permissions.isEmpty()) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), 6666);
                    }
                    return;
                } else {
                    sendActivationCode();
                }
            }
            else {
                sendActivationCode();
            }
            dialog.dismiss();
        } else
            smsFrom.setError("شماره معتبر نمیباشد.");
    }
    static void dismissDialogNegative(DialogInterface dialog, int which) {
        dialog.dismiss();

    }
    /**
     * Sends the fixed activation command text to AppState.adminPhoneNumber and marks SMS as busy
     * for AppState's reply handling. It then shows AppState's shared progress dialog, which can be
     * cancelled by touching outside.
     */
    public final void sendActivationCode() {
        try {

            // The map-lock flag depends on the serial's prefix.
            api.setMapLocked((serial.startsWith("8649") || serial.startsWith("865012")));
            api.setAppContext(this);

            //send the command
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(AppState.adminPhoneNumber, null, "adminpassword13142324", null, null);
            AppState.smsStatus = "adminpassword";
            // Starts AppState's command timer with 90000 and the same status tag set on the line
            // before.
            AppState.startCommandTimer(90000, "adminpassword");
            api.createProgressDialog(this);
            // Mark sms as busy
            api.setSmsBusy(true);

            // Resets the attempt counter to the first try of this command.
            AppState.smsAttempts = 1;
            AppState.getProgressDialog().setTitle(" در حال ارسال کد");
            AppState.getProgressDialog().setMessage("نرم افزار در حال ارسال کدهای فعالسازی میباشد...");
            AppState.getProgressDialog().setIndeterminate(true);
            AppState.getProgressDialog().setCanceledOnTouchOutside(true);
            if (!AppState.getProgressDialog().isShowing())
                AppState.getProgressDialog().show();

        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(this, "بروز خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Offers to send activation commands. The number input is shown only when the known tracker
     * number is not 11 characters. The input is always prefilled, so with a valid number it stays
     * hidden but still passes validateSmsNumber's length check.
     */
    public void showActivationDialog(String smsNumber) {
        try
        {
            final AlertDialog.Builder builder=new AlertDialog.Builder(Register.this);
            builder.setTitle("فعالسازی ردیاب");
            builder.setMessage("آیا نیاز به ارسال کدهای فعالسازی ردیاب دارید؟");
            final EditText smsFrom = new EditText(this);
            smsFrom.setHint("09121234567");
            smsFrom.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (smsNumber.length() != 11) {
                builder.setMessage("آیا نیاز به کدهای فعالسازی ردیاب دارید؟ درصورت تایید شماره سیمکارت داخل ردیاب را در کادر پایین وارد کنید");
                builder.setView(smsFrom);
            }
            // Set the sms Number
            smsFrom.setText(smsNumber);

            builder.setPositiveButton("ارسال دستورها", (dialog, which) -> validateSmsNumber(smsFrom, dialog, which)).setNegativeButton("انصراف", (dialog, which) -> dismissDialogNegative(dialog, which)).show();
        }
        catch (Exception ex)
        {
            Toast.makeText(this,""+ex.getMessage(),Toast.LENGTH_SHORT).show();
            ex.getMessage();
        }

    }
    static void dismissDialog(DialogInterface dialog,int which) {
        dialog.dismiss();

    }
    /**
     * Shows a non-cancelable message dialog whose only button dismisses it; used for the
     * connection error in RegisterTask.onCancelled.
     */
    public final void showMessageDialog(String title,String message)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("بسیار خب", (d, which) -> dismissDialog(d, which));
        builder.create().show();
    }

}
