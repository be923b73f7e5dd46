package app.transaction;

import static app.testing.HostActivity.away;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.testing.Backend;
import app.util.Preferences;
import start.App;

/** Wash products, the LNG vehicle picker, charging points and the indoor (QR) payment through the app. */
@RunWith(RobolectricTestRunner.class)
public class IndoorAndProductScreensTest {
    @Rule
    public final Backend backend = new Backend();

    /** The list of all stations. */
    private static App stations(App app) {
        return app.click("filter_search_rl").click("search_all_switch_cont").click("applyButton").click("List");
    }

    /** Enters the fleet card's mileage and PIN (1234) and declines the fingerprint offer. */
    private static App mileageAndPin(App app) {
        return app.type("enter_mileage_edit_text", "120500").click("next_to_pin_button")
                .type("enterPinCodeEditText", "1234").click("pin_code_enter_button").click("alert_negative_button");
    }

    private static void assertOn(App app, String text) {
        assertTrue(app.screen(), app.screen().contains(text));
    }

    /** The indoor payment after a wash in the same session is one with no pump, whatever the wash stored. */
    @Test
    public void washProductIsChosenInThePickerAndWashedThenAPurchaseIsPaidIndoors() throws Exception {
        App app = stations(backend.logIn("anna.fleet@example.com", "Fleet2024")).click("North Wash").click("Choose a wash programme");
        assertOn(app, "product_price: 8.00 EUR");
        mileageAndPin(app.click("Premium wash"));
        assertOn(app, "The wash is starting");
        app.until(30, "Pump 1  Premium wash\n1.00 wash x 14.00 EUR");

        app = indoorReservation(Backend.locationNotFound(app.click("select_station_fragment_item")).click("List"));
        assertTrue(scan(shownMatchCode(app), "23.40"));
        app.until(30, "enter_mileage_edit_text").type("enter_mileage_edit_text", "120600").click("next_to_pin_button")
                .type("enterPinCodeEditText", "1234").click("pin_code_enter_button");   // the fingerprint question was answered
        app.until(30, "Shop purchase\nTotal 23.40 EUR");
    }

    /** The picker's own card payment: it must go on to the wash once the payment page reports the payment. */
    @Test
    public void washPaidOnTheCardPaymentPageStartsOncePaid() throws IOException {
        App app = stations(Backend.locationNotFound(backend.logIn("ben.card@example.com", "Alias2024").click("change_payment_type_item")
                .click("other_payment_button").click("save_payment_type_button").click("alert_positive_button"))).click("North Wash").click("Choose a wash programme").click("Basic wash");
        assertEquals("SaferPayActivity", app.activity().getClass().getSimpleName());
        WebView page = (WebView) app.view("payment_web_view");
        String url = shadowOf(page).getLastLoadedUrl();
        backend.server.setPaid(url.substring(url.lastIndexOf('/') + 1));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        app.settle();
        app.until(30, "The wash is starting");
    }

    @Test
    public void lngVehicleIsChosenAfterTheInstructionVideos() {
        App app = stations(backend.logIn("anna.fleet@example.com", "Fleet2024"));
        RecyclerView list = (RecyclerView) app.view("opts_list_rv");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);   // the user scrolls down
        app.settle();
        app.click("North LNG Truck Stop").click("1");
        assertOn(app, "Do you know how to fill LNG safely?");
        watch(app.click("alert_negative_button"), "How to fill LNG", "lng-small-tank.mp4");

