/*
 * Flattens charging points into two parallel lists, allPrices and allPoints, where the same index
 * describes one row. shown holds indices into those lists in display order. setItems, collapse and
 * expand each rebuild shown and call notifyDataSetChanged, and binding maps a row's position
 * through shown to the price and point number.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;

import app.model.ChargingPoint;
import app.model.FuelPrice;

/**
 * Charging prices of a station, one row per charging point and price. Like ProductPriceAdapter, collapse
 * narrows the rows to one product (the given product id, else the first row) and expand shows all with
 * that product first.
 */
public class ChargingPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * This list and allPoints always have equal length, because setItems adds to both together.
     */
    private ArrayList<FuelPrice> allPrices = new ArrayList<>();
    private ArrayList<String> allPoints = new ArrayList<>();
    /**
     * Holds indices into allPrices in display order. For example, with three prices and the
     * product at index 2, expand gives [2, 0, 1].
     */
    private ArrayList<Integer> shown = new ArrayList<>();

    public ChargingPriceAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<ChargingPoint> chargingPoints) {
        allPrices = new ArrayList<>();
        allPoints = new ArrayList<>();
        for (ChargingPoint point : chargingPoints) {
            for (FuelPrice price : point.getFuelPrices()) {
                allPrices.add(price);
                // The point's number is repeated for each of its prices, so every row can show
                // which charging point it belongs to.
                allPoints.add(String.valueOf(point.getNumber()));
            }
        }
        // New data always starts expanded, with the first price first.
        expand(null);
    }

    /**
     * A linear search by id; when no price matches, index 0 is returned, so an unknown id falls
     * back to the first row.
     */
    private int indexOf(String productId) {
        for (int i = 0; i < allPrices.size(); i++)
            if (allPrices.get(i).getId().equals(productId))
                return i;
        return 0;
    }

    public void collapse(String productId) {
        shown = new ArrayList<>();
        // The empty check keeps index 0 out of shown when there are no prices, leaving zero rows.
        if (!allPrices.isEmpty())
            shown.add(productId == null ? 0 : indexOf(productId));
        notifyDataSetChanged();
    }

    public void expand(String productId) {
        shown = new ArrayList<>();
        // For example, with ids [a, b, c] and productId "c", first is 2 and the loop adds 0 and 1
        // after it. With null, the order stays [0, 1, 2].
        int first = productId == null ? 0 : indexOf(productId);
        if (!allPrices.isEmpty())
            shown.add(first);
        for (int i = 0; i < allPrices.size(); i++)
            if (i != first)
                shown.add(i);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.price_rv_element, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used, and
        // onBindViewHolder looks up the views on each bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter position is mapped through shown, so a collapsed list binds the chosen
        // product, not always the first price.
        int index = shown.get(position);
        FuelPrice price = allPrices.get(index);
        ((TextView) holder.itemView.findViewById(R.id.product_name_tv)).setText(allPoints.get(index) + " " + price.getName());
        ((TextView) holder.itemView.findViewById(R.id.product_price_tv)).setText(price.getPrice());
        ((TextView) holder.itemView.findViewById(R.id.product_currency_tv)).setText(price.getCurrency() + "/" + price.getUnit());
    }
}
