/*
 * Collects both passwords and runs one ChangePassTask, which sends them on a background thread.
 * The server's text reply is then read on the UI thread to pick a message and, on success, to
 * store the new password. Unlike the BaseActivity screens, it sets no font and registers no finish
 * receiver.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import app.db.AppState;
import app.db.DatabaseHelper;

/**
 * Changes the signed-in account's password. The old and the new password go to the tracking server
 * (ChangeInput/strPassword), which refuses a wrong old password; once it accepts, the "Password"
 * setting and the account's row take the new one, and so does its fingerprint-login password while
 * fingerprint login is on.
 */
public class ChangePass extends Activity {
    public EditText oldPassEdit;
    public EditText newPassEdit;
    public Button okButton;
    public SharedPreferences prefs;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        prefs = getSharedPreferences("text", MODE_PRIVATE);
        oldPassEdit = findViewById(R.id.etChangePassOld);
        newPassEdit = findViewById(R.id.etChangePassNew);
        okButton = findViewById(R.id.btnChangePassOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPassEdit.getText().toString();
                String newPassword = newPassEdit.getText().toString();
                // Both fields must be non-empty; otherwise only a toast is shown and nothing is
                // sent.
                if (oldPassword.length() == 0 || newPassword.length() == 0)
                    Toast.makeText(ChangePass.this, "رمز عبور فعلی و جدید را وارد نمایید", Toast.LENGTH_SHORT).show();
                else
                    new ChangePassTask().execute(oldPassword, newPassword);
            }
        });
    }

    /**
     * userName and newPassword are set in doInBackground and read in onPostExecute; AsyncTask
     * makes those writes visible to the UI thread.
     */
    public class ChangePassTask extends AsyncTask<String, Integer, String> {
        public String userName;
        public String newPassword;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Stays disabled until onPostExecute, so a second tap cannot start a parallel request.
            okButton.setEnabled(false);
            progressDialog = new ProgressDialog(ChangePass.this);
            progressDialog.setTitle("در حال برقراری ارتباط...");
            progressDialog.setMessage("لطفا صبر کنید...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params) {
            // Falls back to demo when no user name is stored.
            userName = prefs.getString("UserName", "demo");
            newPassword = params[1];
            try {
                return AppState.httpGet("ChangeInput/strPassword?UserName=" + URLEncoder.encode(userName, "UTF-8") + "&Password="
                        + URLEncoder.encode(params[0], "UTF-8") + "&newValue=" + URLEncoder.encode(newPassword, "UTF-8") + "&", ChangePass.this, false, 5000);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed only if it is still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            okButton.setEnabled(true);
            if (result == null) {
                Toast.makeText(ChangePass.this, "بروز خطا در هنگام ارتباط با سرور.", Toast.LENGTH_SHORT).show();
            } else if (result.contains("Error Athentication")) {
                Toast.makeText(ChangePass.this, "رمز عبور فعلی اشتباه است", Toast.LENGTH_SHORT).show();
            } else if (result.contains("OK")) {
                // The setting, the account row and, when enabled, the fingerprint password get the
                // new value only after the server accepts it.
                prefs.edit().putString("Password", newPassword).apply();
                DatabaseHelper helper = new DatabaseHelper(ChangePass.this);
                helper.updateUserField(userName, "Password", newPassword);
                // An unset FingerPrintLogin counts as on.
                if (prefs.getBoolean("FingerPrintLogin", true))
                    helper.updateFingerPrintPassword(userName, newPassword);
                Toast.makeText(ChangePass.this, "رمز عبور با موفقیت تغییر کرد", Toast.LENGTH_SHORT).show();
                finish();
                // Closes with a fade instead of the default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                Toast.makeText(ChangePass.this, "بروز خطا در ثبت اطلاعات.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
