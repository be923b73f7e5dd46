/*
 * Shows the products of one pump as data-bound rows. "H2" pumps use the h2 item layout and every
 * other type uses the wash item layout. The layout resource id serves as the view type, so
 * onCreateViewHolder can inflate it directly, and all rows share one layout because the choice
 * depends only on the pump. Binding goes to ProductViewHolder with the whole list, the callback
 * and the position.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import app.zenretec.ProductSelectionListener;

import java.util.ArrayList;

import app.model.FuelPrice;
import app.model.Pump;

public final class PumpItemAdapter extends RecyclerView.Adapter<ProductViewHolder> {
    private final ArrayList<FuelPrice> items;
    private final ProductSelectionListener callback;
    private final Pump pump;

    public PumpItemAdapter(ArrayList<FuelPrice> items, ProductSelectionListener callback, Pump pump) {
        this.items = items;
        this.callback = callback;
        this.pump = pump;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * pump must not be null, since its type is read for every row.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.pump.getType().equals("H2")) {
            return R.layout.h2_product_item;
        }
        return R.layout.wash_product_item;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder productViewHolder, int position) {
        productViewHolder.bind(items, this.callback, position);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), viewType, viewGroup, false);
        return new ProductViewHolder(binding);
    }
}
