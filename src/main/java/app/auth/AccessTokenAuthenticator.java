/*
 * Answers OkHttp authentication challenges by retrying the refused request with a fresh ASP_COOKIE
 * value taken from a TokenProvider. The check-then-refresh step runs under the instance lock, so
 * refused calls that arrive together share one refresh instead of each calling refreshAccessToken.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class AccessTokenAuthenticator implements Authenticator {
    private final TokenProvider tokenProvider;

    public AccessTokenAuthenticator(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @SuppressLint("LongLogTag")
    @Override // okhttp3.Authenticator
    public Request authenticate(Route route, Response response) {
        // Returning null tells OkHttp to give up and hand the refused response to the caller; with
        // no stored token there is nothing to refresh.
        String accessToken = this.tokenProvider.getAccessToken();
        if (accessToken == null) {
            return null;
        }
        // A call refused again after its one retry is passed on.
        if (response.priorResponse() != null) {
            return null;
        }
        synchronized (this) {
            String currentAccessToken = this.tokenProvider.getAccessToken();
            // A request that carried no Cookie header was not sent with a token, so no retry with
            // one is attempted.
            if (response.request().header("Cookie") == null) {
                return null;
            }
            // Only refresh when no other call has replaced the token in the meantime
            if (Intrinsics.areEqual(currentAccessToken, accessToken)) {
                String refreshedToken = this.tokenProvider.refreshAccessToken();
                if (refreshedToken == null) {
                    return null;
                }
                Log.i("AccessTokenAuth", "Updated token");
                return response.request().newBuilder().removeHeader("Cookie").addHeader("Cookie", "ASP_COOKIE=" + refreshedToken).build();
            }
            Log.i("AccessTokenAuth", "New token different than the old token");
            // Another call refreshed while this one waited for the lock, so the stored token is
            // reused without a second refresh.
            return response.request().newBuilder().removeHeader("Cookie").addHeader("Cookie", "ASP_COOKIE=" + currentAccessToken).build();
        }
    }
}
