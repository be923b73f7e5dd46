package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * Settings read at start and the rules for account input.
 */
public class AppSettings {

    public static final String DEFAULT_SERVER_URL = "https://mppatest.paystation.example:8443/MPPAWebAPI";

    /**
     * Points the app at the server URL stored from the login screen, or at the default one.
     */
    public static void load(Context context) {
        String url = Preferences.getString(context, "user_server_url");
        PaymentState.baseUrl = url.isEmpty() ? DEFAULT_SERVER_URL : url;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 8 characters with at least one letter and one digit.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 8
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }
}
