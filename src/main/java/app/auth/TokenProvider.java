package app.auth;

/**
 * Source of the access token: the stored one, and a new one obtained with the refresh token
 * (null when that fails).
 */
public interface TokenProvider {
    String getAccessToken();
    String refreshAccessToken();
}
