/*
 * Starts a fuel transaction. It POSTs an optional PIN, an optional mileage and a product
 * identifier to one of two authorize endpoints, then reports the outcome to a PinCodeContract
 * view. authorize builds a Volley StringRequest whose success listener feeds
 * handleAuthorizeResponse and whose error listener feeds handleAuthorizeError, and the request
 * goes out through the shared RequestDispatcher. The access token is read from Preferences each
 * time headers are built, not at construction. Except for the session-expired path, every view
 * callback is guarded by view.isActive().
 */
package app.api;

import app.pincode.PinCodeContract;

import android.content.Context;

import com.polsat.stacjeneso.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.host.NavigationCallback;

import app.util.PaymentState;
import app.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.RequestDispatcher;

public class AuthorizationApi {

    private PinCodeContract view;
    private Context context;

    public AuthorizationApi(PinCodeContract view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {
        return Preferences.getString(context, "access_token");
    }

    /**
     * An empty body gives empty_response_message with true. Unparsable JSON, or JSON with no
     * "Status" key (get throws JSONException), gives json_error_text with true. Status "success"
     * calls onTransactionStarted with the guid. Any other status passes the raw response body with
     * false. So the second argument is true alongside a local resource string and false alongside
     * the server's own body.
     */
    private void handleAuthorizeResponse(String response) {
        if (!response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.get("Status").toString();
                // Read only on success: a refusal carries no TransactionGuid.
                String guid = status.equals("success") ? jsonObject.get("TransactionGuid").toString() : null;

                if (status.equals("success")) {
                    if (view.isActive()) {
                        view.onTransactionStarted(guid, true);
                    }
                } else {
                    if (view.isActive()) {
                        view.onTransactionError(response, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view.isActive()) {
                    view.onTransactionError(context.getResources().getString(R.string.json_error_text), true);
                }
            }
        } else {
            if (view.isActive()) {
                view.onTransactionError(context.getResources().getString(R.string.empty_response_message), true);
            }
        }
    }

    private void handleAuthorizeError(VolleyError error) {
        // For AuthFailureError, context must implement NavigationCallback or the cast throws
        // ClassCastException. This path ignores view.isActive().
        if (error instanceof AuthFailureError) {
            ((NavigationCallback) context).showSessionExpiredDialog();
        } else if (view.isActive()) {
            view.onTransactionError(context.getResources().getString(R.string.server_error_title), true);
        }
    }

    /**
     * Nothing is sent while the view is inactive. With isIndoor true the URL ends in
     * AuthorizeIndoor, otherwise in AuthorizeCard.
     */
    public void authorize(final String pin, final int mileage, boolean isIndoor, final String productGuid) {
        if (view.isActive()) {
            String url = PaymentState.baseUrl +
                    (isIndoor ? "/api/controllers/filling/AuthorizeIndoor" : "/api/controllers/filling/AuthorizeCard");

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, response -> handleAuthorizeResponse(response),
                    error -> handleAuthorizeError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    // A null PIN is simply left out of the form. For example, mileage 1200 adds
                    // Mileage=1200. ProductGuid is put unconditionally.
                    Map<String, String> params = new HashMap<>();
                    if (pin != null) {
                        params.put("PIN", pin);
                    }
                    // -999 marks a mileage that was not given
                    if (mileage != -999) {
                        params.put("Mileage", String.valueOf(mileage));
                    }
                    params.put("ProductGuid", productGuid);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    // The cookie is built when Volley asks for headers, so a token saved after
                    // this object was created is the one sent.
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };
            // The timeout comes from the default_timeout resource, with 0 retries and 0 backoff,
            // so a timed-out POST goes to the error listener instead of being sent again.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            RequestDispatcher.INSTANCE.add(context, stringRequest);
        }
    }


}
