/*
 * Runs as a foreground service that shows a persistent notification and, every five seconds, asks
 * MainActivity to handle a "ticket" event while its ticketFlag is set. onCreate shows a default
 * notification and starts the timer; each onStartCommand replaces the notification with the title,
 * message and ticker from the intent. Bound clients get this instance through LocalBinder, and
 * onDestroy stops the timer and removes the notification.
 */
package ru.peltevex.driver;

import app.errors.PakConnection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class PeltevexService extends android.app.Service {
    /**
     * Binder given to clients
     */
    private final IBinder binder = new LocalBinder();
    private NotifyTask task = null;
    private Timer timer = null;
    /**
     * Milliseconds, used as both the first delay and the repeat interval of the timer.
     */
    private long period = 5000;
    /**
     * When true, a newly created channel gets lights and vibration and the notification gets a
     * vibrate pattern.
     */
    private boolean alertsEnabled = false;
    private android.app.NotificationManager notificationManager;

    public class LocalBinder extends Binder {
        PeltevexService getService() {
            // Return this instance so clients can call public methods
            return PeltevexService.this;
        }
    }

    private class NotifyTask extends TimerTask {
        @Override
        public final void run() {
            try {
                // Runs on the Timer thread; exceptions are caught because one thrown out of a
                // TimerTask ends the Timer and all later runs.
                if (MainActivity.instance != null && MainActivity.ticketFlag) {
                    MainActivity.instance.dispatchEvent("ticket","");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns an existing channel unchanged, so alertsEnabled affects the channel only when it is
     * first created.
     */
    private NotificationChannel getOrCreateChannel() {
        if (notificationManager == null) {
            notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        String CHANNEL_ID = "my_channel_id_01";
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (notificationChannel != null) {
            return notificationChannel;
        }
        CharSequence name = "Сообщения программы";
        int importance = android.app.NotificationManager.IMPORTANCE_LOW;
        notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        if (alertsEnabled) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
        }

        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel;
    }

    private void showForegroundNotification(Intent intent) {
        try {
            String title = "Peltevex";
            String detail = "Запуск";
            String ticker = null;
            // With an intent, each extra replaces its default even when absent, so an intent
            // without "title" gives a null title.
            if (intent != null) {
                title = intent.getStringExtra("title");
                detail = intent.getStringExtra("message");
                ticker = intent.getStringExtra("ticker");
            }
            Intent activityIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, MainActivity.getPendingIntentFlags());
            NotificationCompat.Builder builder;
            // From API 26 a notification must name a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = getOrCreateChannel();
                builder = new NotificationCompat.Builder(this.getApplicationContext(), channel.getId());
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setContentTitle(title).setContentText(detail)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                    .setTicker(ticker).setSmallIcon(R.drawable.som_warn)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.example_notification_icon_color,null));
            } else {
                builder.setColor(getResources().getColor(R.color.example_notification_icon_color));
            }
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if  (alertsEnabled) {
                builder.setVibrate(new long[]{});
            }
            Notification notif = builder.build();
            // From API 34 startForeground needs a service type, here remote messaging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The same id is used on every call, so a later onStartCommand replaces this
                // notification, and onDestroy cancels it by that id.
                startForeground(-1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(-1, notif);
            }

        } catch (Exception e) {
            e.toString();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        PakConnection.isDebugBuild();
        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showForegroundNotification(null);
        task = new NotifyTask();
        timer = new Timer();
        // First run five seconds after creation, then every five seconds.
        timer.schedule(task, period, period);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        showForegroundNotification(intent);
        // Sticky, so the system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            // Cancelling the timer stops further runs; the task is also cancelled and both are
            // cleared.
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Cancel the persistent notification.
        notificationManager.cancel(-1);

        stopForeground(true);
    }
}
