/*
 * Checks WidgetLoginActivity's form validation and its sign-in against a TrackingServer started
 * before each test, reaching the fields through the activity's binding. Validation runs as the
 * text changes: it sets field errors, and enables the login button only when both fields pass. A
 * good sign-in shows a welcome toast containing the user name, sets RESULT_OK and finishes the
 * activity.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.ralvovio.golestanict.ralvovio.ui.login.WidgetLoginActivity;
import trackingserver.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetLoginTest {
    private Context context;
    private TrackingServer server;
    private WidgetLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
        screen = Robolectric.buildActivity(WidgetLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInWithGoodCredentials() throws Exception {
        screen.binding.usernameEditText.setText(TestSupport.USER);
        screen.binding.passwordEditText.setText(TestSupport.PASSWORD);
        assertTrue(screen.binding.loginButton.isEnabled());

        screen.binding.loginButton.performClick();
        // Finishing is the completion signal; the result code is checked after it.
        TestSupport.waitUntil(screen::isFinishing);

        assertEquals("خوش آمدید، reza", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void badInputShowsFormErrors() throws Exception {
        // Two characters fail both the user-name and the password check. TestSupport.USER and the
        // five-character "wrong" both pass, so the local rules accept input that only the server
        // rejects.
        screen.binding.usernameEditText.setText("ab");
        assertEquals(context.getString(R.string.invalid_username), screen.binding.usernameEditText.getError().toString());
        assertFalse(screen.binding.loginButton.isEnabled());

        screen.binding.usernameEditText.setText(TestSupport.USER);
        screen.binding.passwordEditText.setText("12");
        assertEquals(context.getString(R.string.invalid_password), screen.binding.passwordEditText.getError().toString());
        assertFalse(screen.binding.loginButton.isEnabled());

        // A password the server refuses shows the failure and keeps the screen open for another try.
        screen.binding.passwordEditText.setText("wrong");
        assertTrue(screen.binding.loginButton.isEnabled());
        // The reset means the wait ends only on this click's failure toast; the screen must stay
        // open for another try.
        ShadowToast.reset();
        screen.binding.loginButton.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
