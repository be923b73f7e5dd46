/*
 * Covers station lookup by product and by distance, station details with favourite state, the
 * station PIN check, the product list of the filter, starting and stopping charging, and paged
 * news. Each test starts logged in, with a StationService whose selection listener and filter
 * listener are both the shared Answers. Every callback is therefore read back in order from
 * answers.next(), with its name first and its arguments after.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.ChargingPoint;
import app.model.Station;
import app.remote.NewsRepository;
import app.station.select.ChargingView;
import app.station.select.FilterListener;
import app.station.select.ProductsCallback;
import app.station.select.StationSelectionListener;
import app.testing.Answers;
import app.testing.Backend;
import app.util.Preferences;

/** The station jobs through the app's API classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationApiTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Answers answers = new Answers();
    private StationService stations;

    @Before
    public void logIn() {
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        stations = new StationService(answers.as(StationSelectionListener.class), answers.as(FilterListener.class), context);
    }

    @Test
    public void stationsAreFoundByProductAndByDistance() {
        // The E95 search limited to the list holding m-north answers st-1 and st-2 in that order.
        stations.fetchStationsByProduct("", "", "E95", new ArrayList<>(List.of("m-north")), "product", 0, false);
        assertEquals("[st-1, st-2]", ids(answers.next()[1]));

        // 5 km around North Fuel Central: Ring Road (5.3 km) and the truck stop (17 km) are too far
        stations.fetchStationsByProduct("52.23", "21.01", "no_selection", new ArrayList<>(), "all", 5, false);
        Object[] answer = answers.next();
        assertEquals("[st-1, st-4, st-5]", ids(answer[1]));
        // The third slot repeats the filter type that was passed in, here all.
        assertEquals("all", answer[2]);

        // Nothing within 100 m: one placeholder station whose id is the text "null"
        stations.fetchNearbyStations(52.0, 21.5, 100, false);
        @SuppressWarnings("unchecked")
        List<Station> nearby = (List<Station>) answers.next()[1];
        assertEquals(1, nearby.size());
        assertEquals("null", nearby.get(0).getId());
    }

    @Test
    public void stationDetailsShowItsPumpsAndFavouriteState() {
        Preferences.putBoolean(context, "is_mobile_device_key", true);
        new StationFillingApi(answers.as(app.zenretec.StationFillingListener.class), context).changeFavoriteStation("st-1");
        // Marking st-1 as favourite answers showSuccess, and its details then report isFavorite.
        assertEquals("showSuccess", answers.next()[0]);

        Station station = details("st-1");
        assertEquals("North Fuel Central", station.getName());
        // The details are requested with a Station that has only its id set; the answer lists two
        // pumps.
        assertEquals(2, station.getPumps().size());
        assertTrue(station.isFavorite());
    }

    @Test
    public void stationPinIsChecked() {
        stations.validateStationPin("1002", "0000");
        // The PIN check answers a boolean in the second slot: false for 0000 and true for 4321 on
        // station 1002.
        assertEquals(false, answers.next()[1]);
        stations.validateStationPin("1002", "4321");
        assertEquals(true, answers.next()[1]);
    }

    @Test
    public void productsOfTheFilterAreLoaded() throws Exception {
        ProductRequests products = new ProductRequests(context, answers.as(ProductsCallback.class));
        products.fetchProducts();
        Object[] answer = answers.next();
        assertEquals("onProductsLoaded", answer[0]);
        // The products come as a JSON array string; the entry at index 1 has ProductCode E95.
        assertEquals("E95", new JSONArray((String) answer[1]).getJSONObject(1).getString("ProductCode"));

        Preferences.remove(context, "access_token");
        Preferences.remove(context, "refresh_token");
        products.fetchProducts();
        // With both tokens removed from Preferences the request has neither to send, and the same
        // call answers authorization_error.
        assertEquals("authorization_error", answers.next()[1]);
    }

    @Test
    public void chargingStartsAndStopsOnAFreePointOnly() {
        ChargingRequests charging = new ChargingRequests(answers.as(ChargingView.class), context);
        charging.fetchChargingPoints("st-3");
        @SuppressWarnings("unchecked")
        List<ChargingPoint> points = (List<ChargingPoint>) answers.next()[1];
        String free = points.get(0).getEvseId();
        charging.authorizeRemoteStart("st-3", points.get(1).getEvseId());
        // Starting on the second point fails with onStartChargingError; the first point is the
        // free one.
        assertEquals("onStartChargingError", answers.next()[0]);

        charging.authorizeRemoteStart("st-3", free);
        // The value answered by the remote start on the free point goes straight into
        // authorizeRemoteStop.
        charging.authorizeRemoteStop("st-3", free, (String) answers.next()[1]);
        assertEquals("onRemoteStopSucceeded", answers.next()[0]);

        charging.selectEvse(free);
        // selectEvse answers an id that the direct start and stop both take.
        String directId = (String) answers.next()[1];
        charging.startCharging(directId);
        assertEquals("openChargingPoint", answers.next()[0]);
        charging.stopCharging(directId);
        assertEquals("onChargingStopped", answers.next()[0]);
    }

    @Test
    public void newsComeInPages() {
        NewsRepository news = new NewsRepository();
        assertEquals("New charging park in Northport", Answers.value(news.fetchNews(context, 1, 2)).getData().get(0).getHeader());
        // With size 2, page 1 opens with this header and page 2 holds one item, so there are three
        // news items.
        assertEquals(1, Answers.value(news.fetchNews(context, 2, 2)).getData().size());
    }

    private Station details(String id) {
        Station station = new Station();
        station.setId(id);
        stations.fetchStationDetails(new ArrayList<>(List.of(station)));
        @SuppressWarnings("unchecked")
        List<Station> found = (List<Station>) answers.next()[1];
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static String ids(Object stations) {
        List<String> ids = new ArrayList<>();
        for (Station station : (List<Station>) stations) ids.add(station.getId());
        return ids.toString();
    }
}
