/*
 * Fetches bonus points with a GET to the bonus_points_url resource plus a caller-supplied suffix,
 * and hands the raw body to a BonusPointsCallback. Each call creates a new Volley request queue
 * from the application context rather than using RequestDispatcher. Both listeners deliver only
 * while the callback reports isActive.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.bonus.BonusPointsCallback;

import app.model.ErrorInfo;

import app.util.PaymentState;

public class BonusPointsApi {

    public static void fetchBonusPoints(Context context, BonusPointsCallback bonusPointsCallback, String suffix) {
        if (bonusPointsCallback.isActive()) {
            String url = PaymentState.baseUrl + context.getResources().getString(R.string.bonus_points_url) + suffix;
            Request<String> request = new StringRequest(Request.Method.GET,
                    url, response -> handleBonusResponse(bonusPointsCallback, response),
                    error -> handleBonusError(bonusPointsCallback, error) ) {
            };

            // Zero retries and zero backoff: a timeout goes straight to handleBonusError.
            request.setRetryPolicy(new DefaultRetryPolicy(context.getResources()
                    .getInteger(R.integer.default_timeout), 0, 0));
            Volley.newRequestQueue(context.getApplicationContext()).add(request);
        }
    }

    /**
     * The body is passed through unparsed. If onBonusPointsResult itself throws, the exception is
     * wrapped in an ErrorInfo and the callback is called a second time for the same response.
     */
    private static void handleBonusResponse(BonusPointsCallback bonusPointsCallback, String response) {
        if (bonusPointsCallback.isActive()) {
            try {
                bonusPointsCallback.onBonusPointsResult(response, null);
            } catch (Exception e) {
                bonusPointsCallback.onBonusPointsResult(null, new ErrorInfo(null, e));
            }
        }
    }

    private static void handleBonusError(BonusPointsCallback bonusPointsCallback, VolleyError error) {
        if (bonusPointsCallback.isActive()) {
            bonusPointsCallback.onBonusPointsResult(null, new ErrorInfo(null, error));
        }
    }
}
