/*
 * Sends two password requests for one PasswordChangeCallback and reports each outcome to it as a
 * message string. changeForgotPassword posts the user name and both passwords without a session
 * cookie. editPasswordWithoutEmail posts the old and new passwords with the stored access token as
 * the ASP_COOKIE cookie. Both do nothing unless the view is attached, and both use the
 * default_timeout resource with no retries. The Success value in the JSON reply picks the success
 * or the error callback, and either one gets the server's Message text.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.host.NavigationCallback;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import password.PasswordChangeCallback;

public class PasswordApi {

    /**
     * The view can detach before a reply arrives, so isAttached is checked before every callback.
     */
    private PasswordChangeCallback view;
    /**
     * Used for Preferences, resources and the request queue. The auth failure path of
     * editPasswordWithoutEmail casts it to NavigationCallback, so it must implement that
     * interface.
     */
    private Context context;

    public PasswordApi(PasswordChangeCallback view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String readAccessToken(){
        return Preferences.getString(context, "access_token");
    }

    private void onChangePasswordResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Success is read as a string and compared with the text true. A missing Success or
            // Message key throws JSONException and falls to the generic json_error_text message.
            String status = jsonObject.getString("Success");
            if (status.equals("true")) {
                if (view.isAttached()) {
                    view.onPasswordChangeSuccess(jsonObject.getString("Message"));
                }
            } else {
                if (view.isAttached()) {
                    view.onPasswordChangeError(jsonObject.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (view.isAttached()) {
                view.onPasswordChangeError(context.getResources().getString(R.string.json_error_text));
            }
        }
    }

    private void onChangePasswordError(VolleyError error) {
        if (view.isAttached()) {
            // The VolleyError is not inspected, so timeouts, HTTP errors and connection failures
            // all show the same server_error_title text.
            view.onPasswordChangeError(context.getResources().getString(R.string.server_error_title));
        }
    }

    /**
     * No Cookie header is set on this request, so it is sent without the stored session token.
     */
    public void changeForgotPassword(
            final String userName, final String password, final String confirmPassword
    ) {
        if (view.isAttached()) {
            String serverUrl = PaymentState.baseUrl +
                    "/api/controllers/account/ChangeForgotPassword";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> onChangePasswordResponse(response),
                error -> onChangePasswordError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("Password", password);
                    params.put("ConfirmPassword", confirmPassword);
                    params.put("UserName", userName);
                    return params;
                }
            };

            int timeout = context.getResources().getInteger(R.integer.default_timeout);
            RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
            request.setRetryPolicy(retryPolicy);

            RequestDispatcher.INSTANCE.add(context, request);
        }
    }

    /**
     * Parses the reply exactly as onChangePasswordResponse does. Only the error handler differs
     * between the two requests.
     */
    private void onEditPasswordResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("Success");
            if (status.equals("true")) {
                if (view.isAttached()) {
                    view.onPasswordChangeSuccess(jsonObject.getString("Message"));
                }
            } else {
                if (view.isAttached()) {
                    view.onPasswordChangeError(jsonObject.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (view.isAttached()) {
                view.onPasswordChangeError(context.getResources().getString(R.string.json_error_text));
            }
        }
    }

    private void onEditPasswordError(VolleyError error) {
        // Volley raises AuthFailureError for HTTP 401 or 403, meaning the session cookie was
        // rejected. In that case the host shows the session expired dialog instead of a password
        // error, and this branch does not check isAttached.
        if (error instanceof AuthFailureError) {
            NavigationCallback callback = (NavigationCallback) context;
            callback.showSessionExpiredDialog();
        } else {
            if (view.isAttached()) {
                view.onPasswordChangeError(context.getResources().getString(R.string.server_error_title));
            }
        }
    }

    public void editPasswordWithoutEmail(
            final String currentPassword, final String newPassword, final String confirmPassword
    ) {
        if (view.isAttached()) {
            String serverUrl = PaymentState.baseUrl +
                    "/api/controllers/user/EditPasswordWithoutEmail";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> onEditPasswordResponse(response),
                error -> onEditPasswordError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("OldPassword", currentPassword);
                    params.put("NewPassword", newPassword);
                    params.put("ConfirmPassword", confirmPassword);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
                    // The token is read when Volley builds the headers, so a token stored after
                    // this method ran is still used.
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };

            int timeout = context.getResources().getInteger(R.integer.default_timeout);
            RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
            request.setRetryPolicy(retryPolicy);

            RequestDispatcher.INSTANCE.add(context, request);
        }
    }
}
