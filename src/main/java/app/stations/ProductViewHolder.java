package app.stations;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FuelPrice;
import app.zenretec.ProductSelectionListener;

import java.util.ArrayList;

public final class ProductViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;

    public ProductViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    /**
     * Reads productsList at i, so i must lie inside the list. Pending bindings run now so the
     * product and callback are applied before the row is drawn.
     */
    public final void bind(ArrayList<FuelPrice> productsList, ProductSelectionListener callback, int i) {
        binding.setVariable(4, productsList.get(i));
        binding.setVariable(1, callback);
        binding.executePendingBindings();
    }
}
