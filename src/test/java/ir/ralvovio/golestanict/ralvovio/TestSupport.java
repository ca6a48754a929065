/*
 * Helpers shared by the tests. They start a TrackingServer loaded with TrackingServer.DATA and
 * point the "text" preferences at it, drain the main looper while background work runs, and sign
 * in through Login. USER and PASSWORD are the account the other tests expect that data to accept.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the tracking-server stand-in, points the app's server setting at it, and signs in. */
public final class TestSupport {
    public static final String USER = "reza";
    public static final String PASSWORD = "pass123";

    private TestSupport() {
    }

    /** Starts the stand-in on a free port and sets the app's "ServerHost" and "ServerPort" to it. */
    public static TrackingServer startServer(Context context) throws Exception {
        TrackingServer server = new TrackingServer(TrackingServer.DATA);
        // The port that start returns is the one stored as ServerPort. commit() writes
        // synchronously, so the app reads the new host and port at once.
        int port = server.start(0);
        context.getSharedPreferences("text", Context.MODE_PRIVATE).edit()
                .putString("ServerHost", "127.0.0.1").putString("ServerPort", String.valueOf(port)).commit();
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 15 seconds. A timeout does not throw; the caller's asserts
        // then report the failure. The final idle runs tasks posted just as the condition became
        // true.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the Login screen and returns it once its answer has been shown. */
    public static ActivityController<Login> signIn(String user, String password) throws InterruptedException {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        login.userNameEdit.setText(user);
        login.passwordEdit.setText(password);
        // The toast reset makes the wait end only on this sign-in's answer. The controller is
        // returned so callers can keep driving the Login activity.
        ShadowToast.reset();
        login.loginButton.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return controller;
    }
}
