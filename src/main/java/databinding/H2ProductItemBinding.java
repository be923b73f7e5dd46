/*
 * Product row whose price is formatted by the product_unit_price resource from price, currency and
 * unit. Name display and click handling come from ProductItemBinding.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.polsat.stacjeneso.R;

import app.model.FuelPrice;

/** Binding of layout h2_product_item (written by hand): hydrogen is priced per unit. */
public class H2ProductItemBinding extends ProductItemBinding {

    public H2ProductItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    /**
     * The base class calls this only with a non-null product.
     */
    @Override
    String priceText(FuelPrice product) {
        return getRoot().getResources().getString(R.string.product_unit_price,
                product.getPrice(), product.getCurrency(), product.getUnit());
    }
}
