/*
 * Shows the station fragment in a HostActivity, with the point-of-interest URL set to the test
 * server. The fragment gets only an id, a name and a type for the station. It fetches the address
 * and prices itself and then adds a map to its container. One test checks the fetched fields and
 * the map. The other replaces the fragment before the answers arrive and checks that no map is
 * drawn.
 */
package app.pace;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.auth.RequestQueueHolder;
import app.model.Station;
import app.testing.Answers;
import app.testing.Backend;
import app.testing.HostActivity;
import app.util.Preferences;

/** The PACE station screen: fresh data and prices from the backend, its point of interest put on a map. */
@RunWith(RobolectricTestRunner.class)
public class PaceStationFragmentTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Logs in, sets the URL, builds the station argument and shows the fragment. It returns the
     * host while the fragment's requests may still be pending.
     */
    private HostActivity showLakeside() {
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        // The point-of-interest requests go to the test server under /api.
        Preferences.putString(context, "pace_poi_url", backend.server.url() + "/api");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bundle arguments = new Bundle();
        // The station holds no address or prices, so anything like that on screen must have come
        // from the backend.
        arguments.putSerializable("selected_station",
                new Gson().fromJson("{id:'st-7',name:'Lakeside',stationType:'PaceStation'}", Station.class));
        PaceStationFragment fragment = new PaceStationFragment();
        fragment.setArguments(arguments);
        host.show(fragment);
        return host;
    }

    @Test
    public void paceStationShowsItsCurrentAddressPricesAndMap() {
        HostActivity host = showLakeside();
        // The title comes straight from the argument's name, so it is there before any answer
        // arrives.
        assertEquals("Lakeside", host.title);

        TextView city = host.findViewById(R.id.pace_city_name_textview);
        // The city text is filled only when the station answer arrives, so the test waits for it.
        Backend.await(() -> city.getText().toString().equals("Lakeside"));
        assertEquals("8 Lake Road", ((TextView) host.findViewById(R.id.pace_address_name_textview)).getText().toString());
        ListView prices = host.findViewById(R.id.pace_fuel_types_listview);
        // The adapter's first row is built directly into a throwaway parent, so the price can be
        // read without laying out the list.
        TextView price = prices.getAdapter().getView(0, null, new FrameLayout(host)).findViewById(R.id.pace_fuel_type_price);
        assertEquals("1.57", price.getText().toString());

        ViewGroup map = host.findViewById(R.id.pace_container);
        // The map view is added later than the text fields, so its arrival is awaited on its own.
        Backend.await(() -> map.getChildCount() == 1);
        assertEquals(MapView.class, map.getChildAt(0).getClass());
    }

    @Test
    public void screenLeftBeforeItsAnswersArriveDrawsNoMap() {
        HostActivity host = showLakeside();
        ViewGroup map = host.findViewById(R.id.pace_container);
        List<String> answered = new ArrayList<>();
        // Records the URL of every finished request, so the test knows when the station answer has
        // arrived even though nothing is shown.
        RequestQueueHolder.getRequestQueue().addRequestFinishedListener(request -> answered.add(request.getUrl()));

        // Replacing the fragment leaves the screen while its requests are still in flight.
        host.show(new Fragment());   // the user leaves before the station and its map arrive
        Backend.await(() -> answered.stream().anyMatch(url -> url.contains("/gas-stations/")));
        // The station answer has arrived, yet the old container has no map in it.
        assertEquals(0, map.getChildCount());
    }
}
