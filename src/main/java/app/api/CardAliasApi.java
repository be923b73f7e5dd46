/*
 * Each operation sends one Volley StringRequest, queued through RequestDispatcher with the
 * default_timeout resource and no retries. Every public method checks the listener before it
 * builds a request, and the paired response and error handlers check it again when the reply comes
 * back, so a listener that went inactive while the request was in flight hears nothing. Response
 * handlers parse the body with Gson and report a result with a null ErrorInfo, or a null result
 * with an ErrorInfo. Error handlers wrap the VolleyError the same way. Each operation has its own
 * listener callback, so callers tell replies apart by which method is called.
 */
package app.api;

import android.content.Context;

import app.cards.CardResultListener;

import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardList;
import app.model.ErrorInfo;
import app.model.ParseError;

import app.network.RequestDispatcher;

import app.util.PaymentState;
import app.util.Preferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.polsat.stacjeneso.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points for the card and alias endpoints. Each one builds a Volley StringRequest
 * whose URL is PaymentState.baseUrl plus a path. It sends the stored access token as the
 * ASP_COOKIE cookie and calls a CardResultListener only while that listener is active.
 */
public class CardAliasApi {

    /**
     * Loads the user's cards with a GET. A parsed list and a transport failure both go to
     * onCardsLoaded. Whenever an ErrorInfo is passed, the list is null.
     */
    public static void fetchCardsForUser(Context context, final CardResultListener listener) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        // The path is appended as it stands, with no separator, so a baseUrl ending in a slash
        // would produce a double slash before api.
        String serverUrl = PaymentState.baseUrl + "/api/controllers/card/GetCardsForUser";

