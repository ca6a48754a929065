/*
 * Drives a payment screen that runs in one of three modes, chosen in onCreate from the intent and
 * AppState: a fixed-price purchase for one device (buyFromBlacklist), buying a quantity of cards
 * when AppState.online is true, or renewing a device's account otherwise. The spinner, the
 * autocomplete box and the serial box all write the shared fields carName and serial, and the
 * card-type radio group and the quantity box write amount. In renewal mode the OK button first
 * runs RechargeCheckTask against the server. Only when the reply says the current expiry is still
 * valid, and the user is not an admin, does it reach startPayment. startPayment hands serial,
 * carName, cardType and amount to PaymentExecute through intent extras and locks the form until
 * the next onPause or onStart.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.appcenter.analytics.Analytics;

import java.net.URLEncoder;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.db.AppState;
import app.db.PersianDate;
import app.db.FontApplier;

import base.BaseActivity;

import org.json.JSONArray;

public class Payment extends BaseActivity {

    /**
     * Static reference set in onCreate and used as the context for several Toasts, including ones
     * shown from listeners.
     */
    public static Activity currentActivity;

    /**
     * Both preference fields are opened on the same "text" file in onCreate, so user name and
     * password come from one store, and "demo" is the fallback for either key.
     */
    public SharedPreferences passwordPreferences;
    public SharedPreferences userPreferences;
    public EditText quantityEdit, serialEdit;
    public Spinner carSpinner;
    public AutoCompleteTextView carAutoComplete;
    public TextView priceText, taxText, expireTimeText;
    public RadioGroup cardTypeGroup;
    public RadioButton monthRadio, yearRadio;
    public Button okButton, cancelButton;
    /**
     * amount holds the price as a plain decimal integer string. It is recomputed whenever the card
     * type or quantity changes, and startPayment sends it unchanged as the "Amount" extra.
     */
    public String serial, amount;
    public String carName;
    public InputMethodManager inputMethodManager;
    /**
     * Array behind the spinner and the autocomplete list. indexOfCarName, containsCarName and
     * loadCarSerial all index into it, so its order must match the spinner adapter's order.
     */
    public String[] carNames;
    public ArrayAdapter carAdapter;
    public Animation fadeOut, fadeIn;
    public ImageView carToggleButton, serialToggleButton;
    public ArrayAdapter autoCompleteAdapter;
    public Snackbar vpnSnackbar;
    /**
     * Tracks which of the two car pickers is on screen: true means the autocomplete box is visible
     * and the spinner is hidden.
     */
    public Boolean autoCompleteVisible = false;
    /**
     * While true, every edit to serialEdit triggers a local lookup by serial, and the autocomplete
     * watcher stops matching car names.
     */
    public Boolean serialSearchMode = false;
    public AppState settings;

    public String defaultCarName;
    /**
     * Cleared on the first fillCarSpinner run that comes from the "Maps" source, so trackerName
     * only drives the initial selection.
     */
    public boolean firstLoad = true;
    public String source;
    /**
     * Starts as "Year", but onCardTypeChanged writes "YEAR" or "MONTH". The value sent to
     * PaymentExecute therefore depends on whether the radio group was ever changed.
     */
    public String cardType = "Year";
    public String trackerName;
    /**
     * Set only from the intent when the caller is "MapsActivity". It switches the screen to a
     * single fixed device with a fixed yearly price and disables the car search.
     */
    public boolean buyFromBlacklist = false;
    /**
     * True lists every car of the user. False restricts the names to expired rows and the serial
     * lookups to rows with IsActive = 0.
     */
    public boolean showAll;
    /**
     * Set once this screen is deliberately left (payment started, back pressed, or success
     * redirect), so onStop does not start the inactivity timer.
     */
    public Boolean leavingPayment = false;

    public List<String> carList;

    /**
     * Defaults apply until onCreate reads the intent: all cars are shown, and settings is the
     * instance used for the alert, foreground and timer calls.
     */
    public Payment() {
        showAll = true;
        settings = new AppState();
    }

    /**
     * Parses s as a double and groups thousands with "#,###", dropping any fraction. For example,
     * "1250000" becomes "1,250,000" when the default locale's separator is a comma. Because
     * onCreate replaces the default locale, the separator and digits follow that setting. Empty or
     * non-numeric input throws NumberFormatException, which the callers catch.
     */
    public static String formatPrice(String s) {
        String pattern = "#,###";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        String formattedString = decimalFormat.format(Double.parseDouble(s));
        return formattedString;
    }

    /**
     * Positive-button handler for the no-device dialog. The dismiss listener set in
     * showNoDeviceDialog then finishes the activity.
     */
    private void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Reprices when the card type changes. It picks the branch by the checked button's position in
     * the group, so index 0 must stay the yearly button and index 1 the monthly one in the layout.
     * Yearly uses sessionCount in blacklist mode, retryCount when online and queueSize otherwise.
     * Monthly uses pollCount and is accepted only when online. For example, a quantity of 3 with
     * AppState.retryCount at 100000 gives amount "300000", which is shown as "300,000".
     */
    private void onCardTypeChanged(RadioGroup group, int checkedId) {
        try {
            RadioButton rb = findViewById(cardTypeGroup.getCheckedRadioButtonId());
            switch (cardTypeGroup.indexOfChild(rb)) {
                case 0:
                    cardType = "YEAR";
                    // The blacklist price is a flat AppState.sessionCount that ignores the
                    // quantity, whose row is hidden in that mode.
                    if (buyFromBlacklist) {
                        amount = AppState.sessionCount + "";
                        priceText.setText(formatPrice(amount));
                    } else {
                        if (AppState.online) {
                            // When the quantity box is empty, amount keeps its previous value, so
                            // the price shown is the last computed one.
                            if (!quantityEdit.getText().toString().equals("")) {
                                amount = Integer.parseInt(quantityEdit.getText().toString()) * AppState.retryCount + "";
                            }
                            priceText.setText(formatPrice(amount));
                        } else {
                            amount = Integer.parseInt(quantityEdit.getText().toString()) * AppState.queueSize + "";
                            priceText.setText(formatPrice(amount));
                        }
                    }
                    break;
                case 1:
                    if (AppState.online) {
                        cardType = "MONTH";
                        if (!quantityEdit.getText().toString().equals("")) {
                            amount = Integer.parseInt(quantityEdit.getText().toString()) * AppState.pollCount + "";
                        }
                        priceText.setText(formatPrice(amount));
                    } else {
                        // Monthly renewal is refused offline by switching back to the yearly
                        // button. That setChecked call fires this listener again with index 0,
                        // which restores the yearly price.
                        yearRadio.setChecked(true);
                        if (buyFromBlacklist) {
                            Toast.makeText(currentActivity, "در حال حاضر امکان ثبت سریال ماهانه وجود ندارد", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(currentActivity, "در حال حاضر امکان تمدید ماهانه وجود ندارد", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            new StringBuilder().append("rgbCarsType>>E_ ").append(e.getMessage());
            Toast.makeText(Payment.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK handler. With a VPN active it only re-shows the warning. In renewal mode (offline, not
     * blacklist) it asks the server first through checkRecharge. In the other modes it goes
     * straight to startPayment.
     */
    private void onOkClick(View v) {
        try {
            if (!AppState.isVpnActive()) {
                if (!AppState.online && !buyFromBlacklist)
                    checkRecharge(serial);
                else {
                    startPayment();
                }
            } else {
                // vpnSnackbar is created only by onResume when a VPN was active then, so it can be
                // null here. Dismissing before show restarts an already visible bar.
                if (vpnSnackbar != null) {
                    if (vpnSnackbar.isShown()) {
                        vpnSnackbar.dismiss();
                    }
                    vpnSnackbar.show();
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("btnOKPayment>>E_ ").append(e.getMessage());
            Toast.makeText(currentActivity, "بروز خطا " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Any failure on the way to payment re-enables the controls that startPayment may have
            // locked, so the form stays usable.
            okButton.setEnabled(true);
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.btnok);
            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);
            cancelButton.setTextColor(Color.parseColor("#f39c12"));
            carSpinner.setEnabled(true);
            serialEdit.setEnabled(true);
            quantityEdit.setEnabled(true);
        }
    }

    /**
     * Touching the serial box enters search mode once. Returning false lets the EditText still
     * handle the touch itself, for example placing the cursor.
     */
    private boolean onSerialTouch(View arg0, MotionEvent arg1) {
        try {
            if (!serialSearchMode) {
                // The flag is set before the box is cleared, so the clearing edit already passes
                // through the serial TextWatcher as a lookup.
                serialSearchMode = true;
                serialEdit.setText("");
                serialEdit.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                carToggleButton.setAnimation(fadeOut);
                serialToggleButton.setBackgroundResource(R.mipmap.close);
            }
        } catch (Exception e) {
            new StringBuilder().append("etSerialPaymentQuery>>E_ ").append(e.getMessage());
            Toast.makeText(Payment.this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Toggles serial search. Leaving search mode hides the keyboard and puts the current serial
     * back in the box. Entering it clears the box and forces the keyboard open.
     */
    private void onSerialSearchClick(View view) {
        try {
            if (serialSearchMode) {
                // The flag is cleared before setText(serial), so restoring the text does not
                // trigger another lookup in the serial watcher.
                serialSearchMode = false;
                serialToggleButton.setBackgroundResource(R.mipmap.search);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                serialEdit.setText(serial);
            } else {
                serialSearchMode = true;
                serialEdit.setText("");
                serialEdit.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                serialToggleButton.setAnimation(fadeOut);
                serialToggleButton.setBackgroundResource(R.mipmap.close);
            }
        } catch (Exception e) {
            new StringBuilder().append("ivSerachSerialisterPaymentQuery>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(Payment.this, "بروز خطا در سامانه" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches between the spinner and the autocomplete picker. It does nothing in blacklist mode,
     * where only one device is offered.
     */
    private void onCarSearchClick(View view) {
        try {
            if (!buyFromBlacklist) {
                if (autoCompleteVisible) {
                    // Going back to the spinner restores the last chosen carName in the box. The
                    // spinner selection and serial are then re-derived from that name, and
                    // indexOfCarName falls back to row 0 when the name is not found.
                    carAutoComplete.setText(carName);
                    carAutoComplete.setAnimation(fadeOut);
                    carAutoComplete.setVisibility(View.GONE);
                    carSpinner.setAnimation(fadeIn);
                    carSpinner.setVisibility(View.VISIBLE);
                    carToggleButton.setAnimation(fadeIn);
                    carToggleButton.setBackgroundResource(R.mipmap.search);
                    autoCompleteVisible = false;
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    carSpinner.setSelection(indexOfCarName(carName));
                    loadCarSerial(indexOfCarName(carName));
                } else {
                    // The adapter is rebuilt from a copy of carNames only when there is more than
                    // one name. Otherwise the adapter from fillCarSpinner stays.
                    if (carNames.length > 1) {
                        List<String> strList = new LinkedList<>(Arrays.asList(carNames));
                        String[] carNameArray = strList.toArray(new String[strList.size()]);
                        carAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNameArray);
                        carAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                        carAutoComplete.setAdapter(carAdapter);
                    }
                    carAutoComplete.setText("");
                    carAutoComplete.setAnimation(fadeIn);
                    carAutoComplete.setVisibility(View.VISIBLE);
                    carSpinner.setAnimation(fadeOut);
                    carSpinner.setVisibility(View.GONE);
                    carToggleButton.setAnimation(fadeOut);
                    carToggleButton.setBackgroundResource(R.mipmap.close);
                    autoCompleteVisible = true;
                    carAutoComplete.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("ivSerachisterPaymentQuery>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(Payment.this, "بروز خطا در سامانه" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel button: closes the screen with the same fade used elsewhere. It does not set
     * leavingPayment, unlike onBackPressed.
     */
    private void onCancelClick(View v) {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Case-insensitive exact match against carNames, so "Car1" matches "car1" but "Car" does not
     * match "Car1". If carNames is null, the loop throws, a Toast is shown, and false is returned.
     */
    public final boolean containsCarName(String carName) {
        try {
            for (String name : carNames) {
                if (name.equalsIgnoreCase(carName)) {
                    new StringBuilder().append(carSpinner.getCount()).append("");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Toast.makeText(Payment.this, "مشکل در پردازش", Toast.LENGTH_SHORT).show();
            new StringBuilder().append("CheckAutoCompleteWatcjer>>E_ ").append(e.getMessage()).append("");
            return false;
        }
    }

    /**
     * Starts the server check with the stored user name, the password and the given serial, in
     * that order, because doInBackground reads params[0..2] positionally.
     */
    public final void checkRecharge(String serial) {
        try {
            new RechargeCheckTask().execute(userPreferences.getString("UserName", "demo"), userPreferences.getString("Password", "demo"), serial);
        } catch (Exception ex) {
            Toast.makeText(Payment.this, "Error" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // execute returns as soon as the task is queued, so this finally block re-enables the
            // controls right away, not when the server answers.
            okButton.setEnabled(true);
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.btnok);
            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);
            cancelButton.setTextColor(Color.parseColor("#f39c12"));
            carSpinner.setEnabled(true);
            serialEdit.setEnabled(true);
            quantityEdit.setEnabled(true);
        }
    }

    /**
     * Asks the server whether the device's account may be renewed, with a five-second limit. A
     * normal reply ends in onPostExecute. A timeout or a failure in doInBackground ends in
     * onCancelled, because both paths call cancel(false) before the task returns.
     */
    public class RechargeCheckTask extends AsyncTask<String, String, JSONArray> {
        public ProgressDialog progressDialog;
        public Connection connection = null;
        /**
         * Holds the task itself so the anonymous CountDownTimer below can reach it, since inside
         * the timer `this` refers to the timer.
         */
        public RechargeCheckTask taskRef;
        /**
         * Filled only from a failure reply's "IsUserAdmin" field. It decides whether a still-valid
         * account may go on to pay.
         */
        public boolean isAdmin = false;

        /**
         * Shows a non-dismissable progress dialog on the UI thread before the request starts, then
         * arms the timeout.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Payment.this);
            progressDialog.setTitle("در حال بررسی زمان انقضا...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            taskRef = this;
            // Cancel the request if it is still running after five seconds
            new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(false) does not interrupt the network call. It only marks the task
                    // cancelled, so when doInBackground returns, onCancelled runs instead of
                    // onPostExecute.
                    if (taskRef.getStatus() == AsyncTask.Status.RUNNING)
                        taskRef.cancel(false);
                }
            }.start();
        }

        /**
         * Reads the first JSON object of the reply. On success it stores the new expiry in the
         * local table and shows a success dialog that leads to Login. On failure it maps the
         * server's ErrorReport to a message, and a still-valid expiry leads to payment instead of
         * an error dialog.
         */
        @Override
        public void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            try {
                // This local AppState shadows the activity's settings field, so the
                // setAlertShowing call in the dismiss listener goes to this instance.
                AppState settings = new AppState();
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                String resultTitle = "عملیات با موفقیت انجام شد";
                // A null result or a missing key throws here, and the exception is swallowed by
                // the catch at the end. The progress dialog is already cancelled, but no result
                // dialog appears.
                boolean resultSuccess = result.getJSONObject(0).getBoolean("Result");
                String resultMessage = "کاربر یافت نشد";
                if (resultSuccess) {
                    // NewDateRecharge arrives as a numeric string. The same long value is
                    // formatted for the message and written into the ExpireTime column.
                    long expireTime = Long.parseLong(result.getJSONObject(0).getString("NewDateRecharge"));
                    String expireTimeString = settings.formatTimestamp(expireTime);
                    resultMessage = "اکانت (" + carName + ") با موفقیت تا تاریخ " + expireTimeString + "بصورت رایگان تمدید شد.";
                    // expireTime is a parsed long, so only digits are concatenated into the SQL.
                    // The serial is bound through the placeholder.
                    String updateQuery = "UPDATE " + AppState.carTableName + " SET  ExpireTime ='" + expireTime +
                            "' WHERE Serial = ?";
                    SQLiteDatabase database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                    database.execSQL(updateQuery, new Object[]{serial});
                } else {
                    isAdmin = result.getJSONObject(0).getBoolean("IsUserAdmin");
                    resultTitle = "بروز خطا";
                    switch (result.getJSONObject(0).getString("ErrorReport")) {
                        case "Serial not found":
                            resultMessage = "سریال یافت نشد";
                            break;
                        case "No Year cards found":
                            resultMessage = "کارت شارژ سالیانه یافت نشد";
                            break;
                        case "No Month cards found":
                            resultMessage = "کارت شارژ ماهیانه یافت نشد";
                            break;
                        // Both spellings keep the default user-not-found message set above.
                        case "No User found":
                        case "User not found":
                            break;
                        case "No Recharge Time found":
                            resultMessage = "تاریخ انقضاء این ردیاب معتبر میباشد";
                            break;
                        case "Athentication Error":
                            resultMessage = "امکان تمدید اکانت برای شما مقدور نیست";
                            break;
                        case "Car Not Found":
                            resultMessage = "دستگاهی پیدا نشد";
                            break;
                        case "Error on Table_User Update":
                            resultMessage = "بروز خطا هنگام بروزرسانی جدول کاربر";
                            break;
                        case "Error on Table_Device Update":
                            resultMessage = "بروز خطا هنگام بروزرسانی جدول دستگاه";
                            break;
                        case "Error in Update":
                            resultMessage = "بروز خطا هنگام بروزرسانی ";
                            break;
                        case "CreateTime is null":
                            resultMessage = "تاریخ ایجاد خالی است";
                            break;
                        // Unknown reports are shown verbatim as the dialog message.
                        default:
                            resultMessage = result.getJSONObject(0).getString("ErrorReport");
                            break;
                    }
                }
                // The message assigned for "No Recharge Time found" contains this phrase, so that
                // reply (or a raw server report containing it) means the current expiry is still
                // valid. A non-admin then proceeds to startPayment, and an admin only gets a
                // refusal dialog.
                if (resultMessage.contains("معتبر میباشد")) {
                    if (!isAdmin) {
                        startPayment();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Payment.this);
                        builder.setTitle("دسترسی غیرمجاز")
                                .setMessage("امکان خرید آنلاین برای اکانت شما مقدور نیست")
                                .setCancelable(true)
                                .setPositiveButton("بسیار خب", (dialog, id) -> cancelAdminDialog(dialog, id));
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Payment.this);
                    builder.setTitle(resultTitle)
                            .setMessage(resultMessage)
                            .setCancelable(true)
                            .setPositiveButton("بسیار خب", (dialog, id) -> cancelResultDialog(dialog, id));
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Copied to an effectively final local so the anonymous dismiss listener can
                    // read it.
                    String finalResultTitle1 = resultTitle;
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Only the success title contains this phrase. Success restarts Login
                            // with a cleared task stack and marks the exit, so onStop skips the
                            // inactivity timer. Any error dialog simply closes this screen when
                            // dismissed.
                            if (finalResultTitle1.contains("انجام شد")) {
                                Intent intent = new Intent(Payment.this, Login.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                settings.setAlertShowing(true);
                                leavingPayment = true;
                                finish();
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else {
                                finish();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                new StringBuilder().append("E_ExceptionallTracker>>E_").append(ex.getMessage()).append("");
            }
        }

        /**
         * Positive button of the admin refusal dialog. Cancelling it leaves the payment screen
         * open.
         */
        public void cancelAdminDialog(DialogInterface dialog, int id) {
            dialog.cancel();
        }

        /**
         * Positive button of the result dialog. The dismiss listener attached in onPostExecute
         * still runs afterwards and finishes the activity.
         */
        public void cancelResultDialog(DialogInterface dialog, int id) {
            dialog.cancel();
        }

        /**
         * Runs on the UI thread after a timeout or a failure in doInBackground. It closes the
         * progress dialog and tells the user no server reply arrived. The form stays open, so OK
         * can be pressed again.
         */
        @Override
        public void onCancelled(JSONArray result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Payment.this);
                builder.setTitle("عملیات کنسل شد")
                        .setMessage("پاسخی از سرور دریافت نشد. لحظاتی بعد مجددا امتحان کنید")
                        .setCancelable(true)
                        .setPositiveButton("بسیار خب", (dialog, id) -> dismissProgress(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                new StringBuilder().append("onCancelled>>E_ ").append(e);
            }
        }

        /**
         * progressDialog was already cancelled in onCancelled, so this only guarantees it is gone
         * when the notice is acknowledged.
         */
        private void dismissProgress(DialogInterface dialog, int id) {
            progressDialog.dismiss();
        }

        /**
         * Builds the RechargeHistory query with the three positional parameters URL-encoded as
         * UTF-8 and a fixed RechargeMode of CheckTimeReg. It returns the reply parsed as a JSON
         * array.
         */
        @Override
        public JSONArray doInBackground(String... params) {
            try {
                String qs = "Recharge/RechargeHistory/?" +
                        "UserName=" + URLEncoder.encode(params[0], "UTF-8") +
                        "&Password=" + URLEncoder.encode(params[1], "UTF-8") +
                        "&Serial=" + URLEncoder.encode(params[2], "UTF-8") +
                        "&RechargeMode=" + "CheckTimeReg&";
                // Passes 1500 and false to AppState.httpGet along with this activity. The
                // five-second timer in onPreExecute bounds the whole task independently of these
                // arguments.
                String response = AppState.httpGet(qs, Payment.this, false, 1500);
                return new JSONArray(response);
            } catch (Exception e) {
                new StringBuilder().append("RechargeHistory>>E_ ").append(e.getMessage()).append("");
                // Any failure, including a reply that is not a JSON array, cancels the task so
                // that onCancelled, not onPostExecute, receives the null.
                cancel(false);
                return null;
            }
        }
    }

    /**
     * Returns the stored user's car names from the local table, either all of them ("All") or only
     * rows whose ExpireTime is earlier than now. On any error it returns whatever was collected so
     * far, possibly an empty list, which fillCarSpinner treats as having no devices.
     */
    public final List<String> loadCarNames(String carNameTrackerType) {
        SQLiteDatabase database;
        List<String> carList = new ArrayList<>();
        try {
            // Expire times are compared in Unix seconds, so the current milliseconds are divided
            // by 1000.
            long currentUnixTime = System.currentTimeMillis() / 1000L;
            String query = "SELECT CarName FROM " + AppState.carTableName + " WHERE UserName = ?";
            // Any argument other than "All" applies the expiry filter, so "Expired" is only a
            // convention of the caller.
            if (!carNameTrackerType.equals("All")) {
                query = "SELECT CarName FROM " + AppState.carTableName + " WHERE UserName = ?" +
                        " AND ExpireTime < '" + currentUnixTime + "'";
            }
            database = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            Cursor c = database.rawQuery(query, new String[]{userPreferences.getString("UserName", "demo")});
            if (c.moveToFirst()) {
                do {
                    carList.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            new StringBuilder().append("GetAllTracker>>E_ ").append(e.getMessage());
            Toast.makeText(Payment.this, "بروز خطا در سامانه", Toast.LENGTH_SHORT).show();
        }
        return carList;
    }

    /**
     * Looks up the typed serial locally and, on a hit, makes that car the selection, records
     * serial and carName, and leaves search mode. A miss changes nothing, so the fields keep their
     * previous values while the user keeps typing. In blacklist mode it does nothing.
     */
    public final void selectCarBySerial(String serial) {
        String selectedtrackerName = "";
        SQLiteDatabase db;
        try {
            if (!buyFromBlacklist) {
                selectedtrackerName = carName;
                String query = "SELECT CarName,ExpireTime FROM " + AppState.carTableName +
                        " WHERE Serial = ?";
                // With showAll false, only rows with IsActive = 0 can match, the same restriction
                // loadCarSerial uses.
                if (!showAll) {
                    query = "SELECT CarName,ExpireTime FROM " + AppState.carTableName +
                            " WHERE Serial = ? " +
                            "AND IsActive = 0";
                }
                db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                Cursor c = db.rawQuery(query, new String[]{serial});
                boolean ok = false;
                if (c.moveToFirst()) {
                    new StringBuilder().append("serialLastLocation -->").append(this.serial);
                    selectedtrackerName = c.getString(0);
                    ok = true;
                }
                if (ok) {
                    carSpinner.setSelection(indexOfCarName(selectedtrackerName));
                    this.serial = serial;
                    this.carName = selectedtrackerName;
                    serialSearchMode = false;
                    // After a match, the serial box is disabled, which stops further keystrokes
                    // from starting new lookups until onStart or onPause re-enables it.
                    serialEdit.setEnabled(false);
                    serialToggleButton.setAnimation(fadeIn);
                    serialToggleButton.setBackgroundResource(R.mipmap.search);
                    inputMethodManager.hideSoftInputFromWindow(serialEdit.getWindowToken(), 0);
                }
                c.close();
                db.close();
            }
        } catch (Exception e) {
            new StringBuilder().append("GetCarNameFromSerial>>E_ ").append(e.getMessage());
            Toast.makeText(Payment.this, "خطا در پردازش" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a Unix time in seconds into the PersianDate text of its local calendar day, followed
     * by the local time as HH:mm:ss in parentheses. Any failure returns a fixed zero placeholder
     * instead of throwing.
     */
    public final String formatExpireTime(Long expireTime) {
        String eTime;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // The argument is in seconds, so it is scaled to milliseconds for Date. For example,
            // 86400 becomes 86400000 ms, one day after the epoch.
            String strDateGregorian = dateFormat.format(new Date(expireTime * 1000));
            String strHourGregorian = hourFormat.format(new Date(expireTime * 1000));
            // The Gregorian date is re-parsed into numbers because PersianDate is fed year, month
            // and day separately. This relies on the default-locale format producing digits
            // Integer.parseInt accepts.
            String[] arr = strDateGregorian.split("/");
            int y = Integer.parseInt(arr[0]);
            int m = Integer.parseInt(arr[1]);
            int d = Integer.parseInt(arr[2]);
            PersianDate persianDateInstance = new PersianDate();
            persianDateInstance.setGregorianDate(y, m, d);
            String strPersianDate = persianDateInstance.toString();
            eTime = strPersianDate + " (" + strHourGregorian + ")";
        } catch (Exception e) {
            Toast.makeText(Payment.this, "مشکل در تاریخ خورشیدی", Toast.LENGTH_LONG).show();
            new StringBuilder().append("E_PersianCalender>>E_ ").append(e.getMessage());
            eTime = "0/0/0 00:00:00";
        }
        return eTime;
    }

    /**
     * Loads the serial, expiry and owner phone of the car at the given spinner position and shows
     * them. It takes only the first matching row, so for duplicate car names the earliest row
     * returned wins. In blacklist mode it only resets carName to defaultCarName and keeps the
     * serial from the intent.
     */
    public final void loadCarSerial(int position) {
        try {
            if (!buyFromBlacklist) {
                String query = "SELECT Serial,ExpireTime,OwnerTel FROM " + AppState.carTableName +
                        " WHERE CarName = ?";
                if (!showAll) {
                    query = "SELECT Serial,ExpireTime,OwnerTel FROM " + AppState.carTableName +
                            " WHERE CarName = ? AND IsActive = 0";
                }
                SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
                // position must be a valid index into carNames. An out-of-range index or null
                // array throws and ends in the catch with a Toast.
                Cursor c = db.rawQuery(query, new String[]{String.valueOf(carNames[position])});
                if (c.moveToFirst()) {
                    serial = c.getString(0);
                    new StringBuilder().append("serialLastLocation -->").append(serial);
                    // Column 2 is OwnerTel, and it is passed to settings.setLastAngle as it is.
                    settings.setLastAngle(c.getString(2));
                    String strTExpiredTime = formatExpireTime(Long.parseLong(c.getString(1)));
                    // Keeps the first ten characters to drop the time suffix. A formatted string
                    // shorter than ten characters makes substring throw into the catch.
                    String expiredTime = strTExpiredTime.substring(0, 10);
                    expireTimeText.setText(expiredTime);
                }
                carName = carNames[position];
                c.close();
                db.close();
            } else {
                carName = defaultCarName;
            }
            // Runs in every mode. Outside serial search mode the serial watcher ignores this edit,
            // so it causes no lookup.
            serialEdit.setText(serial);
        } catch (Exception ex) {
            new StringBuilder().append("E_GetspCarSerial>>E_ ").append(ex.getMessage());
            Toast.makeText(Payment.this, "خطا در پردازش" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Locks the form and opens PaymentExecute with everything needed to pay. The shown price must
     * be longer than three characters, so "0" or "950" is rejected while a formatted "1,000"
     * passes. The extra keys, including the spelling "Quanity", must be read under the same names
     * on the receiving side.
     */
    public final void startPayment() {
        try {
            if (priceText.getText().length() > 3) {
                // Controls stay locked to prevent a second submission. onPause and onStart unlock
                // them when this screen is left or shown again.
                okButton.setEnabled(false);
                okButton.setClickable(false);
                okButton.setBackgroundResource(R.drawable.btn_deactive);
                cancelButton.setEnabled(false);
                cancelButton.setClickable(false);
                cancelButton.setTextColor(Color.parseColor("#a69eb0"));
                carSpinner.setEnabled(false);
                serialEdit.setEnabled(false);
                quantityEdit.setEnabled(false);
                new StringBuilder().append("Serial>>").append(serial);
                new StringBuilder().append("CarName>>").append(carName);
                new StringBuilder().append("cardType>>").append(cardType);
                new StringBuilder().append("Amount>>").append(amount);
                Intent intent = new Intent(Payment.this, PaymentExecute.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Serial", serial);
                intent.putExtra("carnameSELECTED", carName);
                intent.putExtra("cardType", cardType);
                intent.putExtra("Amount", amount);
                intent.putExtra("Quanity", quantityEdit.getText().toString());
                // The "IsAdmin" extra carries AppState.online, not the isAdmin flag of
                // RechargeCheckTask.
                intent.putExtra("IsAdmin", AppState.online);
                intent.putExtra("UserName", userPreferences.getString("UserName", "demo"));
                intent.putExtra("From", "Payment");
                intent.putExtra("BuyAccountFromSerialBlackList", buyFromBlacklist);
                intent.putExtra("Password", passwordPreferences.getString("Password", "demo"));
                // Marked before starting the next activity, so the onStop that follows does not
                // start the inactivity timer.
                leavingPayment = true;
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(currentActivity, "مبلغ قابل پرداخت معتبر نمیباشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            new StringBuilder().append("GoPayment>>E_ ").append(e.getMessage());
        }
    }

    /**
     * Shown when the car query returns nothing. Dismissing the dialog by any means closes this
     * screen.
     */
    public final void showNoDeviceDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("فاقد دستگاه")
                    .setMessage("هیچ دستگاه منقضی شده در لیست شما جهت تمدید وجود ندارد")
                    .setCancelable(true)
                    .setPositiveButton("بسیار خب", (dialog, id) -> dismissDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        } catch (Exception e1) {
            new StringBuilder().append("NothingAlertDialog>>E_ ").append(e1.getMessage()).append("");
            Toast.makeText(Payment.this, "بروز خطا در سامانه" + e1.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the spinner and autocomplete adapters from the local table and chooses the starting
     * car. The order of preference is trackerName on the first load from "Maps", then the
     * previously chosen carName if it still exists, then defaultCarName's row, and finally the
     * first name. An empty result shows the no-device dialog instead.
     */
    public final void fillCarSpinner() {
        try {
            // Old adapters are detached before the list is replaced, so the pickers never show a
            // stale list during the rebuild.
            if (carList != null) {
                carList.clear();
                carAutoComplete.setAdapter(null);
                carSpinner.setAdapter(null);
            }
            if (showAll)
                carList = loadCarNames("All");
            else
                carList = loadCarNames("Expired");
            if (carList.size() > 0) {
                carNames = new String[carList.size()];
                carNames = carList.toArray(carNames);
                carAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNames);
                carAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNames);
                carSpinner.setAdapter(carAdapter);
                carAutoComplete.setAdapter(autoCompleteAdapter);
                // defaultCarName is only set when the caller is "MapsActivity". If the name is
                // missing from the list, indexOfCarName returns 0 and the first row is selected.
                if (defaultCarName != null)
                    carSpinner.setSelection(indexOfCarName(defaultCarName));
                carAdapter.setNotifyOnChange(true);
                // A null source throws here and is reported by the catch. The adapters are already
                // installed at this point, but the starting car is not chosen.
                if (firstLoad && source.equalsIgnoreCase("Maps")) {
                    firstLoad = false;
                    if (containsCarName(trackerName)) {
                        carSpinner.setSelection(indexOfCarName(trackerName));
                        carName = trackerName;
                    }
                } else {
                    if (carName != null && containsCarName(carName)) {
                        carSpinner.setSelection(indexOfCarName(carName));
                    } else {
                        // Falls back to the first name without calling setSelection, relying on
                        // the spinner's default first row and its selection callback to load the
                        // serial.
                        carName = carNames[0];
                    }
                }
            } else {
                showNoDeviceDialog();
            }
        } catch (Exception e) {
            new StringBuilder().append("E_fillSpGetTrackers>>E_ ").append(e.getMessage());
            Toast.makeText(Payment.this, "بروز خطا در fillSpGetTrackers" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear case-insensitive search of carNames. It returns 0 both for the first row and for a
     * name that is absent (or a null array), so callers cannot tell a miss from a match at index
     * 0.
     */
    public final int indexOfCarName(String carName) {
        int index = 0;
        try {
            for (int i = 0; i < carNames.length; i++) {
                if (carNames[i].equalsIgnoreCase(carName)) {
                    return i;
                }
            }
        } catch (Exception e) {
            Toast.makeText(Payment.this, "مشکل در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
            new StringBuilder().append("E_getIndex>>E_ ").append(e.getMessage()).append("");
        }
        return index;
    }

    /**
     * Marks the exit as deliberate and sets the alert flag, so the onStop that follows skips the
     * inactivity timer.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            settings.setAlertShowing(true);
            leavingPayment = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception ex) {
            new StringBuilder().append("onBackPressed>>E_ ").append(ex.getMessage());
        }
    }

    /**
     * Applies the window and font setup, reads the intent to pick the mode, and labels the form
     * for that mode. It then fills the car pickers and wires every listener. The mode must be
     * known before the adapters are built, and the adapters must exist before the spinner listener
     * starts calling loadCarSerial.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new default Locale affects later SimpleDateFormat and DecimalFormat output, so
        // formatPrice and formatExpireTime depend on it. config is built but not applied here.
        Locale locale = new Locale("fa_");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Payment.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Payment.this.setContentView(R.layout.activity_payment);
        ViewGroup rootView = findViewById(android.R.id.content);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont(rootView);
        // Touches outside the window no longer close the activity, so the form can only be left
        // through its buttons or back.
        this.setFinishOnTouchOutside(false);
        try {
            Analytics.trackEvent("Payment");
            AnalyticsApplication application = new AnalyticsApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName("Activity~" + "Payment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            currentActivity = Payment.this;
            // When the "From" extra is missing, source is null and equals throws. Execution skips
            // to the catch, so showAll keeps its default true and trackerName stays null.
            source = getIntent().getStringExtra("From");
            // Only "MapsActivity" supplies a preselected car, serial and blacklist flag. Other
            // callers start with no default car.
            if (source.equals("MapsActivity")) {
                defaultCarName = getIntent().getStringExtra("DefaultCarName");
                serial = getIntent().getStringExtra("Serial");
                buyFromBlacklist = getIntent().getBooleanExtra("BuyAccountFromSerialBlackList", false);
            }
            showAll = getIntent().getBooleanExtra("Type", true);
            trackerName = (String) getIntent().getStringExtra("Tracker");
        } catch (Exception e) {
            new StringBuilder().append("Oncreate>>E_ ").append(e.getMessage()).append("");
            Toast.makeText(Payment.this, "خطا در getIntent", Toast.LENGTH_SHORT).show();
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        cardTypeGroup = findViewById(R.id.rgbCarsType);
        monthRadio = findViewById(R.id.rbMonthPayment);
        yearRadio = findViewById(R.id.rbYearPayment);
        priceText = findViewById(R.id.tvPriceAccount);
        TableRow trSerialPayment = findViewById(R.id.trSpisterPaymentQuery);
        TableRow trUserNmae = findViewById(R.id.trUserNamePaymentQuery);
        TableRow trExpiredTime = findViewById(R.id.trpaymentExpiredTime);
        TableRow trQuanity = findViewById(R.id.trQuanityPay);
        TableRow trPrice = findViewById(R.id.trPaymentAmount);
        TextView lblHeader = findViewById(R.id.tvHeaderPaymentQuery);
        passwordPreferences = getSharedPreferences("text", MODE_PRIVATE);
        // Same "text" file as passwordPreferences, so both fields read one preference store.
        userPreferences = getSharedPreferences("text", MODE_PRIVATE);
        carSpinner = findViewById(R.id.spisterPaymentQuery);
        carAutoComplete = findViewById(R.id.auPaymentQuery);
        serialEdit = findViewById(R.id.etSerialPaymentQuery);
        taxText = findViewById(R.id.tvTaxPayment);
        quantityEdit = findViewById(R.id.etQuanityPayment);
        expireTimeText = findViewById(R.id.tvpaymentExpiredTime);
        CheckBox testCheckBox = findViewById(R.id.chktest);
        carToggleButton = findViewById(R.id.ivSerachisterPaymentQuery);
        serialToggleButton = findViewById(R.id.ivSerachSerialisterPaymentQuery);
        okButton = findViewById(R.id.btnOKPaymentQuery);
        cancelButton = findViewById(R.id.btnCancellPaymentQuery);
        try {
            // The tax text shows AppState.eventCount with a leading plus sign.
            taxText.setText("+" + AppState.eventCount);
            // The mode is fixed here: the blacklist flag wins over AppState.online. Each mode
            // shows its own rows, labels and starting price, and the quantity row appears only in
            // online card buying.
            if (buyFromBlacklist) {
                yearRadio.setText("اشتراک 1 ساله");
                monthRadio.setText("اشتراک 1 ماهه");
                trQuanity.setVisibility(View.GONE);
                amount = AppState.sessionCount + "";
                priceText.setText(formatPrice(amount));
                trSerialPayment.setVisibility(View.VISIBLE);
                trUserNmae.setVisibility(View.VISIBLE);
                trExpiredTime.setVisibility(View.VISIBLE);
                lblHeader.setText("ثبت سریال");
                okButton.setText("پرداخت فاکتور");
            } else {
                if (AppState.online) {
                    trQuanity.setVisibility(View.VISIBLE);
                    trSerialPayment.setVisibility(View.GONE);
                    trUserNmae.setVisibility(View.GONE);
                    trExpiredTime.setVisibility(View.GONE);
                    amount = AppState.retryCount + "";
                    priceText.setText(formatPrice(amount));
                    yearRadio.setText("کارت سالانه");
                    monthRadio.setText("کارت ماهانه");
                    trPrice.setPadding(5, 15, 5, 10);
                    lblHeader.setText("خرید کارت شارژ");
                    quantityEdit.requestFocus();
                    okButton.setText("خرید کارت");
                } else {
                    yearRadio.setText("تمدید 1 ساله");
                    monthRadio.setText("تمدید 1 ماهه");
                    // Offline renewal disables the monthly button as well, alongside the refusal
                    // in onCardTypeChanged.
                    monthRadio.setEnabled(false);
                    trQuanity.setVisibility(View.GONE);
                    amount = AppState.queueSize + "";
                    priceText.setText(formatPrice(amount));
                    trSerialPayment.setVisibility(View.VISIBLE);
                    trUserNmae.setVisibility(View.VISIBLE);
                    trExpiredTime.setVisibility(View.VISIBLE);
                    lblHeader.setText("تمدید اکانت آنلاین");
                    okButton.setText("تمدید اکانت");
                }
            }
        } catch (Exception ex) {
            Toast.makeText(Payment.this, "بروز خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            // Online card buying needs no car list, so the pickers keep no adapter in that mode.
            // Blacklist mode gets a one-item list holding defaultCarName. Only renewal mode reads
            // the local table.
            if (AppState.online || buyFromBlacklist) {
                if (buyFromBlacklist) {
                    // This local array shadows the carNames field, which therefore stays unset in
                    // blacklist mode. Name lookups on the field then go through their catch
                    // blocks.
                    String[] carNames = new String[1];
                    carNames[0] = defaultCarName;
                    carAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNames);
                    carAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, carNames);
                    autoCompleteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_list);
                    carSpinner.setAdapter(carAdapter);
                    carAutoComplete.setAdapter(autoCompleteAdapter);
                }
            } else {
                fillCarSpinner();
            }
        } catch (Exception ex) {
            new StringBuilder().append("DATA.IsAdmin>>E_ ").append(ex.getMessage());
            Toast.makeText(Payment.this, "بروز خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
        cardTypeGroup.setOnCheckedChangeListener(this::onCardTypeChanged);
        quantityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityEdit.selectAll();
            }
        });
        okButton.setOnClickListener(this::onOkClick);
        // Every spinner selection, whether by the user, by setSelection or by installing an
        // adapter, reloads serial, expiry and owner phone for that row.
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                try {
                    new StringBuilder().append(carSpinner.getCount()).append("");
                    new StringBuilder().append(parent.getItemAtPosition(position)).append("");
                    loadCarSerial(position);
                } catch (Exception e) {
                    new StringBuilder().append("E_spcarSelectError>>E_ ").append(e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // In serial search mode, each keystroke runs a local lookup by the full current text, so a
        // serial matches only once it is typed exactly.
        serialEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (serialSearchMode)
                        selectCarBySerial(s.toString());
                } catch (Exception e) {
                    new StringBuilder().append("E_AutoChange>>E_ ").append(e.getMessage()).append("");
                    Toast.makeText(Payment.this, e.getMessage() + "بروز خطا در سامانه", Toast.LENGTH_SHORT).show();
                }
            }
        });
        serialEdit.setOnTouchListener(this::onSerialTouch);
        serialToggleButton.setOnClickListener(this::onSerialSearchClick);
        carToggleButton.setOnClickListener(this::onCarSearchClick);
        // Reprices on every quantity edit. The yearly price in blacklist mode ignores the
        // quantity, and every other price is quantity times the unit count. An empty box shows
        // "0", which startPayment rejects as too short.
        quantityEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (!quantityEdit.getText().toString().equals("")) {
                        if (yearRadio.isChecked()) {
                            if (buyFromBlacklist) {
                                amount = AppState.sessionCount + "";
                                priceText.setText(formatPrice(amount));
                            } else {
                                amount = Integer.parseInt(quantityEdit.getText().toString()) * AppState.retryCount + "";
                                priceText.setText(formatPrice(amount));
                            }
                        } else {
                            amount = Integer.parseInt(quantityEdit.getText().toString()) * AppState.pollCount + "";
                            priceText.setText(formatPrice(amount));
                        }
                    } else {
                        priceText.setText("0");
                    }
                } catch (Exception e) {
                    new StringBuilder().append("onTextChanged>>E_ ").append(e.getMessage()).append("");
                    Toast.makeText(Payment.this, e.getMessage() + "بروز خطا در سامانه", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Drives the car search box: it reopens the suggestion list when the box is emptied, and
        // switches back to the spinner as soon as the typed text is an exact car name.
        carAutoComplete.addTextChangedListener(new TextWatcher() {
            private void showDropDown() {
                carAutoComplete.showDropDown();
            }

            public void afterTextChanged(Editable s) {
                try {
                    // The drop-down is posted 300 ms later so it opens after the current text
                    // change has been processed.
                    if (carAutoComplete.length() == 0) {
                        carAutoComplete.postDelayed(() -> showDropDown(), 300);
                    }
                } catch (Exception e) {
                    new StringBuilder().append("afterTextChanged>>E_ ").append(e.getMessage()).append("");
                    Toast.makeText(Payment.this, "بروز خطا در سامانه" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Ignored during serial search, so clearing or filling the serial box cannot
                    // change the car through this path.
                    if (!serialSearchMode) {
                        String tx = s.toString();
                        tx = tx.replace("\u064a", "\u06cc"); // Arabic yeh to Persian yeh
                        // On an exact, case-insensitive match, the picker collapses back to the
                        // spinner and selects and loads that car just as a spinner choice would.
                        if (containsCarName(tx)) {
                            carAutoComplete.setAnimation(fadeOut);
                            carAutoComplete.setVisibility(View.GONE);
                            carSpinner.setAnimation(fadeIn);
                            carSpinner.setVisibility(View.VISIBLE);
                            carToggleButton.setAnimation(fadeIn);
                            carToggleButton.setBackgroundResource(R.mipmap.search);
                            serialToggleButton.setAnimation(fadeIn);
                            serialToggleButton.setBackgroundResource(R.mipmap.search);
                            autoCompleteVisible = false;
                            new StringBuilder().append(carSpinner.getCount()).append("");
                            new StringBuilder().append(carSpinner.getCount()).append("");
                            inputMethodManager.hideSoftInputFromWindow(carAutoComplete.getRootView().getWindowToken(), 0);
                            carSpinner.setSelection(indexOfCarName(tx));
                            loadCarSerial(indexOfCarName(tx));
                        } else {
                            // Any partial or unknown name clears serial, so pressing OK before a
                            // match sends an empty serial.
                            serial = "";
                        }
                        new StringBuilder().append(carSpinner.getCount()).append("");
                    }
                } catch (Exception ex) {
                    Toast.makeText(Payment.this, "خطا در انجام عملیات", Toast.LENGTH_SHORT).show();
                    new StringBuilder().append("E_CheckWhatcher>>E_ ").append(ex.getMessage()).append("");
                }
            }

        });
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Unlocks every control startPayment disabled, so the form is usable again when the user
     * returns from PaymentExecute.
     */
    @Override
    public void onPause() {
        super.onPause();
        okButton.setEnabled(true);
        okButton.setClickable(true);
        okButton.setBackgroundResource(R.drawable.btnok);
        cancelButton.setEnabled(true);
        cancelButton.setClickable(true);
        cancelButton.setTextColor(Color.parseColor("#f39c12"));
        carSpinner.setEnabled(true);
        serialEdit.setEnabled(true);
        quantityEdit.setEnabled(true);
    }

    /**
     * Shows an indefinite red warning while a VPN is active and hides an existing one otherwise.
     * The check runs on every resume, so turning the VPN off and coming back clears the bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppState.isVpnActive()) {
                vpnSnackbar = Snackbar.make(findViewById(android.R.id.content),
                        "هشدار: برای اتصال به بانک VPN خود را خاموش کنید", Snackbar.LENGTH_INDEFINITE);
                vpnSnackbar.setAction("خب", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vpnSnackbar.dismiss();
                    }
                });
                vpnSnackbar.setActionTextColor(Color.YELLOW);
                View snackbarView = vpnSnackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#DF0808"));
                vpnSnackbar.setTextColor(Color.BLACK);
                vpnSnackbar.show();
            } else {
                if (vpnSnackbar != null && vpnSnackbar.isShown()) {
                    vpnSnackbar.dismiss();
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("GoPayment>>E_ ").append(e.getMessage());
        }
    }

    /**
     * Re-enables the controls and then checks the shared AppState values this screen prices with.
     * If AppState.lastOdometer is "0" or any unit count is zero, it shows an error whose dismissal
     * closes the screen, so no price is ever built from a zero count.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            okButton.setEnabled(true);
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.btnok);
            cancelButton.setEnabled(true);
            cancelButton.setClickable(true);
            cancelButton.setTextColor(Color.parseColor("#f39c12"));
            carSpinner.setEnabled(true);
            serialEdit.setEnabled(true);
            quantityEdit.setEnabled(true);
            if (AppState.lastOdometer.equals("0") || AppState.retryCount == 0 || AppState.queueSize == 0 || AppState.pollCount == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("خطا در برقراری ارتباط با سرور ")
                        .setMessage("اطلاعات مورد نیاز این بخش از سرور دریافت نشد. ")
                        .setCancelable(true)
                        .setPositiveButton("بسیار خب", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }
        } catch (Exception e) {
            new StringBuilder().append("E_Onstop>>E_ ").append(e.getMessage());
        }
    }

    /**
     * Starts the inactivity timer only when the screen was left without a deliberate exit or a
     * showing alert, and AppState does not already report the foreground flag.
     * settings.setInForeground(true) is set first, so later stops do not start it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (!AppState.getAlertShowing() && !leavingPayment) {
                if (!AppState.getInForeground()) {
                    settings.setInForeground(true);
                    settings.startInactivityTimer(this);
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("E_OnstopPDH>>E_ ").append(e.getMessage());
        }
    }
}
