package app.zenretec;

import app.model.FuelPrice;

/**
 * Receives the product the user picks in the product list (the rows' data binding calls it).
 */
public interface TransactionListener {
    void onProductSelected(FuelPrice product);
}
