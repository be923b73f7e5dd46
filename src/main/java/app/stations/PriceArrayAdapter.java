/*
 * Lists fuel names with price and currency from an array and reuses recycled rows. Rows whose
 * price text is exactly "0" hide the price and currency.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;

import app.model.FuelPrice;

public class PriceArrayAdapter extends ArrayAdapter<FuelPrice> {

    public PriceArrayAdapter(ArrayList<FuelPrice> items, Context context) {
        super(context, R.layout.price_rv_element, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FuelPrice item = getItem(position);
        // A recycled row keeps the previous item's state, so both branches below set visibility
        // explicitly.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.pace_fuellist_element, parent, false);
        TextView fuelName = view.findViewById(R.id.pace_fuel_type_name);
        TextView fuelPrice = view.findViewById(R.id.pace_fuel_type_price);
        TextView fuelCurrency = view.findViewById(R.id.pace_fuel_type_currency);

        if (item != null) {
            fuelName.setText(item.getName());
            // Only the exact string "0" hides the price, so "0.00" is still shown.
            if (item.getPrice().equals("0")) {
                fuelPrice.setVisibility(View.GONE);
                fuelCurrency.setVisibility(View.GONE);
            } else {
                fuelPrice.setVisibility(View.VISIBLE);
                fuelCurrency.setVisibility(View.VISIBLE);
                fuelPrice.setText(item.getPrice());
                fuelCurrency.setText(item.getCurrency());
            }
        }
        return view;
    }
}
