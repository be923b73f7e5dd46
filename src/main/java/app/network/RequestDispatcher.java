package app.network;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;

import java.nio.charset.StandardCharsets;

import app.auth.RequestQueueHolder;

/**
 * Sends the app's backend requests over the shared queue, whose answers with HTTP 401 get a
 * refreshed access token and one retry, and holds the app's client credentials for the login
 * calls.
 */
public final class RequestDispatcher {
    public static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private RequestDispatcher() {
    }

    public void add(Context context, Request<?> request) {
        RequestQueueHolder.Companion.addToRequestQueue(context.getApplicationContext(), request);
    }

    /**
     * The client id and secret for HTTP basic authentication, Base64 encoded.
     */
    public String getBasicAuthCredentials() {
        byte[] credentials = (CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(credentials, Base64.NO_WRAP);
    }
}
