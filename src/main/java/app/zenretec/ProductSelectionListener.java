package app.zenretec;

import app.model.FuelPrice;

/**
 * Called from the product rows (h2_product_item, wash_product_item) when a product is tapped.
 */
public interface ProductSelectionListener {
    void onProductSelected(FuelPrice product);
}
