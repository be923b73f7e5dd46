/*
 * Posts the seven form fields to the account controller's RegisterCustomer action and turns the
 * JSON answer into a success or error callback on RegistrationCallbacks. registerCustomer builds
 * and queues the request; onRegistrationResponse and onRegistrationError take Volley's result and
 * drop it once isFragmentActive is false. No Cookie header is sent.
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

import app.network.RequestDispatcher;

import app.registration.RegistrationCallbacks;

import app.util.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new customer. The answer's Success decides; on failure its Message is the error
 * code the registration screen knows (EMAIL_IN_USE, WRONG_CONFIRM_PASSWORD, INVALID_MODEL,
 * MANDATOR_NOT_FOUND). Results are delivered only while the fragment is active.
 */
public class CustomerRegistration {

    private RegistrationCallbacks view;
    private Context context;

    public CustomerRegistration(RegistrationCallbacks view, Context context) {
        this.view = view;
        this.context = context;
    }

    private void onRegistrationResponse(String response) {
        if (!view.isFragmentActive()) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Success is read as text and must equal "true"; any other value, even "True", sends
            // Message to onRegistrationError.
            if (jsonObject.getString("Success").equals("true")) {
                // A missing Success or Message key throws JSONException and ends in the catch as
                // json_error_text.
                view.onRegistrationSuccess(jsonObject.getString("Message"));
            } else {
                view.onRegistrationError(jsonObject.getString("Message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            view.onRegistrationError(context.getResources().getString(R.string.json_error_text));
        }
    }

    /**
     * Every transport error, auth failures included, is shown as server_error_title; this class
     * has no session-expiry path.
     */
    private void onRegistrationError(VolleyError error) {
        if (view.isFragmentActive()) {
            view.onRegistrationError(context.getResources().getString(R.string.server_error_title));
        }
    }

    public void registerCustomer(final String cardNumber, final String email, final String firstName,
                                 final String lastName, final String password,
                                 final String confirmPassword, final String additionalInfo) {
        // When the fragment is inactive, no request is made at all.
        if (view.isFragmentActive()) {
            String serverUrl = PaymentState.baseUrl + "/api/controllers/account/RegisterCustomer";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> onRegistrationResponse(response),
                error -> onRegistrationError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Built at each getParams call from the captured final arguments; Volley
                    // form-encodes them into the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("CardNumber", cardNumber);
                    params.put("Email", email);
                    params.put("FirstName", firstName);
                    params.put("LastName", lastName);
                    params.put("Password", password);
                    params.put("ConfirmPassword", confirmPassword);
                    params.put("AdditionalInfo", additionalInfo);
                    return params;
                }
            };

            int timeout = context.getResources().getInteger(R.integer.default_timeout);
            // Timeout from resources, zero retries and no backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

            RequestDispatcher.INSTANCE.add(context, request);
        }
    }
}
