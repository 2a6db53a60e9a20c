package com.torretro.sms_sender.async.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torretro.sms_sender.http.Client;
import com.torretro.sms_sender.managementServer.ManagementServer;
import com.torretro.sms_sender.settings.Settings;

import org.json.JSONException;

/**
 * Pulls the JSON array of messages from the saved data server URL and hands it to the management
 * server, off the main thread.
 */
public class AsyncRetrieveDataTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "RETRIEVE_DATA_TASK";

    private final Settings settings;

    private final ManagementServer managementServer;

    public AsyncRetrieveDataTask(Context context) {
        this.settings = new Settings(context);
        this.managementServer = new ManagementServer(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // An unset URL or a failed request yields an empty body here, not an exception.
        String data = new Client(settings.getString("server_url")).get("").getContent();
        try {
            managementServer.sendMessages(data);
        } catch (JSONException e) {
            // Bad data is only logged, so the task still ends normally and a worker waiting on it
            // reports success.
            Log.d(TAG, "doInBackground: data is not a JSON array of messages: " + e);
        }
        return null;
    }
}
