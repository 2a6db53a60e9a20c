/*
 * Tells the shared worker-manager base class to schedule SmsWorker as a periodic job that is tied
 * to the "sms_worker_enabled" setting.
 */
package com.torretro.sms_sender.sms;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;

import com.torretro.sms_sender.AbstractWorkerManager;

import java.util.concurrent.TimeUnit;

public class SmsWorkerManager extends AbstractWorkerManager {

    public SmsWorkerManager(Context context) {
        // The third argument is the settings key, and it matches the one checked in
        // SmsService.setupAlarm.
        super("SMS_WORKER_MANAGER", context, "sms_worker_enabled");
    }

    @Override
    protected PeriodicWorkRequest buildRequest() {
        // Fifteen minutes is the shortest period WorkManager allows for periodic work, and the
        // first run comes 5 seconds after queuing.
        return new PeriodicWorkRequest.Builder(SmsWorker.class, 15, TimeUnit.MINUTES)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();
    }
}