        Request<String> request = new StringRequest(Request.Method.GET, serverUrl,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The listener may have gone inactive between sending and this reply, so it is
                // checked again before anything is reported.
                if (!listener.isActive()) {
                    return;
                }

                try {
                    Type listType = new TypeToken<CardList>() { }.getType();
                    Gson gson = new Gson();
                    // Gson returns null for an empty body and throws JsonSyntaxException for
                    // malformed JSON, and both cases end in the catch below.
                    CardList result = gson.fromJson(response, listType);
                    // A null result is turned into a ParseError, so an empty body reaches the
                    // listener the same way malformed JSON does.
                    if (result == null) {
                        throw new ParseError("Could not parse cards list");
                    }

                    // This call is inside the try, so an exception thrown by the listener's own
                    // onCardsLoaded is caught, and the listener is then called a second time with
                    // a null list and that exception.
                    listener.onCardsLoaded(result, null);
                } catch (Exception e) {
                    listener.onCardsLoaded(null, new ErrorInfo(null, e));
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener.isActive()) {
                    // Timeouts, connection failures and non-2xx HTTP statuses arrive here as a
                    // VolleyError instead of through onResponse.
                    listener.onCardsLoaded(null, new ErrorInfo(null, error));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when it sends the request, so the token is read from
                // Preferences at send time, not when this method runs. Cookie is the only header
                // set.
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        // DefaultRetryPolicy takes the timeout in milliseconds, a retry count of 0 and a backoff
        // multiplier of 0. Each request is therefore tried once, and a slow server ends in a
        // TimeoutError at the error listener.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        // The callbacks run after this method has already returned, so callers must not expect a
        // result synchronously.
        RequestDispatcher.INSTANCE.add(context, request);
    }

    /**
     * Starts adding a card alias with a POST that has no form parameters. The parsed
     * AliasInsertResult, or an ErrorInfo, goes to onAliasInsertResult.
     */
    public static void insertAlias(final Context context, final CardResultListener listener) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        String serverUrl = PaymentState.baseUrl + "/api/payment/AliasInsert";

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
            response -> onAliasInsertResponse(listener, response),
            error -> onAliasInsertError(listener, error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private static void onAliasInsertResponse(CardResultListener listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            Gson gson = new Gson();
            // An empty body gives null here and malformed JSON throws, so both reach the catch. So
            // does any exception thrown by the listener callback inside the try.
            AliasInsertResult result = gson.fromJson(response, AliasInsertResult.class);
            if (result == null) {
                throw new ParseError("Could not parse alias insert response");
            }
            listener.onAliasInsertResult(result, null);
        } catch (Exception e) {
            listener.onAliasInsertResult(null, new ErrorInfo(null, e));
        }
    }

    private static void onAliasInsertError(CardResultListener listener, VolleyError error) {
        if (listener.isActive()) {
            listener.onAliasInsertResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Confirms an alias insert. The caller's token is sent as the Token form field, and isDefault
     * is sent as the text true or false in IsDefault. Both the parsed reply and failures are
     * reported through onAliasAssertRetryResult.
     */
    public static void assertAliasInsert(final Context context, final CardResultListener listener, final String token, final boolean isDefault) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        String serverUrl = PaymentState.baseUrl + "/api/payment/AliasAssertInsert";

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
            response -> onAliasAssertResponse(listener, response),
            error -> onAliasAssertError(listener, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body. Only the overrides that return
                // parameters send a body at all.
                Map<String, String> params = new HashMap<>();
                params.put("Token", token);
                params.put("IsDefault", String.valueOf(isDefault));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private static void onAliasAssertResponse(CardResultListener listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            Gson gson = new Gson();
            AliasAssertResult result = gson.fromJson(response, AliasAssertResult.class);
            if (result == null) {
                throw new ParseError("Could not parse alias assert insert response");
            }
            // Success and failure both use onAliasAssertRetryResult, the same callback that
            // onAliasAssertError uses.
            listener.onAliasAssertRetryResult(result, null);
        } catch(Exception e) {
            listener.onAliasAssertRetryResult(null, new ErrorInfo(null, e));
        }
    }

    private static void onAliasAssertError(CardResultListener listener, VolleyError error) {
        if (listener.isActive()) {
            listener.onAliasAssertRetryResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Makes the card with this alias the default. The reply is parsed as an AliasAssertResult and
     * reported through onAliasAssertInsertResult, on success and on failure alike.
     */
    public static void setDefaultAlias(Context context, final CardResultListener listener, final String cardAlias) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        String serverUrl = PaymentState.baseUrl + "/api/payment/AliasDefault";

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
            response -> onAliasDefaultResponse(listener, response),
            error -> onAliasDefaultError(listener, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("CardAlias", cardAlias);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private static void onAliasDefaultResponse(CardResultListener listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            Gson gson = new Gson();
            AliasAssertResult result = gson.fromJson(response, AliasAssertResult.class);
            if (result == null) {
                throw new ParseError("Could not parse set default alias response");
            }
            listener.onAliasAssertInsertResult(result, null);
        } catch (Exception e) {
            listener.onAliasAssertInsertResult(null, new ErrorInfo(null, e));
        }
    }

    private static void onAliasDefaultError(CardResultListener listener, VolleyError error) {
        if (listener.isActive()) {
            listener.onAliasAssertInsertResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Works like setDefaultAlias, but it names the card by ModelGuid on the card controller path
     * and reports through onAliasAssertDefaultResult.
     */
    public static void setCardDefault(Context context, final CardResultListener listener, final String modelGuid) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        String serverUrl = PaymentState.baseUrl + "/api/controllers/card/SetCardDefault";

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
            response -> onSetCardDefaultResponse(listener, response),
            error -> onSetCardDefaultError(listener, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ModelGuid", modelGuid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private static void onSetCardDefaultResponse(CardResultListener listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            Gson gson = new Gson();
            AliasAssertResult result = gson.fromJson(response, AliasAssertResult.class);
            if (result == null) {
                // This ParseError message is the same one onAliasDefaultResponse uses, so the
                // message alone does not tell the two calls apart.
                throw new ParseError("Could not parse set default alias response");
            }
            listener.onAliasAssertDefaultResult(result, null);
        } catch (Exception e) {
            listener.onAliasAssertDefaultResult(null, new ErrorInfo(null, e));
        }
    }

    private static void onSetCardDefaultError(CardResultListener listener, VolleyError error) {
        if (listener.isActive()) {
            listener.onAliasAssertDefaultResult(null, new ErrorInfo(null, error));
        }
    }

    /**
     * Deletes a card alias. Unlike the other operations, the listener gets only an ErrorInfo, and
     * a null ErrorInfo means the delete succeeded.
     */
    public static void deleteAlias(Context context, final CardResultListener listener, final String cardAlias) {
        if (!listener.isActive()) {
            // The listener no longer exists, don't worry
            return;
        }

        String serverUrl = PaymentState.baseUrl + "/api/payment/AliasDelete";

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
        response -> onAliasDeleteResponse(listener, response),
        error -> onAliasDeleteError(listener, error)
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("CardAlias", cardAlias);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("Cookie", "ASP_COOKIE=" + Preferences.getString(context, "access_token"));
                return params;
            }
        };

        int timeout = context.getResources().getInteger(R.integer.default_timeout);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 0);
        request.setRetryPolicy(retryPolicy);

        RequestDispatcher.INSTANCE.add(context, request);
    }

    private static void onAliasDeleteResponse(CardResultListener listener, String response) {
        if (!listener.isActive()) {
            return;
        }

        try {
            Gson gson = new Gson();
            AliasAssertResult result = gson.fromJson(response, AliasAssertResult.class);
            // Only a status of exactly success counts as deleted. Any other status, including
            // null, gives an ErrorInfo with no cause. A null parse result, as from an empty body,
            // makes getStatus throw a NullPointerException, which the catch reports with that
            // exception.
            if ("success".equals(result.getStatus())) {
                listener.onDeleteCardResult(null);
            } else {
                listener.onDeleteCardResult(new ErrorInfo());
            }
        } catch (Exception e) {
            listener.onDeleteCardResult(new ErrorInfo(null, e));
        }
    }

    private static void onAliasDeleteError(CardResultListener listener, VolleyError error) {
        if (listener.isActive()) {
            // Every transport or HTTP failure is reported as a failed delete, with the VolleyError
            // as its cause.
            listener.onDeleteCardResult(new ErrorInfo(null, error));
        }
    }

}
