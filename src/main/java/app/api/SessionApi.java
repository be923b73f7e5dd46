/*
 * Ends the server session with a single POST to DeleteSession whose response and error listeners
 * do nothing. The token is captured in the constructor, so the cookie carries the token stored at
 * creation even if Preferences change afterwards. The device id is read when the form is built.
 * The timeout comes from polling_timeout rather than default_timeout, with no retries.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.util.PaymentState;
import app.util.Preferences;

import app.network.RequestDispatcher;

public class SessionApi {
    private Context context;
    private String token;

    public SessionApi(Context context) {
        this.context = context;
        // The token is fixed at construction; the header callback reads this field, not
        // Preferences.
        this.token = Preferences.getString(context, "access_token");
    }

    private String getStoredToken() {
        return token;
    }

    private static void ignoreResponse(String response) {
        // The result of deleting the session is not used
    }

    private static void ignoreError(VolleyError error) {
        // Failures while deleting the session are not reported
    }

    /**
     * The call has no activity check and no callback, so it is sent whenever called and its result
     * is never observed.
     */
    public void deleteSession() {
        String url = PaymentState.baseUrl + "/api/controllers/account/DeleteSession";
        StringRequest request = new StringRequest(Request.Method.POST,
                url, response -> ignoreResponse(response),
                error -> ignoreError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ComesFromWebsite", "false");
                // DeviceIMEI is read from Preferences when Volley builds the body, unlike the
                // cookie token.
                params.put("DeviceIMEI", Preferences.getString(context, "device_id_key"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + getStoredToken());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                .getInteger(R.integer.polling_timeout), 0, 0.0f));
        RequestDispatcher.INSTANCE.add(context, request);
    }


}
