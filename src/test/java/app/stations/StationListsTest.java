/*
 * Tests the station list adapter's text filter and its row binding, and the fuel price adapter's
 * ordering and filtering. Adapters are driven directly, and views are built through
 * onCreateViewHolder against plain parents. Stations are parsed from JSON with Gson. Filter
 * outcomes are collected from the listener as strings for checking.
 */
package app.stations;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import app.model.FuelPrice;
import app.model.Station;

/** The station list's search filter and its rows, and the map sheet's price list. */
@RunWith(RobolectricTestRunner.class)
public class StationListsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Station station(String json) {
        return new Gson().fromJson(json, Station.class);
    }

    @Test
    public void searchKeepsMatchingStationsDropsHeadersAndReportsNoMatch() {
        List<String> results = new ArrayList<>();
        StationAdapter adapter = new StationAdapter(context, new StationAdapter.StationListener() {
            @Override
            public void onStationClick(Station station) {
            }

            @Override
            public void onFilterResult(boolean isEmpty, String text) {
                // Records each filter report as "isEmpty text", e.g. "true nowhere".
                results.add(isEmpty + " " + text);
            }
        });
        // A header row plus two stations, so matches can be made on a street and on a postal code.
        ArrayList<Station> list = new ArrayList<>(Arrays.asList(
                station("{name:'Favourites',header:true}"),
                station("{name:'North Fuel Central',street:'1 Harbour Road',postalCode:'10-001',city:'Northport'}"),
                station("{name:'South Wash',postalCode:'20-500',city:'Southfield'}")));
        adapter.setItems(list, true);

        // Matching ignores case, so "HARBOUR" finds "1 Harbour Road". The header row is dropped,
        // which leaves one item.
        adapter.filter("HARBOUR");
        assertEquals(1, adapter.getItemCount());
        assertEquals("North Fuel Central", adapter.getItems().get(0).getName());
        // A partial postal code matches: "20-5" finds "20-500".
        adapter.filter("20-5");
        assertEquals("South Wash", adapter.getItems().get(0).getName());
        adapter.filter("Nowhere");
        assertEquals(0, adapter.getItemCount());
        // The reported text is lower case: "Nowhere" comes back as "nowhere", together with
        // isEmpty true.
        assertEquals("true nowhere", results.get(results.size() - 1));
        // under three characters the whole list comes back, header included
        adapter.filter("no");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void rowShownAgainForAStationWithAnAddressShowsIt() {
        StationAdapter adapter = new StationAdapter(context, new StationAdapter.StationListener() {
            @Override
            public void onStationClick(Station station) {
            }

            @Override
            public void onFilterResult(boolean isEmpty, String text) {
            }
        });
        // The first station has an empty city and the second has one. Both have the same station
        // type, so one holder serves both.
        adapter.setItems(new ArrayList<>(Arrays.asList(station("{name:'Lakeside',city:'',stationType:'StandardStation'}"),
                station("{name:'North Fuel Central',city:'Northport',stationType:'StandardStation'}"))), false);
        // The holder is created for the view type of position 0 and then reused for position 1.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        TextView address = holder.itemView.findViewById(R.id.opt_address);
        // After a bind to the station with an empty city, rebinding to a station with a city must
        // show the address again, with "Northport".
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("Northport", address.getText().toString());
    }

    /**
     * Creates and binds a fresh holder for each adapter position and reads its product name, so
     * the list follows the adapter's current order and length.
     */
    private static List<String> shownNames(ProductPriceAdapter adapter) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.product_name_tv)).getText().toString());
        }
        return names;
    }

    @Test
    public void pricePanelPutsTheChosenFuelFirstOrShowsItAlone() {
        ProductPriceAdapter adapter = new ProductPriceAdapter();
        // A LinkedHashSet keeps insertion order: Diesel, Super 95, LPG.
        adapter.setProducts(new LinkedHashSet<>(Arrays.asList(
                new FuelPrice("g1", "Diesel", "DIESEL", "l", "1.59", "EUR"),
                new FuelPrice("g2", "Super 95", "E95", "l", "1.72", "EUR"),
                new FuelPrice("g3", "LPG", "LPG", "l", "0.89", "EUR"))));

        adapter.highlightFirst("LPG");
        // The expected order is the set's order with its first entry and the chosen fuel swapped.
        assertEquals(Arrays.asList("LPG", "Super 95", "Diesel"), shownNames(adapter));
        // Filtering by the product code "E95" leaves only the price whose code matches.
        adapter.filterProducts("E95");
        assertEquals(Arrays.asList("Super 95"), shownNames(adapter));
        // an unknown fuel keeps the first price; expanding again shows all in the set's order
        adapter.highlightFirst("H2");
        assertEquals(Arrays.asList("Diesel", "Super 95", "LPG"), shownNames(adapter));
        // A null product code collapses the panel to its first price, Diesel.
        adapter.filterProducts(null);
        assertEquals(Arrays.asList("Diesel"), shownNames(adapter));
    }
}
