package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.polsat.stacjeneso.R;

import app.model.FuelPrice;

/** Binding of layout wash_product_item (written by hand): a wash programme has one price. */
public class WashProductItemBinding extends ProductItemBinding {

    public WashProductItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    String priceText(FuelPrice product) {
        return getRoot().getResources().getString(R.string.product_price,
                product.getPrice(), product.getCurrency());
    }
}
