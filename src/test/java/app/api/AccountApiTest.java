/*
 * Drives the account flows through the real API classes against the server from the Backend rule:
 * login, guest login, token refresh, logout, registration, and forgotten and changed passwords.
 * Every API object reports to the single Answers object, which records each callback as its name
 * followed by its arguments. next() waits until a call is recorded and removes it, so a test reads
 * the answers in the order its calls produced them. Tokens reach Preferences only where a test
 * copies them there, as logInAndKeepTokens does, before calls that send them.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.forgotpassword.ConfirmationCodeListener;
import app.forgotpassword.ForgotPasswordCallbacks;
import app.forgotpassword.ResetListener;
import app.login.SessionCallback;
import app.model.ChangePaymentMethodResponse;
import app.model.ErrorInfo;
import app.model.LoginResponse;
import app.payment.UpdatePaymentMethodCallback;
import app.registration.RegistrationCallbacks;
import app.testing.Backend;
import app.util.Preferences;
import password.PasswordChangeCallback;

/** The account jobs through the app's API classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * Accounts the server knows; each test logs in with the password that belongs to that account.
     */
    private static final String ANNA = "anna.fleet@example.com";
    private static final String BEN = "ben.card@example.com";

    /**
     * JUnit makes a new test instance for each method, so each test gets its own Backend object.
     */
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Answers answers = new Answers();

    @Test
    public void userLogsInWithTheRightPasswordOnly() {
        LoginResponse response = logIn(ANNA, "Fleet2024");
        assertEquals("success", response.getResult());
        assertEquals("Anna", response.getFirstName());
        assertNotEquals("", response.getAccessToken());

        // The same account with another password gives a result other than success; logIn still
        // asserts no ErrorInfo, so a wrong password comes back as a response, not as an error.
        assertNotEquals("success", logIn(ANNA, "Fleet2025").getResult());
    }

    @Test
    public void guestLogsIn() {
        Preferences.putString(context, "device_id_key", "device-42");
        new LoginApi(answers, context).logInGuest();
        Object[] answer = answers.next();
        // Guest logins report through onGuestLoginResult rather than onLoginResult, so the name in
        // the first slot is checked.
        assertEquals("onGuestLoginResult", answer[0]);
        assertEquals("success", ((LoginResponse) answer[1]).getResult());
    }

    @Test
    public void callWithExpiredAccessTokenSucceedsThroughRefresh() {
        logInAndKeepTokens(ANNA, "Fleet2024");
        String expiredToken = Preferences.getString(context, "access_token");
        // Every access token is expired on the server, yet the payment change answers a response
        // with no error, and the stored access token now differs from the old one.
        backend.server.expireAccessTokens();

        PaymentMethodApi.changePaymentMethod(context, answers);
        Object[] answer = answers.next();
        assertNotNull(answer[1]);
        assertNull(answer[2]);
        assertNotEquals(expiredToken, Preferences.getString(context, "access_token"));
    }

    @Test
    public void callsAreRefusedAfterLogout() {
        logInAndKeepTokens(ANNA, "Fleet2024");
        PaymentMethodApi.changePaymentMethod(context, answers);
        assertNotNull(answers.next()[1]);

        String token = Preferences.getString(context, "access_token");
        new SessionApi(context).deleteSession();
        // deleteSession gives no callback, so the test polls the server until that token's session
        // is closed before the next call.
        Backend.await(() -> !backend.server.isSessionOpen(token));

        PaymentMethodApi.changePaymentMethod(context, answers);
        Object[] answer = answers.next();
        // After logout the same call answers no response and an ErrorInfo.
        assertNull(answer[1]);
        assertNotNull(answer[2]);
    }

    @Test
    public void registeredCustomerLogsIn() {
        new CustomerRegistration(answers, context).registerCustomer("", "carl.new@example.com", "Carl", "New",
                "Welcome2025", "Welcome2025", "");
        // Registration with the password given twice answers onRegistrationSuccess, and the new
        // account can then log in.
        assertEquals("onRegistrationSuccess", answers.next()[0]);
        assertEquals("success", logIn("carl.new@example.com", "Welcome2025").getResult());
    }

    @Test
    public void forgottenPasswordIsSetWithTheMailedCodeOnly() {
        VerificationApi verification = new VerificationApi(answers, context);
        verification.sendForgotPasswordEmail(BEN);
        assertEquals("onCodeSent", answers.next()[0]);
        List<String> outbox = backend.server.outbox();
        String mail = outbox.get(outbox.size() - 1);
        // The code is read as the last six characters of the newest mail in the outbox, so this
        // works only while the mail ends with the code.
        String code = mail.substring(mail.length() - 6);

        // A wrong code answers onCodeInvalid, and the mailed code answers onResetSucceeded; only
        // then is the new password set for the address.
        verification.checkCode(answers, answers, "wrong", BEN);
        assertEquals("onCodeInvalid", answers.next()[0]);
        verification.checkCode(answers, answers, code, BEN);
        assertEquals("onResetSucceeded", answers.next()[0]);
        new PasswordApi(answers, context).changeForgotPassword(BEN, "Renewed2025", "Renewed2025");
        assertEquals("onPasswordChangeSuccess", answers.next()[0]);

        assertEquals("success", logIn(BEN, "Renewed2025").getResult());
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        logInAndKeepTokens(BEN, "Alias2024");
        PasswordApi passwordApi = new PasswordApi(answers, context);
        // With a wrong old password the change answers onPasswordChangeError; with the right one
        // it succeeds, and the new password then logs in.
        passwordApi.editPasswordWithoutEmail("Guess2024", "Changed2025", "Changed2025");
        assertEquals("onPasswordChangeError", answers.next()[0]);
        passwordApi.editPasswordWithoutEmail("Alias2024", "Changed2025", "Changed2025");
        assertEquals("onPasswordChangeSuccess", answers.next()[0]);

        assertEquals("success", logIn(BEN, "Changed2025").getResult());
    }

    /**
     * Asserts the answer is onLoginResult with no ErrorInfo and returns the response, whose result
     * may still be something other than success.
     */
    private LoginResponse logIn(String user, String password) {
        new LoginApi(answers, context).logIn(user, password, false);
        Object[] answer = answers.next();
        assertEquals("onLoginResult", answer[0]);
        assertNull(answer[2]);
        return (LoginResponse) answer[1];
    }

    /** Logs in and keeps the tokens as the login screen does. */
    private void logInAndKeepTokens(String user, String password) {
        LoginResponse response = logIn(user, password);
        Preferences.putString(context, "access_token", response.getAccessToken());
        Preferences.putString(context, "refresh_token", response.getRefreshToken());
    }

    /** Records each callback as its name followed by its arguments. */
    private static class Answers implements SessionCallback, UpdatePaymentMethodCallback, PasswordChangeCallback,
            ForgotPasswordCallbacks, ConfirmationCodeListener, ResetListener, RegistrationCallbacks {
        private final List<Object[]> calls = new ArrayList<>();

        /**
         * Blocks through Backend.await until a call is recorded, then takes the oldest, so answers
         * are read first in, first out.
         */
        Object[] next() {
            Backend.await(() -> !calls.isEmpty());
            return calls.remove(0);
        }

        private void record(Object... call) {
            calls.add(call);
        }

        /**
         * All three state checks return true, so any check of the caller's state passes.
         */
        @Override public boolean isActive() { return true; }
        @Override public boolean isAttached() { return true; }
        @Override public boolean isFragmentActive() { return true; }
        @Override public void onGuestLoginResult(LoginResponse r, ErrorInfo e) { record("onGuestLoginResult", r, e); }
        @Override public void onLoginResult(LoginResponse r, ErrorInfo e) { record("onLoginResult", r, e); }
        @Override public void onPaymentMethodUpdated(ChangePaymentMethodResponse r, ErrorInfo e) { record("onPaymentMethodUpdated", r, e); }
        @Override public void onPasswordChangeSuccess(String msg) { record("onPasswordChangeSuccess", msg); }
        @Override public void onPasswordChangeError(String msg) { record("onPasswordChangeError", msg); }
        @Override public void onCodeSent(String msg) { record("onCodeSent", msg); }
        @Override public void onError(String msg) { record("onError", msg); }
        @Override public void onCodeInvalid(String msg) { record("onCodeInvalid", msg); }
        @Override public void onResetSucceeded(String msg) { record("onResetSucceeded", msg); }
        @Override public void onRegistrationSuccess(String msg) { record("onRegistrationSuccess", msg); }
        @Override public void onRegistrationError(String code) { record("onRegistrationError", code); }
    }
}
