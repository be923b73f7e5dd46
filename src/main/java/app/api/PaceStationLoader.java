/*
 * Posts a JSON body naming one station of type PaceStation to the station details endpoint, parses
 * the returned array with ResponseParser and hands the first station to
 * PaceStationView.showStation. The only visible reaction to an error is the host's session expiry
 * dialog after an auth failure; other errors are dropped.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.pace.PaceStationView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.host.NavigationCallback;

import app.model.Station;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;
import app.util.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the current data of a PACE station through the station details endpoint and shows it. A
 * failed or empty answer leaves the screen as it is.
 */
public class PaceStationLoader {

    private PaceStationView view;
    private Context context;

    public PaceStationLoader(PaceStationView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * The array is turned back into text because ResponseParser takes a string; only element 0 is
     * shown, so any further stations are ignored.
     */
    private void onStationResponse(JSONArray response) {
        ArrayList<Station> stations = ResponseParser.parseStations(context, String.valueOf(response));
        if (stations != null && !stations.isEmpty()) {
            view.showStation(stations.get(0));
        }
    }

    private void onStationError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            ((NavigationCallback) context).showSessionExpiredDialog();
        }
    }

    public void fetchPaceStations(String stationId) {
        String serverUrl = PaymentState.baseUrl + "/api/controllers/station/GetDetailsForStations";
        // The body has the form {"stations":[{"Guid":stationId,"Type":"PaceStation"}]}.
        JSONObject requestBody = new JSONObject();
        try {
            JSONObject station = new JSONObject();
            station.put("Guid", stationId);
            station.put("Type", "PaceStation");
            requestBody.put("stations", new JSONArray().put(station));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JsonArrayRequest is not imported, so it is the app.api class of that name: the body is a
        // JSONObject and the answer arrives as a JSONArray.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, serverUrl, requestBody,
                response -> onStationResponse(response),
                error -> onStationError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read from Preferences when Volley asks for the headers.
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // Timeout from resources with zero retries, so a slow server goes straight to
        // onStationError.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        RequestDispatcher.INSTANCE.add(context, request);
    }
}
