/*
 * Lets Volley send its requests through OkHttp. executeRequest copies a Volley request's URL,
 * headers, method and body into an OkHttp request and runs it synchronously on a client built from
 * the shared builder. It then hands the status, headers and body stream back as a Volley
 * HttpResponse. Whatever the builder carries, such as an authenticator, therefore applies to every
 * Volley request sent through this stack.
 */
package app.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpStack extends BaseHttpStack {
    /**
     * Shared by all requests; executeRequest changes its timeouts, so it is only touched under its
     * own lock.
     */
    private final OkHttpClient.Builder clientBuilder;

    public OkHttpStack(OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    private final RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        RequestBody body = null;
        byte[] bodyBytes = request.getBody();
        if (bodyBytes != null) {
            // The whole byte array is used as the body, typed by the request's content type; parse
            // gives a null media type for a value it cannot read.
            body = RequestBody.Companion.create(bodyBytes, MediaType.Companion.parse(request.getBodyContentType()), 0, bodyBytes.length);
        }
        if (body != null) {
            return body;
        }
        // The post, put, patch and delete calls that use this method are given a body, so a
        // request with no body gets an empty one.
        return RequestBody.Companion.create("", MediaType.Companion.parse(request.getBodyContentType()));
    }

    private final List<Header> convertHeaders(Headers headers) {
        ArrayList<Header> list = new ArrayList<>();
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            // OkHttp keeps repeated header names as separate entries, and each one becomes its own
            // Volley Header.
            list.add(new Header(headers.name(i), headers.value(i)));
        }
        return list;
    }

    /**
     * The cases are Volley's Request.Method values. Unmatched values leave the builder on its
     * default GET.
     */
    private final void applyRequestMethod(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            // With no body this legacy value stays a GET; with one it becomes a POST, and here
            // MediaType.get throws on a content type it cannot parse instead of giving null.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] bodyBytes = request.getBody();
                if (bodyBytes == null) {
                    return;
                }
                builder.post(RequestBody.Companion.create(bodyBytes, MediaType.Companion.get(request.getBodyContentType()), 0, bodyBytes.length));
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.DELETE:
                builder.delete(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE are sent without a body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
        }
    }

    @Override // com.android.volley.toolbox.BaseHttpStack
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // The timeout is applied to the shared builder and a new client is built from it under the
        // builder's lock, so each request runs with its own value.
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient client;
        synchronized (this.clientBuilder) {
            this.clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            this.clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            this.clientBuilder.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            client = this.clientBuilder.build();
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request.getUrl());
        // Request headers are added first and additionalHeaders after; addHeader appends, so a
        // name present in both maps is sent twice rather than replaced.
        Map<String, String> headers = request.getHeaders();
        for (String name : headers.keySet()) {
            String value = headers.get(name);
            if (value != null) {
                builder.addHeader(name, value);
            }
        }
        if (additionalHeaders != null) {
            for (String name : additionalHeaders.keySet()) {
                String value = additionalHeaders.get(name);
                if (value != null) {
                    builder.addHeader(name, value);
                }
            }
        }
        applyRequestMethod(builder, request);
        // A 401 reply can make OkHttp call the builder's authenticator and retry inside this call,
        // so the returned response may come from the retry.
        Response response = client.newCall(builder.build()).execute();
        int code = response.code();
        ResponseBody responseBody = response.body();
        // The body stream is passed to Volley unread and is not closed here.
        InputStream content = responseBody != null ? responseBody.byteStream() : null;
        // OkHttp reports -1 when the length is unknown, and that value is passed on as is.
        int contentLength = responseBody != null ? (int) responseBody.contentLength() : 0;
        return new HttpResponse(code, convertHeaders(response.headers()), contentLength, content);
    }
}
