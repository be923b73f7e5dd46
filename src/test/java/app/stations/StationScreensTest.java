/*
 * Drives the whole app through start.App against a local backend, reading each screen as text and
 * acting by view id or visible text. logIn() declines the fingerprint offer and accepts the
 * location-failed alert, which leads to the full station list. The tests then cover list search
 * and pull to refresh, a PIN-protected station, e-wallet matching, the choice of a default fleet
 * card, the map filter and price sheet, and news paging. Server data is changed between steps to
 * steer the answers, and call counts per endpoint show how many requests were made.
 */
package app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.ChargingPoint;
import app.model.Station;
import app.stationmap.StationMapFragment;
import app.testing.Backend;
import start.App;

/** The station screens through the start, on a phone without Play services: list, search, selection, map sheet, news. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    /**
     * The endpoint that the station list loads from; its call count measures reloads.
     */
    private static final String STATIONS = "controllers/station/GetMixedStationsMobileImproved";

    @Rule
    public final Backend backend = new Backend();

    /** Logs in with location allowed earlier: without Play services the app's own "location failed" path leads to all stations. */
    private App logIn() {
        // The negative button after login declines the fingerprint login offer.
        App app = backend.start().type("username_text_field", "anna.fleet@example.com")
                .type("password_text_field", "Fleet2024").click("login_button").click("alert_negative_button");
        // The current screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(app.screen(), app.screen().contains("Your location could not be found"));
        return app.click("alert_positive_button");
    }

    private static void assertShows(App app, String text, boolean shown) {
        assertEquals(app.screen(), shown, app.screen().contains(text));
    }

    @Test
    public void listWithoutLocationIsSearchedAndReloaded() {
        App app = logIn().click("List");
        assertShows(app, "North Fuel Central", true);

        // "Ring" matches one station name and hides the others.
        app.type("search_src_text", "Ring");
        assertShows(app, "North Fuel Ring Road", true);
        assertShows(app, "North Fuel Central", false);
        app.type("search_src_text", "Nowhere");
        // The no-match message quotes the search text in lower case.
        assertShows(app, "No station matches \"nowhere\".", true);
        // the map's sheet keeps the stations loaded, whatever the list's search, and hands a tap on
        app.click("Map").click("North Fuel Ring Road");
        assertShows(app, "Enter the station PIN", true);
        // Clearing the search brings the full list back before the reload.
        app.back().click("List").type("search_src_text", "");

        // The count is read before the drag, so exactly one extra station load is expected.
        int loads = backend.server.calls(STATIONS);
        // Dragging the container halfway down pulls to refresh, and the alert that follows is
        // accepted.
        app.drag("stations_container_str", 0.5f).click("alert_positive_button");
        assertEquals(loads + 1, backend.server.calls(STATIONS));
        assertShows(app, "North Wash", true);
        // Once the reload has finished, the refresh indicator must be stopped.
        assertFalse(((SwipeRefreshLayout) app.view("stations_container_str")).isRefreshing());
    }

    @Test
    public void stationWithPinOpensOnlyWithItsPin() {
        App app = logIn().click("List");
        // a station that has left the network meanwhile leaves the list as it was
        backend.server.data.getAsJsonArray("stations").remove(backend.server.station("name", "North Wash"));
        app.click("North Wash");
        // Tapping the removed station must not leave the window marked FLAG_NOT_TOUCHABLE, which
        // would block the screen.
        assertEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A wrong PIN gives an error alert. The right PIN, 4321, opens the QR code fragment.
        app.click("North Fuel Ring Road").type("station_pin_code_editText", "1111").click("alert_positive_button");
        assertShows(app, "Incorrect PIN.", true);
        app.click("alert_positive_button").click("North Fuel Ring Road")
                .type("station_pin_code_editText", "4321").click("alert_positive_button");
        assertTrue(((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentByTag("QRCODE_FRAGMENT").isVisible());
    }

    @Test
    public void onlyAnEWalletStationIsMatchedToItsPaymentPoint() {
        // The user is marked as an e-wallet user and the station is given an e-wallet provider.
        backend.server.user("anna.fleet@example.com").addProperty("carEWalletUser", true);
        backend.server.station("name", "North Fuel Central").addProperty("ewallet", "pace");
        App app = logIn().click("List").click("North Fuel Central");
        assertShows(app, "The filling is paid from your e-wallet.", true);
        // The wash station opens its box choice without going through the payment point check.
        app.back().click("alert_positive_button").click("North Wash");
        assertShows(app, "Choose your wash box", true);
        // Only one matching check is made: for the e-wallet station, and none for the wash.
        assertEquals(1, backend.server.calls("controllers/station/CheckMatchingPPOIOptimized"));
    }

    @Test
    public void fleetCardDefaultIsSetAfterTheListLoads() {
        // with several cards and none the default, the user is asked to choose one
        JsonArray cards = backend.server.user("anna.fleet@example.com").getAsJsonArray("fleetCards");
        // The first card is made non-default and a copy with another id and holder name is added,
        // giving two cards with no default.
        JsonObject card = cards.get(0).getAsJsonObject();
        card.addProperty("isDefault", false);
        JsonObject second = card.deepCopy();
        second.addProperty("cardId", "fc-2");
        second.addProperty("holderName", "Anna Fleet Truck");
        cards.add(second);
        App app = logIn();
        assertShows(app, "Please choose the card you want to pay with", true);
        assertShows(app, "card_mask: Anna Fleet Truck", true);

        // a single card is made the default
        cards.remove(second);
        // With the second card removed on the server, the next list load finds a single card.
        app.click("alert_positive_button").back().click("alert_positive_button");
        // card is the live JSON held by the server, so the wait ends when the app has set it as
        // default there.
        Backend.await(() -> card.get("isDefault").getAsBoolean());
    }

    @Test
    public void filterFromTheMapNarrowsSheetAndListAndShowsPrices() {
        App app = logIn();
        assertShows(app, "North Fuel Ring Road", true);
        // Before the filter, several stations are shown and the sheet offers no navigate button.
        assertShows(app, "navigate_button", false);

        // the only station that sells the fuel: the sheet shows it with its prices and the way there
        app.click("filter_search_rl").choose("fuel_type_spinner", "Diesel").click("applyButton");
        assertShows(app, "North Fuel Ring Road", false);
        assertShows(app, "navigate_button: Navigate", true);
        // Screen text lists views as "id: text" lines; the sheet shows Diesel at 1.59.
        assertShows(app, "product_name_tv: Diesel\nproduct_price_tv: 1.59", true);
        // The first press on down_arrow expands the sheet to every price, and the second press
        // collapses it again.
        app.click("down_arrow");
        assertShows(app, "Diesel\nproduct_price_tv: 1.59\nproduct_currency_tv: EUR/l\nproduct_name_tv: Super 95", true);
        app.click("down_arrow");
        assertShows(app, "Super 95", false);
        // The list is narrowed by the same filter as the map.
        app.click("List");
        assertShows(app, "North Fuel Central", true);
        assertShows(app, "North Fuel Ring Road", false);

        // a roaming station's marker tapped (not on a phone without Play services): its charging prices stay when its details come after them
        StationMapFragment map = StationMapFragment.getInstance();
        Gson gson = new Gson();
        // Charging points arrive before the station details, and the charging price panel must
        // stay visible after the details come.
        map.onChargingPointsLoaded(new ArrayList<>(List.of(gson.fromJson("{number:1,fuelPrices:[{name:'AC',productCode:'AC',price:'0.49'}]}", ChargingPoint.class))));
        map.showStationDetails(new ArrayList<>(List.of(gson.fromJson("{name:'North Charge Park',stationType:'ChargingStation'}", Station.class))));
        assertEquals(View.VISIBLE, map.requireView().findViewById(R.id.charging_unit_price_cl).getVisibility());
    }

    @Test
    public void newsArePagedAndOpenInDetail() {
        // Adds nine news items, News 4 to News 12, after those the server already has.
        for (int i = 4; i <= 12; i++) {
            JsonObject news = new JsonObject();
            news.addProperty("header", "News " + i);
            news.addProperty("html", "<p>Text " + i + "</p>");
            backend.server.data.getAsJsonArray("news").add(news);
        }
        App app = logIn().click("news_item");
        assertShows(app, "New charging park in Northport", true);
        // Two drags of the news list load further pages until the last item appears.
        app.drag("newsList", -0.8f).drag("newsList", -0.8f);
        assertShows(app, "News 12", true);

        app.click("News 12");
        assertEquals("News 12", app.activity().getTitle().toString());
        // The Robolectric shadow returns the data last passed to loadDataWithBaseURL, which must
        // be the item's HTML unchanged.
        assertEquals("<p>Text 12</p>", shadowOf((WebView) app.view("webView")).getLastLoadDataWithBaseURL().data);
    }
}
