/*
 * Checks a license number stored in the app settings against a remote server and then exchanges
 * message data with that server over HTTP. checkLicense reads the setting, caches it in the
 * license field and asks the server whether it is active. sendMessages, getMessages and
 * patchMessageSendAt all use that cached value, so patchMessageSendAt sends a null license unless
 * a license check has run first on the same instance.
 */
package com.torretro.sms_sender.managementServer;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.torretro.sms_sender.http.Client;
import com.torretro.sms_sender.http.Response;
import com.torretro.sms_sender.managementServer.model.Message;
import com.torretro.sms_sender.managementServer.model.MessagesList;
import com.torretro.sms_sender.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementServer {

    private final static String TAG = "MANAGEMENT_SERVER";

    private final static String URL = "https://management.example/api";

    /**
     * The license number fills the placeholder, so license "ABC" gives "/licenses/ABC/active".
     */
    private final static String LICENSE_CHECK_URL = "/licenses/%s/active";

    private final static String MESSAGES_URL = "/messages/";

    /**
     * The message id fills the placeholder, so id 7 gives "/messages/7/".
     */
    private final static String SINGLE_MESSAGE_URL = "/messages/%d/";

    /**
     * Stays null until checkLicense finds a non-empty setting, then keeps the last such value for
     * later requests.
     */
    private String license = null;

    private final Settings settings;

    private final Client httpClient = new Client(System.getProperty("management.url", URL));

    public ManagementServer(Context context) {
        settings = new Settings(context);
    }

    /**
     * Returns false without any request when the setting is empty, otherwise true only when the
     * server answers exactly 200.
     */
    public Boolean checkLicense() {
        String  license = settings.getString("license_number");

        if (license.equals("")) {
            Log.d(TAG, "checkLicense: no license");
            return false;
        }
        // Cached before the server replies, so an inactive license is still kept and used by the
        // later calls.
        this.license = license;

        String url = String.format(LICENSE_CHECK_URL, license);
        Log.d(TAG, "checkLicense: getting license status form external server: " + LICENSE_CHECK_URL);

        Response result = httpClient.get(url);
        Log.d(TAG, String.format(
                "checkLicense: getting license status form external server: %d",
                result.getCode()
        ));

        // Any other code, such as 403 or 404, is read as an inactive license.
        return result.getCode() == 200;
    }

    /**
     * Expects a JSON array of objects that each carry "id", "phone" and "message". An element
     * missing a key throws JSONException and stops the loop, but earlier elements have already
     * been posted.
     */
    public void sendMessages(String data) throws JSONException {

        if (!this.checkLicense()) {
            return;
        }
        Log.d(TAG, "sendMessages: send json with messages to server");

        JSONArray jsonArray = new JSONArray(data);
        Log.d(TAG, "sendMessages: json length: " + jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++ ) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Log.d(TAG, "sendMessages: element: " + jsonObject.toString());
            Log.d(TAG, "sendMessages: element phone: " + jsonObject.getString("phone"));
            // Sent one request per element, using the license cached by the check above.
            this.sendMessage(this.license, jsonObject);
        }
    }

    /**
     * A failed post is only logged and does not stop the remaining messages.
     */
    private void sendMessage(String license, JSONObject object) throws JSONException {
        Message message = new Message();
        message.setLicenseNumber(license);
        message.setExternal_id(object.getString("id"));
        message.setPhone(object.getString("phone"));
        message.setMessage(object.getString("message"));
        Response result = httpClient.post(MESSAGES_URL, message.toJson());

        Log.d(TAG, String.format(
                "sendMessage: %s - status: %d",
                message.getExternal_id(),
                result.getCode()
        ));
    }

    /**
     * Returns an empty list when no license has ever been cached or the answer holds no list; an
     * inactive but cached license still queries the server.
     */
    public List<Message> getMessages() {
        // Its result is ignored; the call only refreshes the cached license.
        this.checkLicense();

        if (this.license == null) {
            return new ArrayList<>();
        }

        Map<String, String> params = new HashMap<>();
        params.put("license__key", this.license);
        Response result = httpClient.get(MESSAGES_URL, params);
        Gson gson = new Gson();
        // Gson gives null for an empty body, which the check below turns into an empty list.
        MessagesList dataList = gson.fromJson(result.getContent(), MessagesList.class);

        if (dataList == null || dataList.getResults() == null) {
            return new ArrayList<>();
        }
        return dataList.getResults();
    }

    /**
     * Returns the HTTP status code and leaves the caller to judge success.
     */
    public int patchMessageSendAt(Message message) {
        message.setLicenseNumber(this.license);
        Response result = httpClient.patch(
                String.format(SINGLE_MESSAGE_URL, message.getId()),
                message.toJsonPatchSentAt()
        );
        return result.getCode();
    }
}
