/*
 * Shows a summary report for one car. onCreate binds the views and starts LoadReportTask. Its
 * background step copies seven-field rows into the shared rows list, either from AppState's cursor
 * or from its JSON array. onPostExecute then fills the views with report and alert counts,
 * engine-on and engine-off durations, speed-band percentages, and distance. Each of those sections
 * sits in its own try block, so a failure leaves only that section's views unfilled. The lifecycle
 * methods keep AppState's alert-showing and foreground flags, its inactivity timer and the finish
 * receiver in step.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import locale.LocaleHelper;

import app.db.AppState;
import app.db.FontApplier;

import org.json.JSONArray;

public class DetailsReport extends Activity {
    public Button exitButton;
    public ProgressDialog progressDialog;
    public TextView reportCount, alertCount, alertDisplay, engineOffTime, engineOnTime;
    public TextView speedUnder30, speed30To60, speed60To90, speed90To120, speedOver120, speedAverage, speedMax;
    public TextView mileageStart, mileageEnd, mileageDistance, carName, engineOnStarted;
    public TextView upTemp, lowTemp, averageTemp;
    /**
     * Written by LoadReportTask.doInBackground in source order and read by onPostExecute; each
     * entry is {time, speed, mileage, car state, temp, TE state, alarm state} as strings.
     */
    public final ArrayList<String[]> rows = new ArrayList<>();
    public AppState tracker = new AppState();
    /**
     * Set when the user closes the screen, so that onStop does not start the inactivity timer for
     * a deliberate exit.
     */
    public java.lang.Boolean exitRequested = false;
    /**
     * Round-trips through onSaveInstanceState so that a recreated activity inflates the same
     * layout.
     */
    public int layoutId = R.layout.activity_details_report;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        try {

            super.onBackPressed();
            // Marking an alert as showing before finishing makes the first clause of onStop's
            // check false, so leaving this screen never starts the inactivity timer.
            tracker.setAlertShowing(true);
            exitRequested = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt("layoutId", R.layout.activity_details_report);
        }
        setContentView(layoutId);
        // Paired with unregisterReceiver in onDestroy; registering here once per instance keeps
        // that single unregister call balanced.
        AppState.registerFinishReceiver(this, finishReceiver);
        FontApplier fontApplier = new FontApplier(getAssets(), this);
        fontApplier.overrideDefaultFont((ViewGroup) this.findViewById(android.R.id.content));

        Analytics.trackEvent("DetailsReport");

        this.reportCount = findViewById(R.id.tvCountDetails);
        this.alertCount = findViewById(R.id.tvAlertDetails);
        this.alertDisplay = findViewById(R.id.tvAlertDetailsDisplay);
        this.engineOffTime = findViewById(R.id.tvEngineOffDetails);
        this.engineOnTime = findViewById(R.id.tvEngineOnDetails);
        this.speedUnder30 = findViewById(R.id.tvSpeedLover30Details);
        this.speed30To60 = findViewById(R.id.tvSpeed3060Details);
        this.speed60To90 = findViewById(R.id.tvSpeed6090Details);
        this.speed90To120 = findViewById(R.id.tvSpeed90120Details);
        this.speedOver120 = findViewById(R.id.tvSpeed120UpDetails);
        this.speedAverage = findViewById(R.id.tvSpeedAverageDetails);
        this.speedMax = findViewById(R.id.tvSpeedMaxSpeedDetails);
        this.mileageStart = findViewById(R.id.tvMileageStartDetails);
        this.mileageEnd = findViewById(R.id.tvMileageEndDetails);
        this.mileageDistance = findViewById(R.id.tvMileageDistanceDetails);
        this.upTemp = findViewById(R.id.tvUpTempDetails);
        this.lowTemp = findViewById(R.id.tvLowTempDetails);
        this.averageTemp = findViewById(R.id.tvAverageTempDetails);
        this.carName = findViewById(R.id.tvCarNameDetails);
        this.engineOnStarted = this.findViewById(R.id.tvEngineOnStarted);
        this.exitButton = findViewById(R.id.btnExitDetails);

        this.carName.setText(this.getIntent().getStringExtra("CarName"));


        // Same exit steps as onBackPressed: set both flags first so that the onStop triggered by
        // finish() skips the timer.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.setAlertShowing(true);
                exitRequested = true;
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });


        // execute() runs onPreExecute synchronously on this thread, so progressDialog exists
        // before onStop can read it.
        LoadReportTask loadReportTask = new LoadReportTask();
        loadReportTask.execute();


    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is set by onStop when it starts the inactivity timer; returning to the screen
        // cancels that timer and clears the flag.
        if (AppState.getInForeground()) {
            tracker.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume so that a later onStop, caused by leaving the app rather than
        // exiting, can start the timer again.
        tracker.setAlertShowing(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("layoutId", layoutId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Dismissed here so the dialog is not left attached to a stopped activity; any
            // exception in this block is swallowed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The timer starts only when no alert is showing, the user did not ask to exit, and
            // the flag is not already set, so repeated stops do not start a second timer.
            if (!AppState.getAlertShowing() && !exitRequested && !AppState.getInForeground()) {
                tracker.setInForeground(true);
                tracker.startInactivityTimer(this);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tracker.setInForeground(false);
            // The isFinishing check avoids finishing an activity that is already closing;
            // finishAffinity also closes the activities below it in the same affinity.
            if (!((Activity) context).isFinishing()) {
                ((Activity) context).finish();
                ((Activity) context).finishAffinity();
            }
        }
    };


    /**
     * Loads the rows off the UI thread and renders the statistics on completion; a 10-second timer
     * started in onPreExecute can cancel it.
     */
    public class LoadReportTask extends AsyncTask<Void, Void, Void> {
        public LoadReportTask task;
        public JSONArray jsonRows;
        public Cursor cursor;

        public int counter = 0;

        @Override
        public Void doInBackground(Void... voids) {
            String nTime, nSpeed, nMileage, nCarState, nTemp, nTEState, nAlarmState;

            try {

                // The report flag selects the source: the database cursor, read by column index
                // 0–6, or the JSON array, read by key names; both produce the same row layout.
                if (AppState.getReportEnabled()) {
                    cursor = AppState.getCarCursor();

                    while (cursor.moveToNext()) {
                        nTime = cursor.getString(0);
                        nSpeed = cursor.getString(1);
                        nMileage = cursor.getString(2);
                        nCarState = cursor.getString(3);
                        nTemp = cursor.getString(4);
                        nTEState = cursor.getString(5);
                        nAlarmState = cursor.getString(6);


                        getRows().add(new String[]{nTime, nSpeed, nMileage, nCarState, nTemp, nTEState, nAlarmState});
                    }
                } else {
                    jsonRows = AppState.getCarsJson();
                    // A missing key makes getString throw a JSONException, which goes to the catch
                    // below and abandons the rest of the array.
                    if (jsonRows.length() > 0) {

                        for (int i = 0; i < jsonRows.length(); i++) {

                            nTime = jsonRows.getJSONObject(i).getString("nTime");
                            nSpeed = jsonRows.getJSONObject(i).getString("nSpeed");
                            nMileage = jsonRows.getJSONObject(i).getString("nMileage");
                            nCarState = jsonRows.getJSONObject(i).getString("nCarState");
                            nTemp = jsonRows.getJSONObject(i).getString("nTemp");
                            nTEState = jsonRows.getJSONObject(i).getString("nTEState");
                            nAlarmState = jsonRows.getJSONObject(i).getString("nAlarmState");


                            getRows().add(new String[]{nTime, nSpeed, nMileage, nCarState, nTemp, nTEState, nAlarmState});
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                final String message = "مشکل در دریافت اطلاعات" + e.getMessage();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DetailsReport.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                // Cancelling routes completion to onCancelled instead of onPostExecute, so no
                // statistics are drawn after a load error.
                cancel(true);
            }
            return null;
        }

        @Override
        public void onCancelled(Void result) {
            // Reached after a load error or after the 10-second timeout; dismissing here replaces
            // the dismiss that onPostExecute would otherwise perform.
            Toast.makeText(DetailsReport.this, "مشکل در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }


        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                reportCount.setText(getRows().size() + " گزارش");
            } catch (Exception ex) {
                ex.getMessage();
            }
            try {
                int alertCounter = 0;
                for (int i = 0; i < getRows().size(); i++) {
                    // A row counts as an alert whenever its alarm field is anything other than
                    // "0"; a null field throws and skips the rest of this block.
                    if (!getRows().get(i)[6].equals("0")) {
                        alertCounter++;

                    }
                    // Set inside the loop, so the final values reflect the full count; with no
                    // rows, the alert views keep their layout state.
                    alertCount.setText(alertCounter + " اخطار");
                    if (alertCounter > 0) {
                        alertDisplay.setEnabled(true);
                        alertDisplay.setVisibility(View.VISIBLE);
                    } else {
                        alertDisplay.setEnabled(false);
                        alertDisplay.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
            try {
                // Worked example: rows (100 off), (400 on), (1000 off), (1600 off) give offSec 300
                // at row 2 and onSec 600 at row 3. The open off run adds 1600−1000 at the end,
                // giving 900 s off, 600 s on and count 1.
                long startOff = 0, stopOff = 0, engineOffSec = 0, startOn = 0, stopOn = 0, engineOnSec = 0;
                boolean engineOff = false, engineOn = false;
                int count = 0;

                // Sum engine-off and engine-on durations (seconds) between state changes
                for (int i = 0; i < getRows().size(); i++) {
                    // A row is an engine-off row when describeIgnition maps its state field to the
                    // off label; every other state counts as engine on.
                    if (tracker.describeIgnition(getRows().get(i)[3]).equalsIgnoreCase("خودرو خاموش")) {
                        if (!engineOff && engineOn) {
                            stopOn = Long.parseLong(getRows().get(i)[0]);
                            engineOnSec = engineOnSec + (stopOn - startOn);
                            startOn = 0;
                            stopOn = 0;

                        }
                        // Only the first row of an off run sets its start time; later off rows
                        // extend the same interval.
                        if (startOff == 0)
                            startOff = Long.parseLong(getRows().get(i)[0]);
                        engineOff = true;
                        engineOn = false;


                    } else {
                        if (engineOff && !engineOn) {
                            stopOff = Long.parseLong(getRows().get(i)[0]);
                            engineOffSec = engineOffSec + (stopOff - startOff);
                            // Counts off-to-on transitions, shown below as the number of engine
                            // starts; an initial on row does not count.
                            count++;
                            startOff = 0;
                            stopOff = 0;
                        }
                        if (startOn == 0)
                            startOn = Long.parseLong(getRows().get(i)[0]);
                        engineOff = false;
                        engineOn = true;

                    }
                }
                // Closes whichever run is still open at the last row's timestamp. With an empty
                // list, get(-1) throws and the catch leaves both duration views unset.
                if (engineOff && !engineOn) {
                    stopOff = Long.parseLong(getRows().get(getRows().size() - 1)[0]);
                    engineOffSec = (engineOffSec + (stopOff - startOff));
                } else {
                    stopOn = Long.parseLong(getRows().get(getRows().size() - 1)[0]);
                    engineOnSec = (engineOnSec + (stopOn - startOn));
                }
                long oFFSecond, millis = engineOffSec;

                // Example for 90061 s: toDays gives 1, toHours gives 25 so hours = 1, and
                // toMinutes gives 1501 so minutes = 1. Leftover seconds are dropped.
                long oFFDays = TimeUnit.SECONDS.toDays(millis);
                oFFSecond = TimeUnit.SECONDS.toHours(millis) - (oFFDays * 24);
                long oFFMinute = TimeUnit.SECONDS.toMinutes(millis) - (TimeUnit.SECONDS.toHours(millis) * 60);

                // Zero parts become empty strings, so a duration under a minute renders as spaces
                // only.
                String OffDay = (oFFDays != 0) ? (oFFDays + "روز") : "";
                String OffHours = (oFFSecond != 0) ? (oFFSecond + "ساعت") : "";
                String OffMins = (oFFMinute != 0) ? (oFFMinute + "دقیقه") : "";

                long oNSecond;
                millis = engineOnSec;
                long oNDays = TimeUnit.SECONDS.toDays(millis);
                oNSecond = TimeUnit.SECONDS.toHours(millis) - (oNDays * 24);
                long oNMinute = TimeUnit.SECONDS.toMinutes(millis) - (TimeUnit.SECONDS.toHours(millis) * 60);

                String onDay = (oNDays != 0) ? (oNDays + "روز") : "";
                String onHours = (oNSecond != 0) ? (oNSecond + "ساعت") : "";
                String onMins = (oNMinute != 0) ? (oNMinute + "دقیقه") : "";

                engineOffTime.setText(OffDay + " " + OffHours + " " + OffMins);
                engineOnTime.setText(onDay + " " + onHours + " " + onMins);
                engineOnStarted.setText(count + " مرتبه");

            } catch (Exception ex) {
                ex.getMessage();
            }

            try {
                int sp1 = 0, sp2 = 0, sp3 = 0, sp4 = 0, sp5 = 0, m10, m20, m30, m40, m50, sum = 0, maxSpeed;
                // Seeds the maximum from the first row; an empty list throws here, skipping every
                // speed view.
                maxSpeed = Integer.parseInt(getRows().get(0)[1]);

                for (int i = 0; i < getRows().size(); i++) {

                    if (Integer.parseInt(getRows().get(i)[1]) > maxSpeed) {
                        maxSpeed = Integer.parseInt(getRows().get(i)[1]);
                    }
                    sum = sum + Integer.parseInt(getRows().get(i)[1]);
                    // Bands are [0,30), [30,60), [60,90), [90,120) and ≥120, so each parsed speed
                    // lands in exactly one; a non-numeric speed aborts the whole block.
                    if (Integer.parseInt(getRows().get(i)[1]) < 30) {
                        sp1++;
                    } else if (Integer.parseInt(getRows().get(i)[1]) >= 30 && Integer.parseInt(getRows().get(i)[1]) < 60) {
                        sp2++;
                    } else if (Integer.parseInt(getRows().get(i)[1]) >= 60 && Integer.parseInt(getRows().get(i)[1]) < 90) {
                        sp3++;
                    } else if (Integer.parseInt(getRows().get(i)[1]) >= 90 && Integer.parseInt(getRows().get(i)[1]) < 120) {
                        sp4++;
                    } else if (Integer.parseInt(getRows().get(i)[1]) >= 120) {
                        sp5++;
                    }

                }
                // Each share is rounded on its own, so the five can miss 100: speeds 10, 50 and
                // 130 give 33% three times, 99 in total.
                m10 = Math.round(((float) sp1 / getRows().size()) * 100);
                m20 = Math.round(((float) sp2 / getRows().size()) * 100);
                m30 = Math.round(((float) sp3 / getRows().size()) * 100);
                m40 = Math.round(((float) sp4 / getRows().size()) * 100);
                m50 = Math.round(((float) sp5 / getRows().size()) * 100);

                speedUnder30.setText(m10 + "%");
                speed30To60.setText(m20 + "%");
                speed60To90.setText(m30 + "%");
                speed90To120.setText(m40 + "%");
                speedOver120.setText(m50 + "%");
                speedMax.setText(maxSpeed + " کیلومتر");
                // Integer division truncates: with speeds 10, 50 and 130 the sum is 190 and the
                // average shows 63.
                sum = sum / getRows().size();
                speedAverage.setText(sum + " کیلومتر");
            } catch (Exception ex) {
                ex.getMessage();
            }

            try {
                String fistMileage, lastMileage;
                int carTinkTotalKm, fistMile, lastMile;
                fistMileage = getRows().get(0)[2];
                lastMileage = getRows().get(getRows().size() - 1)[2];
                // Drops the last three characters of a reading longer than three: "1234567"
                // becomes "1234", and the trimmed strings are what the views display.
                if (fistMileage.length() > 3) {
                    fistMileage = (String) fistMileage.subSequence(0, fistMileage.length() - 3);
                }
                if (lastMileage.length() > 3) {
                    lastMileage = (String) lastMileage.subSequence(0, lastMileage.length() - 3);
                }
                // fistMile takes the last reading and lastMile the first, so the difference is end
                // minus start: "1250000" and "1234567" give 1250 − 1234 = 16.
                fistMile = Integer.parseInt(lastMileage);
                lastMile = Integer.parseInt(fistMileage);
                carTinkTotalKm = fistMile - lastMile;

                mileageStart.setText(fistMileage);
                mileageEnd.setText(lastMileage);
                mileageDistance.setText(carTinkTotalKm + " کیلومتر");
            } catch (Exception ex) {
                ex.getMessage();
            }


            // Runs after all sections whatever they caught, because each section handles its own
            // exceptions.
            progressDialog.dismiss();

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Created before doInBackground runs; onStop, onCancelled and onPostExecute all
            // dismiss this instance.
            progressDialog = new ProgressDialog(DetailsReport.this);
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Kept so that the anonymous timer below can query and cancel this task.
            task = this;

            // The interval equals the duration, so only onFinish matters: it fires once, 10 s
            // after the load starts.
            new CountDownTimer(10000, 10000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {

                    if (task.getStatus() == Status.RUNNING) {
                        // cancel(false) does not interrupt doInBackground, but once it returns
                        // AsyncTask calls onCancelled instead of onPostExecute, so a slow load
                        // shows the error toast.
                        task.cancel(false);
                    }
                }
            }.start();

        }
    }

    /**
     * Shared accessor used by both the background step and onPostExecute; it returns the same list
     * instance each time.
     */
    public ArrayList<String[]> getRows() {
        return rows;
    }
}
