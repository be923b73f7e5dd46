/*
 * Opens FilterActivity directly with Robolectric after writing a login and a phone location into
 * Preferences, then checks what apply and reset store and what status each exit reports. The open
 * helper does that shared setup and waits for the fuel types loaded from the Backend rule's
 * server; status reads the result every test expects.
 */
package com.zenvoto.mobile_terminal.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;

import com.polsat.stacjeneso.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.stations.FuelTypeAdapter;
import app.testing.Answers;
import app.testing.Backend;
import app.util.Preferences;

/** The station filter: its fuel types come from the backend; apply stores the choice, reset restores defaults. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    @Rule
    public final Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    private FilterActivity open() {
        Answers.logIn(context, "anna.fleet@example.com", "Fleet2024");
        Preferences.putString(context, "user_latitude", "52.23");
        Preferences.putString(context, "user_longitude", "21.01");
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.fuel_type_spinner);
        // The tests act only once the spinner holds more than one entry, which they take as the
        // backend's fuel types having arrived.
        Backend.await(() -> spinner.getCount() > 1);
        return activity;
    }

    private static String status(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Every exit checked here reports RESULT_CANCELED, with the outcome carried in the result
        // intent's filter_status extra.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra("filter_status");
    }

    @Test
    public void applyStoresFuelAndSearchAreaAndReportsAChange() {
        FilterActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.fuel_type_spinner);
        // E95 is chosen through the adapter by its fuel id, not by a fixed position.
        spinner.setSelection(((FuelTypeAdapter) spinner.getAdapter()).indexOfId("E95"));
        activity.findViewById(R.id.search_all_switch_cont).performClick();
        activity.findViewById(R.id.applyButton).performClick();

        assertEquals("E95", Preferences.getString(context, "fuel_type_search_value"));
        assertEquals("all_stations_search", Preferences.getString(context, "filter_search_method"));
        // Searching all stations stores radius 0, against 300 after a reset.
        assertEquals(0, Preferences.getInt(context, "radius_search_value"));
        assertEquals("filters_changed", status(activity));
    }

    @Test
    public void resetGoesBackToAnyFuelAroundTheUser() {
        // Values stored before opening make the spinner start on E95, as the assertion below
        // checks.
        Preferences.putString(context, "fuel_type_search_value", "E95");
        Preferences.putString(context, "filter_search_method", "all_stations_search");
        FilterActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.fuel_type_spinner);
        assertEquals("E95", ((FuelTypeAdapter) spinner.getAdapter()).getItem(spinner.getSelectedItemPosition()).getId());

        activity.findViewById(R.id.resetButton).performClick();
        activity.findViewById(R.id.applyButton).performClick();
        // Reset followed by apply goes back to no_selection, a search around the user and radius
        // 300.
        assertEquals("no_selection", Preferences.getString(context, "fuel_type_search_value"));
        assertEquals("user_loc_stations_search", Preferences.getString(context, "filter_search_method"));
        assertEquals(300, Preferences.getInt(context, "radius_search_value"));

        // closing without applying reports no change
        FilterActivity again = open();
        // A second activity closed without applying must report close.
        again.findViewById(R.id.closeButton).performClick();
        assertEquals("close", status(again));
    }
}
