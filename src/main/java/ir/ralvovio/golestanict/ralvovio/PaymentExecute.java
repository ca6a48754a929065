/*
 * Shows a purchase confirmation dialog and hands a confirmed payment to PaymentWebView. onCreate
 * reads the launching Intent's extras, computes the taxed total, then picks one of four layouts
 * (Register, serial black list, admin, user). The layout also decides which stored number
 * pre-fills the mobile field. The OK handler validates that number and may run ChangeTelTask to
 * save a changed number on the server and locally. It then starts PaymentWebView with the amount,
 * the number and a comma-separated description, and finishes. The paymentStarted flag, set by OK
 * and back, keeps onStop from starting the inactivity timer.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class PaymentExecute extends Activity {
    public Animation fadeInAnimation, fadeOutAnimation;
    /**
     * Set to this activity in onCreate; used as the context for two of the error toasts.
     */
    public static Activity currentActivity;
    /**
     * Filled from Intent extras in onCreate; adminAccount, the ST fields and nteType are read only
     * when the From extra is "Register", and they go into the payment description as they are.
     */
    public String userName, cardType = "", amount, serial, quantity, password, carName = "", fromScreen, adminAccount, userNameST, passwordST, userType;
    public String gpsMobileST, adminMobileST, nteType;
    public String carNameST;
    /**
     * Base amount plus tax, as a decimal string; it stays null when amount can't be parsed,
     * because the parse throws before the assignment.
     */
    public String totalAmount;
    public Button cancelButton, okButton;
    public boolean isAdmin, fromSerialBlackList;
    public EditText adminMobileEditText;
    /**
     * Set just before leaving through OK or back, so that onStop does not start the inactivity
     * timer.
     */
    public Boolean paymentStarted = false;
    public AppState paymentSession = new AppState();

    /**
     * Sends a changed mobile number to the server and stores it locally on an "OK" reply. Params
     * are user name, password, new number, and a serial or null: null selects the account-level
     * strUserTel change, and a serial selects strOwnerTel for that car.
     */
    public class ChangeTelTask extends AsyncTask<String, Void, String> {

        public String result = "";
        public ChangeTelTask task;
        public String newTel;
        public DatabaseHelper storage = new DatabaseHelper(PaymentExecute.this);

        @Override
        public String doInBackground(String... param) {
            // All values are URL-encoded as UTF-8; an encoding or connection exception returns the
            // Persian connection-error text in place of the server reply.
            String username = param[0], password = param[1];
            try {
                newTel = param[2];
                if (param[3] == null) {
                    result = AppState.httpGet("ChangeInput/" + "strUserTel?"
                            + "UserName=" + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&" + "newValue=" + URLEncoder.encode(newTel, "UTF-8") + "&", PaymentExecute.this, false, 2 * 1000);
                } else {
                    String serial = param[3];
                    result = AppState.httpGet("ChangeInput/" + "strOwnerTel?"
                            + "UserName=" + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&serial=" + URLEncoder.encode(serial, "UTF-8") + "&" + "newValue=" + URLEncoder.encode(newTel, "UTF-8") + "&", PaymentExecute.this, false, 2 * 1000);
                }
            } catch (Exception e) {
                e.getMessage();
                return "خطا در هنگام اتصال به سرور";
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Only a reply containing "OK" updates storage; any other reply is passed to
                // onCancelled.
                if (result.contains("OK")) {
                    // The branch follows the activity's serial field, not the fourth argument
                    // given to doInBackground. With a serial, the car's OwnerTel column and
                    // LastAngle are updated; otherwise the signed-in user's OwnerTelAccount column
                    // and DoorLockState are updated. onCreate and the OK handler read these two
                    // values back to pre-fill and compare the number.
                    if (serial != null) {
                        storage.updateCarField(newTel, serial, "OwnerTel");
                        paymentSession.setLastAngle(newTel);
                    } else {
                        storage.updateUserField(AppState.getCarSearchFilter(), "OwnerTelAccount", newTel);
                        paymentSession.setDoorLockState(newTel);
                    }
                    Toast.makeText(PaymentExecute.this, "شماره سیمکارت در برنامه ثبت شد", Toast.LENGTH_LONG).show();
                } else if (result.contains("Error")) {
                    onCancelled("Error");
                } else if (result.contains("Error Athentication")) {
                    onCancelled("Error Athentication");
                } else {
                    onCancelled(this.result);
                }
            } catch (Exception e) {
                e.getMessage();
                Toast.makeText(PaymentExecute.this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
                onCancelled("2");
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Keeps a reference so that the anonymous timer below can check and cancel this same
            // task.
            task = this;
            // cancels the request if it is still running after the timeout
            new CountDownTimer(2 * 1000, 2 * 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(false) does not interrupt the request, but once doInBackground
                    // returns, AsyncTask calls onCancelled instead of onPostExecute, so a reply
                    // that comes after 2000 ms is never stored.
                    if (task.getStatus() == AsyncTask.Status.RUNNING) {
                        task.cancel(false);
                    }
                }
            }.start();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_execute);
        ViewGroup currentViewGroup = (ViewGroup) (findViewById(android.R.id.content));
        // Applies the app font to every view under the content root; it has to run after
        // setContentView so that those views exist.
        new FontApplier(this.getAssets(), this).overrideDefaultFont(currentViewGroup);
        setFinishOnTouchOutside(false); //can't touch outside window
        Analytics.trackEvent("PaymentExecute");
        // ******************************GOOGLE ANALITYCS******************************
        final AnalyticsApplication application = new AnalyticsApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Reports a screen view named Activity~PaymentExecute, next to the App Center event sent
        // above.
        mTracker.setScreenName("Activity~" + "PaymentExecute");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // ******************************GOOGLE ANALITYCS******************************

        TableRow trCarName = findViewById(R.id.trCarNamePaymentExecuteQueryte);
        TableRow trType = findViewById(R.id.trTypePaymentExecute);
        TableRow trUserName = findViewById(R.id.trUserNamePaymentExecute);
        TableRow trQuanity = findViewById(R.id.trQuanityPaymentExecute);
        TableRow trMobileTracker = findViewById(R.id.trMobileNumberTrackerPaymmentExecute);
        TableRow trSerial = findViewById(R.id.trSerialPaymmentExecute);
        TableRow tRPrice = findViewById(R.id.trPaymentRegPrice);
        TableRow tRPriceTax = findViewById(R.id.trPaymentRegPriceTax);

        //animation
        fadeOutAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), android.R.anim.fade_in);

        TextView carNameTV = findViewById(R.id.tvCarNamePaymentExecuteQueryte);
        TextView priceTV = findViewById(R.id.tvPriceAccountPaymentExecute);
        TextView tvPriceTax = findViewById(R.id.tvPaymentRegPriceTax);

        TextView typeTV = findViewById(R.id.tvTypePaymentExecute);
        TextView tvPriceReg = findViewById(R.id.tvPaymentRegPrice);
        TextView quanityTV = findViewById(R.id.tvQuanityPaymentExecute);
        TextView userNameTV = findViewById(R.id.tvUserNamePaymentExecute);

        adminMobileEditText = findViewById(R.id.etAdminMobileNumberPaymmentExecute);
        EditText mobileTrackerEditText = findViewById(R.id.etMobileNumberTrackerPaymmentExecute);
        EditText serialEditText = findViewById(R.id.etSerialPaymmentExecute);


        cancelButton = findViewById(R.id.btnCancellPaymentExecuteQuery);
        okButton = findViewById(R.id.btnOKPaymentExecuteQuery);
        currentActivity = this;
        // A missing From extra makes equalsIgnoreCase throw, which shows a toast and calls
        // finish(); finish only takes effect after onCreate returns, so the later steps still run
        // inside their own try blocks.
        try {
            isAdmin = getIntent().getBooleanExtra("IsAdmin", false);
            fromSerialBlackList = getIntent().getBooleanExtra("BuyAccountFromSerialBlackList", false);
            carName = getIntent().getStringExtra("carnameSELECTED");
            cardType = getIntent().getStringExtra("cardType");
            amount = getIntent().getStringExtra("Amount");
            serial = getIntent().getStringExtra("Serial");
            quantity = getIntent().getStringExtra("Quanity");
            userName = getIntent().getStringExtra("UserName");
            password = getIntent().getStringExtra("Password");
            fromScreen = getIntent().getStringExtra("From");
            if (fromScreen.equalsIgnoreCase("Register")) {
                adminAccount = getIntent().getStringExtra("AdminAccount");
                userNameST = getIntent().getStringExtra("UserNameST");
                passwordST = getIntent().getStringExtra("PasswordST");
                carNameST = getIntent().getStringExtra("CarnameST");
                gpsMobileST = getIntent().getStringExtra("GpsMobileST");
                adminMobileST = getIntent().getStringExtra("AdminMobileST");
                nteType = getIntent().getStringExtra("nteType");
                // In Register mode the Amount extra is ignored and the price comes from
                // AppState.sessionCount.
                amount = String.valueOf(AppState.sessionCount);
            }
        } catch (Exception e) {
            Toast.makeText(application, "خطا در دریافت اطلاعات"+e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();

        }
        try {
            String cardTypeSTRName;
            // Any cardType other than YEAR, null included, is labelled as monthly.
            if (cardType != null && cardType.equalsIgnoreCase("YEAR")) {
                cardTypeSTRName = "سالانه";
            } else {
                cardTypeSTRName = "ماهانه";
            }
            carNameTV.setText(carName);
            typeTV.setText(cardTypeSTRName);
            userNameTV.setText(userName);
            quanityTV.setText(quantity);

        } catch (Exception e) {
            Toast.makeText(application, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        try {
            // eventCount is used as a tax percentage, and a nonzero value shows the tax row.
            if (AppState.eventCount != 0) {
                tvPriceTax.setText(AppState.eventCount + "%");
                tvPriceReg.setText(Payment.formatPrice(amount));
                // Integer arithmetic truncates: an amount of 150000 with eventCount 9 gives
                // 150000*9/100 = 13500, for a total of 163500. A null or non-numeric amount throws
                // NumberFormatException, which only shows a toast.
                totalAmount = String.valueOf(((Integer.parseInt(amount) * AppState.eventCount) / 100) + Integer.parseInt(amount));
            } else {
                // With zero tax the tax row is hidden and the total is simply the base amount.
                tRPriceTax.setVisibility(View.GONE);
                totalAmount = amount;
                tvPriceTax.setText("0%");
                tvPriceReg.setText(Payment.formatPrice(totalAmount));
            }
            priceTV.setText(Payment.formatPrice(totalAmount));
        } catch (Exception e) {
            Toast.makeText(currentActivity, "e->" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        try {
            // Modes are checked in order: Register takes priority over the black-list flag, which
            // takes priority over IsAdmin. The chosen userType is written into the payment
            // description.
            if (fromScreen.equalsIgnoreCase("Register")) {
                trCarName.setVisibility(View.GONE);
                trType.setVisibility(View.GONE);
                trUserName.setVisibility(View.GONE);
                trQuanity.setVisibility(View.GONE);
                trMobileTracker.setVisibility(View.VISIBLE);
                // Register shows the tax row again only when there is tax, because the zero-tax
                // branch above hid it.
                if (AppState.eventCount != 0) {
                    tRPriceTax.setVisibility(View.VISIBLE);
                }
                tRPrice.setVisibility(View.VISIBLE);
                trSerial.setVisibility(View.VISIBLE);
                // In Register mode all three fields are greyed and disabled, so they show only the
                // values carried over from registration; each number is filled in only when it has
                // exactly 11 characters.
                int color = Color.parseColor("#a69eb0");
                mobileTrackerEditText.setBackgroundColor(color);
                adminMobileEditText.setBackgroundColor(color);
                serialEditText.setBackgroundColor(color);
                mobileTrackerEditText.setEnabled(false);
                adminMobileEditText.setEnabled(false);
                serialEditText.setEnabled(false);
                serialEditText.setText(serial);
                if (adminMobileST != null) {
                    if (adminMobileST.length() == 11)
                        adminMobileEditText.setText(adminMobileST);
                }
                if (gpsMobileST != null) {
                    if (gpsMobileST.length() == 11)
                        mobileTrackerEditText.setText(gpsMobileST);
                }
                userType = "Register";
            } else if (fromSerialBlackList) {
                trCarName.setVisibility(View.VISIBLE);
                trType.setVisibility(View.GONE);
                trUserName.setVisibility(View.GONE);
                trQuanity.setVisibility(View.GONE);
                trMobileTracker.setVisibility(View.GONE);
                tRPriceTax.setVisibility(View.GONE);
                tRPrice.setVisibility(View.GONE);
                userType = "SerialBlackList";
                // Pre-fills with the value that ChangeTelTask's serial branch saves, and only when
                // it has 11 characters.
                if (AppState.getLastAngle() != null) {
                    if (AppState.getLastAngle().length() == 11)
                        adminMobileEditText.setText(AppState.getLastAngle());
                }
            } else if (isAdmin) {
                trCarName.setVisibility(View.GONE);
                trType.setVisibility(View.VISIBLE);
                trUserName.setVisibility(View.VISIBLE);
                trQuanity.setVisibility(View.VISIBLE);
                trMobileTracker.setVisibility(View.GONE);
                userType = "Admin";
                // Admin mode pre-fills from DoorLockState, which ChangeTelTask's account branch
                // sets.
                if (AppState.getDoorLockState() != null) {
                    if (AppState.getDoorLockState().length() == 11)
                        adminMobileEditText.setText(AppState.getDoorLockState());
                }

            } else {
                trCarName.setVisibility(View.VISIBLE);
                trType.setVisibility(View.GONE);
                trUserName.setVisibility(View.GONE);
                trQuanity.setVisibility(View.GONE);
                trMobileTracker.setVisibility(View.GONE);
                userType = "User";
                if (AppState.getLastAngle() != null) {
                    if (AppState.getLastAngle().length() == 11)
                        adminMobileEditText.setText(AppState.getLastAngle());
                }
            }
        } catch (Exception e) {
            Toast.makeText(currentActivity, "Err+ " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        adminMobileEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the keyboard once 11 characters are entered, which is the exact length the
                // OK handler requires.
                int num = adminMobileEditText.getText().length();
                if (num == 11) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(adminMobileEditText.getRootView().getWindowToken(), 0);
                }

            }
        });
        //OK Button---------------------------------------------------------------
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The number must be exactly 11 characters and start with "09"; otherwise an
                    // error is set on the field and nothing else happens.
                    if (adminMobileEditText.getText().length() == 11) {
                        if (adminMobileEditText.getText().toString().startsWith("09")) {
                            if (isAdmin) {//door lock
                                // Because && binds tighter than ||, the task runs whenever the
                                // stored number is null or not 11 long. Otherwise it runs only
                                // when the stored number differs from the entered one outside
                                // Register mode, so an unchanged number skips the server call.
                                if (AppState.getDoorLockState() == null || AppState.getDoorLockState().length() != 11 || !AppState.getDoorLockState().equals(adminMobileEditText.getText().toString()) && !fromScreen.equalsIgnoreCase("Register")) {
                                    try {
                                        ChangeTelTask change = new ChangeTelTask();
                                        // A null fourth argument selects the account-level number
                                        // change.
                                        change.execute(userName, password, adminMobileEditText.getText().toString(), null);
                                    } catch (Exception e) {
                                        e.getMessage();
                                        Toast.makeText(application, "بروز خطا در ثبت اطلاعات" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {//car
                                // Same rule as the admin branch, but compared against LastAngle,
                                // the value that the car-level change saves.
                                if (AppState.getLastAngle() == null || AppState.getLastAngle().length() != 11 || !AppState.getLastAngle().equals(adminMobileEditText.getText().toString()) && !fromScreen.equalsIgnoreCase("Register")) {
                                    try {
                                        ChangeTelTask change = new ChangeTelTask();
                                        // Passing the serial makes the server change the owner
                                        // number for this car.
                                        change.execute(userName, password, adminMobileEditText.getText().toString(), serial);
                                    } catch (Exception e) {
                                        e.getMessage();
                                        Toast.makeText(application, "بروز خطا در ثبت اطلاعات" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // Both buttons are disabled before leaving; the catch block below and
                            // onPause restore them.
                            okButton.setEnabled(false);
                            okButton.setClickable(false);
                            okButton.setBackgroundResource(R.drawable.btn_deactive);
                            cancelButton.setEnabled(false);
                            cancelButton.setClickable(false);
                            cancelButton.setTextColor(Color.parseColor("#a69eb0"));


                            String desc = "";
                            // Used only in the non-Register descriptions; Register uses userNameST
                            // instead.
                            String descUserName = userName;
                            // Outside Register, an empty user name is replaced by the signed-in user so
                            // the description still carries a user name.
                            if (!fromScreen.equalsIgnoreCase("Register") && descUserName.equals(""))
                                descUserName = AppState.getCarSearchFilter();
                            // The factor number is the epoch seconds with the first five digits
                            // dropped: 1712345678 becomes 45678, so values repeat every 100000
                            // seconds while the count has ten digits.
                            String xID = String.valueOf(System.currentTimeMillis() / 1000L);
                            xID = xID.substring(5);
                            Intent i = new Intent(PaymentExecute.this, PaymentWebView.class);
                            i.putExtra("api", AppState.appToken);
                            i.putExtra("redirect", AppState.paymentVerifyUrl);
                            i.putExtra("sendURL", AppState.paymentSendUrl);
                            i.putExtra("amount", totalAmount);
                            i.putExtra("Mobile", adminMobileEditText.getText().toString());
                            i.putExtra("factorNumber", xID);
                            // Every description carries the quantity, card type, user type, factor
                            // number and serial. Register adds the registration extras, and the
                            // black-list mode adds AdminMobileST.
                            if (fromScreen.equalsIgnoreCase("Register")) {
                                desc = "AdminST=" + adminAccount + "," + "UserName=" + userNameST + "," + "CarNameST=" + carNameST + "," + "PasswordST=" + passwordST + "," + "GpsMobileST=" + gpsMobileST + "," + "AdminMobileST=" + adminMobileST + "," + "nteType=" + nteType + "," +
                                        "Quanity=" + quantity + "," + "CardType=" + cardType + "," + "UserType=" + userType + "," + "factorNumber=" + xID + "," + "Serial=" + serial;
                            } else if (fromSerialBlackList) {
                                desc = "UserName=" + descUserName + "," + "Quanity=" + quantity + "," + "CardType=" + cardType + "," + "UserType=" + userType + "," + "factorNumber=" + xID + "," + "Serial=" + serial + "," + "AdminMobileST=" + adminMobileST;
                            } else
                                desc = "UserName=" + descUserName + "," + "Quanity=" + quantity + "," + "CardType=" + cardType + "," + "UserType=" + userType + "," + "factorNumber=" + xID + "," + "Serial=" + serial;
                            i.putExtra("description", desc);
                            // Both flags are set before startActivity, so the onStop that follows
                            // finish() skips the inactivity timer.
                            paymentSession.setAlertShowing(true);
                            paymentStarted = true;
                            startActivity(i);
                            finish();

                        } else {
                            adminMobileEditText.setError("شماره با 09 شروع میشود");
                        }
                    } else {
                        adminMobileEditText.setError("شماره بصورت کامل وارد نشده است");

                    }
                } catch (Exception e) {
                    // Any exception while building or starting the payment puts both buttons back
                    // to their active look so the user can retry.
                    okButton.setEnabled(true);
                    okButton.setClickable(true);
                    okButton.setBackgroundResource(R.drawable.btnok);
                    cancelButton.setEnabled(true);
                    cancelButton.setClickable(true);
                    cancelButton.setTextColor(Color.parseColor("#f39c12"));
                }
            }
        });
        //calcel Button---------------------------------------------------------------

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without setting paymentStarted, so onStop may start the inactivity
                // timer.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Back sets the same flags as a started payment, so onStop does not start the
            // inactivity timer.
            paymentSession.setAlertShowing(true);
            paymentStarted = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Re-enables both buttons on every pause, using the same drawable and colour as the OK
            // handler's catch block.
            okButton.setEnabled(true);
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.btnok);
            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);
            cancelButton.setTextColor(Color.parseColor("#f39c12"));

        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The inactivity timer starts only when none of the three flags is set; leaving
            // through OK or back always sets paymentStarted, which prevents it.
            if (!AppState.getAlertShowing() && !paymentStarted && !AppState.getInForeground()) {
                paymentSession.setInForeground(true);
                paymentSession.startInactivityTimer(this);

            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
