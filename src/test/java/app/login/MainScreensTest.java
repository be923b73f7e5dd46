/*
 * Runs a logged-in user through the main activity's screens: each drawer entry, changes to the
 * password, payment type and EAN code, logout and expired sessions, the station list, a filling,
 * and restores from a receipt status. Backend.logIn hands back an app already on the station
 * screen. Each check compares the shown activity and a substring of the screen dump. Two tests
 * start the app a second time, from a fresh start or from a built status intent, to check what it
 * restores.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.testing.Backend;
import app.util.Preferences;
import start.App;

/** The logged-in app through the start: drawer screens, account changes, logout, and the screens behind the shell. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertOn(App app, String activity, String text) {
        assertEquals(app.screen(), activity, app.activity().getClass().getSimpleName());
        assertTrue(app.screen(), app.screen().contains(text));
    }

    @Test
    public void drawerOpensEachScreen() {
        // The returned app is already past the post-login dialog and shows the main activity.
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024");
        // Each pair is a drawer item id and a text its screen must show. All of them stay inside
        // MainActivity.
        String[][] screens = {{"receipt_history_fragment_item", "activity_toolbar_title: "},
                {"cards_item", "card_mask: Anna Fleet"}, {"contact_fragment_item", "Customer service"},
                {"change_password_item", "old_password_et"}, {"settings_item", "biometrics_login_switch"},
                {"tech_support_item", "Version 1.0"}, {"change_payment_type_item", "other_payment_button"},
                {"ean_code_item", "ean_code_field"}, {"select_station_fragment_item", "filter_search_rl"}};
        for (String[] screen : screens) {
            assertOn(app.click(screen[0]), "MainActivity", screen[1]);
        }
        // News opens its own activity, and back must return to the screen shown before it, the EAN
        // code screen.
        app.click("ean_code_item").click("news_item");
        assertOn(app, "NewsActivity", "");
        assertOn(app.back(), "MainActivity", "ean_code_field");
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndLogsOut() {
        App app = backend.logIn("ben.card@example.com", "Alias2024").click("change_password_item")
                .type("old_password_et", "Guess2024").type("password_et", "Changed2025")
                .type("confirm_password_et", "Changed2025").click("change_password_button");
        // A wrong old password keeps the user on the form with a refusal message.
        assertOn(app, "MainActivity", "Password not changed");

        app.click("alert_positive_button").type("old_password_et", "Alias2024").click("change_password_button");
        // A successful change ends the session, and confirming it leads to the login screen, where
        // only the new password works.
        assertOn(app.click("alert_positive_button"), "LoginActivity", "login_button");
        app.type("username_text_field", "ben.card@example.com").type("password_text_field", "Changed2025").click("login_button");
        assertOn(app.click("alert_negative_button"), "MainActivity", "filter_search_rl");
    }

    @Test
    public void paymentTypeIsChangedAndEanCodeMustBeValid() {
        App app = backend.logIn("ben.card@example.com", "Alias2024").click("change_payment_type_item")
                .click("other_payment_button").click("save_payment_type_button");
        assertOn(app, "MainActivity", "Payment type changed");
        assertOn(app.click("alert_positive_button"), "MainActivity", "filter_search_rl");
        assertEquals("OTHER_PAYMENT", Preferences.getString(context, "payment_type_value"));

        // The two codes differ only in their last digit, which EAN-13 uses as a check digit. The
        // first is refused and the second is stored.
        app.click("ean_code_item").type("ean_code_field", "4006381333932").click("save_ean_code_button");
        assertOn(app, "MainActivity", "Invalid EAN code");
        app.click("alert_positive_button").type("ean_code_field", "4006381333931").click("save_ean_code_button");
        assertOn(app, "MainActivity", "EAN code saved");
        assertEquals("4006381333931", Preferences.getString(context, "ean_code"));
    }

    @Test
    public void logoutAndAnExpiredSessionLeadBackToLogin() {
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024");
        String token = Preferences.getString(context, "access_token");
        assertOn(app.click("logout_item"), "LoginActivity", "login_button");
        // Logout must also close the session on the server, not only clear the token in the app.
        assertFalse(backend.server.isSessionOpen(token));

        app.type("username_text_field", "anna.fleet@example.com").type("password_text_field", "Fleet2024").click("login_button");
        // The server ends every session, so the next request made by the app, the password change,
        // comes back as an expired session.
        backend.server.endSessions();
        app.click("change_password_item").type("old_password_et", "Fleet2024").type("password_et", "Changed2025")
                .type("confirm_password_et", "Changed2025").click("change_password_button");
        assertOn(app, "MainActivity", "Session expired");
        assertOn(app.click("alert_positive_button"), "LoginActivity", "login_button");
    }

    @Test
    public void stationListFilterNewsAndCards() {
        // The search-all switch and apply widen the filter, and the List tab shows the stations as
        // rows.
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024").click("filter_search_rl")
                .click("search_all_switch_cont").click("applyButton").click("List");
        assertOn(app, "MainActivity", "North Fuel Central");
        assertOn(app.click("news_item"), "NewsActivity", "");
    }

    @Test
    public void fillingStartedWithMileageAndPinIsResumedAtTheNextStart() {
        // Station, pump "1", mileage and PIN start a filling. The final dialog is declined,
        // leaving the screen that tells the user to refuel.
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024").click("filter_search_rl")
                .click("search_all_switch_cont").click("applyButton").click("List").click("North Fuel Central")
                .click("1").type("enter_mileage_edit_text", "120500").click("next_to_pin_button")
                .type("enterPinCodeEditText", "1234").click("pin_code_enter_button").click("alert_negative_button");
        assertOn(app, "MainActivity", "Take the nozzle and start refuelling");

        // A fresh start of the app shows the filling again, with the station it was started at.
        assertOn(backend.start(), "MainActivity", "station_name_ref_tv: North Fuel Central");
    }

    /** Restored at the receipt of a filling whose receipt cannot be had (Ben has none): the stations, taking touches. */
    @Test
    public void receiptThatCannotBeFetchedLeavesTheStationsUsable() {
        // The status intent is built from the logged-in activity, with every field but the status
        // null. This account has no receipt to fetch.
        Intent restore = StatusIntentFactory.buildIntent(backend.logIn("ben.card@example.com", "Alias2024").activity(),
                "RECEIPT_RECEIVED", null, null, null, null, null, null);
        // A new App opened with that intent acts as the next start receiving it.
        App app = new App(backend.server.url()).open(restore);   // the next start, as its login hands on
        assertOn(app, "MainActivity", "filter_search_rl");
        // A zero flag means the window takes touches again after the receipt fetch failed.
        assertEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** Restored at the receipt of the last filling: the screen turned keeps one receipt, back leads to the stations, the drawer works. */
    @Test
    public void restoredReceiptIsKeptWhenRecreatedAndLeadsBackToTheStations() {
        Intent restore = StatusIntentFactory.buildIntent(backend.logIn("anna.fleet@example.com", "Fleet2024").activity(),
                "RECEIPT_RECEIVED", null, null, null, null, null, null);
        App app = new App(backend.server.url()).open(restore);
        assertOn(app, "MainActivity", "Total 62.00 EUR");
        // Recreating the activity acts as a screen turn, and exactly one fragment tagged
        // RECEIPT_FRAGMENT must remain afterwards.
        app.activity().recreate();
        app.settle();
        assertEquals(1, ((FragmentActivity) app.activity()).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "RECEIPT_FRAGMENT".equals(fragment.getTag())).count());
        assertOn(Backend.locationNotFound(app.back()), "MainActivity", "filter_search_rl");
        // The drawer still opens its screens after the restored receipt has been left.
        assertOn(app.click("contact_fragment_item"), "MainActivity", "Customer service");
    }
}
