package ir.ralvovio.golestanict.ralvovio;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.db.AppState;
import base.BaseActivity;

/**
 * Shows a tracker's SMS reply that IncomingSms recognised: its Result and its text, titled with the
 * car (AppState.lastSerial). The reply to a command that is being waited for ends the wait.
 */
public class NotifySMSReceived extends BaseActivity {

    public AppState appState = new AppState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_sms_received);
        setTitle(AppState.lastSerial);
        String result = getIntent().getStringExtra("Result");
        // "MySmsText" (the raw text) comes with two replies only, "mysmstext" (lower-cased) with
        // most; some replies carry no text.
        String text = getIntent().getStringExtra("MySmsText");
        if (text == null)
            text = getIntent().getStringExtra("mysmstext");
        ((TextView) findViewById(R.id.tvNotifySmsResult)).setText(result);
        ((TextView) findViewById(R.id.tvNotifySmsText)).setText(text);
        findViewById(R.id.btnNotifySmsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Register and MapsActivity send a command, name it in smsStatus, show the waiting dialog
        // and mark SMS busy: the reply to that command ends the wait.
        if (AppState.getSmsBusy() && result != null && result.startsWith(AppState.smsStatus)) {
            if (AppState.getProgressDialog() != null && AppState.getProgressDialog().isShowing())
                AppState.getProgressDialog().dismiss();
            AppState.smsStatus = "";
            appState.setSmsBusy(false);
        }
    }
}
