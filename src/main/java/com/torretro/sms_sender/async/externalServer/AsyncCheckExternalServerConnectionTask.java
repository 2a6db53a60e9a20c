/*
 * Reads server_url in the background and sends a GET to that URL with an empty path. It hands the
 * delegate a response whose status is true only for code 200, calling the delegate in
 * onPostExecute on the main thread.
 */
package com.torretro.sms_sender.async.externalServer;

import android.content.Context;
import android.os.AsyncTask;

import com.torretro.sms_sender.async.AsyncResponse;
import com.torretro.sms_sender.http.Client;
import com.torretro.sms_sender.settings.Settings;

/**
 * Asks the saved data server URL with a GET, off the main thread; the server is up when it
 * answers 200.
 */
public class AsyncCheckExternalServerConnectionTask
        extends AsyncTask<Void, Void, AsyncCheckExternalServerConnectionResponse> {

    private final Settings settings;

    private final AsyncResponse delegate;

    public AsyncCheckExternalServerConnectionTask(Context context, AsyncResponse delegate) {
        this.settings = new Settings(context);
        this.delegate = delegate;
    }

    @Override
    protected AsyncCheckExternalServerConnectionResponse doInBackground(Void... voids) {
        // server_url is read when the task runs, not in the constructor, so a URL saved just
        // before execute is used. An unset key gives an empty string, which Client turns into code
        // -1.
        Client client = new Client(settings.getString("server_url"));
        // Any other code gives false, for example 404, 500, or -1 for a refused connection.
        return new AsyncCheckExternalServerConnectionResponse(client.get("").getCode() == 200);
    }

    @Override
    protected void onPostExecute(AsyncCheckExternalServerConnectionResponse response) {
        delegate.processFinish(response);
    }
}
