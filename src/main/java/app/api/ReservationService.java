/*
 * Reserves a station for indoor payment and turns the server's JSON answer into presenter calls.
 * reserveIndoor posts the station's guid, card acceptor id and name. The response handler stores
 * the IgnorePin and RequestMileage flags in preferences, then shows either the reservation with
 * its match code or the server's error code. Empty bodies, bad JSON and transport errors each map
 * to a string-resource message. Authentication failures open the session-expired dialog of the
 * hosting context, which must implement NavigationCallback.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.host.NavigationCallback;
import app.station.select.ReservationListener;

import app.util.PaymentState;
import app.util.Preferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.RequestDispatcher;

import app.model.Station;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationService {

  private ReservationListener presenter;
  private Context context;

  public ReservationService(ReservationListener presenter, Context context) {
    this.presenter = presenter;
    this.context = context;
  }

  private String getAccessToken() {
    return Preferences.getString(context, "access_token");
  }

  private void handleReservationResponse(Station userStation, String response) {
    // An empty body is reported as the empty-response message and is not parsed.
    if (!response.equals("")) {
      String status;
      try {
        JSONObject jsonObject = new JSONObject(response);
        // get(...).toString() accepts a Status of any JSON type. A missing Status throws and lands
        // in the catch below.
        status = jsonObject.get("Status").toString();
        // IgnorePin is stored only when present, so an answer without it keeps the earlier
        // preference value. It is written before later fields are read, so the new value stays
        // even if parsing fails afterwards.
        if (jsonObject.has("IgnorePin")) {
          boolean ignorePin = jsonObject.getBoolean("IgnorePin");
          Preferences.putBoolean(context, "ignore_pin_flag", ignorePin);
        }
        // TransactionMatchCode is read only when Status is "success": a refusal carries none.
        String matchCode = status.equals("success") ? jsonObject.getString("TransactionMatchCode") : null;
        // A missing RequestMileage counts as false. The value is saved on both success and
        // refusal, before the branch below.
        boolean requestMileage = (jsonObject.has("RequestMileage") && jsonObject.getBoolean("RequestMileage"));
        saveRequestMileage(requestMileage);
        if (status.equals("success")) {
          if (presenter.isActive()) {
            presenter.showReservation(userStation, matchCode, requestMileage);
          }
        } else {
          if (presenter.isActive()) {
            // Server refusals pass the raw Code text with false. Parse, empty-body and transport
            // failures pass a resource message with true.
            presenter.showMessage(jsonObject.getString("Code"), false);
          }
        }
      } catch (JSONException e) {
        // This also catches a success answer that lacks TransactionMatchCode, which then shows the
        // JSON error text instead of a reservation.
        e.printStackTrace();
        if (presenter.isActive()) {
          presenter.showMessage(context.getResources().getString(R.string.json_error_text), true);
        }
      }
    } else {
      if (presenter.isActive()) {
        presenter.showMessage(context.getResources().getString(R.string.empty_response_message), true);
      }
    }
  }

  private void handleReservationError(VolleyError error) {
    // The session-expired dialog is shown without checking isActive, unlike every other outcome
    // here.
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else if (presenter.isActive()) {
      presenter.showMessage(context.getResources().getString(R.string.server_error_title), true);
    }
  }

  private void saveRequestMileage(boolean requestMileage) {
    Preferences.putBoolean(context, "request_mileage", requestMileage);
  }

  /**
   * The station object is captured by the response lambda and handed back unchanged with the
   * reservation result.
   */
  public void reserveIndoor(Station userStation) {
    if (!presenter.isActive()) return;
    final String url = PaymentState.baseUrl + "/api/controllers/filling/ReserveIndoor";
    StringRequest reservationRequest = new StringRequest(
      Request.Method.POST,
      url,
      response -> handleReservationResponse(userStation, response),
      this::handleReservationError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("StationGuid", userStation.getGuid());
        params.put("CardAcceptorID", userStation.getCardAcceptorId());
        params.put("StationName", userStation.getName());
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    reservationRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, reservationRequest);
  }
}
