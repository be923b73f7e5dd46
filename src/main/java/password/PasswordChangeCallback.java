/*
 * Reports a password change's success message or error code, plus attachment.
 */
package password;

public interface PasswordChangeCallback {
    boolean isAttached();
    void onPasswordChangeSuccess(String msg);
    void onPasswordChangeError(String code);
}
