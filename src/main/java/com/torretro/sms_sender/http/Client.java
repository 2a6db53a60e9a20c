/*
 * Sends synchronous requests through one shared OkHttpClient to baseUrl plus a path, with optional
 * query parameters and a JSON body. All the get, post and patch overloads funnel into execute,
 * which returns the status code and body text. I/O and URL errors are logged and turned into code
 * -1 instead of being thrown, so callers must check the code.
 */
package com.torretro.sms_sender.http;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends JSON requests to paths under a base URL. A request that cannot be made (a bad address, no
 * server there) gives a Response with code -1 and an empty body.
 */
public class Client {

    private static final String TAG = "HTTP_CLIENT";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client is shared by every instance, so its connection pool is reused. Calls block, so
     * callers run them off the main thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String baseUrl;

    public Client(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Response get(String path) {
        return get(path, Collections.emptyMap());
    }

    /**
     * The params are sent as the query string.
     */
    public Response get(String path, Map<String, String> params) {
        return execute("GET", path, params, null);
    }

    public Response post(String path, String json) {
        return execute("POST", path, Collections.emptyMap(), json);
    }

    public Response patch(String path, String json) {
        return execute("PATCH", path, Collections.emptyMap(), json);
    }

    private Response execute(String method, String path, Map<String, String> params, String json) {
        try {
            HttpUrl.Builder url = HttpUrl.get(baseUrl + path).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // addQueryParameter percent-encodes values, so LIC&1 goes out as LIC%261.
                url.addQueryParameter(param.getKey(), param.getValue());
            }
            // A null json gives no body, which OkHttp requires for GET; post and patch always pass
            // one.
            RequestBody body = json == null ? null : RequestBody.create(json, JSON);
            Request request = new Request.Builder().url(url.build()).method(method, body).build();
            // try-with-resources closes the response, releasing its connection, only after the
            // body has been read into a string.
            try (okhttp3.Response response = HTTP.newCall(request).execute()) {
                return new Response(response.code(), response.body().string());
            }
        } catch (IOException | IllegalArgumentException e) {
            // A refused connection and a malformed URL both end here; -1 is never a real HTTP
            // status, so callers can tell it apart from a server's answer.
            Log.d(TAG, String.format("%s %s failed: %s", method, path, e));
            return new Response(-1, "");
        }
    }
}
