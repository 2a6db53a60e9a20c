/*
 * Keeps one WorkManager request in step with a boolean setting. A subclass supplies the request
 * through buildRequest, and changeWorkerStatus reads the setting under the entity key to either
 * cancel the request or re-enqueue it. Cancellation goes by the tags of the most recently built
 * request, so enableWorker cancels first and only then builds and enqueues a fresh one.
 */
package com.torretro.sms_sender;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.torretro.sms_sender.settings.Settings;

public abstract  class AbstractWorkerManager {

    protected String SETTINGS_ENTITY_KEY;
    protected String TAG;

    // Built before the constructor body runs, so the key and tag are not yet set here
    private WorkRequest workerRequest = buildRequest();

    private final WorkManager workManager;

    private final Settings settings;

    public AbstractWorkerManager(String tag, Context context, String entityKey) {
        SETTINGS_ENTITY_KEY = entityKey;
        TAG = tag;
        settings = new Settings(context);
        workManager = WorkManager.getInstance(context);
    }

    public void changeWorkerStatus() {
        boolean enabled = settings.getBoolean(SETTINGS_ENTITY_KEY);
        Log.d(TAG,"changeWorkerStatus: " + (enabled ? "ENABLED" : "DISABLED"));
        if(!enabled) {
            destroyWorker();
        } else {
            enableWorker();
        }
    }

    public void enableWorker() {
        // Drops any work queued under the previous request's tags before the replacement is built
        // and enqueued.
        destroyWorker();
        workerRequest = buildRequest();
        Log.d(TAG, "enableWorker: " + workerRequest.getTags());
        workManager.enqueue(workerRequest);
    }

    public void destroyWorker() {
        // Cancels all work carrying any tag of the current request, not just that request itself;
        // a request with no tags cancels nothing.
        for(String tag : workerRequest.getTags()) {
            Log.d(TAG, "destroyWorker: " + tag);
            workManager.cancelAllWorkByTag(tag);
        }
    }

    protected abstract WorkRequest buildRequest();
}
