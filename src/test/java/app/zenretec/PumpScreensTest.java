/*
 * Drives the app through Robolectric against the Backend rule's server to check the pump screen,
 * its authorisation steps and the refuelling screen end to end. Most tests log in through the
 * rule, walk the screens with App's click and type chains, and read the server's call counters and
 * user records to check what the app sent. The helpers pumps, annaFills and paymentPage repeat
 * shared paths, and until lets the polled filling status advance while recording each new
 * refuelling state. Blocks synchronized on backend.server hold back the server's answer until the
 * app is sent away, so that answer arrives while another screen covers the app.
 */
package app.zenretec;

import static app.testing.HostActivity.away;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.favorites.FavoriteStationsViewModel;
import app.mileage.MileageFragment;
import app.model.Station;
import app.pincode.PinCodeFragment;
import app.refuel.RefuellingFragment;
import app.testing.Answers;
import app.testing.Backend;
import app.testing.HostActivity;
import app.transaction.QrPaymentFragment;
import app.util.ApiErrorMessages;
import app.util.Preferences;
import start.App;

/** The pump screen, authorisation (PIN, mileage, card payment page) and the refuelling screen, through the start. */
@RunWith(RobolectricTestRunner.class)
public class PumpScreensTest {
    /**
     * The rule gives each test its server, whose user records and call counters the assertions
     * below read and change.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * Values written to this context through Preferences and Answers are the ones the app's
     * screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** From the stations screen to the pumps of North Fuel Central. */
    private static App pumps(App app) {
        // The filter is switched to search all stations and applied before the list is opened and
        // the station is picked.
        return app.click("filter_search_rl").click("search_all_switch_cont").click("applyButton").click("List")
                .click("North Fuel Central");
    }

