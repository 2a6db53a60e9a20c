/*
 * Foreground service that keeps the data worker running. Each start command makes sure the
 * notification channel exists, shows a lasting notification that opens MainActivity, enters the
 * foreground and then lets DataWorkerManager act on the worker. onDestroy removes the worker
 * through the same manager. The manager is created in onCreate, which runs before any start
 * command.
 */
package com.torretro.sms_sender.server;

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

public class DataService extends Service {
    private static final String TAG = "DATA_SERVICE";
    public static final String CHANNEL_ID = "ForegroundDataServiceChannel";
    /**
     * Set in onCreate, so it is not null in onStartCommand or onDestroy.
     */
    private DataWorkerManager dataWorkerManager;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        this.dataWorkerManager = new DataWorkerManager(this);
        Log.d(TAG, String.format("onCreate: %s", this.getClass()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_MUTABLE satisfies newer Android versions, which require either a mutable or an
        // immutable flag on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                2021121701, notificationIntent, PendingIntent.FLAG_MUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.data_alarm_status))
                .setContentText(getString(R.string.alarm_info_active_text))
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();

        // The ID must be non-zero and differ from SmsService's 2021121702, or the two foreground
        // notifications would replace each other.
        startForeground(2021121701, notification);

        // Runs on every start command, after the service is already in the foreground.
        this.dataWorkerManager.changeWorkerStatus();

        // START_STICKY makes service to be restarted if stop running
        return START_STICKY;
    }

    /**
     * Schedules DataAlarm only when the "server_enabled" setting is true.
     */
    private void setupDataAlarm() {
        Log.d(TAG, "setupDataAlarm");
        Settings settings = new Settings(this);
        if (settings.getBoolean("server_enabled")) {
            Log.d(TAG, "setupDataAlarm: alarm set");
            DataAlarm.setAlarm(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Removes the worker when the service ends, so the worker lasts only as long as the
        // service.
        this.dataWorkerManager.destroyWorker();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. Creating one again with the same ID on later starts
        // reuses it.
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
