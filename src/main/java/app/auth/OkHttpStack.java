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

/**
 * Volley HTTP stack backed by OkHttp, so Volley requests go through the client's authenticator.
 */
public final class OkHttpStack extends BaseHttpStack {
    private final OkHttpClient.Builder clientBuilder;

    public OkHttpStack(OkHttpClient.Builder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    /**
     * POST, PUT and PATCH in OkHttp need a body, so a request without one gets an empty body with
     * the declared content type.
     */
    private final RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        RequestBody body = null;
        byte[] bodyBytes = request.getBody();
        if (bodyBytes != null) {
            RequestBody.Companion bodyFactory = RequestBody.Companion;
            MediaType.Companion mediaTypes = MediaType.Companion;
            String contentType = request.getBodyContentType();
            MediaType mediaType = mediaTypes.parse(contentType);
            body = bodyFactory.create(bodyBytes, mediaType, 0, bodyBytes.length);
        }
        if (body != null) {
            return body;
        }
        RequestBody.Companion bodyFactory = RequestBody.Companion;
        MediaType.Companion mediaTypes = MediaType.Companion;
        String contentType = request.getBodyContentType();
        return bodyFactory.create("", mediaTypes.parse(contentType));
    }

    private final List<Header> convertHeaders(Headers headers) {
        ArrayList<Header> list = new ArrayList<>();
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            list.add(new Header(headers.name(i), headers.value(i)));
        }
        return list;
    }

    /**
     * The cases follow Volley's Request.Method values: -1 legacy GET-or-POST, 0 GET through 7
     * PATCH. Unmatched values leave the builder on its default GET.
     */
    private final void applyRequestMethod(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        String method;
        RequestBody body;
        switch (request.getMethod()) {
            case -1:
                byte[] bodyBytes = request.getBody();
                // The legacy method with no body stays a GET.
                if (bodyBytes == null) {
                    return;
                }
                RequestBody.Companion bodyFactory = RequestBody.Companion;
                MediaType.Companion mediaTypes = MediaType.Companion;
                String contentType = request.getBodyContentType();
                MediaType mediaType = mediaTypes.get(contentType);
                body = bodyFactory.create(bodyBytes, mediaType, 0, bodyBytes.length);
                builder.post(body);
                break;
            case 0:
                builder.get();
                break;
            case 1:
                builder.post(createRequestBody(request));
                break;
            case 2:
                builder.put(createRequestBody(request));
                break;
            case 3:
                builder.delete(createRequestBody(request));
                break;
            case 4:
                builder.head();
                break;
            case 5:
                method = "OPTIONS";
                builder.method(method, null);
                break;
            case 6:
                method = "TRACE";
                builder.method(method, null);
                break;
            case 7:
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
        String url = request.getUrl();
        builder.url(url);
        Map<String, String> headers = request.getHeaders();
        // Headers with null values are skipped; additional headers are added after the request's
        // own.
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
        Response response = client.newCall(builder.build()).execute();
        int code = response.code();
        ResponseBody responseBody = response.body();
        // The stream is handed to Volley unread; the response is not closed here.
        InputStream content = responseBody != null ? responseBody.byteStream() : null;
        // OkHttp reports -1 when the length is unknown.
        int contentLength = responseBody != null ? (int) responseBody.contentLength() : 0;
        return new HttpResponse(code, convertHeaders(response.headers()), contentLength, content);
    }
}
