/*
 * Sends one tracker command by SMS. onCreate fills a single-choice car list from the CarName
 * extra, checks the car named by SelectedItem and lists the command titles. It also registers two
 * receivers: one closes the screen, the other toasts each send's outcome. A command click takes
 * the checked car, whose position matches carNames, and the command at the clicked position in
 * COMMANDS. sendCommand then looks up the car's tracker number and validates it. It records the
 * command in AppState.smsStatus with SMS busy, which NotifySMSReceived clears when the matching
 * reply arrives, and sends the text.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.db.AppState;
import app.db.FontApplier;
import base.BaseActivity;

/**
 * The tracker command list: the user picks a car and a command, and the command goes by SMS to
 * that car's tracker SIM. The commands are those whose replies IncomingSms reads while a command
 * waits for its answer.
 */
public class SmsList extends BaseActivity {
    /** The commands, as the trackers' replies name them ("begin ok", "gprs ok", ...). */
    public static final String[] COMMANDS = {"begin", "gprs", "tracker", "monitor", "sleep shock", "lowbattery off", "reset"};
    /**
     * Parallel to COMMANDS: the title at a position sends the command at the same position, so
     * both arrays must keep the same order and length.
     */
    public static final String[] COMMAND_TITLES = {"راه اندازی اولیه ردیاب", "فعالسازی ارسال موقعیت از طریق GPRS",
            "فعالسازی ردیاب", "حالت شنود", "حالت خواب با تشخیص لرزش", "غیرفعالسازی هشدار باتری ضعیف", "راه اندازی مجدد ردیاب"};
    public AppState appState = new AppState();
    public String[] carNames;
    public ListView carList;
    public ListView commandList;

    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finishAffinity also ends the activities below this one in the same task, not just
            // this screen.
            appState.setInForeground(false);
            finish();
            finishAffinity();
        }
    };

    /** Shows the send result of each command. */
    public final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is the one the system sets on the SMS_SENT broadcast. Any code other
            // than the three handled shows the generic error.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(getBaseContext(), "دستور ارسال شد.", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Toast.makeText(getBaseContext(), "عدم وجود سیگنال", Toast.LENGTH_SHORT).show();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Toast.makeText(getBaseContext(), "سیم کارت غیرفعال است", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getBaseContext(), "خطای نامعلوم", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_list);
        new FontApplier(getAssets(), this).overrideDefaultFont((ViewGroup) findViewById(android.R.id.content));
        AppState.registerFinishReceiver(this, closeReceiver);
        // The action matches the sent PendingIntent built in sendCommand. That intent is limited
        // to this package, so a receiver marked not exported on Android 13 and later still gets
        // it.
        IntentFilter sentFilter = new IntentFilter("SMS_SENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(sentReceiver, sentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(sentReceiver, sentFilter);

        carNames = getIntent().getStringArrayExtra("CarName");
        String selectedItem = getIntent().getStringExtra("SelectedItem");
        carList = findViewById(R.id.lvSmsListCars);
        commandList = findViewById(R.id.lvSmsListCommands);
        carList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        carList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, carNames));
        // "NoActive" means the current car is not active: no car is chosen for the user.
        for (int i = 0; i < carNames.length; i++)
            if (carNames[i].equals(selectedItem))
                carList.setItemChecked(i, true);
        commandList.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, COMMAND_TITLES));
        commandList.setOnItemClickListener((parent, view, position, id) -> {
            int car = carList.getCheckedItemPosition();
            // If SelectedItem named no car, nothing is checked, and a command click lands here
            // with INVALID_POSITION and sends nothing.
            if (car == ListView.INVALID_POSITION) {
                Toast.makeText(this, "دستگاه انتخاب شده معتبر نمیابشد", Toast.LENGTH_SHORT).show();
                return;
            }
            sendCommand(carNames[car], COMMANDS[position]);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(closeReceiver);
        unregisterReceiver(sentReceiver);
    }

    /** Sends the command to the tracker SIM of the car, as the car table holds it. */
    public void sendCommand(String carName, String command) {
        try {
            SQLiteDatabase db = openOrCreateDatabase(AppState.dbName, MODE_PRIVATE, null);
            // The tracker number is the Mobile of the first row with this CarName; no row gives an
            // empty number.
            Cursor cursor = db.rawQuery("SELECT Mobile FROM " + AppState.carTableName + " WHERE CarName = ?", new String[]{carName});
            String sim = cursor.moveToFirst() ? cursor.getString(0) : "";
            cursor.close();
            db.close();
            // "0" counts as no number. A number passes only with 11 characters starting "09" or 13
            // characters starting "+98": 09351110001 and +989351110001 pass, while 9351110001 gets
            // the invalid-number toast.
            if (sim.equals("") || sim.equals("0")) {
                Toast.makeText(this, "هیچ شماره ای به این دستگاه اختصاص داده نشده است", Toast.LENGTH_LONG).show();
            } else if ((sim.length() == 11 || sim.length() == 13) && (sim.startsWith("09") || sim.startsWith("+98"))) {
                // These are set before sending, so a reply that arrives quickly still finds the
                // command to match; adminPhoneNumber records the number the command went to.
                AppState.smsStatus = command;
                AppState.adminPhoneNumber = sim;
                appState.setSmsBusy(true);
                // Request code 0 with a fixed action means every send reuses one PendingIntent.
                // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
                PendingIntent sent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
                // The command goes as one text part. The delivery intent is null, so only the sent
                // result is reported back.
                SmsManager.getDefault().sendTextMessage(sim, null, command, sent, null);
            } else {
                Toast.makeText(this, "شماره ثبت شده: " + sim + "\n" + " این شماره معتبر نمیباشد", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // A database error or a send refused by SmsManager ends here, and its message is
            // appended to the toast.
            Toast.makeText(this, "بروز خطا" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
