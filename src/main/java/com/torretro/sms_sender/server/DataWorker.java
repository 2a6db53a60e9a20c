/*
 * Lets WorkManager run the data retrieval: doWork starts AsyncRetrieveDataTask and blocks on get
 * until the background work ends. An interruption or a wrapped task exception gives failure, and
 * anything else gives success.
 */
package com.torretro.sms_sender.server;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torretro.sms_sender.async.data.AsyncRetrieveDataTask;

import java.util.concurrent.ExecutionException;

/**
 * Each run does the data path, as DataAlarm does, and waits for it to finish.
 */
public class DataWorker extends Worker {

    public DataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Blocking is acceptable because doWork already runs on a WorkManager background
            // thread.
            new AsyncRetrieveDataTask(getApplicationContext()).execute().get();
            return Result.success();
        } catch (ExecutionException | InterruptedException e) {
            return Result.failure();
        }
    }
}
