/*
 * Posts favourite-station toggles and pump reservations with the stored access token as the
 * ASP_COOKIE cookie, each with the default_timeout resource and no retries. Each request is sent
 * only while the listener is active. Reservation replies write ignore_pin_flag and request_mileage
 * to Preferences before the status is checked, so both can change even when the reservation fails.
 * A successful reservation either hands a token and redirect URL to onRedirect or reports
 * onReserved. Other outcomes become showMessage or showError calls, and auth failures open the
 * session expired dialog.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.zenretec.StationFillingListener;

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

import app.model.Pump;
import app.model.Station;

/**
 * Sends favourite-station and pump reservation requests for one StationFillingListener. The
 * Context must implement NavigationCallback, because auth failures cast it to that type.
 */
public class StationFillingApi {

    /**
     * Replies can arrive after the listener is gone, so isActive is checked before every callback
     * on it.
     */
    private StationFillingListener view;
    private Context context;

    public StationFillingApi(StationFillingListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String readAccessToken(){
        return Preferences.getString(context, "access_token");
    }

    private void onFavoriteResponse(String response) {
        // An empty body goes straight to showError without any parsing.
        if (!response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("Success");
                // Message is read before Success is tested, so a reply with no Message counts as
                // malformed even when Success is false.
                String message = jsonObject.getString("Message");

                if (status.equals("true")) {
                    if (view.isActive()) {
                        // A success is shown only when the is_mobile_device_key preference reads
                        // true. Otherwise the same successful reply shows an error with no
                        // message.
                        if (Preferences.getBoolean(context, "is_mobile_device_key")) {
                            view.showSuccess(message);
                        } else {
                            view.showError();
                        }
                    }
                } else {
                    if (view.isActive()) {
                        view.showError();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view.isActive()) {
                    view.showError();
                }
            }
        } else {
            if (view.isActive()) {
                view.showError();
            }
        }
    }

    private void onFavoriteError(VolleyError error) {
        // HTTP 401 or 403 arrives as AuthFailureError and opens the session expired dialog whether
        // or not the listener is active. Every other failure shows the generic error.
        if (error instanceof AuthFailureError) {
            NavigationCallback callback = (NavigationCallback) context;
            callback.showSessionExpiredDialog();
        } else {
            if (view.isActive()) {
                view.showError();
            }
        }
    }

    private void onReserveResponse(Station station, Pump pump, String response) {
        if (!response.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Using get plus toString accepts a Status of any JSON type. A missing Status
                // throws JSONException, which ends in the json_error_text message.
                String status = jsonObject.get("Status").toString();
                // IgnorePin is stored only when present, so a reply without it keeps the earlier
                // stored value. A value that is not a boolean throws JSONException.
                if (jsonObject.has("IgnorePin")) {
                    Preferences.putBoolean(
                        context,
                        "ignore_pin_flag",
                        jsonObject.getBoolean("IgnorePin")
                    );
                }
                // RequestMileage, by contrast, is always saved, as false when the key is absent,
                // and this overwrites any earlier value.
                boolean requestMileage = jsonObject.has("RequestMileage") &&
                        jsonObject.getBoolean("RequestMileage");
                saveRequestMileage(requestMileage);
                if (status.equals("success")) {
                    if (view.isActive()) {
                        // The reply redirects only when RedirectUrl and Token are both present and
                        // neither is JSON null. If either is missing, the pump counts as reserved
                        // directly, together with the mileage flag parsed above.
                        if (jsonObject.has("RedirectUrl") && !jsonObject.isNull("RedirectUrl")
                                && jsonObject.has("Token") && !jsonObject.isNull("Token")) {
                            view.onRedirect(
                                station, pump, jsonObject.getString("Token"),
                                jsonObject.getString("RedirectUrl")
                            );
                        } else {
                            view.onReserved(station, pump, requestMileage);
                        }
                    }
                } else {
                    if (view.isActive()) {
                        // The whole raw response body is passed as the message, with false as the
                        // second argument. The local error texts below pass true instead.
                        view.showMessage(response, false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (view.isActive()) {
                    view.showMessage(context.getResources().getString(R.string.json_error_text), true);
                }
            }
        } else {
            if (view.isActive()) {
                view.showMessage(
                    context.getResources().getString(R.string.empty_response_message),
                    true
                );
            }
        }
    }

    private void onReserveError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            NavigationCallback callback = (NavigationCallback) context;
            callback.showSessionExpiredDialog();
        } else {
            if (view.isActive()) {
                view.showMessage(
                        context.getResources().getString(R.string.server_error_title),
                        true
                );
            }
        }
    }

    public void changeFavoriteStation(final String stationGuid) {
        if (view.isActive()) {
            String serverUrl = PaymentState.baseUrl +
                    "/api/controllers/station/ChangeStatusFavoriteStation";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> onFavoriteResponse(response),
                error -> onFavoriteError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("StationGuid", stationGuid);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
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

    /**
     * The station and pump objects are captured in the response lambda, so the listener callbacks
     * receive the same instances that were passed in here.
     */
    public void reservePump(
        final Station station, final int preAuthAmount, final Pump pump
    ) {
        if (view.isActive()) {
            String serverUrl = PaymentState.baseUrl +
                    "/api/controllers/filling/ReservePump";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                    response -> onReserveResponse(station, pump, response),
                    error -> onReserveError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    // Numbers are sent as decimal text. For example, pump 3 with an amount of 150
                    // gives pumpNumber=3 and PreAuthAmount=150. No unit conversion is done here.
                    params.put("pumpNumber", String.valueOf(pump.getNumber()));
                    params.put("workstationID", pump.getWorkstationId());
                    params.put("cardAcceptorID", station.getCardAcceptorId());
                    params.put("StationName", station.getName());
                    params.put("PreAuthAmount", String.valueOf(preAuthAmount));
                    params.put("CeWpPOIID", station.getPoiId());
                    params.put("CeWProviderId", station.getProviderId());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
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

    /**
     * Called for every reservation reply that parses this far, whether it succeeded or not.
     */
    private void saveRequestMileage(boolean isEnabled) {
        Preferences.putBoolean(context, "request_mileage", isEnabled);
    }
}
