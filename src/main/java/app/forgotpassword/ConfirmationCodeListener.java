/*
 * Receives the server's message when a password reset code is rejected.
 */
package app.forgotpassword;

public interface ConfirmationCodeListener {
    void onCodeInvalid(String message);
}
