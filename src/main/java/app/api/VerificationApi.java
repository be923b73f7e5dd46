/*
 * Handles the password-reset flow. sendForgotPasswordEmail POSTs a user name to request a code and
 * reports to the ForgotPasswordCallbacks presenter. checkCode POSTs the code and user name and
 * reports to the listeners passed with that call. Both replies are JSON with "Success" and
 * "Message". Only sendForgotPasswordEmail checks presenter.isActive() before sending. checkCode
 * relies on null checks of its listeners instead.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.network.RequestDispatcher;

import app.forgotpassword.ConfirmationCodeListener;
import app.forgotpassword.ForgotPasswordCallbacks;
import app.forgotpassword.ResetListener;

public class VerificationApi {
    private ForgotPasswordCallbacks presenter;
    private Context context;

    public VerificationApi(ForgotPasswordCallbacks presenter, Context context) {
        this.presenter = presenter;
        this.context = context;
    }

    /**
     * getString turns a JSON boolean true into "true", so both true and "true" count as success.
     * For example, {"Success":true,"Message":"Done"} calls onResetSucceeded("Done"). Any other
     * Success value sends Message to onCodeInvalid. A missing key throws JSONException and sends
     * json_error_text to confirmationCodeListener. This happens even when the failure is a missing
     * Message on the success branch.
     */
    private void handleCodeResponse(ResetListener resetListener, ConfirmationCodeListener confirmationCodeListener,
                                    String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("Success").equals("true")) {
                if (resetListener != null) {
                    resetListener.onResetSucceeded(jsonObject.getString("Message"));
                }
            } else {
                if (confirmationCodeListener != null) {
                    confirmationCodeListener.onCodeInvalid(jsonObject.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (confirmationCodeListener != null) {
                confirmationCodeListener.onCodeInvalid(context.getResources().getString(R.string.json_error_text));
            }
        }
    }

    /**
     * Network failures reach only confirmationCodeListener, with the generic server_error_title.
     * The VolleyError details are dropped, and resetListener hears nothing.
     */
    private void handleCodeError(ConfirmationCodeListener confirmationCodeListener, VolleyError error) {
        if (confirmationCodeListener != null) {
            confirmationCodeListener.onCodeInvalid(context.getResources().getString(R.string.server_error_title));
        }
    }

    /**
     * Success sends Message to onCodeSent, and anything else sends Message to onError. Missing
     * keys or bad JSON give json_error_text through onError.
     */
    private void handlePasswordEmailResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("Success").equals("true")) {
                if (presenter.isActive()) {
                    presenter.onCodeSent(jsonObject.getString("Message"));
                }
            } else {
                if (presenter.isActive()) {
                    presenter.onError(jsonObject.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (presenter.isActive()) {
                presenter.onError(context.getResources().getString(R.string.json_error_text));
            }
        }
    }

    private void handlePasswordEmailError(VolleyError error) {
        if (presenter.isActive()) {
            presenter.onError(context.getResources().getString(R.string.server_error_title));
        }
    }

    /**
     * Either listener may be null; each outcome is dropped if its listener is absent. The timeout
     * is default_timeout with zero retries.
     */
    public void checkCode(final ConfirmationCodeListener confirmationCodeListener,
                          final ResetListener resetListener, final String code, final String userName) {
        String url = PaymentState.baseUrl + "/api/controllers/account/CheckCode";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, response -> handleCodeResponse(resetListener, confirmationCodeListener, response),
                error -> handleCodeError(confirmationCodeListener, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Code", code);
                params.put("UserName", userName);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
        RequestDispatcher.INSTANCE.add(context, stringRequest);
    }

    public void sendForgotPasswordEmail(final String userName) {
        if (presenter.isActive()) {
            String url = PaymentState.baseUrl + "/api/controllers/account/SendForgotPasswordEmailWithCode";
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, response -> handlePasswordEmailResponse(response),
                    error -> handlePasswordEmailError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("UserName", userName);
                    // IsMobile is always sent as the text "true".
                    params.put("IsMobile", "true");
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            RequestDispatcher.INSTANCE.add(context, stringRequest);
        }
    }
}
