/*
 * Runs ManagementServer.checkLicense on AsyncTask's background thread and wraps the boolean in an
 * AsyncLicenseCheckResponse. It delivers that response to the delegate from onPostExecute, on the
 * main thread. The server object is built once in the constructor from the given context.
 */
package com.torretro.sms_sender.async;

import android.content.Context;
import android.os.AsyncTask;

import com.torretro.sms_sender.managementServer.ManagementServer;

/**
 * Asks the management server whether the saved licence is active, off the main thread.
 */
public class AsyncLicenseCheckTask extends AsyncTask<Void, Void, AsyncLicenseCheckResponse> {

    private final ManagementServer managementServer;

    private final AsyncResponse delegate;

    public AsyncLicenseCheckTask(Context context, AsyncResponse delegate) {
        this.managementServer = new ManagementServer(context);
        this.delegate = delegate;
    }

    @Override
    protected AsyncLicenseCheckResponse doInBackground(Void... voids) {
        // The network call sits here because doInBackground runs off the main thread; the delegate
        // must cast the Object it receives back to AsyncLicenseCheckResponse.
        return new AsyncLicenseCheckResponse(managementServer.checkLicense());
    }

    @Override
    protected void onPostExecute(AsyncLicenseCheckResponse response) {
        delegate.processFinish(response);
    }
}
