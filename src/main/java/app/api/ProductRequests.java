/*
 * Fetches the product list with an authenticated GET and passes either the raw body or a short
 * error code to ProductsCallback. fetchProducts queues the request; the two handlers forward the
 * result only while listener.isAlive is true.
 */
package app.api;

import android.content.Context;

import com.polsat.stacjeneso.R;

import app.station.select.ProductsCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;

/**
 * Loads the products the station filter offers. The answer reaches the listener unparsed and only
 * while it is alive.
 */
public class ProductRequests {

    private Context context;
    private ProductsCallback listener;

    public ProductRequests(Context context, ProductsCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    private void onProductsResponse(String response) {
        if (listener.isAlive()) {
            listener.onProductsLoaded(response);
        }
    }

    private void onProductsError(VolleyError error) {
        // The listener tells an expired session by the text "authorization_error".
        if (listener.isAlive()) {
            // Every other failure, timeouts included, becomes "server_error".
            listener.onProductsError(error instanceof AuthFailureError ? "authorization_error" : "server_error");
        }
    }

    /**
     * Unlike the other request classes, this one sends whether or not the listener is alive;
     * liveness is checked only on delivery.
     */
    public void fetchProducts() {
        // The GET goes to baseUrl + "/api/controllers/product/GetProducts" and carries no
        // parameters.
        String serverUrl = PaymentState.baseUrl + "/api/controllers/product/GetProducts";
        StringRequest request = new StringRequest(Request.Method.GET, serverUrl,
                response -> onProductsResponse(response),
                error -> onProductsError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read from Preferences at the moment Volley builds the headers.
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // Timeout from resources, zero retries and no backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        RequestDispatcher.INSTANCE.add(context, request);
    }
}
