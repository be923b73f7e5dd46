/*
 * Two receipt calls to the server, each sent through Volley with the stored access token as a
 * cookie and allowed a single attempt. fetchLatestReceipt sends a GET and reports through the
 * ReceiptSelectionListener callbacks. fetchReceipts POSTs a page number and size and returns
 * LiveData that later receives one NewsResult. The two report failures differently. The listener
 * gets either the raw response text or a localized server-error title. The LiveData gets ERROR
 * with "UNAUTHORIZED" or the failure's message.
 */
package app.remote;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.polsat.stacjeneso.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.NewsResult;
import app.model.Receipt;
import app.model.ResourceStatus;

import app.network.RequestDispatcher;

import app.receipt.ReceiptSelectionListener;

import app.util.PaymentState;
import app.util.Preferences;

/**
 * The user's receipts: the latest one, and the history in pages, newest first.
 */
public class ReceiptsRepository {

    /**
     * The newest receipt goes to onReceiptSelected. An answer without a receipt, one that cannot
     * be read and a failed call go to onSelectionError.
     */
    public void fetchLatestReceipt(Context context, ReceiptSelectionListener listener) {
        // This is a GET with no parameters, so only the session cookie identifies whose receipt is
        // returned.
        String serverUrl = PaymentState.baseUrl + "/api/controllers/receipt/GetLatestReceipt";
        StringRequest request = new StringRequest(Request.Method.GET, serverUrl,
                response -> {
                    // receipt stays null in two cases: parsing throws, or Gson yields null (for an
                    // empty body, for example). Both cases go to onSelectionError.
                    Receipt receipt = null;
                    try {
                        receipt = new Gson().fromJson(response, Receipt.class);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    if (receipt != null) {
                        listener.onReceiptSelected(receipt);
                    } else {
                        // The raw response body is passed on as the error text, so the listener
                        // sees whatever the server sent instead of a receipt.
                        listener.onSelectionError(response);
                    }
                },
                error -> listener.onSelectionError(context.getResources().getString(R.string.server_error_title))
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        // The timeout comes from the same resource the other calls use, and the policy below
        // allows one attempt with no retries.
        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        // Nothing is returned. Each outcome reaches the caller only through the listener
        // callbacks.
        RequestDispatcher.INSTANCE.add(context, request);
    }

    /**
     * One page (counted from 1) of the receipts. An expired session gives an ERROR result with the
     * message "UNAUTHORIZED".
     */
    public LiveData<NewsResult<List<Receipt>>> fetchReceipts(Context context, int page, int pageSize) {
        // Returned empty; the listeners below set a single SUCCESS or ERROR value once the call
        // finishes.
        MutableLiveData<NewsResult<List<Receipt>>> result = new MutableLiveData<>();
        String serverUrl = PaymentState.baseUrl + "/api/controllers/receipt/GetReceipts";
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> {
                    try {
                        // The TypeToken keeps the List<Receipt> element type. A body that is not a
                        // JSON array throws and is reported as ERROR.
                        List<Receipt> receipts = new Gson().fromJson(response, new TypeToken<List<Receipt>>() { }.getType());
                        result.setValue(new NewsResult<>(ResourceStatus.SUCCESS, receipts, null));
                    } catch (RuntimeException e) {
                        // String.valueOf keeps the message non-null, turning a missing exception
                        // message into "null".
                        result.setValue(new NewsResult<>(ResourceStatus.ERROR, null, String.valueOf(e.getMessage())));
                    }
                },
                error -> result.setValue(new NewsResult<>(ResourceStatus.ERROR, null,
                        error instanceof AuthFailureError ? "UNAUTHORIZED" : String.valueOf(error.getMessage())))
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These go into the form-encoded POST body. For example, page 1 with size 10
                // becomes Page=1&PageSize=10.
                params.put("Page", String.valueOf(page));
                params.put("PageSize", String.valueOf(pageSize));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The cookie is rebuilt from the stored access token on every header request.
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // Zero retries and a zero backoff multiplier mean one try within the configured timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        RequestDispatcher.INSTANCE.add(context, request);
        // Callers observe this LiveData. A failed session shows up as an ERROR result whose
        // message is "UNAUTHORIZED".
        return result;
    }
}
