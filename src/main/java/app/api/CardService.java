/*
 * Fetches the user's fleet cards with one GET request and reports them to a CardsCallback.
 * fetchUserCards queues the request on the shared dispatcher, and Volley then calls either the
 * response handler or the error handler. Each handler ends in one onResult call, carrying either
 * the list or an ErrorInfo with the other argument null. Every step checks isActive first, so
 * nothing is sent or reported once the callback is inactive.
 */
package app.api;

import android.content.Context;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import callbacks.CardsCallback;

import app.network.RequestDispatcher;

import app.model.ErrorInfo;
import app.model.FleetCardData;
import app.model.ParseError;

import app.util.PaymentState;
import app.util.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardService {

  public static void fetchUserCards(Context context, CardsCallback callback) {
    if (!callback.isActive()) return;
    String url = PaymentState.baseUrl + "/api/controllers/user/GetUserCards";
    StringRequest cardsRequest = new StringRequest(
      Request.Method.GET,
      url,
      response -> handleCardsResponse(callback, response),
      error -> handleCardsError(callback, error)
    ) {
      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Volley reads the headers when it sends the request, so the token comes from preferences
        // at send time rather than queue time.
        String accessToken = Preferences.getString(context, "access_token");
        headers.put("Cookie", "ASP_COOKIE=" + accessToken);
        return headers;
      }
    };
    // The timeout comes from a resource and there are zero retries, so a slow server gives one
    // error instead of a repeated request.
    cardsRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, cardsRequest);
  }

  private static void handleCardsResponse(CardsCallback callback, String response) {
    if (!callback.isActive()) return;
    try {
      final Type LIST_CARD_TYPE = new CardListType().getType();
      final Gson gson = new Gson();
      ArrayList<FleetCardData> fleetCards = gson.fromJson(response, LIST_CARD_TYPE);
      // Gson returns null for an empty body. That case is raised as a ParseError so it takes the
      // same catch path as malformed JSON.
      if (fleetCards == null) {
        throw new ParseError("Could not parse cards list");
      }

      callback.onResult(fleetCards, null);

    } catch (Exception e) {
      callback.onResult(null, new ErrorInfo(null, e));
    }
  }

  private static void handleCardsError(CardsCallback callback, VolleyError error) {
    if (!callback.isActive()) return;
    callback.onResult(null, new ErrorInfo(null, error));
  }
}
