/*
 * Sends the abort and status-poll requests of a running fuelling transaction and routes their
 * outcomes to a RefuellingCallback. Both requests send the stored access token as a cookie and
 * make a single attempt with no retries. The handlers drop results when the presenter is inactive.
 * An authentication failure on either path stops polling and asks the hosting context, which must
 * implement NavigationCallback, to show the session-expired dialog.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.refuel.RefuellingCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.host.NavigationCallback;

import app.util.ApiErrorMessages;
import app.util.PaymentState;
import app.util.Preferences;

import app.network.RequestDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FillingService {
  private RefuellingCallback presenter;
  private Context context;

  public FillingService(RefuellingCallback presenter, Context context) {
    this.presenter = presenter;
    this.context = context;
  }

  private String getAccessToken() {
    return Preferences.getString(context, "access_token");
  }

  /**
   * Only a Status of "failure" is reported, with its numeric Code turned into a message; any other
   * status produces no callback. Unparseable JSON, or a missing Status or Code, falls back to the
   * message for code -999.
   */
  private void handleAbortResponse(String response) {
    if ((presenter == null) || !presenter.isActive()) return;
    String msg;
    try {
      JSONObject jsonObject = new JSONObject(response);
      String status = jsonObject.getString("Status");
      if (status.equals("failure")) {
        int errCode = jsonObject.getInt("Code");
        msg = ApiErrorMessages.getErrorMessage(errCode, context);
        presenter.showCancelFailure(msg);
      }

    } catch (JSONException e) {
      e.printStackTrace();
      msg = ApiErrorMessages.getErrorMessage(-999, context);
      presenter.showCancelFailure(msg);
    }
  }

  /**
   * Errors other than authentication, such as timeouts, report a cancel failure with a null
   * message.
   */
  private void handleAbortError(VolleyError error) {
    if ((presenter == null) || !presenter.isActive()) return;
    if (error instanceof AuthFailureError) {
      presenter.cancelPolling();
      ((NavigationCallback) context).showSessionExpiredDialog();
    } else {
      presenter.showCancelFailure(null);
    }
  }

  /**
   * No isActive check is made before sending; the handlers do that check when the answer arrives.
   */
  public void abortTransaction() {
    String url = PaymentState.baseUrl + "/api/controllers/filling/AbortTransaction";
    StringRequest request = new StringRequest(
      Request.Method.GET,
      url,
      response -> handleAbortResponse(response),
      error -> handleAbortError(error)
    ) {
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
      0.0F));
    RequestDispatcher.INSTANCE.add(context, request);
  }

  private void handleFillingStatusResponse(String response) {
    // The literal body "null" means no update and is dropped. Any other body is handed to the
    // presenter as raw text, without parsing.
    if (!response.equals("null")) {
      if (presenter.isActive()) {
        presenter.handleStatusUpdate(response);
      }
    }
  }

  /**
   * Only authentication failures are acted on; other poll errors get no callback at all.
   */
  private void handleFillingStatusError(VolleyError error) {
    if ((presenter == null) || !presenter.isActive()) return;
    if (error instanceof AuthFailureError) {
      presenter.cancelPolling();
      ((NavigationCallback) context).showSessionExpiredDialog();
    }
  }

  /**
   * guid is sent as the ModelGuid form field. The poll uses polling_timeout instead of
   * default_timeout.
   */
  public void checkFillingStatus(String guid) {
    if (!presenter.isActive()) return;
    String url = PaymentState.baseUrl + "/api/controllers/filling/FillingStatus";
    StringRequest request = new StringRequest(
      Request.Method.POST,
      url,
      response -> handleFillingStatusResponse(response),
      error -> handleFillingStatusError(error)
    ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ModelGuid", guid);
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
      context.getResources().getInteger(R.integer.polling_timeout),
      0,
      0.0F));

    RequestDispatcher.INSTANCE.add(context, request);
  }
}
