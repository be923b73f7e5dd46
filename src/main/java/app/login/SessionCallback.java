/*
 * A callback contract for login results. LoginApi passes (LoginResponse, null) on success and
 * (null, ErrorInfo) on failure, and skips delivery while isActive returns false.
 */
package app.login;

import app.model.ErrorInfo;
import app.model.LoginResponse;

public interface SessionCallback {
    void onGuestLoginResult(LoginResponse response, ErrorInfo errorInfo);
    void onLoginResult(LoginResponse response, ErrorInfo errorInfo);
    boolean isActive();
}