        watch(app.click("vehicle_icon"), "Check the tank pressure", "lng-large-tank.mp4");
        watch(app.click("alert_positive_image_button"), "Tank pressure higher", "lng-large-tank.mp4");
        assertOn(mileageAndPin(app), "Take the nozzle and start refuelling");
    }

    /** The instruction screen plays the video of the vehicle product under this title, to its end. */
    private static void watch(App app, String title, String video) {
        assertEquals(app.screen(), "InstructionsActivity", app.activity().getClass().getSimpleName());
        assertOn(app, title);
        ShadowVideoView player = shadowOf((VideoView) app.view("instructions_video"));
        assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith(video));
        player.getOnCompletionListener().onCompletion(null);
        app.settle();
    }

    @Test
    public void chargingIsStartedAndStoppedFromTheChargingScreen() {
        App app = backend.logIn("anna.fleet@example.com", "Fleet2024");
        // charging stations are searched around the phone's location, which Play services would give
        Preferences.putString(RuntimeEnvironment.getApplication(), "user_latitude", "52.23");
        Preferences.putString(RuntimeEnvironment.getApplication(), "user_longitude", "21.01");
        app.click("filter_search_rl").click("radius_search_switch_cont").click("chargingSwitch").click("applyButton")
                .click("List").click("North Charge Park");
        assertOn(app, "charging_pump_status: Occupied");

        app.click("2").click("alert_positive_button");
        assertOn(app, "The charging point is not available.");
        app.click("alert_positive_button").click("1").click("alert_positive_button");
        assertOn(app, "refuelling_info: Your car is charging.");
        assertOn(app.click("charging_stop_button"), "Charging has been stopped.");
        assertOn(app.click("alert_positive_button"), "activity_toolbar_title: Stations");
    }

    /** A card that needs neither PIN nor mileage pays by itself; a cancelled payment is no longer scanned. */
    @Test
    public void indoorPaymentWithoutPinIsAuthorisedByItselfAndCanBeCancelled() throws Exception {
        App app = indoorReservationWithoutPinOrMileage();
        String cancelled = shownMatchCode(app);
        app.back().click("alert_positive_button");
        assertOn(app, "activity_toolbar_title: Stations");
        assertFalse(scan(cancelled, "23.40"));

        app = indoorReservation(stations(Backend.locationNotFound(app)));
        assertTrue(scan(shownMatchCode(app), "9.99"));
        app.until(30, "Shop purchase\nTotal 9.99 EUR");
    }

    /**
     * A card that asks the mileage but no PIN: the mileage screen authorises the indoor payment, which has no pump;
     * the receipt comes while the app is away. The app is still away.
     */
    private App mileageAuthorisedWhileAway() throws Exception {
        backend.server.user("anna.fleet@example.com").getAsJsonArray("fleetCards").get(0).getAsJsonObject().addProperty("pinRequired", false);
        App app = indoorReservation(stations(backend.logIn("anna.fleet@example.com", "Fleet2024")));
        assertTrue(scan(shownMatchCode(app), "23.40"));
        app.until(30, "enter_mileage_edit_text").type("enter_mileage_edit_text", "120500");
        int polls;
        synchronized (backend.server) {   // answered once the app is away
            app.view("next_to_pin_button").performClick();
            away(app);
            polls = backend.server.calls(STATUS);
        }
        app.until(30, () -> backend.server.calls(STATUS) >= polls + 2);   // waiting for the receipt, the receipt
        return app;
    }

    /** The receipt that came while the app was away is shown once it is back. */
    @Test
    public void indoorPaymentWithMileageButNoPinIsAuthorisedFromTheMileageScreen() throws Exception {
        mileageAuthorisedWhileAway().back().until(30, "Shop purchase\nTotal 23.40 EUR");
    }

    /** A receipt the mileage screen cannot load: the message says so and goes with the user's choice. */
    @Test
    public void receiptTheMileageScreenCannotLoadLeavesTheChoiceOfStationsOrReceipts() throws Exception {
        App app = mileageAuthorisedWhileAway();
        synchronized (backend.server) {
            backend.server.user("anna.fleet@example.com").remove("receipts");
        }
        assertOn(app.back(), "The receipt could not be loaded");
        assertOn(Backend.locationNotFound(app.click("alert_positive_button")), "activity_toolbar_title: Stations");
    }

    /**
     * A card that needs neither PIN nor mileage: the payment the till asks for while the app is away is authorised
     * once it is back; a receipt that comes while it is away again is fetched once it is back, and the message that it
     * cannot be loaded goes with the user's choice.
     */
    @Test
    public void indoorPaymentWithoutPinGoesOnWhenTheAppIsBack() throws Exception {
        App app = indoorReservationWithoutPinOrMileage();
        String matchCode = shownMatchCode(app);
        int polled = backend.server.calls(STATUS);
        Backend.await(() -> backend.server.calls(STATUS) > polled);   // the next poll is some seconds away
        away(app);
        assertTrue(scan(matchCode, "9.99"));
        int asked = backend.server.calls(STATUS);
        app.until(30, () -> backend.server.calls(STATUS) > asked);
        synchronized (backend.server) {   // asked again once the app is back
            app.back();
        }
        Backend.await(() -> backend.server.calls("controllers/filling/AuthorizeIndoor") == 1);

        int authorised;
        synchronized (backend.server) {   // the receipt comes once the app is away
            away(app);
            authorised = backend.server.calls(STATUS);
        }
        app.until(30, () -> backend.server.calls(STATUS) >= authorised + 2);   // waiting for the receipt, the receipt
        synchronized (backend.server) {
            backend.server.user("anna.fleet@example.com").remove("receipts");
        }
        assertOn(app.back(), "The receipt could not be loaded");
        assertOn(Backend.locationNotFound(app.click("alert_positive_button")), "activity_toolbar_title: Stations");
        assertFalse(app.screen(), app.screen().contains("The receipt could not be loaded"));
    }

    private static final String STATUS = "controllers/filling/IndoorStatus";

    /** From the list, opens North Fuel Ring Road (station PIN 4321) and confirms the default card on the QR screen. */
    private static App indoorReservation(App app) {
        app.click("North Fuel Ring Road").type("station_pin_code_editText", "4321").click("alert_positive_button");
        return app.click("alert_first_button");
    }

    /** Anna's card made one that needs neither PIN nor mileage; her indoor reservation, on the QR screen. */
    private App indoorReservationWithoutPinOrMileage() {
        JsonObject card = backend.server.user("anna.fleet@example.com").getAsJsonArray("fleetCards").get(0).getAsJsonObject();
        card.addProperty("pinRequired", false);
        card.addProperty("mileageRequired", false);
        return indoorReservation(stations(backend.logIn("anna.fleet@example.com", "Fleet2024")));
    }

    /** The match code the QR image on the screen holds, as the till reads it. */
    private static String shownMatchCode(App app) throws Exception {
        Bitmap image = ((BitmapDrawable) ((ImageView) app.view("qr_code_iv")).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** The till scans the match code of a purchase (see the README); whether the payment now waits for the app. */
    private boolean scan(String matchCode, String amount) throws IOException {
        HttpURLConnection till = (HttpURLConnection) new URL(backend.server.url() + "/api/till/ScanMatchCode").openConnection();
        till.setDoOutput(true);
        till.getOutputStream().write(("TransactionMatchCode=" + matchCode + "&Amount=" + amount).getBytes(StandardCharsets.UTF_8));
        return new String(till.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Success\":true");
    }
}
