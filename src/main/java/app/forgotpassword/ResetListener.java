package app.forgotpassword;

/**
 * Told when the reset code was accepted, so that a new password can be set.
 */
public interface ResetListener {
    void onResetSucceeded(String message);
}
