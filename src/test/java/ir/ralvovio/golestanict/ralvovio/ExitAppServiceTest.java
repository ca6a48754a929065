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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.db.AppState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitAppServiceTest {

    @Test
    public void inactivityCountdownBroadcastsAfterFifteenMinutesUnlessCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        AppState.registerFinishReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        });

        new AppState().startInactivityTimer(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExitAppService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ExitAppService.class, started).create();
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertEquals(0, received.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(1, received.size());
        assertEquals("ralvovio.countdown_br", received.get(0));

        // Coming back cancels the countdown, so no broadcast follows.
        Robolectric.buildService(ExitAppService.class, started).create();
        AppState.inactivityTimer.cancel();
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        assertEquals(1, received.size());
    }
}
