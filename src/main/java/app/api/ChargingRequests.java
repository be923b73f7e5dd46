/*
 * Builds form-encoded POST requests to the charging controller's actions and routes each answer
 * back to the ChargingView. Each public method fills a parameter map and picks one view callback
 * as its Failure, then send posts the map with the stored access token as a cookie. ifSuccess
 * wraps a Success handler so that the answer's Status picks which of the two runs. view.isActive
 * is checked before sending and again when an answer arrives, so a closed screen gets no view
 * callbacks.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.station.select.ChargingView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.host.NavigationCallback;

import app.model.ChargingPoint;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the charging point requests of one ChargingView: the points of a station, remote start
 * and stop (OICP, by station and EVSE) and start and stop by a direct id (OCHP, after selecting
 * the EVSE). Every answer carries Status; a failure carries Message. The Context must implement
 * NavigationCallback, because auth failures cast it to that type.
 */
public class ChargingRequests {

    /** Handles the answer of a call whose Status is "success". */
    private interface Success {
        /**
         * Declared to throw JSONException so that handlers can call getString directly; ifSuccess
         * catches it and reports json_error_text instead.
         */
        void accept(JSONObject answer) throws JSONException;
    }

    /** Handles the message of a refused or failed call. */
    private interface Failure {
        /**
         * Gets the server's Message, server_error_title or json_error_text, depending on where the
         * call failed.
         */
        void accept(String message);
    }

    /**
     * Both are held for the object's lifetime; context supplies resources, the stored token and
     * the dispatcher.
     */
    private ChargingView view;
    private Context context;

    public ChargingRequests(ChargingView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void fetchChargingPoints(String stationId) {
        Map<String, String> params = new HashMap<>();
        params.put("StationGuid", stationId);
        // The answer is the list itself; a body that cannot be read counts as a failure (null).
        send("GetChargingPoints", params, response -> {
            ArrayList<ChargingPoint> chargingPoints = null;
            try {
                // The TypeToken keeps the generic element type, so Gson builds ChargingPoint
                // objects rather than untyped maps.
                chargingPoints = new Gson().fromJson(response, new TypeToken<ArrayList<ChargingPoint>>() { }.getType());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // This listener does not go through ifSuccess, so it checks whether the view is active
            // itself.
            if (view.isActive()) {
                view.onChargingPointsLoaded(chargingPoints);
            }
        }, message -> view.onChargingPointsLoaded(null));
    }

    public void authorizeRemoteStart(String stationId, String evseId) {
        Map<String, String> params = new HashMap<>();
        params.put("StationGuid", stationId);
        params.put("EvseId", evseId);
        // One Failure serves both a non-success Status and a transport error, so the view gets the
        // same callback either way.
        Failure failure = view::onStartChargingError;
        send("AuthorizeRemoteStart", params,
                ifSuccess(answer -> view.onChargingStarted(answer.getString("TransactionGuid")), failure), failure);
    }

    /**
     * First OCHP step: the DirectId returned here is the value that startCharging and stopCharging
     * take.
     */
    public void selectEvse(String evseId) {
        Map<String, String> params = new HashMap<>();
        params.put("EvseId", evseId);
        Failure failure = view::showSelectEvseFailure;
        send("SelectEvse", params,
                ifSuccess(answer -> view.onDirectIdReceived(answer.getString("DirectId")), failure), failure);
    }

    public void startCharging(String directId) {
        Map<String, String> params = new HashMap<>();
        params.put("DirectId", directId);
        Failure failure = view::showChargingStartFailure;
        // Success needs only Status "success"; nothing else in the answer is read.
        send("StartCharging", params, ifSuccess(answer -> view.openChargingPoint(), failure), failure);
    }

    public void stopCharging(String directId) {
        Map<String, String> params = new HashMap<>();
        params.put("DirectId", directId);
        Failure failure = view::onStopChargingFailed;
        send("StopCharging", params, ifSuccess(answer -> view.onChargingStopped(), failure), failure);
    }

    /**
     * The TransactionGuid should be the one authorizeRemoteStart passed to onChargingStarted.
     */
    public void authorizeRemoteStop(String stationId, String evseId, String transactionGuid) {
        Map<String, String> params = new HashMap<>();
        params.put("StationGuid", stationId);
        params.put("EvseId", evseId);
        params.put("TransactionGuid", transactionGuid);
        Failure failure = view::onRemoteStopFailed;
        send("AuthorizeRemoteStop", params, ifSuccess(answer -> view.onRemoteStopSucceeded(), failure), failure);
    }

    /**
     * Reads Status from the answer: "success" goes to success, anything else to failure with the
     * answer's Message. A body that is not JSON gives json_error_text.
     */
    private Response.Listener<String> ifSuccess(Success success, Failure failure) {
        return response -> {
            // Checked again on arrival, because the screen may have closed while the request was
            // in flight.
            if (!view.isActive()) return;
            try {
                JSONObject answer = new JSONObject(response);
                // A missing Status throws JSONException and ends as json_error_text; the
                // comparison is case-sensitive, so "Success" counts as a failure.
                if (answer.getString("Status").equals("success")) {
                    success.accept(answer);
                } else {
                    // optString gives an empty message when Message is absent, instead of
                    // throwing.
                    failure.accept(answer.optString("Message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failure.accept(context.getResources().getString(R.string.json_error_text));
            }
        };
    }

    private void send(String action, Map<String, String> params, Response.Listener<String> listener, Failure failure) {
        // Nothing is queued for an inactive view, so none of its listeners can fire either.
        if (!view.isActive()) return;
        // For example, stopCharging posts to baseUrl + "/api/controllers/charging/StopCharging".
        String serverUrl = PaymentState.baseUrl + "/api/controllers/charging/" + action;
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl, listener,
                error -> onError(error, failure)
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Built when Volley asks for headers, so the token sent is the one stored at that
                // moment.
                headers.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return headers;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // Timeout from resources, zero retries and no backoff multiplier, so a single timeout goes
        // straight to onError.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private void onError(VolleyError error, Failure failure) {
        // An AuthFailureError (HTTP 401 or 403 in Volley) opens the session expiry dialog whether
        // or not the view is active; the Context must be a NavigationCallback.
        if (error instanceof AuthFailureError) {
            ((NavigationCallback) context).showSessionExpiredDialog();
        } else if (view.isActive()) {
            failure.accept(context.getResources().getString(R.string.server_error_title));
        }
    }
}
