/*
 * Runs a fifteen-minute countdown in a started service, then broadcasts a fixed intent and stops
 * itself. onCreate builds the timer and stores this instance in AppState.inactivityTimer, where
 * Countdown.cancel reaches back to cancel the timer and stop the service. On Android 8 and later
 * the service first goes to the foreground with a blank notification on its own channel.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.db.AppState;

/**
 * Foreground service that waits fifteen minutes and then broadcasts
 * "ralvovio.countdown_br" once; it stops itself when the timer ends or is cancelled.
 */
public class ExitAppService extends Service
{
    /**
     * Built once per service instance and sent unchanged by onFinish.
     */
    public Intent i = new Intent("ralvovio.countdown_br");
    public CountDownTimer cdt = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // A notification channel is needed for the foreground notification only from Android 8
            // on; older versions go straight to the timer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String NOTIFICATION_CHANNEL_ID = "my_app";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "ExitAppService", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setContentTitle("").setContentText("").setSmallIcon(R.drawable.ic_notification).build();
                startForeground(1, notification);
            }

            // 1000 * 60 * 15 = 900000 ms in total, with a tick every 1000 ms.
            cdt = new CountDownTimer(1000 * 60 * 15, 1000)
            {

                public void onTick(long millisUntilFinished)
                {
                    String msg = "Countdown seconds remaining " + millisUntilFinished / 1000;
                }

                public void onFinish()
                {
                    sendBroadcast(i);
                    stopSelf();
                }
            };
            // Published only after cdt is assigned, so Countdown.cancel never finds this service
            // with a null timer; if anything above throws, the catch leaves the service
            // unpublished and the timer unstarted.
            AppState.inactivityTimer.service = this;
            cdt.start();
        } catch (Exception e)
        {
            String msg = e.getMessage();
        }
    }

    /** The countdown as the screens cancel it (AppState.inactivityTimer): cancelling it also stops the service. */
    public static class Countdown
    {
        public ExitAppService service;

        public void cancel()
        {
            if (service != null)
            {
                // Cancelling before stopSelf means onFinish can no longer run, so no broadcast
                // follows a cancel.
                service.cdt.cancel();
                service.stopSelf();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            cdt.cancel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);
            else
                stopSelf();
        } catch (Exception e)
        {
            String msg = e.getMessage();
        }
    }
}
