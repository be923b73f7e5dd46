/*
 * Logs a user in, either as a guest keyed by device id or with a username and password. Both paths
 * POST form parameters to an account endpoint with a Basic Authorization header from
 * RequestDispatcher. The reply is parsed into LoginResponse with Gson and reported through
 * SessionCallback as either (response, null) or (null, ErrorInfo). Each call creates its own
 * Volley queue. Every delivery first checks callback.isActive().
 */
package app.api;

import android.content.Context;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import app.util.PaymentState;
import app.util.Preferences;

import org.json.JSONObject;

import app.network.RequestDispatcher;

import app.model.ErrorInfo;
import app.model.LoginResponse;
import app.model.ParseError;
import app.model.Pump;
import app.model.Station;

import app.login.SessionCallback;

public class LoginApi {
    private Context context;
    private SessionCallback callback;
    private String deviceId;

    public LoginApi(SessionCallback callback, Context context) {
        this.context = context;
        this.callback = callback;
        // The device id is read once, here. It becomes both Username and DeviceIMEI for guests and
        // DeviceIMEI for password login, so a value stored later is not seen by this instance.
        this.deviceId = Preferences.getString(context, "device_id_key");
    }

    /**
     * Gson returns null for an empty body, which is turned into a ParseError. The guest path
     * accepts only a result of exactly "success". Any other result builds an error from the raw
     * JSON's "login" field. If that field or the JSON is missing, the thrown exception lands in
     * the catch and is reported as a generic ErrorInfo.
     */
    private void handleGuestLoginResponse(String response) {
        if (callback.isActive()) {
            try {
                LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                if (loginResponse == null) {
                    throw new ParseError(context.getString(R.string.could_not_parse));
                }
                // Putting the literal first keeps a null result on the error branch instead of
                // throwing.
                if ("success".equals(loginResponse.getResult())) {
                    callback.onGuestLoginResult(loginResponse, null);
                } else {
                    JSONObject responseObj = new JSONObject(response);
                    callback.onGuestLoginResult(null, new ErrorInfo(responseObj, new ParseError(responseObj.getString("login"))));
                }
            } catch (Exception e) {
                if (callback.isActive()) {
                    callback.onGuestLoginResult(null, new ErrorInfo(null, e));
                }
            }
        }
    }

    private void handleGuestLoginError(VolleyError error) {
        if (callback.isActive()) {
            callback.onGuestLoginResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Unlike the guest path, any non-empty result counts as a successful login here. The station
     * and pump objects are re-read from the raw JSON as strings and parsed separately with Gson,
     * then set on the response. Each is skipped when its key is absent, holds JSON null (getString
     * gives "null") or is empty. Any exception from parsing or from the callback is reported
     * through onLoginResult with an ErrorInfo.
     */
    private void handleLoginResponse(String response) {
        if (callback.isActive()) {
            try {
                LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                if (loginResponse == null) {
                    throw new ParseError(context.getString(R.string.could_not_parse));
                }
                if (!loginResponse.getResult().isEmpty()) {
                    JSONObject loginObject = new JSONObject(response);
                    if (loginObject.has("station")) {
                        if (!loginObject.getString("station").equals("null") &&
                                !loginObject.getString("station").equals("")) {
                            Station station = new Gson().fromJson(loginObject.getString("station"), Station.class);
                            loginResponse.setStation(station);
                        }
                    }

                    if (loginObject.has("pump")) {
                        if (!loginObject.getString("pump").equals("null") &&
                                !loginObject.getString("pump").equals("")) {
                            Pump pump = new Gson().fromJson(loginObject.getString("pump"), Pump.class);
                            loginResponse.setPump(pump);
                        }
                    }

                    callback.onLoginResult(loginResponse, null);
                } else {
                    // Error replies are expected to carry a "login" message. Its text becomes the
                    // ParseError message, and the whole JSON object is kept in ErrorInfo.
                    JSONObject responseObj = new JSONObject(response);
                    callback.onLoginResult(null, new ErrorInfo(responseObj, new ParseError(responseObj.getString("login"))));
                }
            } catch (Exception e) {
                callback.onLoginResult(null, new ErrorInfo(null, e));
            }
        }
    }

    private void handleLoginError(VolleyError error) {
        if (callback.isActive()) {
            callback.onLoginResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Sends nothing while the callback is inactive. The timeout comes from default_timeout with no
     * retries, so one POST is made per call.
     */
    public void logInGuest() {
        if (callback.isActive()) {
            RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
            String url = PaymentState.baseUrl + "/api/controllers/account/LogInGuest";
            Request<String> request = new StringRequest(Request.Method.POST,
                    url, response -> handleGuestLoginResponse(response),
                    error -> handleGuestLoginError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Username", deviceId);
                    params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    params.put("DeviceIMEI", deviceId);
                    // A guest login always sends IsPSP=true.
                    params.put("IsPSP", String.valueOf(true));
                    params.put("GrantType", "password");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Basic " + RequestDispatcher.INSTANCE.getBasicAuthCredentials());
                    return headers;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            queue.add(request);
        }
    }

    /**
     * tryAgainLogin is sent as the text "true" or "false".
     */
    public void logIn(final String username, final String password, boolean tryAgainLogin) {
        if (callback.isActive()) {
            RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
            String url = PaymentState.baseUrl + "/api/controllers/account/login";
            Request<String> request = new StringRequest(Request.Method.POST,
                    url, response -> handleLoginResponse(response),
                    error -> handleLoginError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Username", username);
                    params.put("Password", password);
                    params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                    params.put("DeviceIMEI", deviceId);
                    params.put("TryAgainLogin", String.valueOf(tryAgainLogin));
                    // IsPSP is true only when the stored payment_type_value equals the
                    // OTHER_PAYMENT enum name. For example, a stored "OTHER_PAYMENT" sends "true",
                    // and any other stored name sends "false".
                    params.put("IsPSP", String.valueOf(Preferences.getString(context, "payment_type_value")
                            .equals(PaymentState.PaymentType.OTHER_PAYMENT.name())));
                    params.put("GrantType", "password");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Basic " + RequestDispatcher.INSTANCE.getBasicAuthCredentials());
                    return headers;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0.0f));
            queue.add(request);
        }
    }
}
