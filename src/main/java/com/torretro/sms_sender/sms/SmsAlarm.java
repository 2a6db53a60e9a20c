/*
 * Broadcast receiver that a repeating alarm fires to run AsyncSendSmsMessagesTask while a partial
 * wake lock is held. The static helpers schedule, cancel and test the alarm through a
 * PendingIntent that is built from this class and request code 20. The pattern is the same as the
 * data alarm, but with a 15-minute interval.
 */
package com.torretro.sms_sender.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.torretro.sms_sender.async.sms.AsyncSendSmsMessagesTask;

public class SmsAlarm extends BroadcastReceiver {

    private static final String TAG = "SMS_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        // The timeout is 15 * 60 * 1000 = 900,000 ms, the same as the repeat interval, so a stuck
        // task's lock expires by about the next firing.
        wakeLock.acquire(15 * 60 * 1000L);
        Log.d(TAG, "onReceive");
        new AsyncSendSmsMessagesTask(context) {
            @Override
            protected void onPostExecute(Void result) {
                // The send task is asynchronous, so the lock is released once it has finished.
                wakeLock.release();
            }
        }.execute();
    }

    public static void setAlarm(Context context) {
        Log.d(TAG, "setAlarm");
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SmsAlarm.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 15 * 60 * 1000 = 900,000 ms, which is 15 minutes between firings.
        long repeatInterval = 15 * 60 * 1000L;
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
        Intent intent = new Intent(context, SmsAlarm.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // After this, the FLAG_NO_CREATE lookup in isAlarmSet returns null, so it reports false.
        pendingIntent.cancel();
    }

    public static boolean isAlarmSet(Context context) {
        Log.d(TAG, "isAlarmSet");
        Intent intent = new Intent(context, SmsAlarm.class);
        // This only checks for the alarm; FLAG_NO_CREATE never creates a PendingIntent.
        return (PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }
}
