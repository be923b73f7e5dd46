/*
 * Queries station data for the station selection screen: nearby stations, stations filtered by
 * product, details for a station, PPOI matching and station PIN checks. Each public method returns
 * at once if the presenter is inactive. Otherwise it builds a Volley request with the access-token
 * cookie, a resource timeout and no retries, and queues it on the shared dispatcher. The matching
 * private handlers parse the response, mostly through ResponseParser.parseStations, and pass
 * either results or null on. Product results go to the FilterListener; everything else goes to the
 * presenter. Authentication failures ask the hosting context, which must implement
 * NavigationCallback, to show the session-expired dialog.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.polsat.stacjeneso.R;

import app.station.select.FilterListener;
import app.station.select.StationSelectionListener;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.host.NavigationCallback;

import app.util.PaymentState;
import app.util.Preferences;
import app.util.ResponseParser;

import app.network.RequestDispatcher;

import app.model.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationService {
  /**
   * Receives every result except product-filtered lists. Its isActive state also gates the calls
   * made to listener.
   */
  private StationSelectionListener presenter;
  /**
   * Receives only the results of fetchStationsByProduct.
   */
  private FilterListener listener;
  /**
   * Used for preferences, resources and the NavigationCallback cast, so it must implement that
   * interface.
   */
  private Context context;

  public StationService(StationSelectionListener presenter,
                        FilterListener listener,
                        Context context) {
    this.presenter = presenter;
    this.listener = listener;
    this.context = context;
  }

  private String getAccessToken() {
    return Preferences.getString(context, "access_token");
  }

  /**
   * A null response, a failed parse and a success all end in showStationDetails, with null
   * standing for both failure cases. The array is turned back into text because parseStations
   * takes a string.
   */
  private void handleDetailsResponse(JSONArray response) {
    if ((context == null) || (presenter == null)) return;
    if (response == null) {
      if (presenter.isActive()) {
        presenter.showStationDetails(null);
      }
      return;
    }
    ArrayList<Station> stations = ResponseParser.parseStations(context, String.valueOf(response));
    if (stations == null) {
      if (presenter.isActive()) {
        presenter.showStationDetails(null);
      }
      return;
    }
    if (presenter.isActive()) {
      presenter.showStationDetails(stations);
    }
  }

  private void handleDetailsError(VolleyError error) {
    if ((context == null) || (presenter == null)) return;
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
      return;
    }
    if (presenter.isActive()) {
      presenter.showStationDetails(null);
    }
  }

  /**
   * Only the first station in the list is sent. An empty list therefore throws
   * IndexOutOfBoundsException before any request is built.
   */
  public void fetchStationDetails(ArrayList<Station> stations) {
    if (!presenter.isActive()) return;
    final String url = PaymentState.baseUrl + "/api/controllers/station/GetDetailsForStations";
    final JSONObject stationJson = new JSONObject();
    final JSONArray jsonArray = new JSONArray();
    final JSONObject requestBody = new JSONObject();
    try {
      // Builds the body {"stations":[{"Guid":..., "Type":...}]}. A JSONException is only logged,
      // and the request still goes out with whatever was added.
      stationJson.put("Guid", stations.get(0).getGuid());
      stationJson.put("Type", stations.get(0).getType());
      jsonArray.put(stationJson);
      requestBody.put("stations", jsonArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    JsonArrayRequest request = new JsonArrayRequest(
      Request.Method.POST,
      url,
      requestBody,
      this::handleDetailsResponse,
      this::handleDetailsError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
          params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
        }
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    request.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F
    ));

    RequestDispatcher.INSTANCE.add(context, request);
  }

  /**
   * type is passed back with the list unchanged, except when the parsed list is empty: zero
   * stations for type "X" arrive as an empty list with "empty_list". A null response or a failed
   * parse gives a null list with the original type.
   */
  private void handleProductStations(String type, String response) {
    if ((context == null) || (presenter == null)) return;
    if (response == null) {
      if (presenter.isActive()) {
        listener.onStationsByProduct(null, type);
      }
      return;
    }
    ArrayList<Station> stations = ResponseParser.parseStations(context, response);
    if (stations == null) {
      if (presenter.isActive()) {
        listener.onStationsByProduct(null, type);
      }
    } else {
      if (presenter.isActive()) {
        listener.onStationsByProduct(stations, stations.size() == 0 ? "empty_list" : type);
      }
      // The raw body is logged whether or not the presenter is still active.
      Log.d("product_based", "doGetStationsBasedOnProduct: " + response);
    }
  }

  private void handleProductError(VolleyError error) {
    if ((context == null) || (presenter == null)) return;
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else {
      if (presenter.isActive()) {
        presenter.showProductStations(null);
      }
    }
  }

  public void fetchStationsByProduct(String latitude, String longitude, String productCode, ArrayList<String> mandatorGuids, String type, int range, boolean chargingStations) {
    if (!presenter.isActive()) return;
    // An empty productCode or "no_selection" means no product filter and selects the
    // mixed-stations endpoint; any other code selects the product endpoint. getParams repeats the
    // same test to decide which form fields to add.
    final String path = (productCode.equals("") || productCode.equals("no_selection")) ? "/api/controllers/station/GetMixedStationsMobileImproved" : "/api/controllers/station/GetStationsBasedOnProduct";
    final String url = PaymentState.baseUrl + path;
    StringRequest stationsRequest = new StringRequest(
      Request.Method.POST,
      url,
      response -> handleProductStations(type, response),
      this::handleProductError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ProductCode", productCode);
        // Each guid gets an indexed key. For example, ["a", "b"] becomes MandatorGuids[0]=a and
        // MandatorGuids[1]=b, and an empty list adds none.
        for (int i = 0; i < mandatorGuids.size(); i++) {
          params.put("MandatorGuids[" + i + "]", mandatorGuids.get(i));
        }
        // MobileApplicationId is added only for the product endpoint.
        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID") && !path.equals("/api/controllers/station/GetMixedStationsMobileImproved")) {
          params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
        }
        if (productCode.equals("") || productCode.equals("no_selection")) {
          // Range is multiplied by 1000 before sending, so 5 becomes "5000". A range of 0 leaves
          // the field out.
          if (range != 0) {
            params.put("Range", String.valueOf(range * 1000));
          }
          // Location and the charging flag are sent only for the mixed endpoint, while ProductCode
          // goes out on both paths.
          params.put("ChargingStations", String.valueOf(chargingStations));
          params.put("Latitude", latitude);
          params.put("Longitude", longitude);
        }
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    stationsRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F
    ));

    RequestDispatcher.INSTANCE.add(context, stationsRequest);
  }

  // Check for PPOI matching and read the pPOI and provider IDs
  private void handlePpoiCheckResponse(Station station, String response) {
    if ((context == null) || (presenter == null)) return;
    if (!presenter.isActive()) return;
    // The literal body "null" means no match and gives two null ids. Otherwise both ids are read
    // in order. If "providerId" is missing after "pPOIId" was read, the presenter still gets the
    // PPOI id with a null provider id; with bad JSON both stay null.
    if (!response.equals("null")) {
      String userPPoiId = null;
      String userProviderId = null;
      try {
        JSONObject jsonObject = new JSONObject(response);
        userPPoiId = jsonObject.getString("pPOIId");
        userProviderId = jsonObject.getString("providerId");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      presenter.showPpoiCheck(station, userPPoiId, userProviderId);
    } else {
      presenter.showPpoiCheck(station, null, null);
    }
  }

  private void handlePpoiCheckError(VolleyError error) {
    if ((context == null) || (presenter == null)) return;
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else {
      if (presenter.isActive()) {
        presenter.showNearbyStations(null);
      }
    }
  }

  /**
   * Only the card acceptor id identifies the station to the server. The Station object is kept by
   * the lambda and handed back with the result.
   */
  public void checkPpoi(Station station) {
    if (!presenter.isActive()) return;
    final String url = PaymentState.baseUrl + "/api/controllers/station/CheckMatchingPPOIOptimized";
    StringRequest userPpoiRequest = new StringRequest(
      Request.Method.POST,
      url,
      response -> handlePpoiCheckResponse(station, response),
      this::handlePpoiCheckError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("CardAcceptorId", station.getCardAcceptorId());
        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
          params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
        }
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    userPpoiRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, userPpoiRequest);
  }

  private void handlePinResponse(String response) {
    if ((context == null) || (presenter == null)) return;
    if (!presenter.isActive()) return;
    if (!response.equals("null")) {
      // parseBoolean gives true only for "true" in any letter case. So "True" passes, while "1" or
      // "yes" count as false.
      boolean result = Boolean.parseBoolean(response);
      presenter.showPinResult(result);
    } else {
      // Error occurred in response
      presenter.showPinError("null");
    }
  }

  private void handlePinError(VolleyError error) {
    if ((context == null) || (presenter == null)) return;
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else {
      if (presenter.isActive()) {
        // The Volley error message can be null, unlike the "null" string passed for an empty
        // answer.
        presenter.showPinError(error.getMessage());
      }
    }
  }

  public void validateStationPin(String guid, String pin) {
    if (!presenter.isActive()) return;
    final String url = PaymentState.baseUrl + "/api/controllers/station/ValidateStationPin";
    StringRequest stationPinRequest = new StringRequest(
      Request.Method.POST,
      url,
      this::handlePinResponse,
      this::handlePinError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("Guid", guid);
        params.put("StationPIN", pin);
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    stationPinRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, stationPinRequest);
  }

  private void handlePositionError(VolleyError error) {
    if ((context == null) || (presenter == null)) return;
    if (error instanceof AuthFailureError) {
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else {
      if (presenter.isActive()) {
        presenter.showNearbyStations(null);
      }
    }
  }

  private void handleStationsResponse(String response) {
    if ((context == null) || (presenter == null)) return;
    ArrayList<Station> stations;
    // After a successful parse, isActive is checked again, and the list is dropped if the
    // presenter has gone inactive meanwhile.
    if (!response.equals("null")) {
      stations = ResponseParser.parseStations(context, response);
      if (stations == null) {
        // Error occurred in response
        if (presenter.isActive()) {
          presenter.showNearbyStations(null);
        }
        return;
      }
      if (!presenter.isActive()) return;
    } else {
      // A "null" response is passed on as a single placeholder station
      stations = new ArrayList<>();
      // The placeholder keeps null free to mean failure. The presenter gets a one-element list
      // whose id and CardAcceptorId are the string "null".
      Station stationNull = new Station();
      stationNull.setId("null");
      stationNull.setCardAcceptorId("null");
      stationNull.setName(null);
      stations.add(stationNull);
      if (!presenter.isActive()) return;
    }
    presenter.showNearbyStations(stations);
  }

  /**
   * Queries the mixed-stations endpoint around the given point. Results arrive through
   * handleStationsResponse, including the placeholder list for a "null" body.
   */
  public void fetchNearbyStations(double latitude, double longitude, int range, boolean chargingStations) {
    if (!presenter.isActive()) return;
    final String url = PaymentState.baseUrl + "/api/controllers/station/GetMixedStationsMobileImproved";
    StringRequest stationsRequest = new StringRequest(
      Request.Method.POST,
      url,
      this::handleStationsResponse,
      this::handlePositionError
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Double.toString switches to exponent form below 0.001, so a latitude of 0.0005 is sent
        // as "5.0E-4".
        String latitudeValue = Double.toString(latitude);
        String longitudeValue = Double.toString(longitude);
        params.put("Latitude", latitudeValue);
        params.put("Longitude", longitudeValue);
        // Range goes out unchanged here, while fetchStationsByProduct multiplies it by 1000 first.
        params.put("Range", String.valueOf(range));
        params.put("ChargingStations", String.valueOf(chargingStations));
        if (!TextUtils.isEmpty("YOUR_MOBILE_APPLICATION_ID")) {
          params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
        }
        return params;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
        return headers;
      }
    };
    stationsRequest.setRetryPolicy(new DefaultRetryPolicy(
      context.getResources().getInteger(R.integer.default_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, stationsRequest);
  }
}
