/*
 * Checks the inactivity countdown. AppState.startInactivityTimer starts ExitAppService, which
 * after fifteen minutes on the main looper sends the finish broadcast to a receiver registered
 * through AppState.registerFinishReceiver, then stops itself. The helper started takes the latest
 * requested service intent and creates the service from it, so each call consumes one start
 * request. Time is advanced with ShadowLooper.idleMainLooper, so no test waits in real time.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.db.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitAppServiceTest {

    /** The countdown service that was started last, created. */
    private static ExitAppService started() {
        // getNextStartedService removes the intent it returns, so a second call only sees a later
        // start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExitAppService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ExitAppService.class, started).create().get();
    }

    @Test
    public void inactivityCountdownBroadcastsAfterFifteenMinutesUnlessCancelledAndThenStops() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        AppState.registerFinishReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        });

        new AppState().startInactivityTimer(app);
        ExitAppService service = started();
        // Fourteen minutes is one short of the countdown, so nothing is received and the service
        // is still running.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertEquals(0, received.size());
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(1, received.size());
        // The single broadcast carries this action.
        assertEquals("ralvovio.countdown_br", received.get(0));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A screen left for the background starts it again; coming back cancels the countdown and
        // stops the service, so no broadcast follows.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup().pause().stop();
        service = started();
        screen.restart();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Sixteen minutes is past the point where the cancelled countdown would have fired, and
        // the count stays at the first broadcast.
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        assertEquals(1, received.size());
    }
}
