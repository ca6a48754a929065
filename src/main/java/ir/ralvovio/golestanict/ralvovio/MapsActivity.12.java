/*
 * Hosts a map screen that implements the Google Maps, Google API client and location callbacks,
 * and holds state that its inner AsyncTasks read through the enclosing instance. ActivationTask
 * sends a serial and a new value to the server and, on an "OK" reply, writes the value to the
 * local database and to AppState. InvalidSerialTask reports the device id and discards the reply.
 * AddressLookupTask resolves an address for a LatLng behind a progress dialog and then adds a
 * marker. Both ActivationTask and AddressLookupTask start a timer in onPreExecute that cancels
 * them after about two seconds. userPrefs, credentialPrefs and helper must be assigned before
 * these tasks run.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.animation.Animation;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.net.URLEncoder;
import java.util.ArrayList;

import base.BaseActivity;
import app.db.AddressResolver;
import app.db.AppState;
import app.db.DatabaseHelper;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Gates ActivationTask's success path: when false, an "OK" reply shows nothing and stores
     * nothing.
     */
    public boolean isTracking = false;
    /**
     * AddressLookupTask.onCancelled uses this static reference as the Toast context.
     */
    public static MapsActivity instance = null;
    public AppState helper;
    public Boolean enableFlag;
    public ArrayList<Marker> markers2 = new ArrayList<Marker>();
    /**
     * userPrefs supplies "UserName" and credentialPrefs supplies "Password" for ActivationTask,
     * each defaulting to "demo".
     */
    public SharedPreferences userPrefs, credentialPrefs, mapPrefs2;
    public GoogleApiClient apiClient2;
    public final Handler handler = new Handler();
    public Animation fadeAnimation;

    /**
     * Takes two string parameters: the serial at index 0 and the new value at index 1.
     */
    public class ActivationTask extends AsyncTask<String, Void, String> {
        public ActivationTask currentTask;
        public String response = "", newValue;

        public void onPreExecute() {
            super.onPreExecute();
            // Kept so the timer's anonymous class can check and cancel this task.
            currentTask = this;
            // Give up on the request if it is still running after two seconds
            CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {
                public void onTick(long millisUntilFinished) {
                }

                // cancel(false) does not interrupt doInBackground, but when it returns, AsyncTask
                // calls onCancelled(result) instead of onPostExecute.
                public void onFinish() {
                    if (currentTask.getStatus() == AsyncTask.Status.RUNNING)
                        currentTask.cancel(false);
                }
            };
            countDownTimer.start();


        }

        /**
         * Chooses a toast by case-sensitive substring match. For example, onCancelled("Error")
         * matches neither "error" nor "Error Athentication", so the literal text "Error" is shown.
         * A null message gets its own connection-error text.
         */
        @Override
        public void onCancelled(String message) {
            try {
                if (message != null) {
                    if (message.contains("error"))
                        Toast.makeText(MapsActivity.this, "بروز خطا در ثبت اطلاعات. مقدار وارد شده تکراری است", Toast.LENGTH_SHORT).show();
                    else if (message.contains("Error Athentication"))
                        Toast.makeText(MapsActivity.this, "بروز خطا در ثبت اطلاعات.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MapsActivity.this, message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(MapsActivity.this, "بروز خطا در هنگام ارتباط با سرور.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps>>E_ ").append(e.getMessage());

            }
        }

        /**
         * Created along with the task object, on the thread that constructs it, and used only on
         * the success path.
         */
        public DatabaseHelper simStore = new DatabaseHelper(MapsActivity.this);

        @Override
        public String doInBackground(String... simCardArray) {

            try {

                // Saved so that onPostExecute can store exactly the value that was sent.
                newValue = simCardArray[1];
                String encodedUsername = URLEncoder.encode(userPrefs.getString("UserName", "demo"), "UTF-8");
                String encodedPass = URLEncoder.encode(credentialPrefs.getString("Password", "demo"), "UTF-8");
                String encodedSerial = URLEncoder.encode(simCardArray[0], "UTF-8");
                // Every query value is URL-encoded as UTF-8, so characters such as & or spaces in
                // a password or serial cannot split the query string.
                response = AppState.httpGet("ChangeInput/strTESim?UserName=" + encodedUsername + "&Password=" + encodedPass + "&serial=" + encodedSerial + "&newValue=" + URLEncoder.encode(simCardArray[1], "UTF-8") + "&", MapsActivity.this, false, 1000);
                return response;
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps>>E_ ").append(e.getMessage()).append("");
                // Any exception yields this fixed text, so onPostExecute never receives null from
                // this path.
                return "خطا در هنگام اتصال به سرور";
            }
        }

        @Override
        public void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // A null status throws here, and the catch block turns it into a toast followed by
                // onCancelled("2").
                if (status.contains("OK")) {
                    // Local storage happens only when the sent value and the device id are both
                    // non-null and tracking is on.
                    if (newValue != null && AppState.getDeviceId() != null) {
                        if (isTracking) {
                            // The new value is written for the current device id under the field
                            // name "Mobile", then mirrored into helper.
                            simStore.updateCarField(newValue, AppState.getDeviceId(), "Mobile");
                            helper.setGpsStatus(newValue);
                            Toast.makeText(MapsActivity.this, "شماره سیمکارت ردیاب در برنامه ثبت شد", Toast.LENGTH_LONG).show();
                            showMessage(MapsActivity.this, newValue);
                        }
                    }
                } else if (status.contains("Error"))
                    this.onCancelled("Error");
                else if (status.contains("Error Athentication"))
                    this.onCancelled("Error Athentication");
                else
                    this.onCancelled(response);
            } catch (Exception e) {
                new StringBuilder().append("SimCardAsyncUpdateMaps").append(e.getMessage()).append("");
                Toast.makeText(MapsActivity.this, "بروز خطا" + e.getMessage(), Toast.LENGTH_SHORT).show();
                this.onCancelled("2");
            }
        }
    }

    /**
     * Runs without a callback, and its doInBackground always returns null, so the server reply is
     * dropped.
     */
    public class InvalidSerialTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... simCardString) {
            try {
                String user = "null";
                // When no filter is set, the literal text "null" is stored through helper before
                // the filter is read again for the request. Any exception, including one from
                // URLEncoder.encode, is swallowed.
                if (AppState.getCarSearchFilter() == null)
                    helper.setCarSearchFilter(user);
                AppState.httpGet("Unvalid303Serial/Unvalid303Serial?Serial=" + URLEncoder.encode(AppState.getDeviceId(), "UTF-8") + "&UserName=" + URLEncoder.encode(AppState.getCarSearchFilter(), "UTF-8") + "&", MapsActivity.this, false, 3000);
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }

    /**
     * Expects three parameters in this order: a LatLng, a label string and a detail string.
     */
    public class AddressLookupTask extends AsyncTask<Object, Void, String> {
        public ProgressDialog progressDialog;
        public LatLng latlng;
        public String label, address = "آدرس پیدا نشد", detail;
        public AddressLookupTask currentTask;

        @Override
        public String doInBackground(Object... strTem) {
            latlng = (LatLng) strTem[0];
            label = (String) strTem[1];
            detail = (String) strTem[2];
            try {
                // When reporting is enabled, no network call is made and a fixed offline text
                // becomes the address. A null Boolean fails to unbox here and lands in the catch.
                Boolean reportEnabled = AppState.getReportEnabled();
                if (!reportEnabled) {
                    Double latitude = latlng.latitude;
                    Double longitude = latlng.longitude;
                    address = AddressResolver.extractAddress(AddressResolver.requestAddress(latitude, longitude));
                } else address = "ثبت بصورت آفلاین";
            } catch (Exception e) {
                new StringBuilder().append("E_AddressJson>>E_ ").append(e.getMessage()).append("");
                // After cancel(true), the returned address, which is still the default text, goes
                // to onCancelled instead of onPostExecute.
                this.cancel(true);
            }
            return address;
        }

        @Override
        public void onCancelled(String message) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Only the message "10" suppresses the marker. Any other non-null message still
                // places a marker, labelled with an error text.
                if (message != null)
                    if (!message.equals("10"))
                        addLocationMarker(MapsActivity.this, label, detail, latlng, "خطا در آدرس");
            } catch (Exception e) {
                new StringBuilder().append("E_cancel>>E_ ").append(e.getMessage()).append("");
                Toast.makeText(MapsActivity.instance, "E_cancel" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onPostExecute(String status) {
            super.onPostExecute(status);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // A null or empty result is replaced with an error text, so the marker always gets a
            // title.
            if (status == null || status.equals("")) {
                status = "خطا در آدرس";
            }
            addLocationMarker(MapsActivity.this, label, detail, latlng, status);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            currentTask = this;
            // Stop the lookup if it has not finished within about two seconds
            CountDownTimer countDownTimer = new CountDownTimer(1999, 1999) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // cancel(true) may interrupt the worker thread while it is still in the
                    // address request.
                    if (currentTask.getStatus() == Status.RUNNING)
                        currentTask.cancel(true);
                }
            };
            countDownTimer.start();
            // Both onPostExecute and onCancelled dismiss this dialog, so it closes whichever way
            // the task ends.
            progressDialog = new ProgressDialog(MapsActivity.this);
            progressDialog.setTitle("درحال ثبت علامت");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }


    /**
     * Computes a point at a given fraction, usually between 0 and 1, of the way from a to b.
     */
    public interface LatLngInterpolator {

        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearLatLngInterpolator implements LatLngInterpolator {

            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;

                // Take the shorter way around across the antimeridian
                if (Math.abs(lngDelta) > 180) {
                    // For a.longitude=170 and b.longitude=-170, the delta of -340 becomes 20, and
                    // fraction 0.5 gives 180, which LatLng wraps into its longitude range.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }

    }

    /**
     * Declares only state fields: per-vehicle values, counters that start at zero, a bounds
     * builder and a self reference like the other tasks' currentTask.
     */
    @SuppressLint("StaticFieldLeak")
    public class MapDataLoadTask extends AsyncTask<Boolean, Void, String> {
        public Long expireTime;
        public String carName, key, address, phone, date, carType, message, carState, mileage;
        public double latitude, longitude;
        public String lastError = "";
        public int invalidCount, normalCount = 0, invalidCountValue = 0, expiredCount = 0;
        public SQLiteDatabase database;
        public float direction;
        /**
         * LatLngBounds.Builder.build() throws IllegalStateException if no point was included
         * first.
         */
        public LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        public String snippet;
        public MapDataLoadTask self;
        public int errorFlag = 0;
        public Boolean enabled;

    }

}
