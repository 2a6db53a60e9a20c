package com.torretro.sms_sender.async.sms;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import com.torretro.sms_sender.managementServer.ManagementServer;
import com.torretro.sms_sender.managementServer.model.Message;

/**
 * Sends the messages queued at the management server under the licence as text messages, and
 * records each one there as sent, off the main thread.
 */
public class AsyncSendSmsMessagesTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SEND_SMS_TASK";

    private final ManagementServer managementServer;

    public AsyncSendSmsMessagesTask(Context context) {
        this.managementServer = new ManagementServer(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SmsManager smsManager = SmsManager.getDefault();
        for (Message message : managementServer.getMessages()) {
            // No sent or delivery intents are passed, so the outcome of the send is not reported
            // back here.
            smsManager.sendTextMessage(message.getPhone(), null, message.getMessage(), null, null);
            // The patch is made inside this log call, so dropping the log line also stops messages
            // being marked sent. The status is the HTTP code, or -1.
            Log.d(TAG, String.format("doInBackground: %d sent, status %d",
                    message.getId(), managementServer.patchMessageSendAt(message)));
        }
        return null;
    }
}
