/*
 * Lists fuel prices, one row each with name, price and "currency/unit", and can reorder or narrow
 * that list. setProducts stores two copies of the given set: allProducts as the full list and
 * products as what is shown. highlightFirst rebuilds products from allProducts with one product
 * moved to the top. filterProducts reduces the shown list to a single product. setProducts must
 * run before either of them.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import app.model.FuelPrice;

public class ProductPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FuelPrice> products;
    private ArrayList<FuelPrice> allProducts;

    /**
     * Linear search by id over the shown list; the first match wins. With no match it returns 0,
     * the same as a match at the top. For example, with ids A, B, C, looking up "B" gives 1 and
     * "X" gives 0.
     */
    private int indexOfProduct(String product) {
        int index = 0;
        for(int i = 0; i < products.size(); i++)
            if(products.get(i).getId().equals(product)) {
                index = i;
                break;
            }
        return index;
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PriceViewHolder) holder).bind(products.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_rv_element, parent, false);
        return new PriceViewHolder(view);
    }

    private static class PriceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView priceView;
        TextView currencyView;

        PriceViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.product_name_tv);
            priceView = itemView.findViewById(R.id.product_price_tv);
            currencyView = itemView.findViewById(R.id.product_currency_tv);
        }

        private void bind(FuelPrice product) {
            nameView.setText(product.getName());
            priceView.setText(product.getPrice());
            // For example, currency "EUR" and unit "l" give "EUR/l".
            currencyView.setText(product.getCurrency() + "/" + product.getUnit());
        }
    }

    public  ProductPriceAdapter() {

    }

    /**
     * Starts from the full list each time, so earlier highlights or filters are undone. The chosen
     * product swaps places with the first one rather than being inserted: with A, B, C and "C",
     * the result is C, B, A. A null id only restores the full order.
     */
    public void highlightFirst(String product) {
        products = new ArrayList<>(allProducts);
        if(product != null && !products.isEmpty()) {
            int index = indexOfProduct(product);
            Collections.swap(products, 0 , index);
        }
        notifyDataSetChanged();
    }

    public void setProducts(Set<FuelPrice> products) {
        this.products = new ArrayList<>(products);
        allProducts =  new ArrayList<>(products);
        notifyDataSetChanged();
    }

    public void filterProducts(String idToDisplayFirst) {
        // Works on the list now shown, which may already be reordered or filtered. An empty list
        // leaves everything as it is and sends no notify. A null id keeps the current first
        // product, and an unknown id also falls back to it through indexOfProduct.
        if(products.size() > 0) {
            FuelPrice product;
            if(idToDisplayFirst != null)
                product = products.get(indexOfProduct(idToDisplayFirst));
            else
                product = products.get(0);
            // A new list replaces products, so allProducts stays intact and highlightFirst can
            // bring back the full list.
            products = new ArrayList<>();
            products.add(product);
            notifyDataSetChanged();
        }
    }
}
