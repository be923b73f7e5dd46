/*
 * A Volley JsonRequest that sends an optional JSONObject as its body and parses the reply into a
 * JSONArray. parseNetworkResponse decodes the bytes with the charset named in the response
 * headers, falling back to UTF-8. It attaches a cache entry derived from those headers.
 */
package app.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayRequest extends JsonRequest<JSONArray> {
    public JsonArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener,
                             Response.ErrorListener errorListener) {
        // The JSONObject is serialized once, here; a null jsonRequest gives a null body string.
        // Later changes to the object are not sent.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> parsedResponse;
        // Encoding and JSON failures are wrapped in ParseError and returned, never thrown.
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // A body that is valid JSON but not an array, such as {"a":1}, makes the JSONArray
            // constructor throw JSONException and ends as a ParseError.
            parsedResponse = Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            parsedResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsedResponse = Response.error(new ParseError(je));
        }
        return parsedResponse;
    }
}
