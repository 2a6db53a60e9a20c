/*
 * Starts the data and SMS services once the device finishes booting; any other broadcast delivered
 * to this receiver is ignored.
 */
package com.torretro.sms_sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torretro.sms_sender.server.DataService;
import com.torretro.sms_sender.sms.SmsService;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BOOT_COMPLETED_BR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared against the literal boot-completed string, and putting the
        // constant first lets equals cope with an intent whose action is null.
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
        {
            startDataService(context);
            startSmsService(context);
        }
    }

    private void startDataService(Context context) {

        Intent serviceLauncher = new Intent(context, DataService.class);
        // This is a plain startService call, unlike the foreground start that MainActivity uses
        // for the same service.
        context.startService(serviceLauncher);
        Log.d(TAG, "onReceive: data service started");
    }

    private void startSmsService(Context context) {

        Intent serviceLauncher = new Intent(context, SmsService.class);
        context.startService(serviceLauncher);
        Log.d(TAG, "onReceive: sms service started");
    }
}
