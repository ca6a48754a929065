/*
 * Lets the user pick one of their cars and open a service screen for it. The car list arrives as
 * the "CarName" intent extra and feeds both a spinner and an autocomplete search field. The search
 * button swaps which of the two is visible, and typing an exact match swaps back. Whenever a car
 * becomes selected, loadCarRecord reads its serial, mileage and user name from a local SQLite
 * table into fields, and each service icon copies those fields into a CarServiceSelect intent. The
 * launchingNext and alert flags are set before each navigation and cleared in onResume, and onStop
 * reads them to decide whether the inactivity timer starts.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.appcenter.analytics.Analytics;

import app.db.AppState;
import app.db.FontApplier;

public class CarServicesOption extends Activity {

    public AutoCompleteTextView searchField;
    public Spinner serviceSpinner;
    public Animation fadeOutAnimation, fadeInAnimation;
    public ImageView searchButton;
    public String[] carNames;
    public String selectedCarName;
    public AppState session = new AppState();
    /**
     * launchingNext is true from the moment a navigation starts until onResume clears it, and
     * onStop skips the inactivity timer while it is true. searchActive is true while the search
     * field, not the spinner, is shown.
     */
    public Boolean launchingNext = false, searchActive = false;
    /**
     * serial, userName and mileage hold the record of the selected car as last read by
     * loadCarRecord. Until a read succeeds they keep their initial values, so an intent sent
     * before any selection carries an empty serial, a null user name and mileage "0".
     */
    public String serial = "", userName;
    public String mileage = "0";

    /**
     * Closes this activity and every activity below it in the same task when the finish broadcast
     * arrives, clearing the foreground flag first. The cast assumes the receiver was registered
     * with an Activity context.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            session.setInForeground(false);
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                activity.finishAffinity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_services_option);
        AppState.registerFinishReceiver(this, closeReceiver);

        // Walks the views under the content root, so it has to run after setContentView has
        // inflated the layout.
        new FontApplier(getAssets(), CarServicesOption.this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        Tracker mTracker = new AnalyticsApplication().getDefaultTracker();
        mTracker.setScreenName("Activity~CarServicesOption");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        serviceSpinner = findViewById(R.id.spCS);
        searchField = findViewById(R.id.auCS);
        Button btnCarServiceCancell = findViewById(R.id.btnCarServiceCancell);
        ImageView ivGearOil = findViewById(R.id.ivGearOil);
        ImageView ivEngineOil = findViewById(R.id.ivEngineOil);
        ImageView ivHealth_card = findViewById(R.id.ivHealth_card);
        ImageView ivServices = findViewById(R.id.ivServices);
        ImageView ivTechnical_diagnosis = findViewById(R.id.ivTechnical_diagnosis);
        ImageView ivDriveLic = findViewById(R.id.ivDriveLic);
        ImageView ivWeels = findViewById(R.id.ivWeels);
        ImageView ivInsuarnce = findViewById(R.id.ivInsuarnce);

        searchButton = findViewById(R.id.ivSerachCS);
        try {
            Analytics.trackEvent("CarServiceOption");
            // "SelectedItem" names the car to preselect, or "NoActive" for none. If it is null,
            // the equals call below throws after the adapters are already set, so the lists still
            // fill and only a toast shows.
            carNames = getIntent().getStringArrayExtra("CarName");
            String spinnerItem = getIntent().getStringExtra("SelectedItem");
            fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
            // The spinner and the autocomplete field each get an adapter over the same array, so
            // both offer the same car names in the same order. If the "CarName" extra is null, the
            // exception is caught and only a toast shows.
            ArrayAdapter<String> items = new ArrayAdapter<>(CarServicesOption.this, R.layout.spinner_item, carNames);
            items.setDropDownViewResource(R.layout.spinner_dropdown_list);
            serviceSpinner.setAdapter(items);
            searchField.setAdapter(new ArrayAdapter<>(CarServicesOption.this, R.layout.spinner_item, carNames));
            // findCarIndex matches ignoring case and returns 0 when nothing matches, so an unknown
            // name selects the first car. For names {"Pride", "Peugeot"} and the value "peugeot",
            // position 1 is selected.
            if (!spinnerItem.equals("NoActive"))
                serviceSpinner.setSelection(findCarIndex(spinnerItem));
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(CarServicesOption.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Four icons start CarServiceSelect directly, with FromMA fixed to "Time" and From naming
        // the service. The other four open showChoiceDialog so the user first picks between
        // "Mileage" and "Time".
        ivTechnical_diagnosis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                intent.putExtra("CarName", selectedCarName);
                intent.putExtra("Mileage", mileage);
                intent.putExtra("Serial", serial);
                intent.putExtra("UserName", userName);
                intent.putExtra("FromMA", "Time");
                intent.putExtra("From", "Technical_diagnosis");
                // Both flags are set before startActivity so that onStop, which runs as the next
                // screen covers this one, does not start the inactivity timer.
                session.setAlertShowing(true);
                launchingNext = true;
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        ivDriveLic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                intent.putExtra("CarName", selectedCarName);
                intent.putExtra("Mileage", mileage);
                intent.putExtra("Serial", serial);
                intent.putExtra("UserName", userName);
                intent.putExtra("FromMA", "Time");
                intent.putExtra("From", "DriveLic");
                session.setAlertShowing(true);
                launchingNext = true;
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        ivWeels.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                CarServicesOption.openChoiceDialog(CarServicesOption.this, "Weels");
            }
        });
        ivInsuarnce.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                intent.putExtra("CarName", selectedCarName);
                intent.putExtra("Mileage", mileage);
                intent.putExtra("Serial", serial);
                intent.putExtra("UserName", userName);
                intent.putExtra("FromMA", "Time");
                intent.putExtra("From", "Insuarnce");
                session.setAlertShowing(true);
                launchingNext = true;
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        ivEngineOil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CarServicesOption.openChoiceDialog(CarServicesOption.this, "EngineOil");
            }
        });

        ivHealth_card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                intent.putExtra("CarName", selectedCarName);
                intent.putExtra("Mileage", mileage);
                intent.putExtra("Serial", serial);
                intent.putExtra("UserName", userName);
                intent.putExtra("FromMA", "Time");
                intent.putExtra("From", "Health_card");
                session.setAlertShowing(true);
                launchingNext = true;
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        ivGearOil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                CarServicesOption.openChoiceDialog(CarServicesOption.this, "GearOil");
            }
        });

        ivServices.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                CarServicesOption.openChoiceDialog(CarServicesOption.this, "Services");
            }
        });


        // Toggles between spinner mode and search mode. The two branches mirror each other: each
        // swaps visibility with a fade and switches the button icon between search and close.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (searchActive) {
                        searchField.setAnimation(fadeOutAnimation);
                        searchField.setVisibility(View.GONE);

                        serviceSpinner.setAnimation(fadeInAnimation);
                        serviceSpinner.setVisibility(View.VISIBLE);

                        searchButton.setAnimation(fadeInAnimation);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchActive = false;
                        // The keyboard is closed through this button's window token. The spinner
                        // then returns to the last selected car, or to position 0 when
                        // selectedCarName is null or not in the list.
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        serviceSpinner.setSelection(CarServicesOption.indexOfCar(CarServicesOption.this, selectedCarName));

                    } else {
                        // Clearing the text fires onTextChanged with an empty string, which
                        // matches no name unless the list holds an empty one. It also fires
                        // afterTextChanged, which schedules the dropdown to open 300 ms later.
                        searchField.setText("");
                        searchField.setAnimation(fadeInAnimation);
                        searchField.setVisibility(View.VISIBLE);

                        serviceSpinner.setAnimation(fadeOutAnimation);
                        serviceSpinner.setVisibility(View.GONE);

                        searchButton.setAnimation(fadeOutAnimation);
                        searchButton.setBackgroundResource(R.mipmap.close);

                        searchActive = true;
                        searchField.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard up until it is closed explicitly, which
                        // the other branch does.
                        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    Toast.makeText(CarServicesOption.this, "خطا در 1", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCarServiceCancell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are set before finish so that leaving this way does not start the
                // inactivity timer in onStop.
                launchingNext = true;
                session.setAlertShowing(true);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each selection, whether from a tap or from a setSelection call elsewhere, copies
                // the item text and reloads serial, mileage and user name for it. Once a read
                // succeeds, those fields follow the visible car.
                selectedCarName = arg0.getSelectedItem().toString();
                CarServicesOption.refreshCarRecord(CarServicesOption.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the suggestion list on a tap, even before anything is typed.
                if (!searchField.isPopupShowing())
                    searchField.showDropDown();
            }
        });
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Moves the cursor to the end of the text whenever focus changes either way.
                searchField.setSelection(searchField.getText().length());
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The dropdown is reopened on the view's message queue after 300 ms whenever the
                // field becomes empty, so the full list of names shows again.
                if (searchField.length() == 0) {
                    searchField.postDelayed(new Runnable() {
                        public void run() {
                            searchField.showDropDown();
                        }
                    }, 300);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Replaces the Arabic yeh with the Persian yeh, so text from a keyboard that
                    // produces the former can still equal a name stored with the latter.
                    String searchText = s.toString().replace("ي", "ی");
                    // Only an exact match of a whole name, ignoring case, switches back to the
                    // spinner; partial text leaves search mode open. For example, with "Pride" in
                    // the list, typing "prid" does nothing, and the final "e" switches to the
                    // spinner on "Pride".
                    if (CarServicesOption.matchesCarName(CarServicesOption.this, searchText)) {
                        searchField.setAnimation(fadeOutAnimation);
                        searchField.setVisibility(View.GONE);

                        serviceSpinner.setAnimation(fadeInAnimation);
                        serviceSpinner.setVisibility(View.VISIBLE);

                        searchButton.setAnimation(fadeInAnimation);
                        searchButton.setBackgroundResource(R.mipmap.search);
                        searchActive = false;
                        serviceSpinner.setSelection(CarServicesOption.indexOfCar(CarServicesOption.this, searchText));
                        // selectedCarName takes the typed text with its own letter case. The
                        // record is reloaded right away rather than waiting for the spinner's
                        // selection callback.
                        selectedCarName = searchText;
                        CarServicesOption.refreshCarRecord(CarServicesOption.this);
                    }

                } catch (Exception ex) {
                    ex.getMessage();
                    Toast.makeText(CarServicesOption.this, "خطا در 11", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * These static helpers only forward to the instance methods of the given activity; the
     * anonymous listeners in onCreate call through them.
     */
    public static void openChoiceDialog(CarServicesOption activity, String fileName) {
        activity.showChoiceDialog(fileName);
    }

    public static int indexOfCar(CarServicesOption activity, String carName) {
        return activity.findCarIndex(carName);
    }

    public static void refreshCarRecord(CarServicesOption activity) {
        activity.loadCarRecord();
    }

    public static boolean matchesCarName(CarServicesOption activity, String name) {
        return activity.containsCarName(name);
    }

    /**
     * Returns false when no name matches ignoring case. It also returns false, after a toast, when
     * carNames is null and the loop throws.
     */
    public final boolean containsCarName(String carName) {
        try {
            for (String str : carNames) {
                if (str.equalsIgnoreCase(carName))
                    return true;
            }
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(CarServicesOption.this, "خطا در 9", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Reads the row whose CarName equals selectedCarName, binding the name as a query parameter.
     * Only the first row is used. When no row matches, serial, mileage and userName keep the
     * values of the previously loaded car. Any failure is swallowed with no message.
     */
    public final void loadCarRecord() {
        try {
            SQLiteDatabase DB = this.openOrCreateDatabase(AppState.dbName, Context.MODE_PRIVATE, null);
            Cursor resultSet = DB.rawQuery("SELECT Serial,Mileage,UserName FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{selectedCarName});
            if (resultSet.moveToFirst()) {
                serial = resultSet.getString(0);
                mileage = resultSet.getString(1);
                userName = resultSet.getString(2);
            }
            resultSet.close();
            // Both the cursor and the database are closed each time, so every selection opens the
            // database anew.
            DB.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Returns the position of the first match ignoring case. The result is 0 both for a match at
     * the first position and for no match. A null carNames throws inside the loop, shows a toast
     * and also yields 0.
     */
    public final int findCarIndex(String name) {
        int index = 0;
        try {
            for (int i = 0; i < carNames.length; i++) {
                if (carNames[i].equalsIgnoreCase(name))
                    return i;
            }
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(CarServicesOption.this, "خطا در 8", Toast.LENGTH_SHORT).show();
        }
        return index;
    }

    public final void showChoiceDialog(final String fileName) {
        // Position 0 of this list sends FromMA "Mileage" and position 1 sends "Time". Both pass
        // fileName through as the From extra, for example "EngineOil".
        final CharSequence[] items = {" بر اساس پیمایش", " بر اساس زمان"};
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(CarServicesOption.this);
        // The -1 starts the dialog with no item checked, so the first tap is taken as the choice,
        // and the dialog is dismissed right after the next screen starts.
        alertbox.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent;
                switch (arg1) {
                    case 0:
                        intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                        intent.putExtra("CarName", selectedCarName);
                        intent.putExtra("Mileage", mileage);
                        intent.putExtra("Serial", serial);
                        intent.putExtra("UserName", userName);
                        intent.putExtra("From", fileName);
                        intent.putExtra("FromMA", "Mileage");
                        session.setAlertShowing(true);
                        launchingNext = true;
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    case 1:
                        intent = new Intent(CarServicesOption.this, CarServiceSelect.class);
                        intent.putExtra("CarName", selectedCarName);
                        intent.putExtra("Mileage", mileage);
                        intent.putExtra("Serial", serial);
                        intent.putExtra("UserName", userName);
                        intent.putExtra("From", fileName);
                        intent.putExtra("FromMA", "Time");
                        session.setAlertShowing(true);
                        launchingNext = true;
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                }
                // The dismiss runs for any tapped position, including ones the switch does not
                // handle.
                arg0.dismiss();
            }
        });
        AlertDialog alert = alertbox.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        try {
            // After the default back handling, the flags are set so that onStop, which follows,
            // does not start the inactivity timer.
            super.onBackPressed();
            session.setAlertShowing(true);
            launchingNext = true;
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A set foreground flag means onStop started the inactivity timer on an earlier exit.
        // Returning clears the flag and cancels that timer.
        if (AppState.getInForeground()) {
            session.setInForeground(false);
            AppState.inactivityTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each navigation path sets the alert and launch flags before leaving; clearing them on
        // resume re-arms the onStop check for the next time the user leaves the app.
        session.setAlertShowing(false);
        launchingNext = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The timer starts only when the exit was not caused by this screen's own navigation
            // or by an alert, and the foreground flag is not already set. onRestart later cancels
            // it.
            if (!(AppState.getAlertShowing() || launchingNext || AppState.getInForeground())) {
                session.setInForeground(true);
                session.startInactivityTimer(this);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}
