package app.api;

import i1.m_2;
import i1.p_2;

import j1.g_2;
import j1.k_2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the whole response body as a single JSON array.
 */
public class JsonArrayRequest extends k_2<JSONArray> {
    public JsonArrayRequest(int method, String url, JSONObject jsonRequest, p_2.b_2<JSONArray> listener,
                             p_2.a_2 errorListener) {
        // A null jsonRequest is passed as a null body, not as the text "null".
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    @Override
    protected p_2<JSONArray> R(i1.k_2 response) {
        p_2<JSONArray> parsedResponse;
        // Encoding and JSON failures are wrapped in m_2 and returned, never thrown.
        try {
            String jsonString =
                    new String(response.a,
                            g_2.e(response.b, "utf-8"));
            parsedResponse = p_2.c(new JSONArray(jsonString),
                    g_2.c(response));

        } catch (UnsupportedEncodingException e) {
            parsedResponse = p_2.a(new m_2(e));
        } catch (JSONException je) {
            parsedResponse = p_2.a(new m_2(je));
        }
        return parsedResponse;
    }
}
