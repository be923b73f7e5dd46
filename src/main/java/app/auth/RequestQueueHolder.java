/*
 * Keeps one process-wide Volley queue whose requests go through OkHttpStack with an
 * AccessTokenAuthenticator backed by AccessTokenProvider, so a refused request is retried with a
 * refreshed token. Companion.addToRequestQueue creates the queue on first use from the given
 * context and reuses it afterwards.
 */
package app.auth;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.OkHttpClient;

public final class RequestQueueHolder {
    public static final Companion Companion = new Companion(null);
    private static RequestQueue requestQueue;

    public static final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static final void setRequestQueue(RequestQueue requestQueue) {
        RequestQueueHolder.requestQueue = requestQueue;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final RequestQueue getOrCreateQueue(Context context) {
            // Only the first call's context builds the queue; contexts passed to later calls are
            // ignored while a queue is held.
            if (RequestQueueHolder.getRequestQueue() == null) {
                AccessTokenProvider accessTokenProvider = new AccessTokenProvider(context);
                RequestQueue newQueue = Volley.newRequestQueue(context, new OkHttpStack(new OkHttpClient.Builder().authenticator(new AccessTokenAuthenticator(accessTokenProvider))));
                RequestQueueHolder.setRequestQueue(newQueue);
            }
            return RequestQueueHolder.getRequestQueue();
        }

        public final void addToRequestQueue(Context context, Request<?> request) {
            getOrCreateQueue(context).add(request);
        }
    }
}
