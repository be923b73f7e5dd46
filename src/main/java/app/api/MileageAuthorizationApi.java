/*
 * Asks the server whether a mileage card may go ahead. It makes a GET to AuthorizeMileageCard with
 * the session cookie; on success it tells the view to open PIN entry, passing along the caller's
 * requestCode. The requestCode is captured by the success lambda and returned unchanged, so the
 * view can tell which request answered. Outcomes other than success go to onTransactionResult,
 * with true alongside local resource strings and false alongside the server's raw body.
 */
package app.api;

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

import app.mileage.MileageCallbacks;

import app.network.RequestDispatcher;

public class MileageAuthorizationApi {
    private Context context;
    private MileageCallbacks view;

    public MileageAuthorizationApi(MileageCallbacks view, Context context) {
        this.context = context;
        this.view = view;
    }

    private String getAccessToken() {
        return Preferences.getString(context, "access_token");
    }

    /**
     * Status is read with getString, so a reply without "Status" throws JSONException and yields
     * json_error_text. A parsed non-success status hands the whole response body to the view.
     */
    private void handleMileageResponse(int requestCode, String response) {
        if (!response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("Status");
                if (status.equals("success")) {
                    if (view.isActive()) {
                        view.openPinFragment(requestCode);
                    }
                } else {
                    if (view.isActive()) {
                        view.onTransactionResult(response, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view.isActive()) {
                    view.onTransactionResult(context.getResources().getString(R.string.json_error_text), true);
                }
            }
        } else {
            if (view.isActive()) {
                view.onTransactionResult(context.getResources().getString(R.string.empty_response_message), true);
            }
        }
    }

    private void handleMileageError(VolleyError error) {
        // For AuthFailureError, context must implement NavigationCallback or the cast throws.
        // view.isActive() is not checked on this path.
        if (error instanceof AuthFailureError) {
            ((NavigationCallback) context).showSessionExpiredDialog();
        } else if (view.isActive()) {
            view.onTransactionResult(context.getResources().getString(R.string.server_error_title), true);
        }
    }

    /**
     * No request is made while the view is inactive. The GET has no parameters; the cookie is read
     * from Preferences when headers are built. The timeout is default_timeout with zero retries.
     */
    public void authorizeMileageCard(final int requestCode) {
        if (view.isActive()) {
            String url = PaymentState.baseUrl + "/api/controllers/filling/AuthorizeMileageCard";
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, response -> handleMileageResponse(requestCode, response),
                    error -> handleMileageError(error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            RequestDispatcher.INSTANCE.add(context, stringRequest);
        }
    }
}
