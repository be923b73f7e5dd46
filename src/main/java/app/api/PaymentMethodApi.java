/*
 * Asks the server to change the session's payment method with a GET to ChangePaymentMethod,
 * carrying the session cookie. The body is parsed with Gson into ChangePaymentMethodResponse and
 * reported to an UpdatePaymentMethodCallback. The class keeps no state; the Context passed to each
 * call supplies the token, the timeout and the dispatcher.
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

import app.model.ChangePaymentMethodResponse;
import app.model.ErrorInfo;
import app.model.ParseError;

import app.network.RequestDispatcher;

import app.payment.UpdatePaymentMethodCallback;

public class PaymentMethodApi {

    public static void changePaymentMethod(Context context, UpdatePaymentMethodCallback updatePaymentMethodInterface) {
        if (updatePaymentMethodInterface.isActive()) {
            String url = PaymentState.baseUrl + "/api/controllers/account/ChangePaymentMethod";
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    response -> handleChangeResponse(updatePaymentMethodInterface, response),
                    error -> handleChangeError(updatePaymentMethodInterface, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // The token is read from Preferences at the time the headers are built.
                    params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0));
            RequestDispatcher.INSTANCE.add(context, request);
        }
    }

    /**
     * An empty body makes Gson return null, which becomes a ParseError. Malformed JSON, or an
     * exception thrown by the callback itself, is also caught and delivered as an ErrorInfo. In
     * the last case the callback runs twice for one response.
     */
    private static void handleChangeResponse(UpdatePaymentMethodCallback updatePaymentMethodInterface, String response) {
        if (updatePaymentMethodInterface.isActive()) {
            try {
                ChangePaymentMethodResponse responseObject = new com.google.gson.Gson().fromJson(response, ChangePaymentMethodResponse.class);
                if (responseObject == null) {
                    throw new ParseError("Could not parse change session payment response");
                }
                updatePaymentMethodInterface.onPaymentMethodUpdated(responseObject, null);
            } catch (Exception e) {
                updatePaymentMethodInterface.onPaymentMethodUpdated(null, new ErrorInfo(null, e));
            }
        }
    }

    /**
     * The VolleyError, including timeouts since retries are 0, is wrapped unchanged so the
     * receiver can inspect it.
     */
    private static void handleChangeError(UpdatePaymentMethodCallback updatePaymentMethodInterface, VolleyError error) {
        if (updatePaymentMethodInterface.isActive()) {
            updatePaymentMethodInterface.onPaymentMethodUpdated(null,
                    new ErrorInfo(null, error));
        }
    }
}
