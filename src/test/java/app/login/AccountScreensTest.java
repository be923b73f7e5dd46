/*
 * Runs the account screens through the whole app, which is started by App against the Backend
 * rule. Each test starts the app, taps and types views by their id names, then checks the shown
 * activity, the screen text and the stored preferences. After a successful login a dialog follows.
 * Its positive answer leads to a fingerprint prompt at the next start, and its negative answer
 * does not. Tests that start the app twice depend on the preferences written by the first start.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.testing.Backend;
import app.testing.HostActivity;
import app.util.Preferences;
import start.App;

/** The account jobs through the running app, as the start runs it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Backend and starts
     * the app through it.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * This is the same application the app runs in, so Preferences read here see what the app
     * wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the App from the final click, so a caller can chain its answer to the post-login
     * dialog.
     */
    private static App logIn(App app, String user, String password) {
        return app.type("username_text_field", user).type("password_text_field", password).click("login_button");
    }

    /**
     * The screen dump is the failure message, so a failed check prints what was shown. The
     * activity is matched by simple class name and the text by substring.
     */
    private static void assertOn(App app, String activity, String text) {
        assertEquals(app.screen(), activity, app.activity().getClass().getSimpleName());
        assertTrue(app.screen(), app.screen().contains(text));
    }

    @Test
    public void firstStartGoesToLoginWhichRefusesAWrongPasswordAndLetsTheUserIn() {
        App app = backend.start();
        assertOn(app, "LoginActivity", "login_button");

        logIn(app, "anna.fleet@example.com", "Fleet2025");
        // A wrong password keeps the login screen open with a failure message, and the alert has
        // to be dismissed before the next try.
        assertOn(app, "LoginActivity", "Login failed");
        app.click("alert_positive_button");

        logIn(app, "anna.fleet@example.com", "Fleet2024").click("alert_negative_button");
        assertOn(app, "MainActivity", "filter_search_rl");
        // A stored first name shows that the profile was fetched as part of the login.
        assertEquals("Anna", Preferences.getString(context, "user_first_name"));
    }

    @Test
    public void nextStartLogsInByItself() {
        logIn(backend.start(), "ben.card@example.com", "Alias2024").click("alert_negative_button");
        String token = Preferences.getString(context, "access_token");

        App app = backend.start();
        assertOn(app, "MainActivity", "filter_search_rl");
        // The second start logs in by itself, and the token it stores differs from the one the
        // first login stored.
        assertTrue(!token.equals(Preferences.getString(context, "access_token")));
    }

    @Test
    public void biometricLoginLetsTheKnownFingerInAtTheNextStart() {
        logIn(backend.start(), "anna.fleet@example.com", "Fleet2024").click("alert_positive_button");

        App app = backend.start();
        // With the positive answer given earlier, this start stops on the splash screen until
        // finger(true) supplies a recognised finger.
        assertOn(app, "SplashScreenActivity", "Fuel Stations");
        assertOn(app.finger(true), "MainActivity", "filter_search_rl");
    }

    @Test
    public void guestLogsInWhereOtherPaymentIsChosen() {
        App app = backend.start();
        // The guest button is reached with the payment type preference set to other payment, and
        // it is set before the settings screen is opened.
        Preferences.putString(context, "payment_type_value", "OTHER_PAYMENT");
        app.click("settings_item").click("login_fragment_item").click("guest_user_button").click("alert_positive_button");
        assertOn(app, "MainActivity", "filter_search_rl");
        assertTrue(Preferences.getBoolean(context, "guest_mode_active"));
    }

    @Test
    public void guestLoginAnsweredWhileTheAppIsAwayEndsWhenItIsBack() {
        // canAutoLogin is a static, so an earlier test in the same process may have changed it,
        // and it is reset here.
        LoginFragment.canAutoLogin = true;   // as at a process start
        App app = backend.start();
        Preferences.putString(context, "payment_type_value", "OTHER_PAYMENT");
        app.click("settings_item").click("login_fragment_item").click("guest_user_button");
        // While this test holds the server's lock, the guest login request cannot be answered, so
        // its answer arrives only after HostActivity.away has moved the app off screen.
        synchronized (backend.server) {   // answered once the app is away
            app.view("alert_positive_button").performClick();
            HostActivity.away(app);
        }
        // await polls until the late answer has been stored; back then brings the app to the
        // front, which must show the main screen.
        Backend.await(() -> Preferences.getBoolean(context, "guest_mode_active"));
        assertOn(app.back(), "MainActivity", "filter_search_rl");
    }

    @Test
    public void loginDataLogsInOnTheLoginScreenOnly() {
        // The broadcast carries a valid user name and password for the receiver to log in with.
        Intent data = new Intent("LoginData").putExtra("username", "anna.fleet@example.com").putExtra("password", "Fleet2024");
        App app = backend.start().click("register_user_button");
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        app.settle();
        // On the registration screen the broadcast has no effect: the window keeps no untouchable
        // flag and registration stays shown.
        assertEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertOn(app, "LoginActivity", "activity_toolbar_title: Registration");

        // Back returns to the login screen, where the same broadcast logs in and raises the
        // post-login dialog.
        app.back();
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        app.settle();
        assertOn(app.click("alert_negative_button"), "MainActivity", "filter_search_rl");
    }

    @Test
    public void registrationRefusesAMissingFieldAndCreatesTheAccount() {
        App app = backend.start().click("register_user_button")
                .type("card_number_field", "7002840000999").type("last_name_field", "New")
                .type("email_field", "carl.new@example.com").type("password_text_field", "Welcome2025")
                .type("confirm_password_text_field", "Welcome2025").click("accept_t_and_c")
                .click("send_registration_button");
        // Every field except the first name is filled, and the app refuses the form with a
        // missing-field message.
        assertOn(app, "LoginActivity", "First name missing");

        app.click("alert_positive_button").type("first_name_field", "Carl").click("send_registration_button");
        assertOn(app, "LoginActivity", "Registered");

        logIn(app.click("alert_positive_button"), "carl.new@example.com", "Welcome2025").click("alert_negative_button");
        assertOn(app, "MainActivity", "filter_search_rl");
    }

    @Test
    public void forgottenPasswordIsSetAgainWithTheMailedCode() {
        App app = backend.start().click("forgotten_password_label_id")
                .type("forgot_password_username_field", "ben.card@example.com").click("send_code_button");
        List<String> outbox = backend.server.outbox();
        String mail = outbox.get(outbox.size() - 1);

        // A code of six zeros is refused. The valid code is the last six characters of the newest
        // mail in the server outbox.
        app.type("confirmation_code_field", "000000").click("confirm_code_button");
        assertOn(app, "LoginActivity", "The code is not valid.");

        app.type("confirmation_code_field", mail.substring(mail.length() - 6)).click("confirm_code_button")
                .type("password_et", "Renewed2025").type("confirm_password_et", "Renewed2025")
                .click("change_password_button");
        assertOn(app, "LoginActivity", "Password changed");

        logIn(app.click("alert_positive_button"), "ben.card@example.com", "Renewed2025").click("alert_negative_button");
        assertOn(app, "MainActivity", "filter_search_rl");
    }

    @Test
    public void settingsTurnBiometricLoginOn() {
        App app = backend.start().click("settings_item").click("biometrics_login_switch");
        assertTrue(Preferences.getBoolean(context, "login_biometrics_auth_enabled"));

        app.click("login_fragment_item").click("settings_item");
        assertOn(app, "LoginActivity", "biometrics_login_switch");
        // The switch is still checked after settings is left and opened again, so its state comes
        // from the stored preference.
        assertTrue(((android.widget.Checkable) app.view("biometrics_login_switch")).isChecked());
    }
}
