/*
 * Foreground service that keeps the SMS worker running. Each start command makes sure its
 * notification channel exists, shows a lasting notification that opens MainActivity, enters the
 * foreground and then lets SmsWorkerManager act on the worker. onDestroy removes the worker
 * through the same manager.
 */
package com.torretro.sms_sender.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torretro.sms_sender.MainActivity;
import com.torretro.sms_sender.R;
import com.torretro.sms_sender.settings.Settings;

public class SmsService extends Service {
    private static final String TAG = "SMS_SERVICE";
    public static final String CHANNEL_ID = "ForegroundSmsServiceChannel";
    /**
     * Created in onCreate, which runs before onStartCommand and onDestroy use it.
     */
    private SmsWorkerManager smsWorkerManager;


    @Override
    public void onCreate() {
        super.onCreate();
        this.smsWorkerManager = new SmsWorkerManager(this);
        Log.d(TAG, String.format("onCreate: %s", this.getClass()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                2021121702, notificationIntent, PendingIntent.FLAG_MUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.data_sms_status))
                .setContentText(getString(R.string.alarm_info_active_text))
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        // A non-zero ID that differs from DataService's ID, so each service shows its own
        // notification.
        startForeground(2021121702, notification);

        // Runs on every start command, once the service is already in the foreground.
        this.smsWorkerManager.changeWorkerStatus();

        // START_STICKY makes service to be restarted if stop running
        return START_STICKY;
    }

    /**
     * Schedules SmsAlarm only when the "sms_worker_enabled" setting is true.
     */
    private void setupAlarm() {
        Log.d(TAG, "setupAlarm");
        Settings settings = new Settings(this);
        if (settings.getBoolean("sms_worker_enabled")) {
            Log.d(TAG, "setupAlarm: alarm set");
            SmsAlarm.setAlarm(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Removes the worker, so it does not outlive the service.
        this.smsWorkerManager.destroyWorker();
    }

    private void createNotificationChannel() {
        // Channels only exist from API 26 on. Repeating the creation on each start reuses the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
