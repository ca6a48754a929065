/*
 * Handles the map screen's stop-time cleanup, switches its overlay icons, sends a photo command by
 * SMS to the number stored for the device, and checks the account's expiry with the server. onStop
 * releases shared audio, records the alert service state, ends app indexing, cancels the refresh
 * timer and may start the inactivity timer. CheckRechargeTask shows a progress dialog in
 * onPreExecute and fetches a JSON array in doInBackground. onPostExecute then either updates the
 * local car row and opens Payment, or shows a result dialog that can restart at Login. enableFlag
 * is shared state: the navigation paths set it true so a later onStop skips its inactivity branch.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import base.BaseActivity;

import app.db.AppState;
import app.db.DatabaseHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

import prompt.TargetPrompt;

// This file holds one section of the MapsActivity class, the part that covers lifecycle
// handling, a few UI helpers and the recharge-check task. The rest of the class is defined
// in other sections. These members, declared elsewhere in the class, are used here:
//   public void sendSms(String, String)
//   public final void disableUserFollow()
public class MapsActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Used as the Toast context in the catch blocks below, so it must point to a live activity
     * whenever those toasts can run.
     */
    public static MapsActivity instance;
    public static Spinner carInfoSpinner;
    public ImageView imageViewBuyAccount;
    public ImageView imageViewFinalProgress;
    public boolean isInFullScreen;
    /**
     * Cancelled in onStop only while flagTimer is true.
     */
    public CountDownTimer refreshTimer;
    public ImageView imageViewExitFullScreen;
    public ImageView imageViewArrow;
    public ImageView imageViewTakePhoto;
    public ImageView imageViewExtraAbilities;
    public ImageView imageViewFloat;
    public LinearLayout linearLayout;
    public GoogleApiClient client;
    public DrawerLayout drawerLayout;
    public ImageView imageViewAlarm;
    public ImageView imageViewCarDetail;
    /**
     * Forwarded to Payment as the BuyAccountFromSerialBlackList extra.
     */
    public boolean alertMode = false;
    /**
     * One-shot guard for hideSplash: cleared the first time the prompt is scheduled, so the prompt
     * is posted at most once while it stays false.
     */
    public boolean autoCenter2 = true;
    public boolean alertServiceOnTimer;
    public boolean flagTimer;
    public AppState db_AppState;
    /**
     * A boxed Boolean that onStop unboxes with !enableFlag, so it must be non-null before the
     * first onStop. It is set true just before this class starts Login or Payment.
     */
    public Boolean enableFlag;
    public ArrayList<Marker> carMarkers;
    public ArrayList<Marker> routeMarkers;
    public boolean UpdateOnCreate;
    public DatabaseHelper db_AlertHelper;


    @Override
    public void onStop() {
        super.onStop();
        try {

            // Only a player that is currently playing is torn down. A paused player stays held in
            // AppState.
            if (AppState.getMediaPlayer() != null
                    && AppState.getMediaPlayer().isPlaying()) {

                // The player is stopped, reset and released in that order. The AppState reference
                // is then cleared so no later caller gets a released player.
                AppState.getMediaPlayer().stop();
                AppState.getMediaPlayer().reset();
                AppState.getMediaPlayer().release();
                db_AppState.setMediaPlayer(null);
            }
            // Wrapped in its own try so a failure while recording the alert service state still
            // lets logout, indexing end and timer cancellation run.
            try {
                db_AlertHelper.updateAlertServiceState(this);
            }
            catch (Exception e)
            {
                new Throwable("WillAlertServiceOn>>E_ " + e.getMessage() + "");
                Toast.makeText(instance, "WillAlertServiceOn" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Every stop marks the user as logged out, whatever the reason for leaving the screen.
            db_AppState.setLoggedIn(false);
            // Builds the view action for the Maps page and reports its end through client.
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Maps Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://ir.ralvovio.golestanict.ralvovio/http/host/path")
            );
            AppIndex.AppIndexApi.end(client, viewAction);
            if (flagTimer) {
                if (null != refreshTimer) refreshTimer.cancel();
            }
            // Reset even when no timer was cancelled, so the next start begins with the flag
            // cleared.
            flagTimer = false;
            // The follow-disable and inactivity logic is skipped while an alert is showing, or
            // when enableFlag was set by a deliberate move to Login or Payment.
            if (!AppState.isAlertShowing() && !enableFlag) {
                disableUserFollow();
                // Setting the foreground flag to true before starting the timer means a second
                // onStop without a reset will not start a second inactivity timer.
                if(!AppState.getInForeground())
                {
                    db_AppState.setInForeground(true);
                    db_AppState.startInactivityTimer(this);
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(instance, "بروز خطا در ONSTOP", Toast.LENGTH_SHORT).show();
            new Throwable("OnStop>>E_ " + e.getMessage());
        }
    }
    /**
     * Shows the buy-account target prompt only when that icon is visible on screen and autoCenter2
     * is still true. The flag is cleared before posting, so repeated calls within the two-second
     * delay do not queue more prompts.
     */
    public final void hideSplash()
    {
        if(imageViewBuyAccount.isShown() && autoCenter2){
            // A plain Handler binds to the calling thread's looper, so this must be called on the
            // UI thread for the prompt to be built there.
            Handler handler = new Handler();
            autoCenter2=false;
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            new TargetPrompt.Builder(MapsActivity.this)
                                    .setTarget(findViewById(R.id.ivBuyAccount))
                                    .setTitle("اکانت غیرفعال").setMessage("اکانت ردیاب شما فعال نیست . از این بخش اقدام به فعالسازی ردیاب نمایید.").setListener(new TargetPrompt.StateListener() {
                                @Override
                                public void onStateChanged(TargetPrompt prompt, int state) {

                                }
                            }).show();
                        }
                    }, 2000);
        }
    }


    /**
     * Reads the device's phone number from AppState.getGpsStatus and sends the photo command only
     * to a number that passes the length and prefix checks.
     */
    public final void checkPhoneNumber()
    {
        try {
            String get_t = AppState.getGpsStatus();

            // An empty string or "0" means no number is assigned. A null value would throw here
            // and fall into the catch toast.
            if(get_t.equals("") || get_t.equals("0")){
                Toast.makeText(instance, "هیچ شماره ای به این دستگاه اختصاص داده نشده است", Toast.LENGTH_LONG).show();
            }else {
                // Length and prefix are checked separately, so any 11 or 13 character string
                // starting with "09" or "+98" passes. Example: "09123456789" has length 11 and
                // prefix "09", so the SMS is sent. A string of valid length with another prefix
                // does nothing, with no toast.
                if (get_t.length() == 11 || get_t.length() == 13) {
                    // The length check guarantees at least three characters, so both substrings
                    // are in range.
                    if ((get_t.substring(0, 2)).equals("09") || (get_t.substring(0, 3)).equals("+98")) {
                        sendSms(get_t, "photo20sum1");
                    }
                } else {
                    Toast.makeText(instance, "شماره ثبت شده: " + get_t + "\n" + " این شماره معتبر نمیباشد", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            new Throwable("TakePhoto>>E_ " + e.getMessage() + "");
            Toast.makeText(MapsActivity.instance, "TakePhoto " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Hides every overlay icon first, then makes visible only the views in the list. Any icon not
     * listed ends up hidden.
     */
    public final void applyImageViews(ArrayList<ImageView> VisibleArray)
    {
        try {
            imageViewAlarm.setVisibility(View.GONE);
            imageViewCarDetail.setVisibility(View.GONE);
            imageViewBuyAccount.setVisibility(View.GONE);
            imageViewFloat.setVisibility(View.GONE);
            imageViewTakePhoto.setVisibility(View.GONE);
            imageViewArrow.setVisibility(View.GONE);
            imageViewExtraAbilities.setVisibility(View.GONE);
            // The progress image is made INVISIBLE rather than GONE, so it keeps its layout space
            // while the others collapse.
            imageViewFinalProgress.setVisibility(View.INVISIBLE);
            imageViewExitFullScreen.setVisibility(View.GONE);
            if(VisibleArray!=null)
            {
                if(VisibleArray.size()>0)
                {
                    for(int i=0;i<VisibleArray.size();i++)
                    {
                        VisibleArray.get(i).setVisibility(View.VISIBLE);
                    }
                    // Clears the caller's list, so the same list object arrives empty on a later
                    // call unless it is refilled.
                    VisibleArray.clear();
                }
            }
        }
        catch (Exception e)
        {
            new Throwable("VisibilibiesCheck>E_ " + e.getMessage() + "");
            Toast.makeText(instance,e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public static void setViewVisibility(View pView, boolean visible) {
    }

    // Moves from angle pS toward angle pF by the given factor along the shorter arc.
    public static float interpolateAngle(final float pSmoothringFactor, float pS, float pF) {
        // For angles in 0 to 360, this gives the clockwise distance from pS to pF in that range.
        float ab = (pF - pS + 360.0f) % 360.0f;
        // A clockwise distance over 180 is turned into the shorter counter-clockwise one. Example:
        // pS=10, pF=350 gives ab=340, which becomes -20.
        float direction = (ab > 180.0f) ? -1.0f : 1.0f;
        ab = (direction > 0) ? ab : ab - 360.0f;
        // Adding 360 before the modulo keeps the result non-negative. Example: factor 0.5, pS=350,
        // pF=10 gives ab=20, and (10+350+360)%360 = 0.
        return (pSmoothringFactor * ab + pS + 360.0F) % 360.0F;
    }

    public static void onDialogClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Lifecycle: onPreExecute creates pd and arms a 20-second timer, doInBackground asks the
     * server, and then onPostExecute or onCancelled (after a timeout) closes pd and reports the
     * result.
     */
    public class CheckRechargeTask extends AsyncTask<String,String,JSONArray> {
        public ProgressDialog pd;
        /**
         * Holds this task so the anonymous timer in onPreExecute can check its status and cancel
         * it.
         */
        public CheckRechargeTask task;

        public CheckRechargeTask() {
        }

        /**
         * Click handler for the cancellation alert. The alert closes itself on click, so this only
         * dismisses the progress dialog.
         */
        private void CancelDialog(final DialogInterface dialog, final int id) {

            pd.dismiss();

        }
        private void gotoLoginActivity(String s,AppState db_appState_local,final DialogInterface dialog, final int id) {
            dialog.cancel();
            // Among the fixed messages, only the authentication-error text contains this
            // substring, so that case just closes the dialog. Every other outcome, including the
            // default "user not found" message, restarts the app at Login.
            if(!s.contains("مقدور نیست"))
            {
                finish();
                finishAffinity();
                Intent i_login = new Intent(MapsActivity.this, Login.class);
                // NEW_TASK with CLEAR_TASK starts Login as the root of a fresh task, after this
                // activity and its affinity have been finished.
                i_login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i_login);
                db_appState_local.setAlertShowing(true);
                // Set after starting Login so the onStop that follows skips the inactivity timer
                // branch.
                enableFlag = true;
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }

        @Override
        public JSONArray doInBackground(String... carLocationArray) {

            try {
                // The parameters must hold the user name at index 0 and the password at index 1.
                // Both are URL-encoded; the device serial is appended as is.
                String address =
                        "Recharge/RechargeHistory/?"+
                                "UserName=" + URLEncoder.encode(carLocationArray[0], "UTF-8") + "&"+
                                "Password=" + URLEncoder.encode(carLocationArray[1], "UTF-8") + "&"+
                                "Serial="   + AppState.getDeviceId() + "&" +
                                "RechargeMode=CheckTimeReg&";
                String serverUrlResult = AppState.httpGet(address,MapsActivity.this,false,2000);
                // A reply that is not a JSON array throws here and leads to a null result.
                return new JSONArray(serverUrlResult);
            } catch (Exception e) {
                new Throwable("RechargeHistory>>E_ " + e.getMessage() + "");

                // With a null result, onPostExecute closes pd and then throws on result. That
                // exception is caught, so the user sees no message.
                return null;
            }


        }

        @Override
        public void onCancelled(JSONArray s) {

            try {

                if(pd.isShowing())
                    pd.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setTitle("عملیات کنسل شد").setMessage("پاسخی از سرور دریافت نشد. لحظاتی بعد مجددا امتحان کنید").setCancelable(true)
                        .setPositiveButton("بسیار خب", (dialog, id) -> CancelDialog(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch (Exception e)
            {
                new Throwable("onCancelled>>E_ " + e);
            }

        }

        @Override
        public void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            try {
                // A fresh AppState instance, used only for formatTimestamp and setAlertShowing.
                AppState appState = new AppState();

                if(pd.isShowing())
                    pd.cancel();
                String title = "عملیات با موفقیت انجام شد";
                String msg = "کاربر یافت نشد";
                // Only the first object in the array is consulted. An empty array throws and falls
                // into the outer catch after pd is closed.
                if (result.getJSONObject(0).getBoolean("Result")) {
                    // NewDateRecharge arrives as a string and is parsed to a long. The same number
                    // is shown formatted and written to ExpireTime for the row whose Serial
                    // matches this device.
                    long dateTime = Long.parseLong(result.getJSONObject(0).getString("NewDateRecharge"));
                    String date = appState.formatTimestamp(dateTime);
                    msg =  "اکانت ("+AppState.getSessionToken()+") با موفقیت تا تاریخ " + date + "بصورت رایگان تمدید شد.";
                    SQLiteDatabase db_MapsTableUpdate = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                    String sql_mapsJson = "UPDATE " + AppState.carTableName + " SET  ExpireTime ='" + dateTime + "',ACheckExpired = 1 WHERE Serial = '" + AppState.getDeviceId() + "'";
                    db_MapsTableUpdate.execSQL(sql_mapsJson);
                } else {
                    title="بروز خطا";
                    // Known server error codes map to fixed messages, and any other code is shown
                    // as received. Both "No User found" and "User not found" keep the default
                    // not-found message set above.
                    switch (result.getJSONObject(0).getString("ErrorReport")) {
                        case "Error on Table_Device Update":
                            msg = "بروز خطا هنگام بروزرسانی جدول دستگاه";
                            break;
                        case "Error on Table_User Update":
                            msg = "بروز خطا هنگام بروزرسانی جدول کاربر";
                            break;
                        case "Car Not Found":
                            msg = "دستگاهی پیدا نشد";
                            break;
                        case "CreateTime is null":
                            msg = "تاریخ ایجاد خالی است";
                            break;
                        case "Error in Update":
                            msg = "بروز خطا هنگام بروزرسانی ";
                            break;
                        case "No Recharge Time found":
                            msg = "تاریخ انقضاء این ردیاب معتبر میباشد";
                            break;
                        case "No Year cards found":
                            msg = "کارت شارژ سالیانه یافت شد";
                            break;
                        case "No Month cards found":
                            msg = "کارت شارژ ماهیانه یافت شد";
                            break;
                        case "Athentication Error":
                            msg = "امکان تمدید اکانت برای شما مقدور نیست";
                            break;
                        case "No User found":
                        case "User not found":
                            break;
                        case "Serial not found":
                            msg = "سریال یافت نشد";
                            break;
                        default:
                            msg = result.getJSONObject(0).getString("ErrorReport");
                            break;
                    }
                }
                // Among the fixed messages, only the one for "No Recharge Time found" contains
                // this substring. That case marks the row as checked and goes to payment instead
                // of showing a dialog.
                if(msg.contains("معتبر میباشد"))
                {
                    String updateFlag_sql = "UPDATE " + AppState.carTableName + " SET ACheckExpired = 1 WHERE Serial = '" + AppState.getDeviceId() + "'";
                    try {
                        SQLiteDatabase db_MapUpdate = openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
                        db_MapUpdate.execSQL(updateFlag_sql);
                        // Online payment opens only when neither userPassword nor lastCommand is
                        // "0". Otherwise a toast is shown and the flag update above still stands.
                        if ((!AppState.userPassword.equals("0")) && (!AppState.lastCommand.equals("0"))) {
                            appState.setAlertShowing(true);
                            // Set before Payment starts so the resulting onStop skips the
                            // inactivity branch.
                            enableFlag = true;
                            Intent intent = new Intent(getApplicationContext(), Payment.class);
                            intent.putExtra("From", "MapsActivity");
                            intent.putExtra("DefaultCarName", AppState.getSessionToken());
                            intent.putExtra("Serial", AppState.getDeviceId());
                            intent.putExtra("BuyAccountFromSerialBlackList", alertMode);
                            intent.putExtra("Type", false);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        else{
                            Toast.makeText(MapsActivity.this, "در حال حاضر امکان پرداخت آنلاین وجود ندارد", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        new Throwable("E_MapsUpdate>>E_ " + e.getMessage() + "");
                        Toast.makeText(instance,"E_MapsUpdate"+e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    // Copied into effectively final locals so the button lambda can capture them.
                    String title_local=title;
                    String msg_local=msg;
                    builder.setTitle(title_local).setMessage(msg_local).setCancelable(true)
                            .setPositiveButton("بسیار خب", (dialog, id) -> gotoLoginActivity(msg_local,appState,dialog, id))
                    ;
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
            catch (Exception e)
            {
                String s = "E_ExceptionallTracker>>E_";
                new Throwable(s + e.getMessage() + "");
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // pd is created here, before doInBackground, so onPostExecute and onCancelled can
            // always use it without a null check.
            pd = new ProgressDialog(MapsActivity.this);
            pd.setTitle("در حال بررسی زمان انقضا...");
            pd.setMessage("لطفا صبر کنید...");
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            if (!pd.isShowing())
                pd.show();
            task = this;
            // Cancels the request if it is still running after 20 seconds.
            new CountDownTimer(20000,20000) {
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    // The status check keeps a task that has already finished from being
                    // cancelled. cancel(false) does not interrupt the running request; it only
                    // routes the eventual result to onCancelled instead of onPostExecute.
                    if(task.getStatus() == AsyncTask.Status.RUNNING)
                        task.cancel(false);
                }
            }.start();
        }
    }
}
