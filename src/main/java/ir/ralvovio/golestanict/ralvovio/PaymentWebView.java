/*
 * Runs a payment in two gateway calls. onCreate reads the payment fields from the intent and
 * starts SendTask, which asks the gateway for a token. On status 1, the WebView loads the gateway
 * page made from sendURL's folder and that token. When the page navigates to an address starting
 * with redirect, the client stops that load and starts VerifyTask, which sends the api key and
 * token to the redirect address. Every outcome goes through showResult, whose dialog closes the
 * activity when dismissed.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.net.URLEncoder;

import app.db.AppState;

/**
 * The bank page of a payment. It asks the payment gateway (sendURL) for a payment of amount with
 * the app's key (api), opens the gateway's page for it in a WebView, catches the page's return to
 * redirect, verifies the payment there and shows the result.
 */
public class PaymentWebView extends Activity {
    public WebView webView;
    public String api, redirect, sendURL, amount, mobile, factorNumber, description;
    /** The gateway's token of this payment; null until the gateway has opened it. */
    public String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);
        api = getIntent().getStringExtra("api");
        redirect = getIntent().getStringExtra("redirect");
        sendURL = getIntent().getStringExtra("sendURL");
        amount = getIntent().getStringExtra("amount");
        mobile = getIntent().getStringExtra("Mobile");
        factorNumber = getIntent().getStringExtra("factorNumber");
        description = getIntent().getStringExtra("description");
        webView = findViewById(R.id.wvPayment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigations to the redirect address are caught; returning false lets the
                // WebView load every other page itself. The gateway page loads only after SendTask
                // has stored token, so VerifyTask runs with the token already set.
                if (!url.startsWith(redirect))
                    return false;
                new VerifyTask().execute();
                return true;
            }
        });
        new SendTask().execute();
    }

    /** GETs a gateway address with the query and returns its JSON answer. */
    public JSONObject callGateway(String url, String query) throws Exception {
        // The address passes through AppState.serverUrl before "?" and the query are appended. An
        // answer that is not a JSON object throws, and both tasks turn any exception into null.
        return new JSONObject(AppState.readUrl(AppState.serverUrl(this, url) + "?" + query, 10000));
    }

    public void showResult(String title, String message) {
        // The dialog cannot be cancelled, so only its button dismisses it, and the dismiss
        // listener below then ends the activity.
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("بسیار خب", (dialog, which) -> dialog.dismiss()).create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alert.show();
    }

    /** Opens the payment at the gateway and loads its page. */
    public class SendTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                // All six fields are URL-encoded as UTF-8. Any exception, whether from encoding,
                // the request or the JSON, gives null and the no-answer message.
                return callGateway(sendURL, "api=" + URLEncoder.encode(api, "UTF-8") + "&amount=" + URLEncoder.encode(amount, "UTF-8")
                        + "&redirect=" + URLEncoder.encode(redirect, "UTF-8") + "&mobile=" + URLEncoder.encode(mobile, "UTF-8")
                        + "&factorNumber=" + URLEncoder.encode(factorNumber, "UTF-8") + "&description=" + URLEncoder.encode(description, "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(JSONObject answer) {
            // optInt gives 0 for a missing or non-numeric status, so only an explicit 1 counts as
            // the payment being opened.
            if (answer != null && answer.optInt("status") == 1) {
                token = answer.optString("token");
                // The page is sendURL up to and including its last '/', followed by the token. For
                // example, sendURL a/b/send with token T loads a/b/T.
                webView.loadUrl(AppState.serverUrl(PaymentWebView.this, sendURL.substring(0, sendURL.lastIndexOf('/') + 1) + token));
            } else {
                showResult("خطا در اتصال به درگاه پرداخت",
                        answer == null ? "پاسخی از درگاه پرداخت دریافت نشد" : answer.optString("errorMessage"));
            }
        }
    }

    /** Asks the gateway whether this payment was paid, and shows the answer. */
    public class VerifyTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        public JSONObject doInBackground(Void... params) {
            try {
                // Verification goes to the redirect address itself, with the same api key and the
                // token that SendTask stored.
                return callGateway(redirect, "api=" + URLEncoder.encode(api, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(JSONObject answer) {
            if (answer != null && answer.optInt("status") == 1) {
                // The amount shown is the one sent in the request, not a value read from the
                // gateway's answer. Only transId comes from the answer.
                showResult("پرداخت با موفقیت انجام شد",
                        "مبلغ: " + Payment.formatPrice(amount) + " ریال" + "\n" + "کد پیگیری: " + answer.optString("transId"));
            } else {
                showResult("پرداخت انجام نشد",
                        answer == null ? "پاسخی از درگاه پرداخت دریافت نشد" : answer.optString("errorMessage"));
            }
        }
    }
}
