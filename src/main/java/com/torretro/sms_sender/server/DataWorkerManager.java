/*
 * Tells the shared worker-manager base class to schedule DataWorker as a periodic job that is tied
 * to the "server_enabled" setting.
 */
package com.torretro.sms_sender.server;

import android.content.Context;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import com.torretro.sms_sender.AbstractWorkerManager;

import java.util.concurrent.TimeUnit;

public class DataWorkerManager extends AbstractWorkerManager {

    public DataWorkerManager(Context context) {
        // The log tag comes first, and the last argument is the settings key that the base class
        // is given.
        super("DATA_WORKER_MANAGER", context, "server_enabled");
    }

    @Override
    protected WorkRequest buildRequest() {
        // Runs DataWorker every 6 hours, with the first run 5 seconds after it is queued.
        return new PeriodicWorkRequest.Builder(DataWorker.class, 6, TimeUnit.HOURS)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();
    }
}
