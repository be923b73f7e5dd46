/*
 * Fetches one page of news from the server with a Volley POST and hands the outcome over as
 * LiveData. fetchNews returns an empty MutableLiveData at once, and the request's listeners later
 * set exactly one NewsResult into it, either SUCCESS with the parsed list or ERROR with a message.
 * The page numbers travel as form parameters and the session travels as a cookie built from the
 * stored access token. The endpoint is built on PaymentState.baseUrl, which AppSettings.load sets.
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

import app.model.NewsItem;
import app.model.NewsResult;
import app.model.ResourceStatus;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;

/**
 * The news, in pages; the source NewsViewModel reads.
 */
public class NewsRepository {

    /**
     * One page (counted from 1) of the news. An expired session gives an ERROR result with the
     * message "UNAUTHORIZED".
     */
    public LiveData<NewsResult<List<NewsItem>>> fetchNews(Context context, int page, int pageSize) {
        // Observers see no value until the response or the error arrives, because the LiveData is
        // returned before the request completes.
        MutableLiveData<NewsResult<List<NewsItem>>> result = new MutableLiveData<>();
        String serverUrl = PaymentState.baseUrl + "/api/controllers/news/GetNews";
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
                response -> {
                    try {
                        // The anonymous TypeToken subclass keeps the generic List<NewsItem> type
                        // for Gson. A body that is not a JSON array throws a RuntimeException,
                        // which becomes an ERROR result.
                        List<NewsItem> news = new Gson().fromJson(response, new TypeToken<List<NewsItem>>() { }.getType());
                        result.setValue(new NewsResult<>(ResourceStatus.SUCCESS, news, null));
                    } catch (RuntimeException e) {
                        // String.valueOf turns a null exception message into the text "null", so
                        // the result always carries a message.
                        result.setValue(new NewsResult<>(ResourceStatus.ERROR, null, String.valueOf(e.getMessage())));
                    }
                },
                error -> result.setValue(new NewsResult<>(ResourceStatus.ERROR, null,
                        error instanceof AuthFailureError ? "UNAUTHORIZED" : String.valueOf(error.getMessage())))
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends these as the form-encoded POST body. For example, page 2 with size
                // 20 is sent as Page=2&PageSize=20.
                params.put("Page", String.valueOf(page));
                params.put("PageSize", String.valueOf(pageSize));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read each time the headers are built, so the request carries the
                // token stored at send time.
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // Zero retries and a zero backoff multiplier give a single attempt, limited by the timeout
        // in milliseconds from resources.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 0));

        RequestDispatcher.INSTANCE.add(context, request);
        return result;
    }
}
