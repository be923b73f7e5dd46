/*
 * Aborts the current filling transaction and polls its indoor status, sending the stored access
 * token as the ASP_COOKIE cookie on both requests with no retries. Status replies go to the
 * presenter as raw text, and the presenter parses them. An auth failure on either request stops
 * the presenter's polling first, and then the Context, cast to NavigationCallback, opens the
 * session expired dialog.
 */
package app.api;

import android.content.Context;

import app.transaction.PaymentStatusListener;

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

public class TransactionApi {

    /**
     * The abort error handler accepts a null presenter, but fetchIndoorStatus and its handlers
     * call it directly and need it to be non-null.
     */
    private PaymentStatusListener presenter;
    private Context context;

    public TransactionApi(PaymentStatusListener presenter, Context context) {
        this.presenter = presenter;
        this.context = context;
    }

    private String readAccessToken(){
        return Preferences.getString(context, "access_token");
    }

    /**
     * The abort reply body is ignored. Only errors from that request are acted on.
     */
    private static void ignoreAbortResponse(String response) { }

    private void onAbortError(VolleyError error) {
        // Only auth failures are handled. Timeouts and other errors from the abort request are
        // dropped silently.
        if (presenter != null && presenter.isAttached() && error instanceof AuthFailureError) {
            presenter.stopPolling();
            NavigationCallback callback = (NavigationCallback) context;
            callback.showSessionExpiredDialog();
        }
    }

    private void onIndoorStatusResponse(String response) {
        // A body that is exactly the text null is skipped. So is every reply that arrives after
        // the presenter detaches.
        if (!response.equals("null") && presenter.isAttached()) {
            presenter.handleTransactionResponse(response);
        }
    }

    /**
     * Only while the presenter is attached. Errors other than auth failures are dropped.
     */
    private void onIndoorStatusError(VolleyError error) {
        if (!presenter.isAttached()) return;
        if (error instanceof AuthFailureError) {
            presenter.stopPolling();
            NavigationCallback callback = (NavigationCallback) context;
            callback.showSessionExpiredDialog();
        }
    }

    /**
     * Sent whether or not the presenter is attached, as a GET with no parameters.
     */
    public void abortTransaction() {
        String serverUrl = PaymentState.baseUrl +
                "/api/controllers/filling/AbortTransaction";
        StringRequest request = new StringRequest(Request.Method.GET, serverUrl,
            response -> ignoreAbortResponse(response),
            error -> onAbortError(error)
        ) {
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

    public void fetchIndoorStatus(final String matchCode) {
        if (presenter.isAttached()) {
            String serverUrl = PaymentState.baseUrl +
                    "/api/controllers/filling/IndoorStatus";
            StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> onIndoorStatusResponse(response),
                error -> onIndoorStatusError(error)
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("TransactionMatchCode", matchCode);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<>();
                    params.put("Cookie", "ASP_COOKIE=" + readAccessToken());
                    return params;
                }
            };

            // Uses polling_timeout instead of default_timeout, so a status poll has its own time
            // limit. With zero retries, one slow reply produces exactly one error callback.
            int timeout = context.getResources().getInteger(R.integer.polling_timeout);
            RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
            request.setRetryPolicy(retryPolicy);

            RequestDispatcher.INSTANCE.add(context, request);
        }
    }
}
