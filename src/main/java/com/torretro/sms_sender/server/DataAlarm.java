/*
 * Broadcast receiver that a repeating alarm fires to run AsyncRetrieveDataTask while a partial
 * wake lock keeps the CPU awake. The static helpers schedule the alarm, cancel it and test whether
 * it exists. Each helper builds its PendingIntent from this class and REQUEST_CODE, so all of them
 * refer to the same alarm.
 */
package com.torretro.sms_sender.server;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.torretro.sms_sender.async.data.AsyncRetrieveDataTask;

public class DataAlarm extends BroadcastReceiver {

    private static final String TAG = "DATA_ALARM";

    /**
     * setAlarm, cancelAlarm and isAlarmSet must use the same code, or they would address different
     * PendingIntents.
     */
    private static final int REQUEST_CODE = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen is off, but it does not turn the
        // screen on.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // Timeout of 30 * 60 * 1000 = 1,800,000 ms, so the lock is released even if the task never
        // finishes.
        wakeLock.acquire(30 * 60 * 1000L);
        Log.d(TAG, "onReceive");
        new AsyncRetrieveDataTask(context) {
            @Override
            protected void onPostExecute(Void result) {
                // The task runs asynchronously, so the lock is released once it has finished.
                wakeLock.release();
            }
        }.execute();
    }

    public static void setAlarm(Context context) {
        Log.d(TAG, "setAlarm");
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DataAlarm.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so calling setAlarm again replaces
        // the schedule instead of adding a second alarm.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // repeat every minute
        long repeatInterval = 60 * 1000L;
        // setInexactRepeating(int type, long triggerAtMillis, long intervalMillis, PendingIntent operation)
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), repeatInterval, pendingIntent
        );
    }

    public static void cancelAlarm(Context context) {
        Log.d(TAG, "cancelAlarm");
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DataAlarm.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent is cancelled as well, so the FLAG_NO_CREATE lookup in isAlarmSet finds
        // nothing afterwards and reports false.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static boolean isAlarmSet(Context context) {
        Log.d(TAG, "isAlarmSet");
        Intent intent = new Intent(context, DataAlarm.class);
        // FLAG_NO_CREATE returns null instead of creating one, so this only checks and never
        // schedules anything.
        return (PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static void nextAlarm(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.getNextAlarmClock();
    }
}
