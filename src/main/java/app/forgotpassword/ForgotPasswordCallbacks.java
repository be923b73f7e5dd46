package app.forgotpassword;

/**
 * Outcome of asking for a password reset code; isActive gates delivery.
 */
public interface ForgotPasswordCallbacks {
    boolean isActive();
    void onCodeSent(String message);
    void onError(String message);
}
