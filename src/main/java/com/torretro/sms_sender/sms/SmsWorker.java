/*
 * Lets WorkManager run the SMS sending: doWork starts AsyncSendSmsMessagesTask and blocks on get
 * until every fetched message has been handled. An interruption or a wrapped task exception gives
 * failure, and anything else gives success.
 */
package com.torretro.sms_sender.sms;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torretro.sms_sender.async.sms.AsyncSendSmsMessagesTask;

import java.util.concurrent.ExecutionException;

/**
 * Each run does the SMS path, as SmsAlarm does, and waits for it to finish.
 */
public class SmsWorker extends Worker {

    public SmsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // get returns only after doInBackground completes, so the work is never reported done
            // while texts are still being sent.
            new AsyncSendSmsMessagesTask(getApplicationContext()).execute().get();
            return Result.success();
        } catch (ExecutionException | InterruptedException e) {
            return Result.failure();
        }
    }
}
