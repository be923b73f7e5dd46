package app.zenretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.testing.Backend;
import app.util.ApiErrorMessages;
import start.App;

/** The pump screen, authorisation (PIN, mileage, card payment page) and the refuelling screen, through the start. */
@RunWith(RobolectricTestRunner.class)
public class PumpScreensTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /** From the stations screen to the pumps of North Fuel Central. */
    private static App pumps(App app) {
        return app.click("filter_search_rl").click("search_all_switch_cont").click("applyButton").click("List")
                .click("North Fuel Central");
    }

    /** Anna reserves pump 1 and authorises it with her mileage and PIN (no fingerprint). */
    private App annaFills() {
        return pumps(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("1").type("enter_mileage_edit_text", "120500")
                .click("next_to_pin_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button")
                .click("alert_negative_button");
    }

    /** The phone's browser on the card payment page: follows the page's redirect to where it ends. */
    private static void paymentPage(App app) throws IOException {
        WebView page = (WebView) app.view("payment_web_view");
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        app.settle();
    }

    /** Lets the app run (the filling status comes every few seconds) until the screen shows text; the states seen. */
    private static String until(App app, String text) {
        StringBuilder states = new StringBuilder();
        app.until(30, () -> {
            String screen = app.screen();
            Matcher state = Pattern.compile("refuelling_state: (.*)\n").matcher(screen);
            if (state.find() && !states.toString().endsWith(state.group(0))) states.append(state.group(0));
            return screen.contains(text);
        });
        return states.toString().replace("refuelling_state: ", "");
    }

    private static void assertOn(App app, String text) {
        assertEquals(app.screen(), "MainActivity", app.activity().getClass().getSimpleName());
        assertTrue(app.screen(), app.screen().contains(text));
    }

    @Test
    public void cardPayerLowersTheAmountPaysOnThePageAndFollowsTheFillingToItsReceipt() throws IOException {
        App app = pumps(Backend.locationNotFound(backend.logIn("ben.card@example.com", "Alias2024").click("change_payment_type_item")
                .click("other_payment_button").click("save_payment_type_button").click("alert_positive_button")))
                .click("change_pre_auth_btn").click("40 EUR");
        assertOn(app, "Pre-authorised amount: 40 EUR");

        paymentPage(app.click("1"));
        assertOn(app, "change_pre_auth_btn");
        assertEquals(1, backend.server.calls("controllers/filling/AbortTransaction"));

        backend.server.setPaid(app.click("1").activity().getIntent().getStringExtra("saferpay_token"));
        paymentPage(app);
        String states = until(app, "text_receipt");
        assertTrue(states, states.startsWith("Take the nozzle and start refuelling\nRefuelling…\n"
                + "Refuelling finished. Waiting for the receipt…\n"));
        assertOn(app, "Pump 1  Diesel\n25.15 l x 1.59 EUR\nTotal 39.99 EUR");
    }

    @Test
    public void starMarksTheFavouriteAndAWrongPinOrALowerMileageIsRefusedThenThePumpIsReservedAgain() {
        App app = pumps(backend.logIn("anna.fleet@example.com", "Fleet2024"));
        for (int star : new int[]{R.drawable.ic_star_filled, R.drawable.ic_star_empty}) {
            ImageButton button = (ImageButton) app.click("add_to_favorites_button").view("add_to_favorites_button");
            assertEquals(star, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(star == R.drawable.ic_star_filled, backend.server.user("anna.fleet@example.com")
                    .getAsJsonArray("favorites").toString().contains("st-1"));
        }

        app.click("1").type("enter_mileage_edit_text", "119999").click("next_to_pin_button")
                .type("enterPinCodeEditText", "4321").click("pin_code_enter_button");
        assertOn(app, "Incorrect PIN. [117]");
        app.click("alert_positive_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button");
        assertOn(app, "Validation failed. [193]");
        assertOn(app.click("alert_positive_button"), "activity_toolbar_title: Stations");

        Backend.locationNotFound(app).click("List").click("North Fuel Central").click("1").type("enter_mileage_edit_text", "120500").click("next_to_pin_button")
                .type("enterPinCodeEditText", "1234").click("pin_code_enter_button").click("alert_negative_button");
        until(app, "Take the nozzle and start refuelling");
    }

    @Test
    public void pinIsGivenByFingerOnceTheFingerprintPinWasAccepted() {
        App app = pumps(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("1").type("enter_mileage_edit_text", "120500")
                .click("next_to_pin_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button")
                .click("alert_positive_button").click("back_button").click("alert_positive_button");
        until(app, "Transaction aborted");

        Backend.locationNotFound(app.click("alert_positive_button")).click("List").click("North Fuel Central").click("1")
                .type("enter_mileage_edit_text", "120500").click("next_to_pin_button").finger(true);
        until(app, "Take the nozzle and start refuelling");
    }

    @Test
    public void startedFillingIsCancelled() {
        App app = annaFills().click("back_button").click("alert_positive_button");
        until(app, "Transaction aborted");
        assertOn(app.click("alert_positive_button"), "activity_toolbar_title: Stations");
        assertEquals(1, backend.server.calls("controllers/filling/AbortTransaction"));
    }

    @Test
    public void receiptTheBackendCannotGiveLeavesTheChoiceOfStationsOrReceipts() {
        App app = annaFills();
        until(app, "Refuelling finished");
        synchronized (backend.server) {
            backend.server.user("anna.fleet@example.com").remove("receipts");
        }
        until(app, "The receipt could not be loaded");
        assertOn(Backend.locationNotFound(app.click("alert_positive_button")), "activity_toolbar_title: Stations");
        assertFalse(app.screen(), app.screen().contains("The receipt could not be loaded"));
    }

    @Test
    public void errorCodesBecomeMessagesWithTheCode() {
        assertEquals("Unknown error [4711]", ApiErrorMessages.getErrorMessage(4711, context));
        assertEquals("Server error: The server sent an answer that could not be read.", ApiErrorMessages.getErrorMessage(-999, context));
    }
}
