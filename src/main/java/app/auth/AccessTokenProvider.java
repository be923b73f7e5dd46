/*
 * Reads the access token from Preferences and, when asked, trades the stored refresh token for a
 * new one by a blocking form POST to the account login endpoint. refreshAccessToken stores the
 * returned tokens before returning the access token, so later getAccessToken calls see the new
 * value. It blocks its caller until Volley answers, so it suits a background thread such as the
 * one OkHttp runs its authenticator on.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.network.RequestDispatcher;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import app.model.LoginResponse;

import app.util.PaymentState;
import app.util.Preferences;

public final class AccessTokenProvider implements TokenProvider {
    private final Context context;
    private RequestQueue refreshQueue;

    public AccessTokenProvider(Context context) {
        this.context = context;
    }

    @Override // app.auth.TokenProvider
    public String getAccessToken() {
        return Preferences.getString(this.context, "access_token");
    }

    @Override // app.auth.TokenProvider
    public String refreshAccessToken() {
        final String refreshToken = Preferences.getString(this.context, "refresh_token");
        RequestFuture<String> future = RequestFuture.newFuture();
        // Basic credentials from RequestDispatcher go in the Authorization header, while the
        // refresh token and device id go in the form body built by getParams.
        final String authorization = "Basic " + RequestDispatcher.INSTANCE.getBasicAuthCredentials();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, PaymentState.baseUrl + "/api/controllers/account/login", future, future) {
            @Override // com.android.volley.Request
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", authorization);
                return map;
            }

            @Override // com.android.volley.Request
            @SuppressLint({"HardwareIds"})
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body; DeviceIMEI carries the
                // Settings.Secure android_id value.
                return MapsKt.mapOf(TuplesKt.to("GrantType", "refresh_token"), TuplesKt.to("RefreshToken", refreshToken), TuplesKt.to("DeviceIMEI", Settings.Secure.getString(context.getContentResolver(), "android_id")));
            }
        };
        // Sent on a plain Volley queue, not the shared one, so a failing refresh cannot re-enter
        // AccessTokenAuthenticator and recurse. That queue is made once and kept for every refresh.
        if (this.refreshQueue == null) {
            this.refreshQueue = Volley.newRequestQueue(this.context);
        }
        this.refreshQueue.add(stringRequest);
        try {
            // Blocks until the future receives Volley's response or error; a Volley error arrives
            // here wrapped in an ExecutionException.
            String responseBody = future.get();
            LoginResponse loginResponse = new Gson().fromJson(responseBody, LoginResponse.class);
            Preferences.putString(this.context, "access_token", loginResponse.getAccessToken());
            // When the response has no refresh token, the stored one is kept for the next refresh.
            if (loginResponse.getRefreshToken() != null) {
                Preferences.putString(this.context, "refresh_token", loginResponse.getRefreshToken());
            }
            return loginResponse.getAccessToken();
        } catch (ExecutionException e) {
            Log.e("AcessTokenProvider", "The token could not be refreshed", e);
            // Null makes AccessTokenAuthenticator give up, so the refused response reaches the
            // caller.
            return null;
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked rather than treated as a failed
            // refresh.
            throw new RuntimeException(e);
        }
    }
}