    /** Anna reserves pump 1 and authorises it with her mileage and PIN (no fingerprint). */
    private App annaFills() {
        // Mileage 120500 and PIN 1234 are the values the server accepts for Anna's card; the final
        // alert_negative_button declines the fingerprint offer.
        return pumps(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("1").type("enter_mileage_edit_text", "120500")
                .click("next_to_pin_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button")
                .click("alert_negative_button");
    }

    /** The phone's browser on the card payment page: follows the page's redirect to where it ends. */
    private static void paymentPage(App app) throws IOException {
        WebView page = (WebView) app.view("payment_web_view");
        // The shadow gives the URL last loaded into the payment WebView; fetching it directly with
        // redirects turned off lets the test read the Location header of the server's redirect.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Passing that Location to the page's own WebViewClient as a started page plays the
        // browser following the redirect, which is how the app learns how the payment ended.
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        // Settling lets the app act on the reported page before the test goes on.
        app.settle();
    }

    /** Lets the app run (the filling status comes every few seconds) until the screen shows text; the states seen. */
    private static String until(App app, String text) {
        StringBuilder states = new StringBuilder();
        app.until(30, () -> {
            String screen = app.screen();
            // The pattern captures the whole refuelling_state line, including its newline, on each
            // check of the screen.
            Matcher state = Pattern.compile("refuelling_state: (.*)\n").matcher(screen);
            // A state is appended only when it differs from the last one appended, so a state
            // shown across many polls is recorded once: seeing A, A, B, A gives "A\nB\nA\n".
            if (state.find() && !states.toString().endsWith(state.group(0))) states.append(state.group(0));
            return screen.contains(text);
        });
        // The label is removed, so the result is the sequence of state texts, each ending in a
        // newline, which callers compare with startsWith.
        return states.toString().replace("refuelling_state: ", "");
    }

    private static void assertOn(App app, String text) {
        // The activity is checked first, with the screen dump as the message, so a test fails
        // clearly when the app has moved to another activity such as the payment page.
        assertEquals(app.screen(), "MainActivity", app.activity().getClass().getSimpleName());
        assertTrue(app.screen(), app.screen().contains(text));
    }

    /** The running timer threads, on which the screens poll a status. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // Only live threads whose name starts with "Timer-", the name java.util.Timer gives its
        // threads, are kept; callers compare the set before and after a screen is shown.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void cardPayerLowersTheAmountPaysOnThePageAndFollowsTheFillingToItsReceipt() throws IOException {
        // Ben switches his payment type to other payment, which leads to the card payment page,
        // then lowers the pre-authorised amount to 40 EUR on the pump screen.
        App app = pumps(Backend.locationNotFound(backend.logIn("ben.card@example.com", "Alias2024").click("change_payment_type_item")
                .click("other_payment_button").click("save_payment_type_button").click("alert_positive_button")))
                .click("change_pre_auth_btn").click("40 EUR");
        assertOn(app, "Pre-authorised amount: 40 EUR");

        // The first payment is not marked paid, so following the page's redirect returns to the
        // pump screen and the server records exactly one AbortTransaction.
        paymentPage(app.click("1"));
        assertOn(app, "change_pre_auth_btn");
        assertEquals(1, backend.server.calls("controllers/filling/AbortTransaction"));

        // On the second try the token the payment activity received in its intent is marked paid
        // before the page is followed, so the filling goes ahead.
        backend.server.setPaid(app.click("1").activity().getIntent().getStringExtra("saferpay_token"));
        paymentPage(app);
        String states = until(app, "text_receipt");
        // The states must come in this order from the start, and the receipt's 39.99 EUR stays
        // under the 40 EUR pre-authorised.
        assertTrue(states, states.startsWith("Take the nozzle and start refuelling\nRefuelling…\n"
                + "Refuelling finished. Waiting for the receipt…\n"));
        assertOn(app, "Pump 1  Diesel\n25.15 l x 1.59 EUR\nTotal 39.99 EUR");
    }

    @Test
    public void starMarksTheFavouriteAndAWrongPinOrALowerMileageIsRefusedThenThePumpIsReservedAgain() {
        App app = pumps(backend.logIn("anna.fleet@example.com", "Fleet2024"));
        // Each click toggles the star: the first shows the filled star and adds st-1 to Anna's
        // favourites on the server, the second shows the empty star and removes it.
        for (int star : new int[]{R.drawable.ic_star_filled, R.drawable.ic_star_empty}) {
            ImageButton button = (ImageButton) app.click("add_to_favorites_button").view("add_to_favorites_button");
            assertEquals(star, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(star == R.drawable.ic_star_filled, backend.server.user("anna.fleet@example.com")
                    .getAsJsonArray("favorites").toString().contains("st-1"));
        }

        // The wrong PIN 4321 is refused with code 117; with the right PIN, mileage 119999, below
        // the 120500 used elsewhere, is refused with code 193 and the flow ends on the stations
        // screen.
        app.click("1").type("enter_mileage_edit_text", "119999").click("next_to_pin_button")
                .type("enterPinCodeEditText", "4321").click("pin_code_enter_button");
        assertOn(app, "Incorrect PIN. [117]");
        app.click("alert_positive_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button");
        assertOn(app, "Validation failed. [193]");
        assertOn(app.click("alert_positive_button"), "activity_toolbar_title: Stations");

        Backend.locationNotFound(app).click("List").click("North Fuel Central").click("1").type("enter_mileage_edit_text", "120500").click("next_to_pin_button")
                .type("enterPinCodeEditText", "1234").click("pin_code_enter_button").click("alert_negative_button");
        // Reaching this state shows the earlier refusals left pump 1 free to be reserved again.
        until(app, "Take the nozzle and start refuelling");
    }

    @Test
    public void pinIsGivenByFingerOnceTheFingerprintPinWasAccepted() {
        // Here alert_positive_button accepts the fingerprint offer for the PIN; back and its
        // confirmation then abort the filling.
        App app = pumps(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("1").type("enter_mileage_edit_text", "120500")
                .click("next_to_pin_button").type("enterPinCodeEditText", "1234").click("pin_code_enter_button")
                .click("alert_positive_button").click("back_button").click("alert_positive_button");
        until(app, "Transaction aborted");

        // On the next authorisation the PIN screen is passed with finger(true) instead of typing
        // the PIN.
        Backend.locationNotFound(app.click("alert_positive_button")).click("List").click("North Fuel Central").click("1")
                .type("enter_mileage_edit_text", "120500").click("next_to_pin_button").finger(true);
        until(app, "Take the nozzle and start refuelling");
    }

    @Test
    public void startedFillingIsCancelled() {
        App app = annaFills().click("back_button").click("alert_positive_button");
        until(app, "Transaction aborted");
        assertOn(app.click("alert_positive_button"), "activity_toolbar_title: Stations");
        // Back with its confirmation must send exactly one AbortTransaction to the server.
        assertEquals(1, backend.server.calls("controllers/filling/AbortTransaction"));
    }

    @Test
    public void receiptTheBackendCannotGiveLeavesTheChoiceOfStationsOrReceipts() {
        App app = annaFills();
        until(app, "Refuelling finished");
        // The receipts are removed under the server's lock after the filling finished, so the
        // receipt request fails and the screen says the receipt could not be loaded.
        synchronized (backend.server) {
            backend.server.user("anna.fleet@example.com").remove("receipts");
        }
        until(app, "The receipt could not be loaded");
        assertOn(Backend.locationNotFound(app.click("alert_positive_button")), "activity_toolbar_title: Stations");
        // Once the user has chosen the stations, the message must not come back.
        assertFalse(app.screen(), app.screen().contains("The receipt could not be loaded"));
    }

    /** The pump screen follows the default card it loads, whatever was stored before, and the station the stations screen shares. */
    @Test
    public void pumpScreenFollowsTheDefaultCardItLoadsAndTheSharedStation() {
        // Mileage is made optional, so clicking pump 1 leads straight to the PIN screen.
        backend.server.user("anna.fleet@example.com").getAsJsonArray("fleetCards").get(0).getAsJsonObject().addProperty("mileageRequired", false);
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024").click("filter_search_rl").click("search_all_switch_cont")
                .click("applyButton").click("List");
        // The flag is written after login, so the pump screen must ignore it and follow the loaded
        // card, which requires a PIN.
        Preferences.putBoolean(context, "ignore_pin_flag", true);   // stored for a card without PIN
        app.click("North Fuel Central");

        // The view model is scoped to the activity, so the test reads and sets the same station
        // that the stations screen and the pump screen share.
        FavoriteStationsViewModel shared = new ViewModelProvider((FragmentActivity) app.activity()).get(FavoriteStationsViewModel.class);
        Station station = shared.getFavoriteStations().getValue();
        shared.setStation(null);   // the stations screen shows none
        app.settle();
        // With no station the pump grid has zero items; setting the station back restores the
        // pumps, so pump 1 can be clicked.
        assertEquals(0, ((RecyclerView) app.view("pumps_grid_rv")).getAdapter().getItemCount());
        shared.setStation(station);
        assertOn(app.click("1"), "enterPinCodeEditText");
    }

    /** A card that asks the mileage but no PIN: authorised while the app is away, the filling is followed once it is back. */
    @Test
    public void mileageAuthorisedWhileTheAppIsAwayGoesOnToTheFilling() {
        // The PIN is made optional, so the mileage screen itself authorises the card.
        backend.server.user("anna.fleet@example.com").getAsJsonArray("fleetCards").get(0).getAsJsonObject().addProperty("pinRequired", false);
        App app = pumps(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("1").type("enter_mileage_edit_text", "120500");
        // Holding the server's lock keeps the authorisation answer back until away() has covered
        // the app with another screen; leaving the block releases it.
        synchronized (backend.server) {   // answered once the app is away
            app.view("next_to_pin_button").performClick();
            away(app);
        }
        // The single AuthorizeCard call is awaited while the app is away, then back must bring the
        // refuelling screen's first state.
        app.until(30, () -> backend.server.calls("controllers/filling/AuthorizeCard") == 1);
        until(app.back(), "Take the nozzle and start refuelling");
    }

    /** Each screen that polls a status stops when it ends: PIN, mileage and QR screens waiting for an indoor receipt, the refuelling screen. */
    @Test
    public void statusPollingEndsWithItsScreen() throws InterruptedException {
        // The screens are shown directly in HostActivity, so the login and payment type are
        // written by hand instead of through the app's screens.
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        Preferences.putString(context, "payment_type_value", "OTHER_PAYMENT");   // the QR screen polls at once
        // The station is built from the server's JSON record for st-1.
        Station station = new Gson().fromJson(backend.server.station("id", "st-1"), Station.class);
        Bundle indoor = new Bundle();
        indoor.putSerializable("selected_station", station);
        indoor.putString("environment_in_use", "indoor");
        // The indoor bundle for the PIN, mileage and QR screens marks a receipt as awaited under a
        // match code; the refuelling screen gets the outdoor bundle with a pump and a transaction
        // guid.
        indoor.putString("transaction_match_code", "00000000");
        indoor.putBoolean("waiting_for_receipt", true);
        Bundle outdoor = new Bundle();
        outdoor.putSerializable("selected_station", station);
        outdoor.putSerializable("selected_pump", station.getPumps().get(0));
        outdoor.putString("transactionGuid", "none");

        for (Fragment screen : new Fragment[]{new PinCodeFragment(), new MileageFragment(), new QrPaymentFragment(), new RefuellingFragment()}) {
            screen.setArguments(screen instanceof RefuellingFragment ? outdoor : indoor);
            // Timer threads are taken before and after the screen is shown, and exactly one new
            // one, the screen's poller, must appear.
            Set<Thread> polling = timers();
            // Each screen gets its own host activity, so destroying it ends only that screen.
            ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
            host.get().show(screen);
            Set<Thread> started = timers();
            started.removeAll(polling);
            assertEquals(screen + " polls", 1, started.size());

            host.pause().stop().destroy();
            Thread poller = started.iterator().next();
            // After pause, stop and destroy the poller is given up to 5000 ms to end; a thread
            // still alive means the screen kept polling.
            poller.join(5000);
            assertFalse(screen + " polls on", poller.isAlive());
        }
    }

    @Test
    public void errorCodesBecomeMessagesWithTheCode() {
        // An unknown code gives the generic message with the code in brackets, while -999 gives a
        // fixed server error text without a code.
        assertEquals("Unknown error [4711]", ApiErrorMessages.getErrorMessage(4711, context));
        assertEquals("Server error: The server sent an answer that could not be read.", ApiErrorMessages.getErrorMessage(-999, context));
    }
}
