/*
 * Runs the in-app payment flow against a local TrackingServer under Robolectric. Either the
 * Payment screen or a direct intent feeds PaymentExecute. Its OK button starts PaymentWebView,
 * which loads the gateway page for a token the server issues. The test then replays the gateway's
 * redirect into the WebViewClient and checks both the dialog title the app shows and the server's
 * verified flag. Every test gets a freshly started server and a signed-in session, and the server
 * is stopped afterwards.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.AppState;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Context context;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Before any dialog exists this returns an empty string rather than failing, so a
        // waitUntil on the title just keeps polling.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Confirms the number on PaymentExecute and opens the gateway page with its PaymentWebView. */
    private PaymentWebView confirm(Intent execute) throws Exception {
        PaymentExecute confirmation = Robolectric.buildActivity(PaymentExecute.class, execute).setup().get();
        confirmation.okButton.performClick();
        PaymentWebView page = Robolectric.buildActivity(PaymentWebView.class, shadowOf(confirmation).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> page.token != null);
        assertEquals("http://127.0.0.1:" + context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerPort", "")
                + "/pg/" + page.token, shadowOf(page.webView).getLastLoadedUrl());
        return page;
    }

    /** The gateway page sends the WebView back to the redirect address; the app verifies the payment. */
    private void returnFromGateway(PaymentWebView page) throws Exception {
        // The WebViewClient is called directly with the redirect URL. Both tests pass status=1, so
        // the two outcomes differ only by whether server.setPaid ran first.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                AppState.paymentVerifyUrl + "?status=1&token=" + page.token);
        // Both outcome titles start with this word, so the wait ends on success or failure alike.
        TestSupport.waitUntil(() -> latestTitle().startsWith("پرداخت"));
    }

    @Test
    public void cardPurchaseStaysUnpaidAtGateway() throws Exception {
        AppState.online = true;
        // The number given here is checked below as the mobile the server received.
        new AppState().setDoorLockState("09111234567");
        Payment payment = Robolectric.buildActivity(Payment.class, new Intent(context, Payment.class)
                .putExtra("From", "MapsActivity").putExtra("Type", false)).setup().get();
        payment.quantityEdit.setText("2");
        payment.okButton.performClick();
        Intent execute = shadowOf(payment).getNextStartedActivity();
        // A quantity of 2 on the card purchase (Type false) becomes an Amount extra of 1000000.
        assertEquals("1000000", execute.getStringExtra("Amount"));

        PaymentWebView page = confirm(execute);
        JSONObject opened = server.payment(page.token);
        // The server holds 90000 more than the confirmed Amount, that is 1000000 plus 9%.
        assertEquals("1090000", opened.getString("amount"));
        assertEquals("09111234567", opened.getString("mobile"));
        returnFromGateway(page);

        assertEquals("پرداخت انجام نشد", latestTitle());
        // Without setPaid the server refuses verification despite status=1.
        assertFalse(server.payment(page.token).getBoolean("verified"));
    }

    @Test
    public void renewalIsPaidOnlyWhenTheGatewayWasPaid() throws Exception {
        AppState.online = false;
        new AppState().setLastAngle("09111234567");
        // This skips the Payment screen and hands PaymentExecute a renewal directly, with keys
        // spelled as the app reads them.
        PaymentWebView page = confirm(new Intent(context, PaymentExecute.class).putExtra("From", "Payment")
                .putExtra("Serial", "861-0001").putExtra("carnameSELECTED", "پژو 405").putExtra("cardType", "Year")
                .putExtra("Amount", "450000").putExtra("Quanity", "1").putExtra("IsAdmin", false)
                .putExtra("UserName", "reza").putExtra("Password", "pass123"));
        assertTrue(server.payment(page.token).getString("description").contains("UserType=User,factorNumber="));
        server.setPaid(page.token);
        returnFromGateway(page);

        assertEquals("پرداخت با موفقیت انجام شد", latestTitle());
        assertTrue(server.payment(page.token).getBoolean("verified"));
    }
}
